/*
 * Loads the time-format entries from preferences_timeformat; the preference framework stores
 * changes with no extra handling here.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obteren.bluehour.R;

/**
 * A page of the settings screen.
 */
public class TimeFormatFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_timeformat);
    }
}
