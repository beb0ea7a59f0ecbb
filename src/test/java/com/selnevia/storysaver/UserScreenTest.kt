/*
 * Exercises StoriesActivity, one user's screen, under Robolectric against InstagramStandIn: its
 * story, post and igtv lists, a highlight's items, select mode, an expired session and a failed
 * user lookup. Most tests save a login and build the activity from an intent carrying a whole
 * User, the way openNora does; the last one passes only a user name. Tabs are found through the
 * fragment manager by fragment class, rows are tapped through click(), and a download is checked
 * by counting the rows of the DownloadPreviewDialog it opens.
 */
package com.selnevia.storysaver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.ItemHighlightActivity
import com.selnevia.storysaver.ui.activities.StoriesActivity
import igstub.InstagramStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.DownloadPreviewDialog
import unnamed.LoggedOutDialog
import unnamed.StoryViewerFragment
import unnamed.UserPostsFragment
import unnamed.UserStoriesFragment

@RunWith(RobolectricTestRunner::class)
class UserScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    private val controllers = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    // The signed-in state as LoginActivity saves it, then the user screen as the tray opens it.
    private fun openNora(cookie: String = InstagramStandIn.cookie("anna.lindqvist")): StoriesActivity {
        saveLogin(cookie)
        // The User goes in as the parcelable intent_user extra that a tap in the tray also
        // carries, so no tray is needed.
        val nora = User(3001, 0, 0, 0, "travel.with.nora", "Nora Bakker", "https://i.instagram.com/media/pic_3001.jpg", true, false)
        val intent = Intent(RuntimeEnvironment.getApplication(), StoriesActivity::class.java).putExtra("intent_user", nora)
        // The controller is recorded before setup(), so tearDown() ends it even if setup fails
        // partway.
        return Robolectric.buildActivity(StoriesActivity::class.java, intent).also { controllers.add(it) }.setup().get()
    }

    private inline fun <reified T> StoriesActivity.tab(): View =
        supportFragmentManager.fragments.first { it is T }.requireView()

    private fun View.list(): RecyclerView = findViewById(R.id.rcvContainer)

    private fun RecyclerView.click(position: Int) {
        // The list scrolls first because a view holder exists only for rows laid out on screen.
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btnItem).performClick()
    }

    private fun previewCount(): Int {
        waitFor { ShadowDialog.getLatestDialog() is DownloadPreviewDialog }
        return ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rcvPreview).adapter!!.itemCount
    }

    @Test
    fun tabsShowStoriesHighlightsPostsAndIgtv() {
        val activity = openNora()
        val story = activity.tab<StoryViewerFragment>()
        waitFor { story.list().adapter?.itemCount == 3 && story.findViewById<LinearLayout>(R.id.llHighlight).childCount == 2 }
        story.list().click(1)
        assertEquals(1, previewCount())

        val feed = activity.tab<UserPostsFragment>().list()
        waitFor { feed.adapter!!.itemCount == 12 + 1 }
        feed.click(2)
        // The third post previews three items, where a single story previews one.
        assertEquals(3, previewCount())
        feed.scrollToPosition(12)
        // Scrolling to the footer loads two more posts: 12 + 1 rows become 14 + 1, the footer
        // included.
        waitFor { feed.adapter!!.itemCount == 14 + 1 }

        val igtv = activity.tab<UserStoriesFragment>().list()
        waitFor { igtv.adapter!!.itemCount == 4 + 1 }
        // The fling reaches the end of the list and loads two more: 4 + 1 rows become 6 + 1.
        igtv.fling(0, 5000)
        waitFor { igtv.adapter!!.itemCount == 6 + 1 }
    }

    @Test
    fun highlightOpensItsItems() {
        val stories = openNora()
        val row = stories.tab<StoryViewerFragment>().findViewById<LinearLayout>(R.id.llHighlight)
        waitFor { row.childCount == 2 }
        row.getChildAt(0).performClick()
        val intent = shadowOf(stories).nextStartedActivity
        // ItemHighlightActivity is built from the intent that the highlight tap started.
        val activity = Robolectric.buildActivity(ItemHighlightActivity::class.java, intent).also { controllers.add(it) }.setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rcvItemsHighlight)
        waitFor { grid.adapter?.itemCount == 3 }
        grid.click(2)
        assertEquals(1, previewCount())
    }

    @Test
    fun selectModeHandsPickedStoriesToPreview() {
        val activity = openNora()
        val list = activity.tab<StoryViewerFragment>().list()
        waitFor { list.adapter?.itemCount == 3 }
        activity.findViewById<View>(R.id.btnMenu).performClick()
        // The menu opens a popup, and its select entry is reached through Robolectric's latest
        // popup window.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btnSelect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        list.click(0)
        list.click(2)
        // With the first and third stories picked, the download preview holds just those two.
        activity.tab<StoryViewerFragment>().findViewById<View>(R.id.btnDownload).performClick()
        assertEquals(2, previewCount())
        assertEquals("(2)", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtNumberDownload).text.toString())
    }

    @Test
    fun expiredSessionOpensLoggedOutDialog() {
        // The cookie keeps id 2001 but carries an expired session id.
        val activity = openNora("ds_user_id=2001; sessionid=expired")
        waitFor { ShadowDialog.getLatestDialog() is LoggedOutDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The Story tab reports the expired session alone, not a connection error as well.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(View.VISIBLE, activity.tab<StoryViewerFragment>().findViewById<View>(R.id.llConnectError).visibility)
    }

    @Test
    fun openInInstagramWaitsForTheUserLookup() {
        saveLogin(InstagramStandIn.cookie("anna.lindqvist"))
        InstagramStandIn.failRequests("users/search", true)
        // The failure is switched off in finally because tearDown() does not reset it and
        // InstagramStandIn stays up for the whole class.
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), StoriesActivity::class.java).putExtra("intent_user_name", "travel.with.nora")
            val activity = Robolectric.buildActivity(StoriesActivity::class.java, intent).also { controllers.add(it) }.setup().get()
            // With the lookup failing, the screen opened by name shows its connection error.
            waitFor { activity.findViewById<View>(R.id.llConnectError).visibility == View.VISIBLE }
            activity.findViewById<View>(R.id.btnMenu).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btnOpenInsta).performClick()
            // No user was found, so open in Instagram starts nothing.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            InstagramStandIn.failRequests("users/search", false)
        }
    }
}
