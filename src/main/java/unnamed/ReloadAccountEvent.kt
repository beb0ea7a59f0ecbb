/*
 * Event holding one isCraw flag; toString labels it CrawlerUserStoryEvent.
 */
package unnamed

data class ReloadAccountEvent constructor(val isCraw: Boolean){
    override fun toString(): String {
        return "CrawlerUserStoryEvent(isCraw=$isCraw)"
    }
}
