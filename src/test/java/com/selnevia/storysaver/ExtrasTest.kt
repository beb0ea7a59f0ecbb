/*
 * Tests the Pro offer and the drawer extras on MainActivity under Robolectric. Every test signs in
 * as anna.lindqvist with write-storage permission granted. Each activity that start builds goes
 * into controllers for teardown. PaidCheck is registered only where Pro is wanted, and destroy
 * puts the default check back because ProStatus holds its check for the whole process. Activities
 * the app starts are read from the shadow's queue of started activities and then launched by hand
 * through start.
 */
package com.selnevia.storysaver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asksira.loopingviewpager.LoopingViewPager
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.FavoriteActivity
import com.selnevia.storysaver.ui.activities.MainActivity
import com.selnevia.storysaver.ui.activities.StoriesActivity
import com.selnevia.storysaver.ui.dialogs.ProDialog
import com.willy.ratingbar.ScaleRatingBar
import igstub.InstagramStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.FeedbackDialog
import unnamed.ProStatus
import unnamed.ProStatusCheck
import unnamed.RatingDialog
import unnamed.UpdateDialog

/** The Pro offer behind the billing stand-in, and the drawer's extras. */
@RunWith(RobolectricTestRunner::class)
class ExtrasTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    /** A purchase owned, as only a test may say. */
    class PaidCheck : ProStatusCheck() {
        /**
         * Always true, so once it is registered, every isPro call answers yes until destroy
         * restores the default.
         */
        override fun isPro(context: Context) = true
    }

    /**
     * Holds every activity built through start, so destroy can close all of them, even after a
     * failed test.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun signIn() {
        // Granted before any activity starts, so screens that check for the permission find it
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Uses saveLogin to sign in with anna.lindqvist's cookie from InstagramStandIn.
        saveLogin(InstagramStandIn.cookie("anna.lindqvist"))
    }

    @After
    fun destroy() {
        controllers.forEach { it.pause().stop().destroy() }
        // Restores the default check after every test, failed or not, so PaidCheck never leaks
        // into another test.
        ProStatus.register(ProStatusCheck::class.java)
    }

    private fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T {
        // setup runs the activity to its resumed, visible state before it is returned; a null
        // intent is passed through as given.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    // Tray rows have a btnFavorite of their own, so drawer entries are looked up in the drawer.
    private fun MainActivity.drawer(id: Int) =
        findViewById<View>(R.id.llNavContainer).findViewById<View>(id).performClick()

    // The size of a common phone: on Robolectric's smallest normal screen the offer's fixed rows
    // leave the carousel no height.
    @Test @Config(qualifiers = "w360dp-h640dp")
    fun offerShowsCarouselAndSkipWithoutStore() {
        val activity = start(MainActivity::class.java)
        // The cast fails unless the latest dialog, shown while MainActivity set itself up, is a
        // ProDialog.
        val offer = ShadowDialog.getLatestDialog() as ProDialog
        val carousel = offer.findViewById<LoopingViewPager>(R.id.mx)!!
        val skip = offer.findViewById<TextView>(R.id.ly)!!
        // The failed price query offers Skip at once, not after the 5 s wait.
        waitFor { skip.visibility == View.VISIBLE }
        // A positive height is what the w360dp-h640dp qualifier makes room for, and childCount
        // shows that pages were added.
        assertTrue(carousel.height > 0 && carousel.childCount > 0)
        skip.performClick()
        assertFalse(offer.isShowing)
        // Without Pro, btnUpdatePro stays visible and labelPro stays hidden after Skip.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnUpdatePro).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.labelPro).visibility)
    }

    @Test
    fun proHidesOfferAndProButtons() {
        // Registered before start, so the check already answers yes while MainActivity sets itself
        // up.
        ProStatus.register(PaidCheck::class.java)
        val activity = start(MainActivity::class.java)
        // No dialog was shown at all, since a Pro user is offered nothing.
        assertNull(ShadowDialog.getLatestDialog())
        for (id in listOf(R.id.btnUpdatePro, R.id.btnNavUpdatePro)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.labelPro).visibility)
    }

    private fun RecyclerView.row(position: Int): View {
        // Waits until the row at this position is bound, then returns its view.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun favouritesListStarredUsersAndOpenOne() {
        val main = start(MainActivity::class.java)
        // Waits until the tray holds four users before row 2 is tapped.
        waitFor { main.findViewById<RecyclerView>(R.id.rcvUsers)?.adapter?.itemCount == 4 }
        val tray = main.findViewById<RecyclerView>(R.id.rcvUsers)
        // Stars the third tray user, whom the favourites list must then show as chef.marco.
        tray.row(2).findViewById<View>(R.id.btnFavorite).performClick()
        main.drawer(R.id.btnFavorite)
        // The drawer tap only queues FavoriteActivity's intent, so the test starts that activity
        // itself with the queued intent.
        val favorites = start(FavoriteActivity::class.java, shadowOf(main).nextStartedActivity)
        val list = favorites.findViewById<RecyclerView>(R.id.rcvContainer)
        // Only the one starred user is listed.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("chef.marco", list.row(0).findViewById<TextView>(R.id.txtUserName).text.toString())
        list.row(0).performClick()
        // Tapping the row queues a StoriesActivity intent that carries the starred user as
        // intent_user.
        val opened = shadowOf(favorites).nextStartedActivity
        assertEquals(StoriesActivity::class.java.name, opened.component!!.className)
        assertEquals("chef.marco", opened.getParcelableExtra<User>("intent_user")!!.userName)
        // The drawer's share, privacy policy and about entries open.
        main.drawer(R.id.btnShare)
        // Share goes through a chooser, and the privacy entry opens a VIEW intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
        main.drawer(R.id.btnPolicy)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        main.drawer(R.id.btnAbout)
        // About shows an UpdateDialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog() is UpdateDialog)
    }

    /** Taps the star-th star of the rating dialog on screen and submits. */
    private fun rate(stars: Int) {
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        val bar = dialog.findViewById<ScaleRatingBar>(R.id.ratingBar)
        // Idling the main looper lets the dialog lay out, so the bar has a width and height to aim
        // at.
        shadowOf(Looper.getMainLooper()).idle()
        // Aims at the middle of the chosen star. For 2 stars on a 500-pixel bar, x = 500 × 1.5 / 5
        // = 150, which falls inside the second fifth.
        val x = bar.width * (stars - 0.5f) / 5
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // A down and then an up at the same point make a tap, each stamped with the current
            // uptime.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.height / 2f, 0))
        }
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
    }

    @Test
    fun ratingLowAsksFeedbackAndHighOpensStore() {
        val activity = start(MainActivity::class.java)
        // Not rated yet: back prompts for a rating instead of leaving.
        activity.onBackPressed()
        // Two stars counts as a low rating.
        rate(2)
        // Rated: back no longer prompts, and the first press only warns.
        activity.onBackPressed()
        // The FeedbackDialog on top comes from the two-star rating, and the activity is still
        // open.
        assertTrue(ShadowDialog.getLatestDialog() is FeedbackDialog)
        assertFalse(activity.isFinishing)
        activity.drawer(R.id.btnRate)
        // Five stars, given through the drawer's rate entry, must open the store page for the
        // app's package and finish the activity.
        rate(5)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selnevia.storysaver"), store.data)
        assertTrue(activity.isFinishing)
    }
}
