package unnamed

import org.greenrobot.eventbus.EventBus

object ItemClickHandler : Function1<Int, Unit> {

    override fun invoke(item: Int) {
        postItemClick(item)
    }

    private fun postItemClick(item: Int) {
        // The loading indicator is turned off before the selection event is posted.
        EventBus.getDefault().post(StateFeedVideoEvent(false))
        EventBus.getDefault().post(ItemVisibleEvent(item))
    }
}
