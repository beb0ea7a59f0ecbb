// Stands in for Toro's ToroPlayer (im.ene.toro): a RecyclerView holder that a Container can
// initialize, play, pause and release, and its playback event listener.
package im.ene.toro;

import android.view.View;

import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public interface ToroPlayer {

    View getPlayerView();

    PlaybackInfo getCurrentPlaybackInfo();

    // Called with an empty PlaybackInfo when there is nothing to resume.
    void initialize(Container container, PlaybackInfo playbackInfo);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    // Whether the holder is visible enough to be played.
    boolean wantsToPlay();

    // Among holders that want to play, the Container plays the one with the lowest order.
    int getPlayerOrder();

    // Called when the Container's scrolling stops.
    void onSettled(Container container);

    interface EventListener {
        void onBuffering();

        void onPlaying();

        void onPaused();

        void onCompleted();
    }
}
