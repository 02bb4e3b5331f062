/*
 * Each fill method pairs every value with the field that follows it; ContactListAdapter sends
 * name, mobile, email and address in that order.
 */
package app.customer;

import android.widget.EditText;

/**
 * Owner of the call-log and contact pickers: fills the picked values into its form fields.
 */
public interface ClientPopupOwner {
    void fillOneField(String field1Value, EditText field1);

    void fillTwoFields(String field1Value, EditText field1, String field2Value, EditText field2);

    void fillFourFields(String field1Value, EditText field1, String field2Value, EditText field2, String field3Value, EditText field3, String field4Value, EditText field4);
}
