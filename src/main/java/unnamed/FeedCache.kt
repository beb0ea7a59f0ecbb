/*
 * Stores and reads objects in Hawk's key-value storage: single items under a prefix joined to a
 * short code, plus one shared list of feed history entries under a fixed key.
 */
package unnamed

import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.HistoryFeed
import com.selnevia.storysaver.entities.IgUserItem
import com.orhanobut.hawk.Hawk

object FeedCache {
    /**
     * The key is the prefix and the short code concatenated, so only items written with prefix
     * "ig@" or "feed@" can be read back by the two getters below.
     */
    fun putItem(prefixHawk: String, shortCode: String, item: Any) {
        Hawk.put(prefixHawk + shortCode, item)
    }

    fun getIgUserItem(shortCode: String): IgUserItem? {
        return Hawk.get("ig@" + shortCode)
    }

    fun getFeedAccountItem(shortCode: String): FeedAccountItem? {
        return Hawk.get("feed@" + shortCode)
    }

    fun saveFeedItems(items: ArrayList<HistoryFeed>) {
        Hawk.put("intent_feed_user_items", items)
    }

    /**
     * Reads the list written by saveFeedItems under the same fixed key.
     */
    fun getFeedItems(): ArrayList<HistoryFeed> {
        return Hawk.get("intent_feed_user_items")
    }

    fun clearFeedItems(): Boolean {
        return Hawk.delete("intent_feed_user_items")
    }

}
