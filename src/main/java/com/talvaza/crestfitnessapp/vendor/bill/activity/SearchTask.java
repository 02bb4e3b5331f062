/*
 * Runs on a timer thread after the watcher's delay, then hops onto the VBill activity's UI thread
 * to touch views. It either shows search results for the typed text or restores the watcher's full
 * item list. Both paths hide the progress spinner; only the filtered path shows the dismiss icon.
 */
package com.talvaza.crestfitnessapp.vendor.bill.activity;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import app.customer.ContactListAdapter;

class SearchTask extends TimerTask {
    private final SearchWatcher watcher;
    private final Editable editable;

    SearchTask(SearchWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        // Reads the field's current text, on the UI thread. Blank or whitespace-only text restores
        // the full list instead of searching.
        watcher.bill.runOnUiThread(() -> {
            if (!watcher.bill.contactSearch.getText().toString().trim().equals(""))
                showFilteredResults(editable, watcher.input);
            else
                showAllResults(watcher.items, watcher.input);
        });
    }


    private void showFilteredResults(Editable editable, EditText input) {
        // The editable is converted to a string here, so the search uses the text as it is when
        // the task runs, not when it was scheduled.
        ArrayList filteredList = new ArrayList<>(watcher.bill.searchContacts(watcher.bill, "" + editable));

        // A fresh adapter replaces the old one on every search instead of updating the existing
        // list.
        watcher.bill.contactAdapter = new ContactListAdapter(filteredList, watcher.bill, input);
        watcher.bill.contactRecycler.setAdapter(watcher.bill.contactAdapter);

        watcher.bill.dismissIcon.setVisibility(View.VISIBLE);
        watcher.bill.searchProgress.setVisibility(View.GONE);
    }

    private void showAllResults(List items, EditText input) {
        watcher.bill.dismissIcon.setVisibility(View.GONE);
        watcher.bill.searchProgress.setVisibility(View.GONE);
        watcher.bill.contactAdapter = new ContactListAdapter(items, watcher.bill, input);
        watcher.bill.contactRecycler.setAdapter(watcher.bill.contactAdapter);
    }
}
