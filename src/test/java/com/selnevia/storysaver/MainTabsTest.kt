/*
 * Drives MainActivity under Robolectric against InstagramStandIn, which is started once for the
 * class, with one account saved as signed in before each test. Each test builds the activity
 * through start(), which records the controller so destroy() can end every activity afterwards.
 * Views are reached through extensions that call waitFor until the lists, adapters and view
 * holders exist, because their data comes from background work. destroy() also calls failRequests
 * with false for graphql, so a failure that one test switches on does not reach the next.
 */
package com.selnevia.storysaver

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.MainActivity
import com.selnevia.storysaver.ui.activities.StoriesActivity
import igstub.InstagramStandIn
import org.junit.After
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
import java.time.Duration

/** The story tray and home feed tabs and the search mode of MainActivity, signed in. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    private val controllers = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun signIn() {
        // Without this permission, MainActivity holds its load behind an error layout, as
        // StartTest shows, so it is granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        saveLogin(InstagramStandIn.cookie("anna.lindqvist"))
    }

    @After
    fun destroy() {
        controllers.forEach { it.pause().stop().destroy() }
        InstagramStandIn.failRequests("graphql", false)
    }

    private fun start(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(controller)
        return controller.get()
    }

    // The tabs' fragments are added once the account has loaded.
    private fun MainActivity.list(id: Int): RecyclerView {
        waitFor { findViewById<RecyclerView>(id) != null }
        return findViewById(id)
    }

    private fun RecyclerView.row(position: Int): View {
        // A holder exists only once its row is laid out, so this waits instead of failing while
        // the list is still filling.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A row with no txtUserName view gives an empty string, so the list keeps one entry per
     * adapter position.
     */
    private fun RecyclerView.names(): List<String> = (0 until adapter!!.itemCount)
        .map { (row(it).findViewById<TextView>(R.id.txtUserName)?.text ?: "").toString() }

    /**
     * Comparing constant states tells whether the view's background came from that drawable
     * resource, since drawables loaded from one resource share a constant state.
     */
    private fun View.looks(id: Int, drawable: Int) =
        findViewById<View>(id).background.constantState == context.getDrawable(drawable)!!.constantState

    private fun MainActivity.openedUser(): String {
        // nextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // next activity started since the last check.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(StoriesActivity::class.java.name, intent.component!!.className)
        return intent.getParcelableExtra<User>("intent_user")!!.userName
    }

    private fun trayRows(activity: MainActivity): RecyclerView {
        val tray = activity.list(R.id.rcvUsers)
        // The list appears before its data, and four users with stories is what the signed-in
        // account's tray holds here.
        waitFor { tray.adapter != null && tray.adapter!!.itemCount == 4 }
        return tray
    }

    @Test
    fun trayListsUsersWithStoriesAndOpensOne() {
        val activity = start()
        val tray = trayRows(activity)
        assertEquals(listOf("the.daily.run", "travel.with.nora", "chef.marco", "lena.draws"), tray.names())
        // The ring: stories not yet seen, then all seen.
        assertEquals(listOf(true, false), listOf(tray.row(0).looks(R.id.rlThumb, R.drawable.de), tray.row(3).looks(R.id.rlThumb, R.drawable.de)))
        tray.row(1).performClick()
        assertEquals("travel.with.nora", activity.openedUser())
    }

    @Test
    fun trayFavouriteStarSurvivesReload() {
        var tray = trayRows(start())
        // Starring the third row saves that user in Hawk under list_favorite2001, which is read
        // back here as a list of User.
        tray.row(2).findViewById<View>(R.id.btnFavorite).performClick()
        assertEquals(listOf("chef.marco"), Hawk.get<ArrayList<User>>("list_favorite2001").map { it.userName })
        // The first activity is ended and dropped before restarting, so the star must come from
        // what was saved and not from the old screen.
        controllers.removeAt(0).pause().stop().destroy()
        tray = trayRows(start())
        val stars = (0..3).map { tray.row(it).looks(R.id.imvFavorite, R.drawable.b3) }
        assertEquals(listOf(false, false, true, false), stars)
    }

    private fun feedRows(activity: MainActivity): RecyclerView {
        // The feed's list only appears after btnFeed switches to that tab.
        activity.findViewById<View>(R.id.btnFeed).performClick()
        val feed = activity.list(R.id.rcvContainer)
        // Twelve posts and the load-more footer, laid out.
        waitFor { feed.adapter?.itemCount == 13 && feed.findViewHolderForAdapterPosition(0) != null }
        return feed
    }

    @Test
    fun feedShowsPostsAndLoadsSecondPage() {
        val activity = start()
        val feed = feedRows(activity)
        val first = feed.row(0)
        assertEquals("travel.with.nora", first.findViewById<TextView>(R.id.txtUserName).text.toString())
        first.findViewById<View>(R.id.btnUser).performClick()
        assertEquals("travel.with.nora", activity.openedUser())
        // Scrolling to the footer at position 12 asks for the next page: 25 rows are 24 posts plus
        // the footer.
        feed.smoothScrollToPosition(12)
        waitFor { feed.adapter!!.itemCount == 25 }
    }

    @Test
    fun feedRetriesFailedPage() {
        val feed = feedRows(start())
        InstagramStandIn.failRequests("graphql", true)
        feed.smoothScrollToPosition(12)
        // A lambda, so the footer row is looked up again on each call in case its holder is
        // rebound.
        val retry = { feed.row(12).findViewById<TextView>(R.id.btnTryAgain) }
        waitFor { retry().visibility == View.VISIBLE }
        // Requests succeed again before the tap, so the retry grows the list from 13 to 25 rows.
        InstagramStandIn.failRequests("graphql", false)
        retry().performClick()
        waitFor { feed.adapter!!.itemCount == 25 }
    }

    @Test
    fun searchFindsUsersByPartOfNameAndShowsRecent() {
        val activity = start()
        waitFor { activity.list(R.id.rcvSearch).adapter != null }
        activity.findViewById<View>(R.id.btnSearch).performClick()
        val box = activity.findViewById<EditText>(R.id.edtSearch)
        box.setText("nora")
        // The code's 500 ms pause before searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val results = activity.list(R.id.rcvSearch)
        waitFor { results.adapter!!.itemCount == 2 }
        assertEquals(setOf("travel.with.nora", "nora.bakery"), results.names().toSet())
        // A full name, space included, finds only that user.
        box.setText("Nora Bakker")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { results.adapter!!.itemCount == 1 }
        assertEquals(listOf("travel.with.nora"), results.names())
        box.setText("nora")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { results.adapter!!.itemCount == 2 }
        // indexOf finds the row by user name because the order of the results is not fixed.
        results.row(results.names().indexOf("nora.bakery")).performClick()
        assertEquals("nora.bakery", activity.openedUser())
        // Back from the user's screen, an empty box shows the recent users.
        controllers[0].pause().resume()
        // An empty box shows the recent panel, which now holds the one user opened from the
        // results.
        box.setText("")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llSearchRecent).visibility)
        assertEquals(listOf("nora.bakery"), activity.list(R.id.rcvSearchRecent).names())
    }
}
