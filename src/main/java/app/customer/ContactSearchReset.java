/*
 * Runs on the UI thread when the debounced contact search finds the field blank. It hides the
 * clear icon and the spinner, then rebuilds the adapter from the list the watcher got when the
 * popup opened, so the unfiltered contacts return.
 */
package app.customer;

import android.annotation.SuppressLint;
import android.view.View;

class ContactSearchReset
    implements Runnable {
    final ContactSearchTask task;

    @Override
    @SuppressLint({"SetTextI18n"})
    public void run()
    {
        ContactSearchWatcher watcher = task.watcher;
        CustomerPopups popups = watcher.popups;
        popups.clearSearchIcon.setVisibility(View.GONE);
        popups.searchProgress.setVisibility(View.GONE);
        // A new adapter replaces the filtered one instead of being filtered back.
        popups.contactAdapter = new ContactListAdapter(watcher.list, popups, watcher.nameField, watcher.mobileField, watcher.emailField, watcher.addressField);
        popups.contactList.setAdapter(popups.contactAdapter);
    }

    ContactSearchReset(ContactSearchTask task)
    {
        this.task = task;
    }
}
