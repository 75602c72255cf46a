/*
 * Checks the About screen in three tests. The first covers the version line and the feedback mail
 * intent. The second covers the licence text toggle and the library link. The third checks that
 * both tab title colours contrast enough with the theme's primary colour. open() builds the
 * activity and drains the main looper before any view is looked up.
 */
package com.obteren.bluehour.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.tabs.TabLayout;
import com.obteren.bluehour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static About_Activity open() {
        About_Activity screen = Robolectric.buildActivity(About_Activity.class).setup().get();
        // Runs work posted during setup so the views the tests read are filled.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void appPageShowsTheVersionAndWritesAnEmail() {
        About_Activity screen = open();
        assertEquals("(" + screen.getString(R.string.AboutApp_Version) + " 1.0)",
                ((TextView) screen.findViewById(R.id.tvAppVersion)).getText().toString());
        screen.findViewById(R.id.contactEmail).performClick();
        // The click goes through a chooser, so the send intent is unwrapped from its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the same 1.0 version as the screen.
        assertEquals("Blue Hour v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void licenceButtonShowsAndHidesItsTextAndLibraryButtonOpensItsPage() {
        About_Activity screen = open();
        TextView licence = screen.findViewById(R.id.tvLicenseSolarPositioning);
        // The licence text starts hidden, and each click on its button toggles it.
        assertEquals(View.GONE, licence.getVisibility());
        screen.findViewById(R.id.btnShowLicenseSolarPositioning).performClick();
        assertEquals(View.VISIBLE, licence.getVisibility());
        assertTrue(licence.getText().toString().contains("MIT"));
        screen.findViewById(R.id.btnShowLicenseSolarPositioning).performClick();
        assertEquals(View.GONE, licence.getVisibility());

        screen.findViewById(R.id.btnApachePOI).performClick();
        // The library button opens its page through a plain view intent, with no chooser.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://poi.apache.org/", view.getDataString());
    }

    @Test
    public void bothTabTitlesStandOutFromTheTabStrip() {
        About_Activity screen = open();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        TypedValue primary = new TypedValue();
        // resolveRefs is true, so data holds the final colour value rather than a resource
        // reference.
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The selected colour is the colour list's state_selected entry, and the unselected one is
        // its default.
        int selected = tabs.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0);
        int other = tabs.getTabTextColors().getDefaultColor();
        // calculateContrast returns a ratio from 1 (identical colours) to 21 (black on white).
        // Both titles must reach at least 3 against the strip.
        assertTrue(ColorUtils.calculateContrast(selected, primary.data) >= 3);
        assertTrue(ColorUtils.calculateContrast(other, primary.data) >= 3);
    }
}
