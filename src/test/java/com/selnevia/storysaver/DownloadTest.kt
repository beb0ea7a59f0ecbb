/*
 * Drives a real post download under Robolectric. Setup signs in, opens StoriesActivity for Nora,
 * and clears the storage folder. Each test taps the third post in the Feed tab and presses
 * Download, then runs the DownloadService that got started by hand, because nothing runs it
 * otherwise. The saved files are compared byte for byte with what InstagramStandIn serves at the
 * same URLs, their names are checked against HistoryLoader's feed list, and the repost intents are
 * checked for the FileProvider URI. One test makes the video request fail first and checks that
 * Try again fetches it.
 */
package com.selnevia.storysaver

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.orhanobut.hawk.Hawk
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.service.DownloadService
import com.selnevia.storysaver.ui.activities.HistoryActivity
import com.selnevia.storysaver.ui.activities.StoriesActivity
import igstub.InstagramStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import unnamed.HistoryLoader
import unnamed.StoragePaths
import unnamed.UserPostsFragment
import java.io.File
import java.net.URL

/** A post's media downloaded from the Instagram stand-in into the app folder. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()

        /**
         * The app and this code both fetch media from this base plus a POST_MEDIA name, so the
         * bytes compared always come from the same URL.
         */
        const val MEDIA = "https://i.instagram.com/media/"
        // travel.with.nora's post CbNORA03pst, third in her Feed tab: a photo, a video, a photo.
        val POST_MEDIA = listOf("300110301.jpg", "300110302.mp4", "300110303.jpg")
    }

    /**
     * A getter rather than a stored field, so each use asks Robolectric for the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stories: ActivityController<StoriesActivity>
    /**
     * Kept in a field so close can dismiss the progress dialog even when a test fails partway
     * through.
     */
    private var progress: Dialog? = null

    @Before
    fun openNorasScreen() {
        // StoragePaths keeps the first test's folder; the FileProvider must see the same one.
        ShadowEnvironment.setExternalStorageDirectory(File(StoragePaths.rootDir).parentFile!!.toPath())
        // Removes the files the previous test left, so names and listings start empty.
        File(StoragePaths.rootDir).deleteRecursively()
        // Signs in as anna.lindqvist by storing an AccountLogin that carries her InstagramStandIn
        // cookie under data_account_in_use.
        Hawk.put("data_account_in_use", AccountLogin("2001", InstagramStandIn.cookie("anna.lindqvist"), "", "anna.lindqvist", "Anna Lindqvist"))
        val nora = User(3001, 0, 0, 0, "travel.with.nora", "Nora Bakker", MEDIA + "pic_3001.jpg", true, false)
        // setup takes the activity through create, start and resume, so Nora's screen is live when
        // the test body begins.
        stories = Robolectric.buildActivity(StoriesActivity::class.java,
            Intent(app, StoriesActivity::class.java).putExtra("intent_user", nora)).setup()
    }

    @After
    fun close() {
        progress?.dismiss()
        // Ends the activity's lifecycle so it does not outlive this test.
        stories.pause().stop().destroy()
    }

    /** Taps the post in the Feed tab and Download in its preview, then runs the service started. */
    private fun downloadThirdPost(): Dialog {
        // first throws if no UserPostsFragment is attached, so a missing tab fails here rather
        // than later.
        val fragment = stories.get().supportFragmentManager.fragments.first { it is UserPostsFragment }
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rcvContainer)
        // Each poll measures and lays out the list at 1080 by 1920 pixels so its rows get bound;
        // the wait ends once position 2, the third post, has a view holder.
        waitFor {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(2) != null
        }
        // getLatestDialog then picks up the preview opened by this tap, and after Download, the
        // progress dialog.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.btnItem).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDownload).performClick()
        progress = ShadowDialog.getLatestDialog()
        // The dialog starts the service after its first layout.
        var started: Intent? = null
        // nextStartedService removes the intent it returns from the queue, so a later call, such
        // as the one after Try again, sees only newer starts.
        waitFor { started = shadowOf(app).nextStartedService; started != null }
        runService(started!!)
        return progress!!
    }

    private fun runService(intent: Intent) {
        // startCommand calls the service's onStartCommand with flags 0 and start id 1 once create
        // has run.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun downloadsSeveralItemPostIntoHistory() {
        val progress = downloadThirdPost()
        // Waits for llDownloaded to show before any file is read.
        waitFor { progress.findViewById<View>(R.id.llDownloaded).visibility == View.VISIBLE }
        val names = POST_MEDIA.mapIndexed { i, media ->
            val name = "p@travel.with.nora@1@CbNORA03pst@$i" + media.substring(media.indexOf('.'))
            // Each saved file must equal, byte for byte, what the same URL serves when fetched
            // now.
            assertArrayEquals(URL(MEDIA + media).readBytes(), File(StoragePaths.rootDir, name).readBytes())
            name
        }

        progress.findViewById<View>(R.id.btnView).performClick()
        // btnView must open HistoryActivity on tab 1, the tab that lists saved posts.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra("intent_history_tab", -1))
        var feed: List<String>? = null
        // The loader is run directly, and only onLoaded records the feed names; onLoading and
        // onEmpty leave feed null, so an empty result never meets the wait below.
        HistoryLoader(object : HistoryLoader.HistoryCallback {
            override fun onLoading() {}
            override fun onLoaded(stories: ArrayList<HistoryDetail>, feeds: ArrayList<HistoryDetail>, igItems: ArrayList<HistoryDetail>) {
                feed = feeds.map { it.name }
            }
            override fun onEmpty() {}
        }).execute()
        waitFor { feed != null }
        // Both sides are sorted, so only the set of names is compared, not the loader's order.
        assertEquals(names.sorted(), feed!!.sorted())

        // Repost of the shown photo: the warning, then a share to Instagram through the FileProvider.
        progress.findViewById<View>(R.id.btnRepost).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        // The started activity wraps the share intent, so the real one is read from EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.instagram.android", share.`package`)
        // Uri.encode turns each @ in the name into %40, so p@travel… appears as p%40travel… in the
        // expected URI.
        assertEquals(Uri.parse("content://com.selnevia.storysaver.provider/story_saver/" + Uri.encode(names[0])),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun tryAgainDownloadsTheFailedItem() {
        // Requests for the video at index 1 fail until switched back, so the first run ends in the
        // error state that has title b8.
        InstagramStandIn.failRequests(POST_MEDIA[1], true)
        val progress = downloadThirdPost()
        // The finally switches the failure off even when the wait times out, so no later test
        // inherits a failing request.
        try {
            waitFor { progress.findViewById<TextView>(R.id.txtTitle).text == app.getString(R.string.b8) }
        } finally {
            InstagramStandIn.failRequests(POST_MEDIA[1], false)
        }
        assertEquals(View.VISIBLE, progress.findViewById<View>(R.id.llDownloadError).visibility)

        // Try again starts the service once more; that new start is taken from the queue and run
        // just like the first.
        progress.findViewById<View>(R.id.btnTryAgain).performClick()
        runService(shadowOf(app).nextStartedService)
        waitFor { progress.findViewById<View>(R.id.llDownloaded).visibility == View.VISIBLE }
        // Only files of this post are kept, and they are compared as sets of byte lists. This
        // ignores names and order, and toList makes arrays compare by content.
        val saved = File(StoragePaths.rootDir).listFiles()!!.filter { it.name.contains("CbNORA03pst") }
        assertEquals(POST_MEDIA.map { URL(MEDIA + it).readBytes().toList() }.toSet(), saved.map { it.readBytes().toList() }.toSet())

        // The video's page reposts the video, though its result came in last.
        progress.findViewById<ViewPager>(R.id.vpgDownloading).currentItem = 1
        progress.findViewById<View>(R.id.btnRepost).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // single fails unless exactly one .mp4 file was saved.
        assertEquals(Uri.parse("content://com.selnevia.storysaver.provider/story_saver/" + Uri.encode(saved.single { it.name.endsWith(".mp4") }.name)),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
