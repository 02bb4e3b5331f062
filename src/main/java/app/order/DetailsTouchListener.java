/*
 * Feeds each touch on a row's image pager to a gesture detector whose double-tap handler collapses
 * that row's expanded details.
 */
package app.order;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class DetailsTouchListener implements View.OnTouchListener {
    final ProductAdapter adapter;
    final ProductAdapter.ProductViewHolder holder;
    private final GestureDetector gestureDetector;

    DetailsTouchListener(ProductAdapter adapter, ProductAdapter.ProductViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
        gestureDetector = new GestureDetector(this.adapter.context, new DoubleTapListener(this));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true, down events included, keeps each gesture's later events coming here so
        // the detector can recognise a double tap.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
