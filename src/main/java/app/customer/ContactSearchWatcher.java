/*
 * Debounces typing in the contact popup's search field. Each edit cancels the pending timer, shows
 * the spinner, hides the clear icon and schedules a ContactSearchTask one second later, so only a
 * pause in typing starts a search. The watcher also holds the four form fields and the original
 * contact list, which the search tasks use to rebuild the adapter.
 */
package app.customer;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Timer;

class ContactSearchWatcher implements TextWatcher {
    private final long delay;
    private Timer timer;
    final CustomerPopups popups;
    final EditText addressField;
    final EditText emailField;
    final List list;
    final EditText mobileField;
    final EditText nameField;

    ContactSearchWatcher(CustomerPopups popups, EditText nameField, EditText mobileField, EditText emailField, EditText addressField, List list)
    {
        this.popups = popups;
        this.nameField = nameField;
        this.mobileField = mobileField;
        this.emailField = emailField;
        this.addressField = addressField;
        this.list = list;
        timer = new Timer();
        // Debounce window in milliseconds.
        delay = 1000L;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // A cancelled Timer cannot schedule again, hence the new Timer below. Cancelling also
        // drops any task not yet run: typing a, b and c within one second leaves only the task
        // from the last edit.
        timer.cancel();
        popups.searchProgress.setVisibility(View.VISIBLE);
        popups.clearSearchIcon.setVisibility(View.GONE);
        timer = new Timer();
        timer.schedule(new ContactSearchTask(this, editable), delay);
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}
