package unnamed

import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.waitFor
import igstub.InstagramStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    @Test
    fun trayListsUsersWithStories() {
        var users: ArrayList<User>? = null
        UserLoadTask(object : UserLoadTask.UserLoadListener {
            override fun onStart() {}
            override fun onLoaded(images: ArrayList<User>) { users = images }
            override fun onRetry(id: String) {}
            override fun onFailed() {}
        }).execute(InstagramStandIn.cookie("anna.lindqvist"), "2001")
        waitFor { users != null }
        assertEquals(listOf("the.daily.run", "travel.with.nora", "chef.marco", "lena.draws"), users!!.map { it.userName })
    }
}
