/*
 * Stateless arithmetic for the floating button: snapping a point to an edge of a box, and
 * rescaling offsets between display sizes.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import net.quaritor.mobicontrol.lockdown.kiosk.position.ButtonPosition;

/**
 * Places the kiosk floating button: snapped to the nearest side of the area it may take, and
 * carried over to a display of another size.
 */
public class PositionTransformer {
    public ButtonPosition snapToSide(final ButtonPosition topLeft, final ButtonPosition bottomRight, final ButtonPosition current) {
        // The point is first clamped into the box. Example: box (-100,-200) to (100,200), point
        // (80,10): distances left 180, right 20, top 210, bottom 190, so it snaps to (100,10).
        final int x = Math.max(topLeft.x, Math.min(bottomRight.x, current.x));
        final int y = Math.max(topLeft.y, Math.min(bottomRight.y, current.y));
        final int toLeft = x - topLeft.x;
        final int toRight = bottomRight.x - x;
        final int toTop = y - topLeft.y;
        final int toBottom = bottomRight.y - y;
        final int nearest = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
        // Ties go to left, then right, then top, then bottom.
        if (nearest == toLeft) {
            return new ButtonPosition(topLeft.x, y);
        } else if (nearest == toRight) {
            return new ButtonPosition(bottomRight.x, y);
        } else if (nearest == toTop) {
            return new ButtonPosition(x, topLeft.y);
        }
        return new ButtonPosition(x, bottomRight.y);
    }

    /** Keeps the button's place relative to the available area: each offset scales with its side. */
    public ButtonPosition translateToNewDisplay(final ButtonPosition oldSize, final ButtonPosition newSize, final ButtonPosition current) {
        return new ButtonPosition(scale(current.x, oldSize.x, newSize.x), scale(current.y, oldSize.y, newSize.y));
    }

    private static int scale(final int value, final int from, final int to) {
        // A zero old size leaves the value unchanged instead of dividing by zero; otherwise
        // integer division truncates, so 50 scaled from 400 to 600 gives 75.
        return from == 0 ? value : value * to / from;
    }
}
