/*
 * Lists users in a RecyclerView with ad rows mixed in, built on AdapterState, whose items list
 * feeds the rows. Each user row shows a thumbnail, a name, the relative time of the latest story,
 * a ring whose rule depends on the list Mode, and a favorite toggle stored per account in Hawk.
 * setAccount must run before any user row binds, because binding hands that account to the holder
 * for the favorite lookup. Ad rows either show an ad that is already loaded for keyAd or load one
 * first.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.User
import com.makeramen.roundedimageview.RoundedImageView
import com.orhanobut.hawk.Hawk

/**
 * listType picks how bindUser draws the ring around each thumbnail.
 */
class UserAdapter constructor(
    private val callback: UserClickListener,
    private val listType: UserAdapter.ViewMode.Mode
) :
    AdapterState() {

    /**
     * Must be set through setAccount before a user row binds; reading this lateinit field earlier
     * throws.
     */
    private lateinit var account: Account
    private var keyAd: String = ""

    override fun getItemLayoutId(): Int {
        return R.layout.c1
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bv
    }

    interface UserClickListener {
        fun onUserClick(user: User)
    }

    /**
     * Holds the account given by bind, which bindUser reads for the favorite lookup, so bind must
     * run first.
     */
    class UserItemHolder constructor(itemView: View) : AdapterState.BaseAccountViewHolder(itemView) {

        private lateinit var account: Account

        override fun bind(item: Any, position: Int) {
            this.account = item as Account
        }

        fun bindUser(listType: Mode, user: User) {
            Glide.with(itemView.context)
                .load(user.userThumb)
                .into(itemView.findViewById<RoundedImageView>(R.id.imvThumb))
            itemView.findViewById<TextView>(R.id.txtUserName).text = user.userName
            // Zero or negative times leave the time text blank.
            if (user.timeLatestReelMedia > 0) {
                itemView.findViewById<TextView>(R.id.txtTime).text =
                    AppUtils.getRelativeTime(itemView.context, user.timeLatestReelMedia)
            } else itemView.findViewById<TextView>(R.id.txtTime).text = ""

            // With isClick false the stored favorites are only read to set the icon; nothing is
            // saved.
            updateFavorite(account, user, false)
            // Ring rule: FAVORITE uses isStoryFavorite and SEARCH_RECENT always uses dg. Other
            // modes draw the ring when the latest reel is newer than the last one seen. For
            // example, latest 1700 and seen 1650 give 50 > 0, so de; equal times give df.
            if (listType == Mode.FAVORITE) setStoryRing(user.isStoryFavorite)
            else if (listType == Mode.SEARCH_RECENT)
                itemView.findViewById<RelativeLayout>(R.id.rlThumb).background =
                    itemView.context.resources.getDrawable(R.drawable.dg)
            else setStoryRing(user.timeLatestReelMedia - user.timeSeen > 0)
        }

        private fun setStoryRing(hasStory: Boolean) {
            if (hasStory) {
                itemView.findViewById<RelativeLayout>(R.id.rlThumb).background =
                    itemView.context.resources.getDrawable(R.drawable.de)
            } else {
                itemView.findViewById<RelativeLayout>(R.id.rlThumb).background =
                    itemView.context.resources.getDrawable(R.drawable.df)
            }
        }

        /**
         * Each click toggles the user in this account's stored favorites and flips the icon.
         */
        fun bindFavoriteClick(account: Account, user: User) {
            itemView.findViewById<RelativeLayout>(R.id.btnFavorite).setOnClickListener {
                updateFavorite(account, user, true)
            }
        }

        /**
         * Favorites are kept per account under list_favorite plus the id, so id 42 gives
         * list_favorite42. On a click, a missing user is added and a present one removed. Without
         * a click, the icon only reports whether the user is present. The list is written back
         * only on a click, so binding never changes storage.
         */
        private fun updateFavorite(account: Account, user: User, isClick: Boolean) {
            val accId = account.id
            val keyFavorite = "list_favorite$accId"
            // A missing key yields an empty list, so first use starts with no favorites.
            val list = Hawk.get<ArrayList<User>>(keyFavorite, arrayListOf())

            val index = indexOfUser(list, user)
            if (index == -1) {   //them moi
                if (isClick) {
                    list.add(user)
                    setFavoriteIcon(true)
                } else {
                    setFavoriteIcon(false)
                }
            } else {    //da ton tai
                if (isClick) {      //xoa
                    list.removeAt(index)
                    setFavoriteIcon(false)
                } else {
                    setFavoriteIcon(true)
                }
            }
            if (isClick) Hawk.put(keyFavorite, list)
        }

        /**
         * Sets the view's background, not its image: b3 when favorite, b2 otherwise.
         */
        private fun setFavoriteIcon(isFavorite: Boolean) {
            val drawable: Drawable
            drawable = if (isFavorite) {
                itemView.context.resources.getDrawable(R.drawable.b3)
            } else {
                itemView.context.resources.getDrawable(R.drawable.b2)
            }
            itemView.findViewById<ImageView>(R.id.imvFavorite).background = drawable
        }

        /**
         * Matches by userId, not equality, so a stored copy whose other fields differ still
         * counts. Returns the first match, or -1.
         */
        private fun indexOfUser(list: ArrayList<User>, user: User): Int {
            for (index in list.indices) if (list[index].userId == user.userId) return index
            return -1
        }
    }

    class AdItemViewHolder constructor(itemView: View) : AdapterState.AdHolder(itemView) {

        override fun bindAd(keyAd: String) {
            if (!AdHelper.isAdEnabled(itemView.context)) return
            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAd(keyAd)
                AdHelper.markAdShown(itemView.context, keyAd)
            } else {
                loadAd(keyAd)
            }
        }

        /**
         * The container stays hidden until the load succeeds and remains hidden on failure.
         */
        fun loadAd(keyAd: String) {
            itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.visibility =
                View.GONE
            AdHelper.loadAd(itemView.context, keyAd, object : AdListener {
                override fun onAdLoaded() {
                    showAd(keyAd)
                }

                override fun onAdFailed() {
                    itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.visibility =
                        View.GONE
                }
            })
        }

        /**
         * Returns quietly when the layout has no rlAdContainer; otherwise it shows the container
         * and hands it to AdHelper with layout bo.
         */
        fun showAd(keyAd: String) {
            val adContainer =
                itemView.findViewById<RelativeLayout>(R.id.rlAdContainer) ?: return
            adContainer.visibility = View.VISIBLE
            AdHelper.showAd(itemView.context, keyAd, adContainer, R.layout.bo)
        }
    }

    /**
     * viewType 0 builds a user row from c1; any other value builds an ad row from bv.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            UserItemHolder(inflate(getItemLayoutId(), parent))
        } else {
            AdItemViewHolder(inflate(getAdLayoutId(), parent))
        }
    }

    /**
     * Order matters: bind must store the account before bindUser reads it in updateFavorite.
     */
    override fun onBindViewHolder(position: Int, holder: AdapterState.BaseAccountViewHolder) {
        (holder as UserItemHolder).bind(account, position)
        holder.bindUser(listType, items[position] as User)
        holder.bindFavoriteClick(account, items[position] as User)
        holder.itemView.setOnClickListener {
            // The position is captured at bind time; the size check skips the callback once the
            // list has been emptied.
            if (items.size != 0) callback.onUserClick(items[position] as User)
        }
    }

    override fun onBindAdViewHolder(position: Int, holder: AdapterState.AdHolder) {
        holder.bindAd(keyAd)
    }

    fun setAccount(account: Account) {
        this.account = account
    }

    fun setKeyAd(keyAd: String) {
        this.keyAd = keyAd
    }

    /**
     * Replaces all rows: clears the current items, then adds the users as the new item list.
     */
    fun updateUsers(users: ArrayList<User>, isTop: Boolean) {
        clearItems()
        addItems(users as ArrayList<Any>, -1)
    }

    /**
     * Mode values select the ring rule in bindUser and are reached as UserAdapter.ViewMode.Mode.
     */
    companion object ViewMode {
        enum class Mode { FAVORITE, SEARCH_RECENT, NORMAL }
    }
}
