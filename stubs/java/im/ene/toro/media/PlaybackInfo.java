// Stands in for Toro's PlaybackInfo (im.ene.toro.media): the position to resume a player from.
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

public class PlaybackInfo {

    private final long resumePosition;

    // Nothing to resume: playback starts at the beginning.
    public PlaybackInfo() {
        this(C.TIME_UNSET);
    }

    /**
     * Holds no resume window, unlike Toro's PlaybackInfo.
     */
    public PlaybackInfo(long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public long getResumePosition() {
        return resumePosition;
    }
}
