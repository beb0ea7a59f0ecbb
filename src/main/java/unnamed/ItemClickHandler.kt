package unnamed

object ItemClickHandler : Function1<Int, Unit> {

    override fun invoke(item: Int) {
        postItemClick(item)
    }

    private fun postItemClick(item: Int) {
        // The loading indicator is turned off before the selection event is posted.
        EventBusHelper.getDefault().post(ToggleLoadingEvent(false))
        EventBusHelper.getDefault().post(ItemSelectEvent(item))
    }
}
