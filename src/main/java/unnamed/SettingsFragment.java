/*
 * Loads the preferences screen and listens to the language, theme and font entries; when one gets
 * a value different from the stored one, a restart message appears whose OK button runs
 * KillProcessClickListener.INSTANCE.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obteren.bluehour.KillProcessClickListener;
import com.obteren.bluehour.R;

/**
 * A page of the settings screen.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        for (String key : new String[] {"language", "theme", "font"}) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    /** The open screens take a new language, theme or font only when the app starts again. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The listener runs before the value is saved, so the stored string is still the old one;
        // picking the same value again shows nothing.
        if (!newValue.equals(getPreferenceManager().getSharedPreferences().getString(preference.getKey(), null))) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.Settings_Restart)
                    .setPositiveButton(android.R.string.ok, KillProcessClickListener.INSTANCE).show();
        }
        return true;
    }
}
