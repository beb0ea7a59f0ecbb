/*
 * Adds multi-select to an account list adapter built on AdapterState. A mode flag and one shared
 * list hold the picks: turning the mode off empties the list, and every mode change redraws all
 * rows. Each view holder flips its item in that list and shows or hides the row's overlay to
 * match, with a cap of 50 picks.
 */
package unnamed

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.User

abstract class SelectionAdapter : AdapterState() {

    private var selectionMode: Boolean = false

    private val selection = ArrayList<Any>()

    /**
     * Both getters hand out the same backing list, so a change made through either one is a change
     * to the selection.
     */
    protected val selectedItems: ArrayList<Any>
        get() = this.selection
    val isSelectionMode: Boolean
        get() = this.selectionMode

    open val selectedList: ArrayList<Any>
        get() = this.selection

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
        // Turning the mode on keeps any earlier picks.
        if (!selectionMode) {
            selection.clear()
        }
        notifyDataSetChanged()
    }

    abstract fun bindItems(user: User, items: ArrayList<Any>, listener: SelectionListener)

    // A new list drops the picks made in the old one.
    override fun clearItems() {
        super.clearItems()
        selection.clear()
    }

    abstract inner class SelectionViewHolder(itemView: View) : BaseAccountViewHolder(itemView) {

        // Looks up a view inside the container once and caches it by id
        override fun findCachedViewById(viewId: Int): View? {
            if (viewCache == null) {
                viewCache = HashMap()
            }
            // A stored null reads the same as a missing key, so a view that was not found is
            // looked up again on the next call.
            var view: View? = viewCache!![viewId]
            if (view == null) {
                val container = containerView ?: return null
                view = container.findViewById<View>(viewId)
                viewCache!![viewId] = view
            }
            return view
        }

        /**
         * With isClicked false, nothing changes and the overlay just mirrors whether the item is
         * already picked.
         */
        protected open fun updateSelection(item: Any, isClicked: Boolean) {
            if (toggleSelection(item, isClicked)) {
                (findCachedViewById(R.id.rlSelected) as RelativeLayout).setVisibility(View.VISIBLE)
            } else {
                (findCachedViewById(R.id.rlSelected) as RelativeLayout).setVisibility(View.GONE)
            }
        }

        /**
         * Returns whether the item is picked after the call.
         */
        private fun toggleSelection(item: Any, isClicked: Boolean): Boolean {
            if (selectedItems.contains(item)) {
                if (isClicked) {
                    selectedItems.remove(item)
                    return false
                }
                return true
            } else if (isClicked) {
                // With 50 already picked, clicking a 51st shows the toast and leaves the list
                // unchanged.
                if (selectedItems.size < 50) {
                    selectedItems.add(item)
                    return true
                } else {
                    ToastUtil.showToast(itemView.context.applicationContext,
                            itemView.resources.getString(R.string.adapter_max_select_item), Toast.LENGTH_SHORT)
                    return false
                }
            }
            return false
        }

        private var viewCache: HashMap<Int, View?>? = null
    }

    interface SelectionListener {
        fun onLoadMore()
        fun onItemClicked(user: User, item: Any)
    }
}
