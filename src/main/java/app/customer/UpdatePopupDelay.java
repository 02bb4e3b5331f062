/*
 * showUpdateClientPopup posts this with a 100 ms delay. It moves to the UI thread and hands over
 * to UpdatePopupShow.
 */
package app.customer;

import android.view.View;

class UpdatePopupDelay implements Runnable {
    final CustomerPopups popups;
    final View view;

    UpdatePopupDelay(CustomerPopups popups, View view)
    {
        this.popups = popups;
        this.view = view;
    }

    @Override
    public void run()
    {
        popups.activity.runOnUiThread(new UpdatePopupShow(this));
    }
}
