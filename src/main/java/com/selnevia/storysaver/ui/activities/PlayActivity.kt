package com.selnevia.storysaver.ui.activities

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.FragmentStateTabsAdapter
import unnamed.ImagePreviewFragment
import unnamed.StateStoryEvent
import unnamed.VideoPreviewFragment
import unnamed.ViewCompleteEvent
import unnamed.ViewPauseEvent
import unnamed.ViewPlayClickEvent
import unnamed.ViewPlayStatusEvent
import unnamed.ViewProcessEvent
import unnamed.ViewScrollEvent
import unnamed.ViewSeekBarEvent

/**
 * Plays the saved items of intent_view_detail one page each, from intent_view_position on. The
 * shown page starts on a ViewScrollEvent naming its item, and its ViewCompleteEvent moves to the
 * next page, or closes the screen after the last one.
 */
open class PlayActivity : BaseActivity() {
    protected lateinit var details: ArrayList<HistoryDetail>
    private val fragments: ArrayList<Fragment> = ArrayList()
    /**
     * The image timer posts no play status, so for image pages the button state is kept here.
     */
    private var isPlaying = true
    private var isSeeking = false

    override fun getLayoutId(): Int {
        return R.layout.activity_play
    }

    override fun initViews() {
        applyStatusBarHeight(findViewById(R.id.viewStatusBar))
        keepScreenOn()

        // The callers put the list as a Serializable ArrayList.
        @Suppress("UNCHECKED_CAST")
        details = intent.getSerializableExtra("intent_view_detail") as ArrayList<HistoryDetail>
        if (details.isEmpty()) {
            finish()
            return
        }
        // Each fragment keeps the very HistoryDetail the events here name, since the fragments
        // compare them with ==.
        for (detail in details) {
            fragments.add(if (detail.isVideo) VideoPreviewFragment.newInstance(detail) else ImagePreviewFragment.newInstance(detail))
        }
        findViewById<SeekBar>(R.id.seekBar).max = resources.getInteger(R.integer.k)

        val vpgPlay = findViewById<ViewPager>(R.id.vpgPlay)
        vpgPlay.adapter = FragmentStateTabsAdapter(supportFragmentManager, fragments)
        vpgPlay.currentItem = intent.getIntExtra("intent_view_position", 0)
        // The pager adds its pages at its first layout, so the first page is started after it.
        vpgPlay.post { showPage(vpgPlay.currentItem) }
    }

    override fun initListeners() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ViewPager>(R.id.vpgPlay).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPage(position)
            }
        })

        findViewById<View>(R.id.btnPlay).setOnClickListener {
            val detail = currentDetail()
            if (detail.isVideo) {
                // The video page toggles itself and answers with a ViewPlayStatusEvent.
                EventBus.getDefault().post(ViewPlayClickEvent(detail, !isPlaying))
            } else {
                setPlaying(!isPlaying)
                EventBus.getDefault().post(StateStoryEvent(isPlaying))
            }
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                EventBus.getDefault().post(ViewSeekBarEvent(currentDetail(), seekBar.progress))
            }
        })
    }

    protected fun currentPosition(): Int {
        return findViewById<ViewPager>(R.id.vpgPlay).currentItem
    }

    private fun currentDetail(): HistoryDetail {
        return details[currentPosition()]
    }

    /**
     * Starts the page at position; every other page still started stops on the same event.
     */
    protected open fun showPage(position: Int) {
        setPlaying(true)
        findViewById<SeekBar>(R.id.seekBar).progress = 0
        // Only a video page seeks.
        findViewById<SeekBar>(R.id.seekBar).isEnabled = details[position].isVideo
        findViewById<TextView>(R.id.txtDuration).text = ""
        EventBus.getDefault().post(ViewScrollEvent(details[position]))
    }

    private fun setPlaying(playing: Boolean) {
        isPlaying = playing
        findViewById<ImageView>(R.id.btnPlay).setImageResource(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the shown page only; before the first layout there is no page to hear it.
        if (details.isEmpty()) return
        if (!currentDetail().isVideo) setPlaying(true)
        EventBus.getDefault().post(ViewPauseEvent(false, currentDetail()))
    }

    override fun onPause() {
        // An image timer runs on its own thread, so it is paused here with the video pages.
        if (details.isNotEmpty()) {
            EventBus.getDefault().post(ViewPauseEvent(true, currentDetail()))
        }
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ViewProcessEvent) {
        // Ticks of a page no longer shown, and ticks while the bar is dragged, are dropped.
        if (event.historyDetail != currentDetail() || isSeeking) return
        findViewById<SeekBar>(R.id.seekBar).progress = event.progress
        if (event.historyDetail.isVideo) {
            // time is what remains, in milliseconds.
            findViewById<TextView>(R.id.txtDuration).text = AppUtils.formatDuration(event.time / 1000)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ViewPlayStatusEvent) {
        if (event.historyDetail != currentDetail()) return
        setPlaying(event.isPlay)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ViewCompleteEvent) {
        if (!event.isNeedNext) return
        val vpgPlay = findViewById<ViewPager>(R.id.vpgPlay)
        if (vpgPlay.currentItem < details.size - 1) {
            vpgPlay.setCurrentItem(vpgPlay.currentItem + 1, true)
        } else {
            finish()
        }
    }
}
