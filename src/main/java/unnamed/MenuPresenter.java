/*
 * Contract for an object that shows a MenuBuilder and reacts to sub-menu selection, menu closing,
 * action-view expansion and state save and restore. Callback passes sub-menu openings and menu
 * closings back to whoever set it.
 */
package unnamed;

import android.content.Context;
import android.os.Parcelable;

public interface MenuPresenter {
    int getId();

    void initForMenu(Context context, MenuBuilder menu);

    void updateMenuView(boolean cleared);

    void setCallback(Callback cb);

    boolean onSubMenuSelected(SubMenuBuilder subMenu);

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean flagActionItems();

    boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item);

    boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item);

    Parcelable onSaveInstanceState();

    void restoreInstanceState(Parcelable state);

    interface Callback {
        boolean onOpenSubMenu(MenuBuilder subMenu);

        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);
    }
}
