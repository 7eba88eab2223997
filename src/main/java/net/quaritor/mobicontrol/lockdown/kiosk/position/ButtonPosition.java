/*
 * An immutable pair of ints; PositionTransformer also uses it for box corners and display sizes,
 * where x and y are width and height.
 */
package net.quaritor.mobicontrol.lockdown.kiosk.position;

/**
 * A position of the kiosk floating button: its offset from the centre of the display.
 */
public class ButtonPosition {
    public final int x;
    public final int y;

    public ButtonPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
