/*
 * Shows one video preview inside a Toro-managed RecyclerView list, with a Glide-loaded thumbnail
 * sized to the parent width. `bind` must run before the container calls `initialize`, because
 * `initialize` builds the `SimpleExoPlayerViewHelper` from the stored URI. The container then
 * drives `play`, `pause` and `release` on that helper. The volume is stored in Hawk under
 * "volume_video", so every holder picks up the last chosen volume on its next `play`. Tapping the
 * item toggles mute and briefly shows a sound icon, which fades after a delay.
 */
package unnamed

import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.selnevia.storysaver.entities.PreviewDownload
import com.orhanobut.hawk.Hawk
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.exoplayer.SimpleExoPlayerViewHelper
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container
import com.selnevia.storysaver.R

class PreviewVideoHolder2 : ToroPlayer,Playable, RecyclerView.ViewHolder {
    /**
     * Width in pixels that both the thumbnail and the player view are stretched to.
     */
    private val widthParent: Int

    private var videoUri: Uri? = null
    private var helper: SimpleExoPlayerViewHelper? = null
    private val handler = Handler()

    constructor(itemView: View, widthParent: Int) : super(itemView) {
        this.widthParent = widthParent
    }

    fun bind(model: PreviewDownload) {
        Log.e("PreviewVideoHolder", "container")
        // `initialize` later reads this with `!!`, so `bind` has to come first.
        videoUri = Uri.parse(model.urlDownload)

        // Skipping zero sizes keeps `resizeThumbAndVideo` from dividing by zero; in that case the
        // views keep their layout sizes.
        if (model.widthThumb != 0 && model.heightThumb != 0)
            resizeThumbAndVideo(model.widthThumb, model.heightThumb)

        Glide.with(itemView.context.getApplicationContext()).load(model.urlThumb).into(itemView.findViewById<ImageView>(R.id.imvThumb))
    }

    private fun resizeThumbAndVideo(widthThumb: Int, heightThumb: Int) {
        // Keeps the thumbnail's aspect ratio: a 720x1280 thumbnail in a 1080 px parent gives
        // 1280*1080/720 = 1920. Multiplying before dividing avoids losing precision to integer
        // division.
        val heightImv = heightThumb * widthParent / widthThumb
        val imgThumb = itemView.findViewById<ImageView>(R.id.imvThumb)
        imgThumb.layoutParams.width = widthParent
        imgThumb.layoutParams.height = heightImv
        val videoContainer = itemView.findViewById<SimpleExoPlayerView>(R.id.videoContainer)
        videoContainer.layoutParams.width = widthParent
        videoContainer.layoutParams.height = heightImv
    }

    fun setupClickListener() {
        itemView.setOnClickListener {
            // A muted player (volume 0) goes to full volume, and any other value is muted. With no
            // player attached the comparison is false, so the tap stores 0.
            if (itemView.findViewById<SimpleExoPlayerView>(R.id.videoContainer)?.player?.volume == 0f)
                applyVolume(1f)
            else
                applyVolume(0f)
        }
    }

    override fun isPlaying(): Boolean {
        // Stays false until `initialize` has created the helper, and again after `release`.
        return if(helper != null && helper!!.isPlaying)
            true
        else
            false
    }

    override fun getPlayerView(): View {
        return itemView.findViewById(R.id.videoContainer)
    }


    override fun getPlayerOrder(): Int {
        // The container orders its players by adapter position.
        return adapterPosition;
    }

    override fun pause() {
        helper?.pause()
        // `onPlaying` makes the view visible again.
        playerView.visibility = View.INVISIBLE
    }

    override fun wantsToPlay(): Boolean {
        // The player asks to play once at least 65% of the item is visible in its parent.
        return ToroUtil.visibleAreaOffset(this, itemView.parent) >= 0.65
    }

    override fun play() {
        Log.e("PreviewVideoHolder","VideoHolder helper = ${helper}")
        if (helper != null) {
            helper?.play()
            // The first playback is muted, because the default is 0.
            val volume = Hawk.get<Float>("volume_video", 0f)
            applyVolume(volume)
        }
    }

    private fun applyVolume(volume: Float) {
        // Cancels any pending fade, so an earlier timer cannot hide the icons for this new change.
        handler.removeCallbacksAndMessages(null)
        itemView.findViewById<SimpleExoPlayerView>(R.id.videoContainer)?.player?.volume = volume
        Hawk.put("volume_video", volume)
        if (volume == 0f) {
            itemView.findViewById<ImageView>(R.id.imvSoundOn).alpha = 0f
            itemView.findViewById<ImageView>(R.id.imvSoundOff).alpha = 1f
        } else {
            itemView.findViewById<ImageView>(R.id.imvSoundOn).alpha = 1f
            itemView.findViewById<ImageView>(R.id.imvSoundOff).alpha = 0f
        }

        // Fade out the sound indicators after a delay
        handler.postDelayed({
            // Runs 5000 ms after the last volume change and animates the icons to alpha 0 over 500
            // ms.
            ViewAnimator
                    .animate(itemView.findViewById(R.id.imvSoundOn), itemView.findViewById(R.id.imvSoundOff))
                    .alpha(itemView.findViewById<ImageView>(R.id.imvSoundOn).alpha, 0f)
                    .duration(500)
                    .start()
        }, 5000)
    }

    override fun getCurrentPlaybackInfo(): PlaybackInfo {
        // Before `initialize` or after `release`, this returns a new `PlaybackInfo` rather than
        // null.
        return helper?.latestPlaybackInfo ?: PlaybackInfo()
    }

    override fun release() {
        if (helper != null) {
            helper!!.release()
            // Clearing the helper makes the next `initialize` build a fresh one.
            helper = null
        }
    }

    override fun initialize(container: Container, playbackInfo: PlaybackInfo) {
        Log.e("PreviewVideoHolder","initialize")

        // One helper is kept per holder until `release`; repeated calls only reapply
        // `playbackInfo`.
        if (helper == null) {
            helper = SimpleExoPlayerViewHelper(container, this, videoUri!!)
            helper?.addPlayerEventListener(object : ToroPlayer.EventListener {
                override fun onBuffering() {
                    itemView.findViewById<ProgressBar>(R.id.pgbBuffer)?.visibility = View.VISIBLE
                }

                override fun onPlaying() {
                    itemView.findViewById<ProgressBar>(R.id.pgbBuffer)?.visibility = View.INVISIBLE
                    playerView.visibility = View.VISIBLE
                }

                override fun onPaused() {
                    itemView.findViewById<ProgressBar>(R.id.pgbBuffer)?.visibility = View.INVISIBLE
                    playerView.visibility = View.INVISIBLE
                }

                override fun onCompleted() {
                    itemView.findViewById<ProgressBar>(R.id.pgbBuffer)?.visibility = View.INVISIBLE
                    // Restarting on completion loops the preview.
                    helper?.play()

                }
            })
        }
        // Starts or resumes from the position the container passed in.
        helper?.initialize(playbackInfo)
    }

    override fun onSettled(container: Container) {

    }

    override fun getItemView(): View {
        return itemView
    }

    companion object
}
