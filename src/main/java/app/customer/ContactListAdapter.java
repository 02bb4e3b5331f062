/*
 * Binds contacts to rows of name and mobile and fills the owner's form on a tap. The six-argument
 * constructor serves a full client form, and the three-argument one serves a form with only a
 * mobile field. The name field alone decides which fill is used. The list is held, not copied.
 */
package app.customer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

/**
 * Lists phone-book contacts. A tap hands the number, and the name, email and address when those
 * fields were given, to the owner.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {
    private final List<ContactItem> items;
    private final ClientPopupOwner owner;
    private final EditText nameField, mobileField, emailField, addressField;

    public ContactListAdapter(List<ContactItem> items, ClientPopupOwner owner, EditText nameField, EditText mobileField, EditText emailField, EditText addressField) {
        this.items = items;
        this.owner = owner;
        this.nameField = nameField;
        this.mobileField = mobileField;
        this.emailField = emailField;
        this.addressField = addressField;
    }

    public ContactListAdapter(List<ContactItem> items, ClientPopupOwner owner, EditText mobileField) {
        // Null name, email and address fields make every tap use fillOneField.
        this(items, owner, null, mobileField, null, null);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final ContactItem item = items.get(position);
        holder.nameText.setText(item.name);
        // Only the name and the mobile are shown in the row; the email and the address travel with
        // the tap.
        holder.mobileText.setText(item.mobile);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name field is checked; the email and address fields are passed as
                // given, even when null.
                if (nameField != null) {
                    // The values go in the order name, mobile, email, address, each followed by
                    // its field.
                    owner.fillFourFields(item.name, nameField, item.mobile, mobileField, item.email, emailField, item.address, addressField);
                } else {
                    owner.fillOneField(item.mobile, mobileField);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, mobileText;

        ContactViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tv_name);
            mobileText = view.findViewById(R.id.tv_mobile);
        }
    }
}
