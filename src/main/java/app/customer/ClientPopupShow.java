/*
 * Opens the client popup at top centre, 10 pixels below the bottom of the anchor rectangle. It is
 * skipped when the activity is finishing, so no window is added for a closing screen.
 */
package app.customer;

import android.view.Gravity;

class ClientPopupShow
    implements Runnable {
    final ClientPopupDelay delay;

    ClientPopupShow(ClientPopupDelay delay)
    {
        this.delay = delay;
    }

    @Override
    public void run()
    {
        if(!delay.popups.activity.isFinishing())
        {
            // Shown just below the anchor view
            delay.popups.clientPopup.showAtLocation(delay.view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, delay.location.bottom + 10);
        }
    }
}
