// Stands in for Toro's SimpleExoPlayerViewHelper (im.ene.toro.exoplayer): plays a media Uri in the
// holder's PlayerView with an ExoPlayer 2.14.2 SimpleExoPlayer and reports its states to the
// holder's ToroPlayer.EventListeners.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

/**
 * Player callbacks feed dispatchState, which reports buffering as onBuffering and a ready player
 * as onPlaying or onPaused depending on playWhenReady, while entering the ended state calls
 * onCompleted instead. Listeners are called from a copy of the list, so a listener added during a
 * callback is not called for that event.
 */
public class SimpleExoPlayerViewHelper {

    private final PlayerView playerView;
    private final Uri uri;
    private final List<ToroPlayer.EventListener> listeners = new ArrayList<>();
    private SimpleExoPlayer player;

    private final Player.Listener stateListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Completion is told only when the state changes to ended, not on a later pause.
            if (state == Player.STATE_ENDED) {
                for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) listener.onCompleted();
            } else {
                dispatchState();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            dispatchState();
        }
    };

    // The holder's player view must be a PlayerView (SimpleExoPlayerView is one).
    public SimpleExoPlayerViewHelper(Container container, ToroPlayer toroPlayer, Uri uri) {
        this.playerView = (PlayerView) toroPlayer.getPlayerView();
        this.uri = uri;
    }

    // Builds and prepares the player once; later calls keep the existing one.
    public void initialize(PlaybackInfo playbackInfo) {
        if (player != null) return;
        player = new SimpleExoPlayer.Builder(playerView.getContext()).build();
        player.addListener(stateListener);
        player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(playerView.getContext()))
                .createMediaSource(MediaItem.fromUri(uri)));
        if (playbackInfo != null && playbackInfo.getResumePosition() != C.TIME_UNSET) {
            player.seekTo(playbackInfo.getResumePosition());
        }
        player.prepare();
        playerView.setPlayer(player);
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        listeners.add(listener);
    }

    // An ended video starts again from the beginning.
    public void play() {
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        return player == null ? new PlaybackInfo() : new PlaybackInfo(player.getCurrentPosition());
    }

    public void release() {
        if (player == null) return;
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    private void dispatchState() {
        if (player == null) return;
        int state = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();
        for (ToroPlayer.EventListener listener : new ArrayList<>(listeners)) {
            if (state == Player.STATE_BUFFERING) {
                listener.onBuffering();
            } else if (state == Player.STATE_READY && playWhenReady) {
                listener.onPlaying();
            } else if (state == Player.STATE_READY) {
                listener.onPaused();
            }
        }
    }
}
