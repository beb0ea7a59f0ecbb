/*
 * Shows one saved image with Glide and runs a timed progress for it on a background thread. Scroll
 * events start the timer on the fragment whose HistoryDetail matches and stop it on all others.
 * Pause and story-state events only switch whether ticks advance. Each tick posts a
 * ViewProcessEvent scaled to a resource-defined maximum, and reaching 8000 posts a
 * ViewCompleteEvent. The handlers receive events only between onStart and onStop.
 */
package unnamed

import android.os.Bundle
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import kotlinx.android.synthetic.main.bh.imvContainer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class ImagePreviewFragment : BaseFragment() {
    /**
     * running keeps the timer loop alive, while isNext only decides whether a pass advances
     * progress, so a paused thread keeps sleeping without ending.
     */
    private var running: Boolean = false
    private var isNext: Boolean = true
    private lateinit var imageHistoryDetail: HistoryDetail
    private var progressMax: Int = 0
    private var thread: Thread? = null


    companion object {
        fun newInstance(historyDetail: HistoryDetail): ImagePreviewFragment {
            return ImagePreviewFragment().apply {
                arguments = Bundle().apply { putParcelable("item_image", historyDetail) }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.bh

    override fun initViews() {
        progressMax = resources.getInteger(R.integer.k)

        // newInstance sets this argument, and the !! throws if the fragment was built without it.
        imageHistoryDetail = arguments?.getParcelable<HistoryDetail>("item_image")!!

        Glide.with(context!!)
                .load(imageHistoryDetail.pathAbsolute)
                .into(imvContainer)
    }


    override fun setListeners() {

    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // The timer thread would go on posting events and hold this fragment.
        stopProgress()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewScrollEvent: ViewScrollEvent) {
        if (imageHistoryDetail == viewScrollEvent.historyDetail) {
            startProgress()
        } else {
            stopProgress()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(viewPauseEvent: ViewPauseEvent) {
        // A pause halts whichever timer is running, but a resume acts only on the fragment showing
        // the same item.
        if (viewPauseEvent.isPause) {
            pauseProgress()
        } else {
            if (viewPauseEvent.historyDetail == imageHistoryDetail) {
                resumeProgress()
            }
        }
    }

    private fun startProgress() {
        // A repeated matching scroll event does not start a second thread. After completion
        // running is false, so the next scroll starts a fresh run from zero.
        if (running) return
        running = true
        isNext = true
        thread = Thread(runnable)
        thread?.start()

    }

    private fun stopProgress() {
        running = false
        isNext = false
        thread?.interrupt()
        thread =  null
    }

    private fun pauseProgress() {
        isNext = false
    }

    private fun resumeProgress() {
        isNext = true
    }

    private val runnable = Runnable {

        // The count is local to each run, so a stop and start begins again at zero while a pause
        // keeps the count.
        var progress = 0L

        // A thread replaced by a quick stop and restart ends here too.
        while (running && thread === Thread.currentThread()) {

            if (isNext) {
                progress += 10

                // Maps elapsed ticks onto 0..progressMax, e.g. progress 4000 with progressMax
                // 100 gives 50.
                val position = progress * progressMax / 8000L
                EventBus.getDefault().post(
                        ViewProcessEvent(
                                imageHistoryDetail,
                                position.toInt(),
                                0
                        )
                )

                // Exact equality is reached because progress climbs from zero in steps of 10. With
                // 10 ms sleeps this is about eight seconds of unpaused time, plus loop overhead.
                if (progress == 8_000L) {
                    running = false
                    isNext = false
                    EventBus.getDefault().post(ViewCompleteEvent(true))
                }
            }

            // The interrupt from stopProgress ends this sleep early, and the loop test then ends
            // the thread.
            try {
                Thread.sleep(10)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: StateStoryEvent) {
        if (event.isPlay) {
            resumeProgress()
        } else {
            pauseProgress()
        }
    }

}
