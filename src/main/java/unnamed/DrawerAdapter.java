/*
 * Fills drawer rows from DrawerItem objects, showing the item's name and its latitude and
 * longitude texts joined by "; ".
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obteren.bluehour.R;

import java.util.List;

/**
 * Shows each location of the drawer with its name and position; rows are dragged by their handle.
 */
public final class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        super(context, R.layout.drawer_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one and inflates drawer_item only otherwise;
        // attachToRoot is false because the list adds the row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.drawer_item, parent, false);
        DrawerItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tvLocation)).setText(item.getName());
        ((TextView) row.findViewById(R.id.tvPosition)).setText(item.getLatitudeText() + "; " + item.getLongitudeText());
        return row;
    }
}
