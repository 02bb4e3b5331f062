/*
 * showNewClientPopup posts this with a 100 ms delay. It moves to the UI thread and hands over to
 * NewClientPopupShow.
 */
package app.customer;

import android.view.View;

class NewClientPopupDelay implements Runnable {
    final CustomerPopups popups;
    final View view;

    NewClientPopupDelay(CustomerPopups popups, View view)
    {
        this.popups = popups;
        this.view = view;
    }

    @Override
    public void run()
    {
        popups.activity.runOnUiThread(new NewClientPopupShow(this));
    }
}
