package unnamed

import com.google.android.exoplayer2.Player

/**
 * A player listener that hears nothing until a subclass overrides the callbacks it needs.
 */
abstract class BasePlayerListener : Player.Listener
