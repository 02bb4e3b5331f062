/*
 * Shows the call-log popup centred horizontally, 10 pixels below the bottom of the anchor's screen
 * rectangle. It does nothing when the activity is already finishing.
 */
package app.customer;

import android.view.Gravity;

class CallLogPopupShow
    implements Runnable {
    final CallLogPopupDelay delay;

    CallLogPopupShow(CallLogPopupDelay delay)
    {
        this.delay = delay;
    }

    @Override
    public void run()
    {
        if(!delay.popups.activity.isFinishing())
        {
            delay.popups.callLogPopup.showAtLocation(delay.view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, delay.location.bottom + 10);
        }
    }
}
