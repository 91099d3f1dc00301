/*
 * Filters touches to a hosted app widget so the host can claim a long press or a mostly horizontal
 * swipe. Each event first updates gesture state and a reusable 1200 ms long-press timer; the
 * hosted widget then gets either the real event or a synthesized cancel, with Widget.dispatchTouch
 * skipped once a long press has fired.
 */
package com.mivedex.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

public class TouchAwareHostView extends AppWidgetHostView {
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    private boolean dragging;
    private float lastX;
    private float lastY;
    private boolean longPressFired;
    // 1 once the gesture turned into a horizontal swipe
    private int gestureMode = 0;
    private LongPressChecker pendingLongPress;

    public TouchAwareHostView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While settings are open, every event is refused, so neither the widget nor
        // Widget.dispatchTouch sees it.
        if (Widget.settingsOpen) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A new gesture clears swipe mode and the fired flag and restarts the long-press
                // timer; gestureMode stays 1 through ACTION_UP until this point.
                gestureMode = 0;
                longPressFired = false;
                if (pendingLongPress != null) {
                    removeCallbacks(pendingLongPress);
                }
                scheduleLongPress();
                dragging = false;
                break;

            case MotionEvent.ACTION_UP:
                if (pendingLongPress != null) {
                    removeCallbacks(pendingLongPress);
                }
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = ev.getX();
                moveY = ev.getY();
                // Positive deltas mean the finger moved left or up from the down point.
                float deltaX = downX - moveX;
                float deltaY = downY - moveY;

                // Counts as movement only when both coordinates changed since the previous move; a
                // purely horizontal or vertical step keeps the pending long press. Once the long
                // press has fired, the rest of the gesture stays cancelled.
                if (!longPressFired && lastX != moveX && lastY != moveY) {
                    longPressFired = false;
                    if (pendingLongPress != null) {
                        removeCallbacks(pendingLongPress);
                    }
                    scheduleLongPress();

                    // Mostly horizontal movement: drop the long press and treat it as a swipe
                    if (Math.abs(deltaY) < Math.abs(deltaX)) {
                        // Example: down at (100,100), move to (60,90) gives deltaX 40 and deltaY
                        // 10; 10 < 40, so the just-scheduled timer is removed and the gesture
                        // becomes a swipe.
                        removeCallbacks(pendingLongPress);
                        gestureMode = 1;
                    }
                    dragging = true;
                } else {
                    dragging = false;
                }
                lastX = moveX;
                lastY = moveY;
                break;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pendingLongPress != null) {
                    removeCallbacks(pendingLongPress);
                }
                break;
        }

        // After a long press or a swipe the hosted widget only gets a cancel event
        if (longPressFired) {
            // Widget.dispatchTouch is skipped here; the cancel is built at the down point with no
            // meta state and returned as consumed.
            super.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, downX, downY, 0));
            return true;
        }

        // Unlike the long-press case, a swipe still reaches Widget.dispatchTouch before the widget
        // is cancelled.
        Widget.dispatchTouch(ev);

        if (gestureMode == 1) {
            super.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, downX, downY, 0));
            return true;
        }

        if (Widget.scrollButtonsVisible) {
            // Stops ancestors from intercepting, so the widget keeps the gesture while scroll
            // buttons are shown.
            super.requestDisallowInterceptTouchEvent(true);
        } else {
            super.requestDisallowInterceptTouchEvent(false);
        }

        Widget.updateScrollButtons();
        return super.dispatchTouchEvent(ev);
    }

    private void scheduleLongPress() {
        longPressFired = false;
        if (pendingLongPress == null) {
            pendingLongPress = new LongPressChecker();
        }
        // Recording the window attach count lets the checker ignore a run after the view was
        // detached and reattached.
        pendingLongPress.recordAttachCount();
        postDelayed(pendingLongPress, 1200L);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        longPressFired = false;
        if (pendingLongPress != null) {
            removeCallbacks(pendingLongPress);
        }
    }

    class LongPressChecker implements Runnable {
        private int attachCount;

        @Override
        public void run() {
            // Fires only while attached, focused, in the same attachment, not yet fired, and when
            // performLongClick reports the click handled.
            if (getParent() != null && hasWindowFocus()
                    && attachCount == getWindowAttachCount()
                    && !longPressFired && performLongClick()) {
                longPressFired = true;
            }
        }

        public void recordAttachCount() {
            attachCount = getWindowAttachCount();
        }
    }
}
