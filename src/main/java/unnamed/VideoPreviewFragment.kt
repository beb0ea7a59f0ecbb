/*
 * Plays one saved video with ExoPlayer and shows a Glide first-frame thumbnail until playback
 * starts. A Handler loop posts ViewProcessEvent every 50 ms, carrying progress scaled to a
 * resource maximum and the milliseconds left. Reaching the end posts a full bar and then, 500 ms
 * later, a ViewCompleteEvent. Scroll events start playback on the matching fragment and rewind the
 * others, while click, seek and pause events drive the player and each play or pause posts
 * ViewPlayStatusEvent. The player is built in initViews and released in onDestroyView.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import kotlinx.android.synthetic.main.bi.exoPlayer
import kotlinx.android.synthetic.main.bi.imvContainer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class VideoPreviewFragment : BaseFragment() {

    /**
     * Separate handlers let a scroll away cancel the pending completion event without touching the
     * progress loop. Both use the no-argument Handler constructor, so they bind to the looper of
     * the thread that builds the fragment.
     */
    private val progressHandler: Handler = Handler()
    private val delayHandler: Handler = Handler()
    private lateinit var videoHistoryDetail: HistoryDetail
    private var durationLimit: Int = 0
    /**
     * This stays zero until the player first reaches STATE_READY, and both the progress math and
     * the seek math read it.
     */
    private var duration: Long = 0                  // in milliSecond
    private lateinit var progressRunnable: Runnable
    private lateinit var player: SimpleExoPlayer
    /**
     * This is set when playback ends and cleared by a seek, which uses it to restart the progress
     * loop that the end stopped.
     */
    private var playbackEnded: Boolean = false

    companion object {
        fun newInstance(historyDetail: HistoryDetail): VideoPreviewFragment {
            return VideoPreviewFragment().apply {
                val bundle = Bundle().apply { putParcelable("item_video", historyDetail) }
                arguments = bundle
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.bi
    }

    override fun initViews() {
        durationLimit = resources.getInteger(R.integer.k)
        videoHistoryDetail = arguments?.getParcelable<HistoryDetail>("item_video")!!

        // Glide's frame option takes microseconds, so the thumbnail comes from the very start of
        // the video.
        val requestOptions = RequestOptions().frame(1)
        Glide.with(context!!)
                .asBitmap()
                .load(videoHistoryDetail.pathAbsolute)
                .apply(requestOptions)
                .into(imvContainer)


        initPlayer()
    }

    override fun setListeners() {

    }

    private fun initPlayer() {
        // 1. Create a default TrackSelector
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)

        // Produces DataSource instances through which media data is loaded.
        val userAgent = WebView(context!!).settings.userAgentString
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent, bandwidthMeter)
        // This is the MediaSource representing the media to be played.
        val extractorsFactory = DefaultExtractorsFactory().setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS)
        val uri = Uri.parse(videoHistoryDetail.pathAbsolute)
        val mediaSource = ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null)

        // playWhenReady is still false here, so the video loads but waits for startPlayback.
        player.prepare(mediaSource)
        player.volume = 1.0f

        player.addListener(object : Player.Listener {

            // Only the first STATE_ENDED posts the completion events. Further ended reports count
            // up and are ignored until the delayed runnable resets the count to zero.
            private var completedCount = 0

            fun setCompletedCount(count: Int) {
                completedCount = count
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    // The duration is read again on every STATE_READY, such as after a seek.
                    Player.STATE_READY -> duration = player.duration
                    Player.STATE_ENDED -> {
                        playbackEnded = true

                        // Ticks stop first, so a late tick cannot overwrite the full bar posted
                        // next.
                        progressHandler.removeCallbacksAndMessages(null)

                        if (completedCount == 0) {
                            // Passing durationLimit as progress fills the bar, with 0 time
                            // remaining.
                            val event = ViewProcessEvent(videoHistoryDetail, durationLimit, 0)
                            EventBus.getDefault().post(event)

                            delayHandler.postDelayed({
                                val completeEvent = ViewCompleteEvent(true)
                                EventBus.getDefault().post(completeEvent)
                                setCompletedCount(0)
                            }, 500)
                        }
                        completedCount += 1
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException?) {

            }

        })

        // With repeat off the player reaches STATE_ENDED, which drives completion.
        player.repeatMode = Player.REPEAT_MODE_OFF

        exoPlayer.player = player

        exoPlayer.requestFocus()

        createProgressRunnable()
    }

    private fun createProgressRunnable() {
        // Duration 10000 ms at position 2500 with durationLimit 100 gives progress 25 and remain
        // 7500. The runnable reposts itself every 50 ms until its handler is cleared.
        progressRunnable = Runnable {
            val currentPosition = player.currentPosition
            val progress = if (duration > 0) ((currentPosition * durationLimit) / duration) else 0L
            val remain = if (duration > 0) (duration - currentPosition) else 0L

            val event = ViewProcessEvent(videoHistoryDetail, progress.toInt(), remain)
            EventBus.getDefault().post(event)
            progressHandler.postDelayed(progressRunnable, 50)
        }
    }

    override fun onDestroyView() {
        // The loop is cleared before release, so no tick reads the released player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroyView()
    }

    private fun startPlayback() {
        // Start Progress Timer
        progressHandler.post(progressRunnable)

        // Play Video
        player.playWhenReady = true

        // Hide placeHolder
        // Hides the thumbnail so the player view beneath is visible.
        imvContainer.visibility = View.INVISIBLE

        // Post Event
        val playEvent = ViewPlayStatusEvent(videoHistoryDetail, true)
        EventBus.getDefault().post(playEvent)
    }

    /**
     * Rewinds to the start and shows the thumbnail again, so coming back to this page plays from
     * the beginning.
     */
    private fun resetPlayback() {
        // Remove progressRunnable
        progressHandler.removeCallbacksAndMessages(null)

        // Show placeHolder
        imvContainer.visibility = View.VISIBLE

        // State
        player.seekTo(0)
        player.playWhenReady = false

        // Post Event
        val playStatusEvent = ViewPlayStatusEvent(videoHistoryDetail, false)
        EventBus.getDefault().post(playStatusEvent)
    }

    private fun resumePlayback() {
        player.playWhenReady = true

        // Post Event
        val playEvent = ViewPlayStatusEvent(videoHistoryDetail, true)
        EventBus.getDefault().post(playEvent)
    }

    private fun pausePlayback() {
        player.playWhenReady = false

        // Post Event
        val playEvent = ViewPlayStatusEvent(videoHistoryDetail, false)
        EventBus.getDefault().post(playEvent)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onPause() {
        // Leaving the foreground pauses the player and also posts a not-playing status.
        pausePlayback()

        super.onPause()
    }

    //region onReceiver

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewScrollEvent: ViewScrollEvent) {
        if (videoHistoryDetail == viewScrollEvent.historyDetail) {
            startPlayback()
        } else {
            // Another item became visible, so a completion still waiting on its 500 ms delay is
            // dropped before it is posted.
            delayHandler.removeCallbacksAndMessages(null)
            resetPlayback()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewPlayClickEvent: ViewPlayClickEvent) {
        if (videoHistoryDetail != viewPlayClickEvent.historyDetail) return

        // playWhenReady reflects the last play or pause request, so each click switches between
        // the two.
        if (player.playWhenReady) {
            pausePlayback()
        } else {
            resumePlayback()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewSeekBarEvent: ViewSeekBarEvent) {
        if (videoHistoryDetail != viewSeekBarEvent.historyDetail) return

        // This inverts the tick scaling: progress 50 with durationLimit 100 and duration 10000
        // seeks to 5000 ms. The multiplication happens in Long before the division.
        val position = viewSeekBarEvent.progress * duration / durationLimit
        player.seekTo(position)
        resumePlayback()
        // A seek moves playback off the end, so the ended flag is cleared and the ticks that
        // stopped at the end start again.
        if (playbackEnded) progressHandler.post(progressRunnable)
        playbackEnded = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewPauseEvent: ViewPauseEvent) {
        // A pause stops every video fragment still registered, while a resume acts only on the
        // matching item.
        if (viewPauseEvent.isPause) {
            pausePlayback()
        } else {
            if (viewPauseEvent.historyDetail != videoHistoryDetail) return
            resumePlayback()
        }
    }

    //endregion
}
