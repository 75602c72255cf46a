/*
 * Shows the saved locations in a drag-sortable drawer list and reports the chosen location's row
 * id to the host activity through NavigationDrawerCallbacks. onAttach requires the host to
 * implement those callbacks, onCreateView builds the list and fills it from the shared location
 * cache in MainActivity.state through reloadItems, and the host then calls setUp to wire the
 * drawer layout and its toggle. A tap goes through selectItem, which lets selectPosition clamp and
 * check the row, stores the position as the last location and calls back with the item's id.
 * Dropping a dragged row renumbers order ids in one database transaction, reloads the cache and
 * rebuilds the list.
 */
package com.obteren.bluehour.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mobeta.android.dslv.DragSortListView;
import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.about.About_Activity;
import com.obteren.bluehour.alarm.Alarm_Activity;
import com.obteren.bluehour.data.LocationEntry;
import com.obteren.bluehour.location.Location_AddEdit_Activity;
import com.obteren.bluehour.preferences.Preferences_Activity;

import java.util.ArrayList;

import unnamed.BlueHourDatabase;
import unnamed.DrawerAdapter;
import unnamed.DrawerItem;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.PreferenceSettings;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key that carries selectedPosition across recreation, written in onSaveInstanceState
     * and read in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Shared preference key; once it is true, setUp no longer opens the drawer by itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";


    /**
     * Host activity, set in onAttach; while it is null, selectItem checks rows but reports
     * nothing.
     */
    public NavigationDrawerCallbacks callbacks;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public DragSortListView drawerList;
    public View drawerView;

    /**
     * Mirrors PREF_USER_LEARNED_DRAWER: read in onCreate, switched to true on the first manual
     * open.
     */
    public boolean drawerLearned;

    /**
     * Stays null until createAdapter runs; reloadItems uses that to build the adapter once.
     */
    public ArrayList<DrawerItem> items = null;
    public DrawerAdapter adapter = null;

    /**
     * Checked list row, or -1 when there are no locations to select.
     */
    public int selectedPosition = 0;


    /**
     * Override methods
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means selections made after detaching reach no activity.
        callbacks = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View navView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerList = (DragSortListView) navView.findViewById(android.R.id.list);
        TextView emptyText = (TextView) navView.findViewById(android.R.id.empty);

        // The empty text appears in place of the list while there are no locations.
        drawerList.setEmptyView(emptyText);
        // A tap selects the row without smooth scrolling.
        drawerList.setOnItemClickListener(
                (parent, view, position, id) -> selectItem(position, false));
        // Reordering is handled by dropListener when a dragged row is released.
        drawerList.setDropListener(dropListener);


        RelativeLayout rlManageReminder = ((RelativeLayout) navView.findViewById(R.id.rlManageReminder));
        rlManageReminder.setOnClickListener(this);
        RelativeLayout rlSettings = ((RelativeLayout) navView.findViewById(R.id.rlSettings));
        rlSettings.setOnClickListener(this);
        RelativeLayout rlAbout = ((RelativeLayout) navView.findViewById(R.id.rlAbout));
        rlAbout.setOnClickListener(this);
        FloatingActionButton fabAdd = ((FloatingActionButton) navView.findViewById(R.id.fabAddLocation));
        // All four targets share onClick, which tells them apart by view id.
        fabAdd.setOnClickListener(this);


        //Create our adapter
        reloadItems(false);

        return navView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes onOptionsItemSelected receive the home button, so drawerToggle can open and close
        // the drawer.
        setHasOptionsMenu(true);

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host without the interface fails here, right at attach time, with a clearer
            // message.
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //read preference if user has opened drawer manually
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        //Load last selected position from bundle
        if (savedInstanceState != null) {
            // On first creation the position stays 0.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first; the result is true if it handled the item, otherwise the
        // superclass decides.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }
    @Override
    public void onClick(View v) {
        // The add-location branch leaves this null, so no second activity is started below.
        Intent intent = null;

        switch (v.getId()) {
            case R.id.rlManageReminder:
                intent = new Intent(getActivity(), Alarm_Activity.class);
                break;
            case R.id.rlSettings:
                intent = new Intent(getActivity(), Preferences_Activity.class);
                break;
            case R.id.rlAbout:
                intent = new Intent(getActivity(), About_Activity.class);
                break;
            case R.id.fabAddLocation:
                Intent intentDetail = new Intent(getActivity(), Location_AddEdit_Activity.class);
                // The flag is set before launching, and the activity starts through the host with
                // request code 101, so the result goes to the host activity rather than to this
                // fragment.
                MainActivity.state.setAddingLocation(true);
                getActivity().startActivityForResult(intentDetail, 101);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawerToggle exists only after setUp ran with a non-null layout.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * reloadItems later fills this same list in place, and the adapter sees the change after
     * notifyDataSetChanged.
     */
    public final void createAdapter(){
        items = new ArrayList<>();
        adapter = new DrawerAdapter(getActivity(),	items);
        drawerList.setAdapter(adapter);
    }

    /**
     * Treats index as a location row id and checks the row at its order id minus one, so an entry
     * with order id 3 is checked at row 2; an unknown id leaves selectedPosition at -1.
     */
    public final void highlightItem(int index){
        if (drawerList != null){
            selectedPosition = -1;
            if (MainActivity.state.getLocationCache().getById(index) != null)
                selectedPosition = MainActivity.state.getLocationCache().getById(index).getOrderId() - 1;
            drawerList.setItemChecked(selectedPosition, true);
        }

    }

    /**
     * After selectPosition clamps the position, a valid row is stored as the last location and its
     * item id is reported; with no locations, -1 is reported so the host knows nothing is
     * selected.
     */
    public final void selectItem(int position, boolean smoothScroll) {

        if (getActivity() != null) {
            selectPosition(position, smoothScroll);

            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }

            if (callbacks != null) {
                if (selectedPosition > -1) {

                    //Save selected position in shared preferences
                    PreferenceSettings.INSTANCE.setLastLocation(getActivity(), selectedPosition);

                    //Get the current selected ID
                    DrawerItem item = (DrawerItem) drawerList.getAdapter().getItem(selectedPosition);
                    if (item != null) {
                        // The host receives the location's row id, not the list position.
                        callbacks.onNavigationDrawerItemSelected(item.getId());
                    }
                } else
                    callbacks.onNavigationDrawerItemSelected(selectedPosition);
            }
        }
    }

    /**
     * Locations methods
     */

    public void reloadItems(boolean keepPosition){
        // Rebuilds the drawer items from the location cache in the cache's order, then restores a
        // selection when nothing is checked.
        DrawerItem apItem;

        //Create the _adapter if not exists
        if (items == null)
            createAdapter();

        //Check that the item list exists
        if (items != null){
            //If so that clear it first to make room for new items
            items.clear();

            //Loop through all cached items
            for (LocationEntry apCache : MainActivity.state.getLocationCache().getEntries()){
                //Add the item to the list
                apItem = new DrawerItem();
                // This id is what selectItem later passes to onNavigationDrawerItemSelected.
                apItem.setId(apCache.getRowId());
                apItem.setName(apCache.getName());
                apItem.setLatitudeText(apCache.getLatitudeText());
                apItem.setLongitudeText(apCache.getLongitudeText());

                items.add(apItem);
            }

            //Notify the _adapter that we changed the underlying data
            adapter.notifyDataSetChanged();

            //Mark the list item as selected
            if (drawerList != null){

                // With nothing checked, or when the caller asks to keep the position, the stored
                // last location is selected again; selectPosition clamps a stale value, e.g. 5
                // with three locations becomes 0.
                if ((drawerList.getCheckedItemCount() == 0 || drawerList.getCheckedItemPosition() == -1 || keepPosition)
                        && MainActivity.state.getLocationCache().getCount() > 0)
                {
                    selectItem(PreferenceSettings.INSTANCE.getLastLocation(getActivity()), true);
                }
                else if ((drawerList.getCheckedItemCount() == 0 || drawerList.getCheckedItemPosition() == -1 || keepPosition)
                        && MainActivity.state.getLocationCache().getCount() == 0)
                {
                    // With an empty cache, -1 clears the selection and tells the host.
                    selectItem(-1, false);
                }
            }
        }
    }

    /**
     * Dragging methods
     */
    public final DragSortListView.DropListener dropListener = (from, to) -> {
        // Row id of the checked location, used to check it again after the rows are renumbered and
        // rebuilt.
        int selectedId = -1;
        int movedId = -1;
        try {
            // List rows start at 0 and order ids at 1, so dragging from row 2 moves order id 3; if
            // either lookup throws, movedId is reset to -1 and nothing is saved.
            movedId = MainActivity.state.getLocationCache().getByOrderId(from + 1).getRowId();
            selectedId = MainActivity.state.getLocationCache().getByPosition(drawerList.getCheckedItemPosition()).getRowId();
        } catch(Exception ex) {
            movedId = -1;
        }

        if (movedId > -1) {
            LocationEntry apc = MainActivity.state.getLocationCache().getById(movedId);
            // The moved entry takes the target slot, e.g. a drop at row 2 gives order id 3.
            apc.setOrderId(to + 1);

            // All saves below share one transaction, which is marked successful only if every save
            // returned true.
            BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(getActivity().getApplicationContext(), SQLiteDatabase.OPEN_READWRITE);
            db.getDatabase().beginTransaction();

            try {
                if (apc.save(false, db)) {
                    //Move the other entries out of the way, then renumber them around the moved one
                    for (LocationEntry apCache2 : MainActivity.state.getLocationCache().getEntries()) {
                        if (apCache2.getRowId() != movedId) {
                            // In memory only, every other entry's order id is raised by the entry
                            // count; with four entries, ids 1 to 4 become 5 to 8, except for the
                            // moved one.
                            apCache2.setOrderId(apCache2.getOrderId() + MainActivity.state.getLocationCache().getCount());
                        }
                    }
                    // Renumbers the others 1, 2, 3… in getEntries order, skipping the target slot;
                    // moving order id 1 to row 2 among A, B, C, D (A moved) gives B 1, C 2, A 3, D
                    // 4.
                    int counter = 1;
                    boolean success = true;
                    for (LocationEntry apCache3 : MainActivity.state.getLocationCache().getEntries()) {
                        if (apCache3.getRowId() != movedId) {
                            if (counter == (to + 1))
                                counter++;

                            apCache3.setOrderId(counter);
                            success &= apCache3.save(false, db);
                        } else {
                            // If the moved entry comes up exactly when counter equals its new
                            // order id, counter steps past that slot; otherwise the check above
                            // skips it later.
                            if (counter != apCache3.getOrderId())
                                continue;
                        }
                        counter++;
                    }

                    //Commit when it was successful
                    if (success)
                        db.getDatabase().setTransactionSuccessful();
                }
            } catch (Exception ex) {
            } finally {
                // Without setTransactionSuccessful, endTransaction rolls back every save,
                // including after an exception.
                db.getDatabase().endTransaction();
                db.close();
            }
        }

        //Refresh the cache objects
        BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(getActivity().getApplicationContext(), SQLiteDatabase.OPEN_READONLY);
        // Reloading replaces the order ids changed in memory above with what the database now
        // holds, so after a rollback the old order comes back.
        MainActivity.state.getLocationCache().load(getActivity().getApplicationContext(), db);
        db.close();

        //Refresh the list
        reloadItems(false);
        // The previously checked location is checked again at its new row.
        if (selectedId > -1)
            highlightItem(selectedId);
    };

    /**
     * Interfaces
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Getter and setter
     */
    public boolean isDrawerOpen() {
        // False before setUp has supplied a drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void selectPosition(int position, boolean smoothScroll){

        // Positions past the last row become 0, or -1 when the cache is empty, e.g. 5 with three
        // locations becomes 0; negative positions are kept as given.
        selectedPosition = position;

        if (drawerList != null) {

            if (position > MainActivity.state.getLocationCache().getCount()-1) {
                if (MainActivity.state.getLocationCache().getCount() > 0)
                    selectedPosition = 0;
                else
                    selectedPosition = -1;
            }

            drawerList.setItemChecked(selectedPosition, true);
            if (smoothScroll)
                drawerList.smoothScrollToPosition(selectedPosition);
        }
    }

    /**
     * Called by the host after the view exists; fragmentId is the id of the drawer view in the
     * activity layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        if (this.drawerLayout != null) {
            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            drawerToggle = new ActionBarDrawerToggle(
                    getActivity(),
                    this.drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Rebuilds the options menu on every drawer state change.
                    NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
                }
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Stops before reading preferences once the fragment is no longer attached.
                    if (!NavigationDrawerFragment.this.isAdded()) {
                        return;
                    }
                    // The first manual open is recorded, so later launches do not auto-open the
                    // drawer.
                    if (!drawerLearned) {
                        drawerLearned = true;
                        PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                                .edit()
                                .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                                .apply();
                    }
                }
            };

            // Opens the drawer by itself until the user has opened it once.
            if (!drawerLearned)
                this.drawerLayout.openDrawer(drawerView);

            // syncState is posted so it runs after the layout has restored the drawer state,
            // keeping the toolbar indicator consistent with it.
            this.drawerLayout.post(() -> drawerToggle.syncState());

            // The toggle receives the drawer's open, close and state events.
            this.drawerLayout.setDrawerListener(drawerToggle);
        }

    }

    public void closeDrawer(){
        // Does nothing before setUp has supplied a drawer layout.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }
}
