/*
 * Runs on a worker thread to read at most twenty call-log entries through CustomerPopups, then
 * posts the list to CallLogResultHandler on the UI thread. The SIM state picks the reading order.
 * The progress dialog, the anchor button and the two target fields are only carried along for the
 * handler.
 */
package app.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

class CallLogLoader
    implements Runnable {
    final ImageButton imageButton;
    final EditText mobileField;
    final CustomerPopups popups;
    final ProgressDialog pd;
    final EditText nameField;

    @Override
    public void run()
    {
        List list = new ArrayList();
        TelephonyManager telephonymanager = (TelephonyManager)popups.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // With a SIM present the log is read from its last row backwards, otherwise from its first
        // row forwards. The change-source button in the popup flips this order.
        if(telephonymanager.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
        {
            list = new ArrayList(popups.readCallLogFromEnd(popups.appContext));
        } else
        {
            list = new ArrayList(popups.readCallLogFromStart(popups.appContext));
        }
        // The list is built off the UI thread, so dismissing the dialog and opening the popup are
        // posted back to it.
        popups.activity.runOnUiThread(new CallLogResultHandler(this, list));
    }

    CallLogLoader(CustomerPopups popups, ProgressDialog pd, ImageButton imageButton, EditText nameField, EditText mobileField)
    {
        this.popups = popups;
        this.pd = pd;
        this.imageButton = imageButton;
        this.nameField = nameField;
        this.mobileField = mobileField;
    }
}
