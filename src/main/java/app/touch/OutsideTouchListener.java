/*
 * Turns raw touches into gestures and calls the subclass's onTouchOutside on a single tap.
 */
package app.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a popup's background: a tap that no child took calls onTouchOutside.
 */
public abstract class OutsideTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OutsideTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true, so the view keeps receiving
                // the gesture and the tap-up can be detected.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTouchOutside();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event passes through the detector, and its result is returned as whether the touch
        // was handled.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onTouchOutside();
}
