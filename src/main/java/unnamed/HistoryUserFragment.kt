/*
 * Groups HistoryDetail entries into HistoryFeed objects and shows the groups in a three-column
 * grid through HistoryAdapter2. setItems rebuilds the shared feeds list. groupByName splits the
 * incoming list into runs whose names share parts 2 and 3, as extracted by FileNameParser with
 * "p@", and each group is then sorted by name. A click stores that same feeds list in FeedCache
 * and opens FeedUserActivity, passing only the tapped position in the intent.
 */
package unnamed

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.HistoryFeed
import com.selnevia.storysaver.ui.activities.FeedUserActivity
import kotlinx.android.synthetic.main.bc.*
import java.util.Collections

class HistoryUserFragment : ItemsFragment() {
    private val adapter = HistoryAdapter2()
    /**
     * This list is shared between setItems, which rebuilds it, and the click callback, which hands
     * it to FeedCache.
     */
    private val feeds = ArrayList<HistoryFeed>()

    companion object {}

    override fun initViews() {
        setupRecyclerView()
    }

    override fun setItems(items: ArrayList<Any>) {
        if (items.isEmpty()) {
            rcvContainer?.visibility = View.INVISIBLE
            llNoItem?.visibility = View.VISIBLE
        } else {
            rcvContainer?.visibility = View.VISIBLE
            llNoItem?.visibility = View.INVISIBLE
            feeds.clear()
            adapter.clearItems()
            // Grouping only merges neighbouring items. Keys A, A, B, A produce three groups, A(2),
            // B(1) and A(1), because a key seen earlier does not reopen its group.
            groupByName(items as ArrayList<HistoryDetail>)
            for (i in feeds.indices) {
                sortDetails(feeds[i].items)
            }
            adapter.setItems(feeds as ArrayList<Any>, -1)
        }
    }

    private fun sortDetails(list: ArrayList<HistoryDetail>) {
        Collections.sort(list, DetailNameComparator)
    }

    private fun groupByName(list: ArrayList<HistoryDetail>) {
        var detailList = ArrayList<HistoryDetail>()
        var i = 0
        // This reads list[0] without a check, so the list must not be empty; setItems calls this
        // only on its non-empty branch.
        var name: String = FileNameParser.extractNamePart(list[0].name, "p@", 3)
        var groupName: String = FileNameParser.extractNamePart(list[0].name, "p@", 2) + "@" + name
        while (i < list.size) {
            val itemName: String = FileNameParser.extractNamePart(list[i].name, "p@", 3)
            val itemGroupName: String = FileNameParser.extractNamePart(list[i].name, "p@", 2) + "@" + itemName
            if (groupName == itemGroupName) {
                detailList.add(list[i])
                i++
            } else {
                // Close the current group; the same item is checked again against the new group
                feeds.add(HistoryFeed(name, detailList))
                detailList = ArrayList()
                name = itemName
                groupName = itemGroupName
            }
        }
        // This adds the last group, which the loop never closes because it exits right after an
        // increment.
        feeds.add(HistoryFeed(name, detailList))
    }

    private fun setupRecyclerView() {
        val gridLayoutManager: GridLayoutManager =
            GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 1) 3 else 1
            }
        }
        rcvContainer.layoutManager = gridLayoutManager
        adapter.setCallback { position ->
            val intent: Intent = Intent(context, FeedUserActivity::class.java)
            FeedCache.saveFeedItems(feeds)
            intent.putExtra("intent_feed_user_position", position)
            startActivity(intent)
        }
        rcvContainer.adapter = adapter
    }

    override fun setListeners() {
        btnHowToUse.setOnClickListener {
            AppUtils.openTip(context)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.bc
    }
}
