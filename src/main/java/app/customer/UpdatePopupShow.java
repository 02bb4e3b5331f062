/*
 * Shows updatePopup, the edit form, at top centre with no offset, unless the activity is
 * finishing.
 */
package app.customer;

import android.view.Gravity;

class UpdatePopupShow
    implements Runnable {
    final UpdatePopupDelay delay;

    UpdatePopupShow(UpdatePopupDelay delay)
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
