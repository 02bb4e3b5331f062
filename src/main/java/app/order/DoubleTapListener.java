/*
 * On a double tap, collapses the details of the row held by the owning touch listener, using its
 * adapter and view holder, then returns the superclass's default result.
 */
package app.order;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final DetailsTouchListener listener;

    DoubleTapListener(DetailsTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        listener.adapter.collapseDetails(listener.holder.iconVerticalLayout, listener.holder.dataLayout, listener.holder.iconHorizontalLayout);
        return super.onDoubleTap(event);
    }
}
