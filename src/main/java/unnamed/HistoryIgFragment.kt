/*
 * Shows HistoryDetail history entries in a two-column grid through HistoryAdapter, and swaps in
 * the llNoItem placeholder when setItems receives no items. initViews builds the grid and wires
 * the adapter's click callback. That callback opens PlayIgActivity with the whole item list, the
 * tapped position and the "tv@" prefix, using request code 4. When that activity returns
 * RESULT_OK, each position it reports under "list_position_change" is passed to the adapter's
 * refreshItem. The help button opens a tip through AppUtils.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.ui.activities.PlayIgActivity
import kotlinx.android.synthetic.main.bc.*
import java.io.Serializable

class HistoryIgFragment : ItemsFragment() {
    private val adapter = HistoryAdapter();
    override fun initViews() {
        setupRecyclerView();
    }

    override fun setItems(items: ArrayList<Any>) {
        if (items.isEmpty()) {
            rcvContainer?.visibility = View.INVISIBLE;
            llNoItem?.visibility = View.VISIBLE;
        } else {
            rcvContainer?.visibility = View.VISIBLE;
            llNoItem?.visibility = View.INVISIBLE;
            adapter.clearItems();
            adapter.setItems(items, -1);
        }
    }

    private fun setupRecyclerView() {
        val gridLayoutManager: GridLayoutManager =
            GridLayoutManager(context, 2);
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 1 spans both columns and so fills a full row, while every other type
                // takes one of the two cells.
                return if (adapter.getItemViewType(position) == 1) 2 else 1
            }
        };
        rcvContainer.layoutManager = gridLayoutManager;
        adapter.setCallback(object : HistoryAdapter.Callback {
            override fun onHistoryClick(itemsHistory: ArrayList<HistoryDetail>, pos: Int) {
                val intent: Intent = Intent(context, PlayIgActivity::class.java);
                // ArrayList implements Serializable, so the cast always succeeds, and it selects
                // the Serializable overload of putExtra.
                intent.putExtra("intent_view_detail", itemsHistory as Serializable);
                intent.putExtra("intent_view_position", pos);
                intent.putExtra("intent_view_prefix", "tv@");
                startActivityForResult(intent, 4);
            }
        });
        rcvContainer.adapter = adapter;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This matches the request code 4 passed to startActivityForResult above; results for any
        // other request code are ignored.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                val positionChange = data.getIntegerArrayListExtra("list_position_change");
                if (positionChange != null) {
                    if (positionChange.isEmpty()) {
                        return;
                    }
                    for (i in positionChange.indices) {
                        adapter.refreshItem(positionChange[i]);
                    }
                }
            }
        }
    }

    override fun setListeners() {
        btnHowToUse.setOnClickListener {
            AppUtils.openTip(context);
        };
    }

    override fun getLayoutId(): Int {
        return R.layout.bc;
    }

    companion object
}
