/*
 * Feeds Organisation objects into a spinner using the platform's stock spinner layouts.
 * ArrayAdapter writes each item's toString, which is the name, into its row.
 */
package organisation;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over the organisation list; each row shows the organisation's name.
 */
public class OrganisationAdapter extends ArrayAdapter<Organisation> {

    public OrganisationAdapter(Context context, ArrayList<Organisation> organisations) {
        super(context, android.R.layout.simple_spinner_item, organisations);
        // The open dropdown uses its own platform layout, while the closed spinner keeps
        // simple_spinner_item.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
