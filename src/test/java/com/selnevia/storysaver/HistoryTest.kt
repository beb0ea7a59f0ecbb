/*
 * Tests HistoryActivity and the screens it opens. The files are written straight into
 * StoragePaths.rootDir under names from AppUtils.buildFileName. save gives each file an earlier
 * modification time than the one before, so the order of the saves fixes the files' age order.
 * Activities are started by hand from the intents the shadows queue, kept in controllers, and torn
 * down newest first. The storage folder is deleted after every test. waitRunning moves the main
 * looper's clock on in 50 ms steps for timers and the player.
 */
package com.selnevia.storysaver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selnevia.storysaver.ui.activities.FeedUserActivity
import com.selnevia.storysaver.ui.activities.HistoryActivity
import com.selnevia.storysaver.ui.activities.PlayActivity
import com.selnevia.storysaver.ui.activities.PlayIgActivity
import com.orhanobut.hawk.Hawk
import com.selnevia.storysaver.entities.User
import igstub.InstagramStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import unnamed.AppUtils
import unnamed.FeedCache
import unnamed.StoragePaths
import java.io.File
import java.time.Duration

/** History's tabs, playing a saved story and IGTV video, and the saved posts feed. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * JUnit makes a new instance for each test, so this starts at 0 every time and rises by one
     * with each save.
     */
    private var age = 0L

    @After
    fun destroy() {
        // Newest first, so a screen opened from another one is destroyed before the screen that
        // opened it.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        // Removes every saved file, so the next test's tabs start empty.
        File(StoragePaths.rootDir).deleteRecursively()
    }

    /** Saves a file as a download names it; each one is older than the one before. */
    private fun save(prefix: String, code: String, index: Int = 0, video: Boolean = false): File {
        val dir = File(StoragePaths.rootDir).apply { mkdirs() }
        // The prefix, empty, p@ or tv@, decides which tab lists the file, as the tests below check
        // with tabs 0, 1 and 2.
        val file = File(dir, AppUtils.buildFileName(prefix, "travel.with.nora", 1, code, index, if (video) ".mp4" else ".jpg"))
        file.outputStream().use {
            // A video is constant-bitrate MP3 frames (1 s): a file ExoPlayer plays to its end here.
            if (video) repeat(40) { _ -> it.write(byteArrayOf(-1, -5, -112, 100) + ByteArray(413)) }
            else Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // age++ reads and then adds one. The first save gets the base time, the second 60 000 ms
        // less, and the third 120 000 ms less.
        file.setLastModified(1_600_000_000_000L - 60_000L * age++)
        return file
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    private fun history(tab: Int): HistoryActivity {
        val activity = start(HistoryActivity::class.java, Intent().putExtra("intent_history_tab", tab))
        // A visible rlContainer is taken as the end of loading.
        waitFor { activity.findViewById<View>(R.id.rlContainer).visibility == View.VISIBLE }
        return activity
    }

    /**
     * FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this finds a
     * tab's fragment by index; the !! fail if that page was never created.
     */
    private fun HistoryActivity.tab(index: Int): View =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpgHistory}:$index")!!.view!!

    private fun View.list(): RecyclerView = findViewById(R.id.rcvContainer)

    private fun RecyclerView.row(position: Int): View {
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = window.decorView.text(id)

    /** Lets the clock run, for timers and the player. */
    private fun waitRunning(condition: () -> Boolean) = waitFor(20000) {
        // Each poll moves the clock on by 50 ms and runs whatever fell due before the condition is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    @Test
    fun tabsShowEachKindAndReloadAfterDownload() {
        // Two story files, then three post files, two of which belong to CbNORA03pst.
        save("", "3001201"); save("", "3001202")
        save("p@", "CbNORA03pst", 0); save("p@", "CbNORA03pst", 1); save("p@", "CbNORA01pst")
        // history(2) opens on tab 2, the IGTV tab, which starts with no items.
        val activity = history(2)
        assertEquals(2, activity.findViewById<ViewPager>(R.id.vpgHistory).currentItem)
        // Tab 0 lists the two story files.
        assertEquals(2, activity.tab(0).list().adapter!!.itemCount)
        // Two files of one post are one group.
        assertEquals(2, activity.tab(1).list().adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.tab(2).findViewById<View>(R.id.llNoItem).visibility)
        // A finished download flags a reload, which the screen does on its return.
        save("tv@", "CcNORA01tv0", video = true)
        Hawk.put("is_need_read_metadata", true)
        // controllers[0] is the HistoryActivity from history(2); pausing and resuming it lets it
        // see the flag just stored.
        controllers[0].pause().resume()
        waitFor { activity.tab(2).list().adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, activity.tab(2).list().visibility)
        // The new IGTV row shows the user name taken from the file name.
        assertEquals("travel.with.nora", activity.tab(2).list().row(0).text(R.id.txtUserName))
    }

    @Test
    fun storyPlaysFromTappedItemAndMovesOn() {
        // Three stories; tapping row 1, the second, must start playback at page 1.
        save("", "3001201"); save("", "3001202"); save("", "3001203")
        val history = history(0)
        history.tab(0).list().row(1).findViewById<View>(R.id.btnItem).performClick()
        val intent = shadowOf(history).nextStartedActivity
        // PlayActivity is started from the queued intent, which carries the tapped position.
        val play = start(PlayActivity::class.java, intent)
        val pager = play.findViewById<ViewPager>(R.id.vpgPlay)
        assertEquals(1, pager.currentItem)
        // The image's eight-second timer ends, and the next story shows.
        waitRunning { pager.currentItem == 2 }
    }

    @Test
    fun igtvPlaysFromTappedItemMovesOnAndRefreshesRows() {
        // Two IGTV videos; CcNORA01tv0 is saved first, so it is newer and sits at row 0.
        save("tv@", "CcNORA01tv0", video = true); save("tv@", "CcNORA02tv0", video = true)
        val history = history(2)
        val rows = history.tab(2).list()
        rows.row(0).findViewById<View>(R.id.btnContainer).performClick()
        // The row opens PlayIgActivity for a result, so the intent is read from the queue of
        // activities started for a result.
        val started = shadowOf(history).nextStartedActivityForResult
        val play = start(PlayIgActivity::class.java, started.intent)
        val pager = play.findViewById<ViewPager>(R.id.vpgPlay)
        assertEquals(0, pager.currentItem)
        // The first video's title must arrive before the clock is run.
        waitFor { play.text(R.id.txtTitle) == "Lisbon in 10 minutes" }
        // The video plays to its end and the next one shows, with its own info.
        waitRunning { pager.currentItem == 1 }
        waitFor { play.text(R.id.txtTitle) == "Packing for a month" }
        play.findViewById<View>(R.id.btnBack).performClick()
        // Results are not delivered by themselves here, so the result PlayIgActivity set on back
        // is handed to the history screen directly.
        shadowOf(history).receiveResult(started.intent, shadowOf(play).resultCode, shadowOf(play).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // Row 0 now shows the title that was fetched during playback.
        assertEquals("Lisbon in 10 minutes", rows.row(0).text(R.id.txtContent))
    }

    @Test
    fun savedPostOpensItsUserWithThumbnailAndClosedFeedLeavesTheBus() {
        save("p@", "CbNORA01pst")
        // Only the path matters: the user opened from the post must carry this file's path as
        // userThumb.
        val thumb = File(StoragePaths.thumbUserDir, "travel.with.nora.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        val history = history(1)
        history.tab(1).list().row(0).findViewById<View>(R.id.btnItem).performClick()
        // Built outside start, so this test destroys it itself before the checks, and the reversed
        // teardown does not touch it.
        val controller = Robolectric.buildActivity(FeedUserActivity::class.java, shadowOf(history).nextStartedActivity).setup()
        val posts = controller.get().findViewById<RecyclerView>(R.id.rcvContainer)
        posts.row(0).findViewById<View>(R.id.btnUser).performClick()
        assertEquals(thumb.path, shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<User>("intent_user")!!.userThumb)
        // The first post's own media list; its adapter is kept for the check after destroy.
        val media = posts.row(0).findViewById<RecyclerView>(R.id.rcvContainer).adapter!!
        controller.pause().stop().destroy()
        // Neither the posts adapter nor the media adapter may stay registered on the default
        // EventBus once the screen is destroyed.
        assertEquals(listOf(false, false), listOf(posts.adapter!!, media).map { EventBus.getDefault().isRegistered(it) })
    }

    // Tall enough that all three posts are on screen at once.
    @Test @Config(qualifiers = "w360dp-h1800dp")
    fun savedPostsFeedRefreshesInfoAndDeletesTwoPostsInARow() {
        // The save order makes CbNORA01pst the newest and CbNORA04pst the oldest, so row 1 is
        // CbNORA03pst with its two files.
        save("p@", "CbNORA01pst"); save("p@", "CbNORA03pst", 1); save("p@", "CbNORA03pst", 0)
        val kept = save("p@", "CbNORA04pst")
        val history = history(1)
        history.tab(1).list().row(1).findViewById<View>(R.id.btnItem).performClick()
        val feed = start(FeedUserActivity::class.java, shadowOf(history).nextStartedActivity)
        val posts = feed.findViewById<RecyclerView>(R.id.rcvContainer)
        // The tapped post shows both its files.
        val post = posts.row(1)
        assertEquals(2, post.findViewById<RecyclerView>(R.id.rcvContainer).adapter!!.itemCount)
        // txtItemCount shows the position over the count: the first of two files.
        assertEquals("1/2", post.text(R.id.txtItemCount))
        post.findViewById<View>(R.id.btnDownload).performClick()
        // After btnDownload, the caption must reach both the row and FeedCache for this code.
        waitFor { post.text(R.id.txtCaption) == "Three days in Porto" }
        assertEquals("Three days in Porto", FeedCache.getFeedAccountItem("CbNORA03pst")!!.caption)
        // Delete the first post, then the one that followed it.
        repeat(2) {
            // Always row 0, because after the first delete the next post moves up into that
            // position.
            posts.row(0).findViewById<View>(R.id.btnMenu).performClick()
            // The row menu is a popup window, found through the shadow application's latest popup;
            // its btnDelete asks for confirmation, and btnYes gives it.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.btnDelete).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
            // Idling lets the removal finish before the next round reads row 0.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only CbNORA04pst's file is left, so deleting CbNORA03pst removed both of its files.
        assertEquals(listOf(kept.name), File(StoragePaths.rootDir).list()!!.toList())
        assertEquals(1, posts.adapter!!.itemCount)
    }
}
