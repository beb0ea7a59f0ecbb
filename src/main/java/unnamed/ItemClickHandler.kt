/*
 * Turns an item position into two bus events: a false video-state event, then a visible-item event
 * carrying the position.
 */
package unnamed

import org.greenrobot.eventbus.EventBus

object ItemClickHandler : Function1<Int, Unit> {

    override fun invoke(position: Int) {
        postVisibleItem(position)
    }

    private fun postVisibleItem(position: Int) {
        EventBus.getDefault().post(StateFeedVideoEvent(false))
        EventBus.getDefault().post(ItemVisibleEvent(position))
    }
}
