/*
 * Hosts one settings screen chosen by the "pref" intent extra, "weather", "timeformat" or else the
 * general settings, and shows its title in the action bar. The stored language and theme are
 * applied before super.onCreate, and the home button finishes the activity.
 */
package com.obteren.bluehour.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.obteren.bluehour.R;

import unnamed.CommonUtils;
import unnamed.PreferenceSettings;
import unnamed.SettingsFragment;
import unnamed.TimeFormatFragment;
import unnamed.WeatherFragment;

public class Preferences_Activity extends AppCompatActivity {

    /**
     * replace keeps one fragment in the content area; the framework FragmentManager is used
     * because PreferenceFragment is a framework fragment.
     */
    public final void showFragment(Fragment fragment, String title)
    {
        //Set the title in the action bar
        getSupportActionBar().setTitle(title);

        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(android.R.id.content, fragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Locale and theme come before super.onCreate so the theme is in place when the window is
        // created.
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
        setTheme(PreferenceSettings.INSTANCE.getActionBarTheme(this));

        super.onCreate(savedInstanceState);

        // Shows the up arrow, handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle extras = getIntent().getExtras();
        PreferenceFragment fragment;
        String fragmentTitle;
        // A missing extra or any other value falls back to the general settings.
        if (extras != null && extras.containsKey("pref")) {

            if (extras.getString("pref").equals("weather")) {
                fragment = new WeatherFragment();
                fragmentTitle = getResources().getString(R.string.Settings_Weather);
            }
            else if (extras.getString("pref").equals("timeformat")){
                fragment = new TimeFormatFragment();
                fragmentTitle = getResources().getString(R.string.Settings_TimeFormat);
            }
            else {
                fragment = new SettingsFragment();
                fragmentTitle = getResources().getString(R.string.action_settings);
            }
        } else {
            fragment = new SettingsFragment();
            fragmentTitle = getResources().getString(R.string.action_settings);
        }
        showFragment(fragment, fragmentTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Up navigation just finishes, returning to the screen underneath.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
