/*
 * Plays one preview video inside a Toro container and shows a thumbnail sized to the parent width.
 * bindDownload must run before initialize, which builds the ExoPlayer helper from the stored URI.
 * After that, play, pause and release work through that helper, and wantsToPlay returns true once
 * at least 60 percent of the row is visible. StateFeedVideoEvent messages on EventBus also start
 * or pause playback. While a video plays, a handler shows the remaining time every 500 ms. The
 * chosen volume is stored in Hawk under one key, so every holder starts with the last volume set
 * anywhere, muted by default.
 */
package unnamed

import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.PreviewDownload
import com.orhanobut.hawk.Hawk
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil
import im.ene.toro.exoplayer.SimpleExoPlayerViewHelper
import im.ene.toro.media.PlaybackInfo
import im.ene.toro.widget.Container
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PreviewVideoHolder(itemView: View, private val widthParent: Int) : RecyclerView.ViewHolder(itemView), Playable, ToroPlayer {

    private var videoUri: Uri? = null
    private var helper: SimpleExoPlayerViewHelper? = null

    private var duration: Long = 0

    /**
     * Both handlers are bound to the looper of the thread that creates the holder. progressHandler
     * runs progressUpdater, and volumeHandler runs the delayed icon fade.
     */
    private var progressHandler = Handler()

    private var volumeHandler = Handler()

    private var viewCache: HashMap<Int, View?>? = null

    // The helper that already has this holder's event listener.
    private var listenedHelper: SimpleExoPlayerViewHelper? = null

    init {
        EventBus.getDefault().register(this)
        // The holder registers here and also through the attach listener, which skips registering
        // when it finds the holder already registered.
        itemView.keepRegisteredWhileAttached(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: StateFeedVideoEvent) {
        if (event.isPlay) {
            // These checks keep a repeated event from calling play or pause twice.
            if (!isPlaying) play()
        } else {
            if (isPlaying) pause()
        }
    }

    fun bindDownload(download: PreviewDownload) {
        videoUri = Uri.parse(download.urlDownload)

        // A zero width or height skips resizing, which also keeps resizeThumbs from dividing by
        // zero.
        if (download.widthThumb != 0 && download.heightThumb != 0) {
            resizeThumbs(download.widthThumb, download.heightThumb)
        }


        itemView.apply {

            Glide.with(context.applicationContext)
                    .load(download.urlThumb)
                    .into(findCachedViewById(R.id.imvThumb) as ImageView)
        }
    }

    private fun resizeThumbs(widthThumb: Int, heightThumb: Int) {
        // Keeps the thumbnail's aspect ratio at the parent width. For example, a 1080 by 1920
        // thumb in a 720 wide parent gives 1920 * 720 / 1080 = 1280. Multiplying before dividing
        // means integer division drops only the final fraction.
        val layoutHeight = heightThumb * widthParent / widthThumb
        (findCachedViewById(R.id.imvThumb) as ImageView).layoutParams.width = widthParent
        (findCachedViewById(R.id.imvThumb) as ImageView).layoutParams.height = layoutHeight

        (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView).layoutParams.width = widthParent
        (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView).layoutParams.height = layoutHeight
    }

    fun setupVolumeToggle() {
        itemView.setOnClickListener {
            val player = (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView?)?.player
            // An unmuted player is muted, and a muted one gets full volume. With no player yet,
            // the else branch mutes, which still stores 0 in Hawk.
            if (player != null && player.volume == 0f) {
                applyVolume(1f)
            } else {
                applyVolume(0f)
            }
        }
    }

    override fun isPlaying(): Boolean {
        return helper?.isPlaying ?: false
    }

    override fun getPlayerView(): View {
        return findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView
    }

    override fun pause() {
        helper?.pause()
        // The view is shown again by onPlaying once playback actually runs.
        playerView.visibility = View.INVISIBLE
    }

    override fun wantsToPlay(): Boolean {
        return ToroUtil.visibleAreaOffset(this, itemView.parent) >= 0.6
    }

    override fun play() {
        Log.e("TestPreview", "VideoHolder helper = $helper")
        // Without a helper, as before initialize or after release, nothing happens.
        if (helper == null) return
        helper?.play()
        // A default of 0 means playback starts muted until a volume has been stored.
        val volume :Float = Hawk.get("volume_video", 0f)
        applyVolume(volume)
        // The listener is added once per helper. After release and a new initialize, the new
        // helper gets its own listener.
        if (listenedHelper === helper) return
        listenedHelper = helper
        helper?.addPlayerEventListener(object : ToroPlayer.EventListener {
            override fun onPlaying() {
                Log.e("addPlayerEventListener", "onPlaying")
                startProgress()
                findCachedViewById(R.id.pgbBuffer)?.let {
                    it.visibility = View.INVISIBLE
                }
                playerView.visibility = View.VISIBLE
            }

            override fun onCompleted() {
                Log.e("addPlayerEventListener", "onCompleted")
                findCachedViewById(R.id.pgbBuffer)?.let {
                    it.visibility = View.INVISIBLE
                }
                // After completion, play is called again on the same helper.
                helper?.let {
                    it.play()
                }
            }

            override fun onBuffering() {
                Log.e("addPlayerEventListener", "onBuffering")
                // Progress updates stop while buffering and start again through startProgress when
                // onPlaying fires.
                stopProgress()
                findCachedViewById(R.id.pgbBuffer)?.let {
                    it.visibility = View.VISIBLE
                }
            }

            override fun onPaused() {
                Log.e("addPlayerEventListener", "onPaused")
                stopProgress()
                findCachedViewById(R.id.pgbBuffer)?.let {
                    it.visibility = View.INVISIBLE
                }
                playerView.visibility = View.INVISIBLE
            }
        })

    }

    override fun getCurrentPlaybackInfo(): PlaybackInfo {
        // Without a helper, an empty PlaybackInfo is returned.
        return if (helper != null) helper!!.latestPlaybackInfo else PlaybackInfo()
    }

    override fun release() {
        stopProgress()
        helper?.let {
            it.release()
            // Clearing helper makes play do nothing and lets initialize build a fresh helper.
            helper = null
        }
    }

    override fun initialize(container: Container, playbackInfo: PlaybackInfo?) {
        Log.e("TestPreview", "VideoHolder initialize")
        if (helper == null) {
            // videoUri comes from bindDownload, and calling initialize before it throws on the !!.
            // An existing helper is reused rather than rebuilt.
            helper = SimpleExoPlayerViewHelper(container, this, videoUri!!)
        }
        helper?.let {
            it.initialize(playbackInfo)
        }

    }

    override fun getPlayerOrder(): Int {
        return adapterPosition
    }

    override fun getItemView(): View {
        return itemView
    }

    // Looks up views under the item view once and keeps them by id.
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val containerView = getItemView() ?: return null
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onSettled(container: Container?) {
    }

    private fun startProgress() {
        // The duration is read each time playback starts, and progressUpdater subtracts the
        // current position from it.
        duration = (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView?)?.player?.duration!!
        progressHandler.post(progressUpdater)
    }

    private fun stopProgress() {
        // Passing null removes every pending progressUpdater post from this handler.
        progressHandler.removeCallbacksAndMessages(null)
    }

    // Shows the remaining playback time, refreshed every 500 ms.
    private val progressUpdater = object : Runnable {
        override fun run() {
            try {
                val currentPosition = (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView?)?.player?.currentPosition!!
                // For example, a duration of 15000 ms at position 4200 ms leaves 10800 ms, which
                // is shown as formatDuration(10).
                val remainingTime = duration - currentPosition
                (findCachedViewById(R.id.txtDuration) as TextView?)?.let {
                    it.text = AppUtils.formatDuration(remainingTime / 1000)
                }
            } catch (e: Exception) {
                // The exception is printed and the updater still reschedules itself.
                e.printStackTrace()
            }
            // Keeps repeating until stopProgress removes it.
            progressHandler.postDelayed(this, 500)
        }
    }

    private fun applyVolume(volume: Float) {
        // Cancels a pending fade, so an earlier call cannot fade out the icon this call shows.
        volumeHandler.removeCallbacksAndMessages(null)

        (findCachedViewById(R.id.videoContainer) as SimpleExoPlayerView?)?.player?.let {
            it.volume = volume
        }
        // The volume is stored even when there is no player, and play reads it on every holder.
        Hawk.put("volume_video", volume)
        if (volume == 0f) {
            (findCachedViewById(R.id.imvSoundOn) as ImageView).alpha = 0f
            (findCachedViewById(R.id.imvSoundOff) as ImageView).alpha = 1f
        } else {
            (findCachedViewById(R.id.imvSoundOn) as ImageView).alpha = 1f
            (findCachedViewById(R.id.imvSoundOff) as ImageView).alpha = 0f
        }
        // After 5 seconds, the icon that was shown fades out over 500 ms.
        volumeHandler.postDelayed(object : Runnable {
            override fun run() {
                // Only the icon shown for this volume fades; the other one is already hidden.
                ViewAnimator.animate(findCachedViewById(if (volume == 0f) R.id.imvSoundOff else R.id.imvSoundOn))
                        .alpha(1f, 0f)
                        .duration(500)
                        .start()
            }
        }, 5000)

    }

    companion object {
    }
}
