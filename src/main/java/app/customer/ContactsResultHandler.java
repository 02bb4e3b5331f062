/*
 * Runs on the UI thread with the loaded contacts. It dismisses the progress dialog, then shows a
 * toast for an empty list or opens the contact popup anchored to the pressed button.
 */
package app.customer;

import android.widget.Toast;

import java.util.List;

class ContactsResultHandler
    implements Runnable {
    final ContactsLoader loader;
    final List list;

    @Override
    public void run()
    {
        if(list.size() == 0)
        {
            loader.pd.dismiss();
            // No popup opens in this branch, so its dismiss listener will not run, and
            // contactAction is reset here instead.
            loader.popups.contactAction = "";
            Toast.makeText(loader.popups.appContext, "No Contact Details Available!", Toast.LENGTH_SHORT).show();
        } else
        {
            loader.pd.dismiss();
            loader.popups.showContactPopup(list, loader.imageButton, loader.nameField, loader.mobileField, loader.emailField, loader.addressField);
        }
    }

    ContactsResultHandler(ContactsLoader loader, List list)
    {
        this.loader = loader;
        this.list = list;
    }
}
