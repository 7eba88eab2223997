/*
 * Turns raw touch events into calls on its delegate. Touch-down records the finger and the
 * delegate's position and arms a delayed long-click task; moves past the slop turn the gesture
 * into a drag and cancel that task; the up event ends a drag or, if neither a drag nor a long
 * click happened, counts as a click.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.lockdown.kiosk.position.ButtonPosition;

/**
 * The kiosk floating button: a tap is a click, a press held for the long-press time a long click,
 * and a touch moved past the touch slop drags the button, which is placed again when let go.
 */
public class KioskFloatingButton extends ImageView {
    private final int touchSlop;
    private FloatingButtonDelegate delegate;
    private float downX;
    private float downY;
    private ButtonPosition downPosition;
    private boolean moving;
    private boolean longClicked;
    /**
     * Posted at touch-down; setting longClicked keeps the later up event from also firing onClick.
     */
    private final Runnable longClick = new Runnable() {
        @Override
        public void run() {
            longClicked = true;
            delegate.onLongClick();
        }
    };

    public KioskFloatingButton(final Context context) {
        super(context);
        setImageResource(R.drawable.ic_notification);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Must be set before the first touch, as every handled touch calls the delegate.
     */
    public void setFloatingButtonDelegate(final FloatingButtonDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because view-relative ones would shift as the
                // button moves under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                downPosition = delegate.getPosition();
                moving = false;
                longClicked = false;
                delegate.onTouchDown();
                postDelayed(longClick, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                final int dx = (int) (event.getRawX() - downX);
                final int dy = (int) (event.getRawY() - downY);
                // With a slop of 8, a move to dx 12, dy 5 starts the drag; once moving, even the
                // smallest move is followed until the next touch-down.
                if (moving || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moving = true;
                    removeCallbacks(longClick);
                    // Each move is the offset from the touch-down point added to the position at
                    // touch-down, so positions are absolute, not accumulated step by step.
                    delegate.moveTo(new ButtonPosition(downPosition.x + dx, downPosition.y + dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longClick);
                if (moving) {
                    delegate.onMoveDone();
                } else if (!longClicked) {
                    delegate.onClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longClick);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
