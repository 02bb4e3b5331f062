/*
 * Shows updatePopup, here the new-client form, at top centre with no offset. It is skipped when
 * the activity is finishing.
 */
package app.customer;

import android.view.Gravity;

class NewClientPopupShow
    implements Runnable {
    final NewClientPopupDelay delay;

    NewClientPopupShow(NewClientPopupDelay delay)
    {
        this.delay = delay;
    }

    @Override
    public void run()
    {
        if(!delay.popups.activity.isFinishing())
        {
            delay.popups.updatePopup.showAtLocation(delay.view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
}
