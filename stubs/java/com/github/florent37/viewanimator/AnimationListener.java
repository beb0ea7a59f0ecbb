// Stands in for ViewAnimator's AnimationListener (com.github.florent37.viewanimator): the start and
// stop callbacks of a ViewAnimator.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
