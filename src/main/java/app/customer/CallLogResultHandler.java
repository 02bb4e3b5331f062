/*
 * Runs on the UI thread with the loaded call log. It dismisses the progress dialog in both
 * branches, then shows a toast for an empty log or opens the call-log popup.
 */
package app.customer;

import android.widget.Toast;

import java.util.List;

class CallLogResultHandler
    implements Runnable {
    final List list;
    final CallLogLoader loader;

    @Override
    public void run()
    {
        if(list.size() == 0)
        {
            loader.pd.dismiss();
            // Clearing callAction lets the call-log buttons start another load, because their
            // click handlers only act while it is empty.
            loader.popups.callAction = "";
            Toast.makeText(loader.popups.appContext, "No Call History Available!", Toast.LENGTH_SHORT).show();
        } else
        {
            loader.pd.dismiss();
            loader.popups.showCallLogPopup(list, loader.imageButton, loader.nameField, loader.mobileField);
        }
    }

    CallLogResultHandler(CallLogLoader loader, List list)
    {
        this.loader = loader;
        this.list = list;
    }
}
