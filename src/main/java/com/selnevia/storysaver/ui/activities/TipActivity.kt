/*
 * Shows a four-page swipeable walkthrough with a page indicator and reports RESULT_OK when it
 * closes. initViews builds each page from a title, a text and an image resource, then hands the
 * pages to a state adapter. initListeners changes the next button's label on the last page. The
 * button moves forward one page, or acts as back on the last page.
 */
package com.selnevia.storysaver.ui.activities

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import unnamed.BaseActivity
import unnamed.FragmentStateTabsAdapter
import unnamed.StoryInfoFragment

class TipActivity : BaseActivity() {
    /**
     * Page order follows list order; the size detects the last page.
     */
    private val fragments: ArrayList<Fragment> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.ad
    }

    override fun initViews() {
        // The background image is loaded from a drawable with Glide.
        Glide.with(applicationContext).load(R.drawable.b7).into(findViewById<ImageView>(R.id.imvBg))
        fragments.add(StoryInfoFragment.newInstance(getString(R.string.fv), getString(R.string.fp), R.drawable.ca))
        fragments.add(StoryInfoFragment.newInstance(getString(R.string.fw), getString(R.string.fq), R.drawable.cb))
        fragments.add(StoryInfoFragment.newInstance(getString(R.string.fx), getString(R.string.fr), R.drawable.cc))
        fragments.add(StoryInfoFragment.newInstance(getString(R.string.fy), getString(R.string.fs), R.drawable.cd))
        findViewById<ViewPager>(R.id.vpgTip).adapter = FragmentStateTabsAdapter(supportFragmentManager, fragments)
        // The indicator follows the pager's pages as the user swipes.
        findViewById<ScrollingPagerIndicator>(R.id.indicator).attachToPager(findViewById<ViewPager>(R.id.vpgTip))
    }

    override fun initListeners() {
        findViewById<ViewPager>(R.id.vpgTip).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // With four pages the last index is 3. There the button shows ft and elsewhere fu;
                // the first page keeps the label from the layout until a page is selected.
                if (position == fragments.size - 1) {
                    findViewById<TextView>(R.id.btnNext).setText(R.string.ft)
                } else {
                    findViewById<TextView>(R.id.btnNext).setText(R.string.fu)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            nextPage()
        }
    }

    private fun nextPage() {
        // On the last page the button behaves like back. Otherwise it smooth-scrolls one page
        // forward, for example from 1 to 2.
        if (findViewById<ViewPager>(R.id.vpgTip).currentItem == fragments.size - 1) {
            onBackPressed()
        } else {
            findViewById<ViewPager>(R.id.vpgTip).setCurrentItem(findViewById<ViewPager>(R.id.vpgTip).currentItem + 1, true)
        }
    }

    override fun finish() {
        // Set in finish so every way of leaving, back or the last next, returns RESULT_OK to
        // the caller.
        setResult(RESULT_OK)
        super.finish()
    }
}
