// Stands in for Toro's ToroUtil (im.ene.toro): how much of a player's view is on screen.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /**
     * The visible fraction (0 to 1) of the player's view, clipped by every ancestor up to the
     * window. A holder whose view has no parent (not in a list) counts as not visible.
     */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        if (parent == null || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return 0f;
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) return 0f;
        return visible.width() * (float) visible.height() / (view.getWidth() * (float) view.getHeight());
    }
}
