/*
 * Runs on the UI thread after a pause in typing leaves non-blank text in the contact search field.
 * It queries contacts whose display name contains that text, shows the matches (an empty result
 * gives an empty list) and reveals the clear icon.
 */
package app.customer;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class ContactSearchResults
    implements Runnable {
    final ContactSearchTask task;

    ContactSearchResults(ContactSearchTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        ContactSearchWatcher watcher = task.watcher;
        CustomerPopups popups = watcher.popups;
        // Runs via runOnUiThread, so the contacts query runs on the UI thread. searchContacts
        // wraps the text in % wildcards, so "an" matches "Anna" and "Dan"; SQLite LIKE ignores
        // ASCII case.
        List list = new ArrayList(popups.searchContacts(popups.appContext, "" + String.valueOf(task.editable)));
        if(list.size() == 0)
        {
            popups.contactAdapter = new ContactListAdapter(list, popups, watcher.nameField, watcher.mobileField, watcher.emailField, watcher.addressField);
        } else
        {
            popups.contactAdapter = new ContactListAdapter(list, popups, watcher.nameField, watcher.mobileField, watcher.emailField, watcher.addressField);
        }
        popups.contactList.setAdapter(popups.contactAdapter);
        popups.clearSearchIcon.setVisibility(View.VISIBLE);
        popups.searchProgress.setVisibility(View.GONE);
    }
}
