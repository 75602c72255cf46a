/*
 * Drives the app in Robolectric from system properties: it starts the NominatimServer and
 * WeatherServer from the stubs package, optionally saves locations by filling in and saving the
 * add screen, then opens the chosen screen, prints its visible texts and writes a PNG of it. The
 * servers are closed when show returns or throws.
 */
package com.obteren.bluehour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obteren.bluehour.location.Location_AddEdit_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.NominatimServer;
import stubs.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. Not a test (surefire skips the name); see the
 * README for the command. -Dactivity names the screen (MainActivity by default), -Dextras gives
 * its extras as key=value,... (whole numbers as int, decimals as double, true/false as boolean,
 * others as text).
 * -Dlocations=name:latitude:longitude;... first saves those locations through the add screen.
 * The stand-in servers run on loopback meanwhile, and the app's settings point at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // animations off, as a device can set them: the map screen's reveal never ends without a
        // render thread
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(float.class, 0f));
        try (NominatimServer nominatim = NominatimServer.start(); WeatherServer weather = WeatherServer.start()) {
            // An unset property gives one empty entry, and any entry that does not split into
            // exactly three fields is skipped: "Oslo:59.91:10.75" is added, a name containing ':'
            // is not.
            for (String location : System.getProperty("locations", "").split(";")) {
                if (location.split(":").length == 3) {
                    addLocation(location.split(":"));
                }
            }
            show();
        }
    }

    private static void addLocation(String[] fields) {
        Location_AddEdit_Activity add = Robolectric.buildActivity(Location_AddEdit_Activity.class).setup().get();
        // Idles the main looper so work posted during setup is done before the fields are filled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ((EditText) add.findViewById(R.id.editName)).setText(fields[0]);
        ((EditText) add.findViewById(R.id.editLatitude)).setText(fields[1]);
        ((EditText) add.findViewById(R.id.editLongitude)).setText(fields[2]);
        shadowOf(add).clickMenuItem(R.id.action_save);
    }

    private static void show() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        // A bare name gets the app's package prepended; asSubclass throws ClassCastException for a
        // class that is not an Activity.
        Class<? extends Activity> screen = Class.forName(name.startsWith("com.") ? name : "com.obteren.bluehour." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent();
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (!extra.contains("=")) {
                continue;
            }
            // Splits at the first '=' only, so "q=a=b" gives key q and value "a=b".
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            // Example: "id=3,zoom=1.5,dark=true,title=Oslo" gives int 3, double 1.5, boolean true
            // and String "Oslo"; "1." or "1e3" match neither number pattern and stay text, and
            // digits too large for an int make parseInt throw.
            if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+\\.\\d+")) {
                intent.putExtra(key, Double.parseDouble(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < 50; i++) { // lets the background work (weather, sun times) finish
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("== " + screen.getSimpleName());
        printTexts(root);
        // Sized to the laid-out root, whose size the w400dp-h780dp qualifier fixes; native
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children, so hidden texts never
        // print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
