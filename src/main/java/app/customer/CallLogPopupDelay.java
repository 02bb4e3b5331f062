/*
 * showCallLogPopup posts this with a 100 ms Handler delay. When it fires, it moves to the UI
 * thread, and CallLogPopupShow there places the call-log popup below the anchor rectangle.
 */
package app.customer;

import android.graphics.Rect;
import android.view.View;

class CallLogPopupDelay
    implements Runnable {
    final CustomerPopups popups;
    final Rect location;
    final View view;

    CallLogPopupDelay(CustomerPopups popups, View view, Rect rect)
    {
        this.popups = popups;
        this.view = view;
        this.location = rect;
    }

    @Override
    public void run()
    {
        popups.activity.runOnUiThread(new CallLogPopupShow(this));
    }
}
