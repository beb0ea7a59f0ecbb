/*
 * Shows HistoryDetail history entries in a three-column grid through HistoryDetailAdapter, and
 * shows an empty-state view instead when setItems receives nothing. A click opens PlayActivity
 * with the full list, the tapped position and an empty prefix. It uses plain startActivity, so no
 * result comes back and nothing is refreshed afterwards. The help button opens a tip through
 * AppUtils.
 */
package unnamed

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.ui.activities.PlayActivity
import kotlinx.android.synthetic.main.bc.*
import java.io.Serializable

class HistoryPlayFragment : ItemsFragment() {
    private val adapter = HistoryDetailAdapter()
    override fun initViews() {
        setupRecyclerView()
    }

    override fun setItems(items: ArrayList<Any>) {
        // The safe calls turn these visibility changes into no-ops when the synthetic views are
        // not available.
        if (items.isEmpty()) {
            rcvContainer?.visibility = View.INVISIBLE
            llNoItem?.visibility = View.VISIBLE
        } else {
            rcvContainer?.visibility = View.VISIBLE
            llNoItem?.visibility = View.INVISIBLE
            adapter.clearItems()
            adapter.setItems(items, -1)
        }
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 1 fills all three columns, making it a full-width row, while every
                // other type takes a single cell.
                return if (adapter.getItemViewType(position) == 1) 3 else 1
            }
        }
        rcvContainer.layoutManager = gridLayoutManager
        adapter.setCallback(object : HistoryDetailAdapter.OnDetailClickListener {
            override fun onItemClick(itemsHistory: ArrayList<HistoryDetail>, pos: Int) {
                val intent = Intent(context, PlayActivity::class.java)
                intent.putExtra("intent_view_detail", itemsHistory as Serializable)
                intent.putExtra("intent_view_position", pos)
                intent.putExtra("intent_view_prefix", "")
                startActivity(intent)
            }
        })
        rcvContainer.adapter = adapter
    }

    override fun setListeners() {
        btnHowToUse.setOnClickListener {
            AppUtils.openTip(
                context
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.bc
    }

    companion object
}
