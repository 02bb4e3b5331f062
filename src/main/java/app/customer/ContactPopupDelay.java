/*
 * showContactPopup posts this 100 ms after building the phone-book popup. It hands over to
 * ContactPopupShow on the UI thread, which shows the window.
 */
package app.customer;

import android.graphics.Rect;
import android.view.View;

class ContactPopupDelay
    implements Runnable {
    final CustomerPopups popups;
    final Rect location;
    final View view;

    ContactPopupDelay(CustomerPopups popups, View view, Rect rect)
    {
        this.popups = popups;
        this.view = view;
        this.location = rect;
    }

    @Override
    public void run()
    {
        popups.activity.runOnUiThread(new ContactPopupShow(this));
    }
}
