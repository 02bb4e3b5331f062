/*
 * Sets a screen's header title, then lets the caller style the view.
 */
package header;

import android.app.Activity;
import android.widget.TextView;

import com.talvaza.crestfitnessapp.vendor.R;

import java.util.function.Consumer;

/**
 * Fills the header bar a screen's layout holds (TextView header_title).
 */
public class HeaderHelper {

    /**
     * Call only after the activity's content view is set; otherwise header_title is not found.
     */
    public static void setup(Activity activity, String title, Consumer<TextView> fontSetter) {
        TextView titleView = activity.findViewById(R.id.header_title);
        titleView.setText(title);
        fontSetter.accept(titleView);
    }
}
