package unnamed

import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Stores whether the donation flag has been set today.
 *
 * The flag is reset implicitly when the date changes.
 */
object DonationPrefs {
    private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd")

    fun isDonated(): Boolean {
        // The key carries today's yyyyMMdd, so each new day reads a fresh key defaulting to false.
        return Hawk.get("donation_" + DATE_FORMAT.format(Date()), false)
    }

    fun setDonated(value: Boolean) {
        // Writes only while today's flag is false, so once true it stays true until the date
        // changes.
        if (!isDonated()) {
            Hawk.put("donation_" + DATE_FORMAT.format(Date()), value)
        }
    }
}
