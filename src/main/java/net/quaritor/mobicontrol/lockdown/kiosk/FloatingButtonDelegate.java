/*
 * Callbacks KioskFloatingButton makes as it sorts a touch; getPosition is read at touch-down, and
 * moveTo gets positions offset from that reading.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import net.quaritor.mobicontrol.lockdown.kiosk.position.ButtonPosition;

/**
 * What the kiosk floating button does when touched, clicked, long-clicked and dragged.
 */
public interface FloatingButtonDelegate {
    void onTouchDown();

    void onClick();

    void onLongClick();

    void onMoveDone();

    void moveTo(ButtonPosition position);

    ButtonPosition getPosition();
}
