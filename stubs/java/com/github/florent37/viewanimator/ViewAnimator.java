// Stands in for ViewAnimator (com.github.florent37.viewanimator): animates the given views' alpha,
// rotation and translationY together with an AnimatorSet, and calls the start and stop listeners.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<View> views = new ArrayList<>();
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 300;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;
    private AnimatorSet animatorSet;

    public static ViewAnimator animate(View... views) {
        ViewAnimator animator = new ViewAnimator();
        // Null views are skipped, so a view that is already gone is simply not animated.
        for (View view : views) {
            if (view != null) animator.views.add(view);
        }
        return animator;
    }

    public ViewAnimator alpha(float... values) {
        return property(View.ALPHA, values);
    }

    public ViewAnimator rotation(float... values) {
        return property(View.ROTATION, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(View.TRANSLATION_Y, values);
    }

    private ViewAnimator property(Property<View, Float> property, float... values) {
        for (View view : views) {
            animators.add(ObjectAnimator.ofFloat(view, property, values));
        }
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    // May also be set after start: the listener is read when the animation ends.
    public ViewAnimator onStop(AnimationListener.Stop listener) {
        stopListener = listener;
        return this;
    }

    public ViewAnimator start() {
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        animatorSet.start();
        return this;
    }

    // A cancelled animation stops where it is and does not call the stop listener.
    public void cancel() {
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }
}
