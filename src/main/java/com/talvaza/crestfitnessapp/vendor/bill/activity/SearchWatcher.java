/*
 * Debounces typing in the contact search field. Every edit cancels the pending search, shows the
 * spinner and schedules a new SearchTask one second later, so only the last edit in a burst
 * triggers a search.
 */
package com.talvaza.crestfitnessapp.vendor.bill.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Timer;

class SearchWatcher implements TextWatcher {
    final VBill bill;
    final EditText input;
    final List items;
    private Timer timer;

    SearchWatcher(VBill bill, EditText input, List items) {
        this.bill = bill;
        this.input = input;
        this.items = items;
        // Created up front so the first afterTextChanged has a timer to cancel.
        this.timer = new Timer();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable e) {
        // restart the one-second delay before the search runs
        timer.cancel();
        bill.searchProgress.setVisibility(View.VISIBLE);
        bill.dismissIcon.setVisibility(View.GONE);
        // A cancelled Timer cannot accept new tasks, so each edit needs a new one.
        timer = new Timer();
        timer.schedule(new SearchTask(this, e), 1000);
    }
}
