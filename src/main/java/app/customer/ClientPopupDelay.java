/*
 * showClientPopup posts this 100 ms after building the client popup. It forwards to
 * ClientPopupShow through runOnUiThread, so the window is opened on the UI thread.
 */
package app.customer;

import android.graphics.Rect;
import android.view.View;

class ClientPopupDelay implements Runnable {
    final CustomerPopups popups;
    final View view;
    final Rect location;

    ClientPopupDelay(CustomerPopups popups, View view, Rect rect)
    {
        this.popups = popups;
        this.view = view;
        this.location = rect;
    }

    @Override
    public void run()
    {
        popups.activity.runOnUiThread(new ClientPopupShow(this));
    }
}
