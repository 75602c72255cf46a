/*
 * Receives hover and selection events for a menu item, together with its MenuBuilder.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuItemListener {
    void onItemHovered(MenuBuilder menu, MenuItem item);

    void onItemSelected(MenuBuilder menu, MenuItem item);
}
