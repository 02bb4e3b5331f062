/*
 * Worker-thread body started by showContactPicker. It reads at most twenty phone-book contacts
 * that have a phone number, then passes the list, the progress dialog and the target fields to
 * ContactsResultHandler on the UI thread.
 */
package app.customer;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

class ContactsLoader
    implements Runnable {
    final EditText addressField;
    final EditText emailField;
    final ImageButton imageButton;
    final EditText mobileField;
    final CustomerPopups popups;
    final ProgressDialog pd;
    final EditText nameField;

    @Override
    public void run()
    {
        // readContacts runs up to three extra provider queries for each contact with a phone
        // number, and this line keeps them off the UI thread.
        List list = new ArrayList(popups.readContacts(popups.appContext));
        popups.activity.runOnUiThread(new ContactsResultHandler(this, list));
    }

    ContactsLoader(CustomerPopups popups, ProgressDialog pd, ImageButton imageButton, EditText nameField, EditText mobileField, EditText emailField, EditText addressField)
    {
        this.popups = popups;
        this.pd = pd;
        this.imageButton = imageButton;
        this.nameField = nameField;
        this.mobileField = mobileField;
        this.emailField = emailField;
        this.addressField = addressField;
    }
}
