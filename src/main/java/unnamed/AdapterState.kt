package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the list adapters. Rows are the items, an ad row where adPlaceholder sits in the list,
 * and a footer once setState has been called. View type 0 is an item, 1 the ad row, 2 the footer.
 */
abstract class AdapterState : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class State { LOADING, ERROR, EMPTY }

    protected val items = ArrayList<Any>()

    /**
     * Stands in the list where the ad row is drawn. adPosition is its index, -1 when there is none.
     */
    protected val adPlaceholder = Any()
    protected var adPosition = -1

    // No footer until the first setState.
    private var state: State? = null

    abstract class BaseAccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView: View?
            get() = itemView

        open fun bind(item: Any, pos: Int) {}

        // Subclasses keep the views they look up by id.
        open fun findCachedViewById(id: Int): View? {
            return containerView?.findViewById(id)
        }
    }

    abstract class AdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView: View?
            get() = itemView

        abstract fun bindAd(keyAd: String)

        open fun findCachedViewById(id: Int): View? {
            return containerView?.findViewById(id)
        }
    }

    /**
     * Footer row: loading, retry, or collapsed once there is nothing more to load.
     */
    abstract class BaseLoadMoreHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun setupRetry()
        abstract fun showLoading()
        abstract fun showError()
        abstract fun hideContent()
    }

    protected abstract fun getItemLayoutId(): Int

    protected abstract fun getAdLayoutId(): Int

    protected abstract fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    protected abstract fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder)

    protected abstract fun onBindAdViewHolder(position: Int, holder: AdHolder)

    protected fun inflate(layoutId: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }

    override fun getItemCount(): Int {
        return if (state == null) items.size else items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) return 2
        return if (items[position] === adPlaceholder) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BaseAccountViewHolder -> onBindViewHolder(position, holder)
            is AdHolder -> onBindAdViewHolder(position, holder)
            is BaseLoadMoreHolder -> {
                holder.setupRetry()
                when (state) {
                    State.LOADING -> holder.showLoading()
                    State.ERROR -> holder.showError()
                    else -> holder.hideContent()
                }
            }
        }
    }

    /**
     * Position in the list without the ad row. With the ad at 3, row 6 is item 5.
     */
    fun getRealPosition(position: Int): Int {
        return if (adPosition != -1 && position > adPosition) position - 1 else position
    }

    open fun setItems(newItems: ArrayList<Any>, adPosition: Int) {
        items.clear()
        this.adPosition = -1
        items.addAll(newItems)
        updateLoadMore(adPosition)
        notifyDataSetChanged()
    }

    open fun addItems(newItems: ArrayList<Any>, adPosition: Int) {
        items.addAll(newItems)
        updateLoadMore(adPosition)
        notifyDataSetChanged()
    }

    open fun clearItems() {
        items.clear()
        adPosition = -1
        notifyDataSetChanged()
    }

    /**
     * After new items: puts the ad row at adPosition (-1 for none) if there is none yet, and turns
     * a footer back to loading, since more may follow.
     */
    protected fun updateLoadMore(adPosition: Int) {
        if (this.adPosition == -1 && adPosition >= 0 && adPosition <= items.size) {
            items.add(adPosition, adPlaceholder)
            this.adPosition = adPosition
        }
        if (state != null) state = State.LOADING
    }

    fun setState(state: State) {
        this.state = state
        notifyDataSetChanged()
    }

    protected fun refreshFooter() {
        if (state != null) notifyItemChanged(items.size)
    }
}
