// Stands in for Toro's Container (im.ene.toro.widget): a RecyclerView that initializes the
// ToroPlayer holders attached to it, plays the first one (by player order) that wants to play and
// pauses the others whenever the window is about to draw (after a layout or any scroll, an outer
// list's included), and releases holders when they leave it.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class Container extends RecyclerView {

    private final List<ToroPlayer> players = new ArrayList<>();
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        updatePlayback();
        return true;
    };

    public Container(Context context) {
        this(context, null);
    }

    public Container(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        initializePlayer(getChildViewHolder(child));
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer && players.remove(holder)) releasePlayer((ToroPlayer) holder);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // Children kept while detached come back without onChildAttachedToWindow.
        for (int i = 0; i < getChildCount(); i++) {
            initializePlayer(getChildViewHolder(getChildAt(i)));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        for (ToroPlayer player : players) releasePlayer(player);
        players.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) return;
        for (ToroPlayer player : players) player.onSettled(this);
    }

    private void initializePlayer(ViewHolder holder) {
        if (!(holder instanceof ToroPlayer) || players.contains(holder)) return;
        ToroPlayer player = (ToroPlayer) holder;
        players.add(player);
        // Every holder starts from an empty PlaybackInfo, so a holder that returns always starts
        // over, while Toro's Container can keep positions through a CacheManager.
        player.initialize(this, new PlaybackInfo());
    }

    private void releasePlayer(ToroPlayer player) {
        if (player.isPlaying()) player.pause();
        player.release();
    }

    // The playing holder keeps playing while it still wants to; otherwise the lowest order wins.
    private void updatePlayback() {
        // This loop alone decides which holder plays, while Toro's Container takes a
        // PlayerSelector for that choice.
        ToroPlayer chosen = null;
        for (ToroPlayer player : players) {
            if (!player.wantsToPlay()) continue;
            if (player.isPlaying()) {
                chosen = player;
                break;
            }
            if (chosen == null || player.getPlayerOrder() < chosen.getPlayerOrder()) chosen = player;
        }
        for (ToroPlayer player : players) {
            if (player != chosen && player.isPlaying()) player.pause();
        }
        if (chosen != null && !chosen.isPlaying()) chosen.play();
    }
}
