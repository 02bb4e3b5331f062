/*
 * A timer task fired one second after the last edit of the contact search field. On the timer
 * thread it checks whether the field's trimmed text is blank, then posts ContactSearchReset for
 * blank text or ContactSearchResults otherwise to the UI thread.
 */
package app.customer;

import android.app.Activity;
import android.text.Editable;

import java.util.TimerTask;

class ContactSearchTask extends TimerTask
{
    final Editable editable;
    final ContactSearchWatcher watcher;

    @Override
    public void run()
    {
        Activity activity;
        Runnable runnable;
        // The test reads the field's current text, not the captured Editable, and trims it, so
        // input of only spaces counts as blank and restores the full list.
        if(!watcher.popups.contactSearchField.getText().toString().trim().equals(""))
        {
            activity = watcher.popups.activity;
            runnable = new ContactSearchResults(this);
        } else
        {
            activity = watcher.popups.activity;
            runnable = new ContactSearchReset(this);
        }
        activity.runOnUiThread(runnable);
    }

    ContactSearchTask(ContactSearchWatcher watcher, Editable editable)
    {
        this.watcher = watcher;
        this.editable = editable;
    }
}
