/*
 * Shows series names with HeaderAdapter's layout, binding and tap reporting, adding nothing of its
 * own.
 */
package adapter;

import android.content.Context;

import java.util.List;

/**
 * The series of a category: rows of names like the categories' list.
 */
public class SeriesAdapter extends HeaderAdapter {

    public SeriesAdapter(Context context, List<String> series) {
        super(context, series);
    }
}
