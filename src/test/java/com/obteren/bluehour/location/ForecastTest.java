/*
 * Covers the monthly forecast screen, which takes a location name, zone id and coordinates as
 * intent extras and fills one row per day of the chosen month after setup, so the tests wait for
 * rows and times to appear. Months change through the date picker or the next and previous menu
 * items. The floating button's popup exports the month as an .xls workbook, which is either shared
 * through a content URI or copied to a place the user picks. Helpers open the screen with given
 * extras, pick a month and trigger an export item.
 */
package com.obteren.bluehour.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.TestSupport;
import com.obteren.bluehour.R;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.GeoLocation;
import unnamed.SunCalculator;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    private static final TimeZone OSLO = TimeZone.getTimeZone("Europe/Oslo");

    private static Forecast_Activity open() {
        return open("Oslo", "Europe/Oslo", 59.9133, 10.739);
    }

    private static Forecast_Activity open(String location, String zone, double lat, double lon) {
        Intent intent = new Intent().putExtra("location", location).putExtra("tz", zone)
                .putExtra("lat", lat).putExtra("lon", lon);
        return Robolectric.buildActivity(Forecast_Activity.class, intent).setup().get();
    }

    private static void pickMonth(Forecast_Activity screen, int year, int month) {
        // Only year and month matter to the screen, so the day is set to 1.
        shadowOf(screen).clickMenuItem(R.id.action_selectdate);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the month change is applied before the caller waits for rows.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenOpensTheForecastOfTheSelectedLocation() {
        TestSupport.saveLocation(RuntimeEnvironment.getApplication(), "Oslo", 59.9133, 10.739, "Europe/Oslo", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forecast menu item forwards the stored location's name, zone and coordinates as
        // extras.
        shadowOf(main).clickMenuItem(R.id.action_forecast);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Forecast_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("Oslo", started.getStringExtra("location"));
        assertEquals("Europe/Oslo", started.getStringExtra("tz"));
        assertEquals(59.9133, started.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void monthHasOneRowPerDayWithTheCalculatorsTimes() throws Exception {
        Forecast_Activity screen = open();
        pickMonth(screen, 2026, Calendar.FEBRUARY);
        LinearLayout rows = screen.findViewById(R.id.llLocationForecastData);
        TestSupport.waitFor(() -> rows.getChildCount() == 28);
        // Child 9 is the tenth day, because rows start at the first.
        TextView sunrise = rows.getChildAt(9).findViewById(R.id.tvSunrise);
        // Rows can exist before their times are filled, hence a second wait.
        TestSupport.waitFor(() -> sunrise.getText().length() > 0);
        Calendar tenth = new GregorianCalendar(OSLO);
        // Set to early morning in Oslo so the calculator sees the tenth as a local day, whatever
        // the device zone.
        tenth.set(2026, Calendar.FEBRUARY, 10, 4, 0);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(OSLO);
        // Formats in the location's zone, not the device's, and checks only the start because the
        // cell may hold more text.
        assertTrue(sunrise.getText().toString().startsWith(
                time.format(new SunCalculator(new GeoLocation(59.9133, 10.739), OSLO).getSunrise(tenth).getTime())));
    }

    @Test
    public void rowsEastOfTheDevicesZoneAreLabelledWithTheirOwnDay() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The device zone is UTC while the location is UTC+9. Local midnight there is 15:00 UTC of
        // the day before, so labelling rows in the device zone would shift each one back a day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Forecast_Activity screen = open("Kyoto", "Asia/Tokyo", 35.0116, 135.7681);
            pickMonth(screen, 2026, Calendar.DECEMBER);
            LinearLayout rows = screen.findViewById(R.id.llLocationForecastData);
            TestSupport.waitFor(() -> rows.getChildCount() == 31);
            assertEquals("12/1", ((TextView) rows.getChildAt(0).findViewById(R.id.tvDay)).getText().toString());
            assertEquals("12/31", ((TextView) rows.getChildAt(30).findViewById(R.id.tvDay)).getText().toString());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void nextMonthAfterDecemberIsJanuaryOfTheNextYear() throws Exception {
        Forecast_Activity screen = open();
        pickMonth(screen, 2026, Calendar.DECEMBER);
        shadowOf(screen).clickMenuItem(R.id.action_nextmonth);
        // Runs of whitespace are collapsed before comparing, so the check does not depend on the
        // spacing of the formatted subtitle.
        TestSupport.waitFor(() -> screen.getSupportActionBar().getSubtitle().toString().replaceAll("\\s+", " ").equals("January 2027"));
        shadowOf(screen).clickMenuItem(R.id.action_previousmonth);
        TestSupport.waitFor(() -> screen.getSupportActionBar().getSubtitle().toString().replaceAll("\\s+", " ").equals("December 2026"));
    }

    private static void export(Forecast_Activity screen, int item) {
        // The floating button opens a PopupMenu, whose listener is then called directly with the
        // wanted item.
        screen.findViewById(R.id.fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void shareWritesTheWorkbookAndSendsItsContentUri() throws Exception {
        Forecast_Activity screen = open();
        pickMonth(screen, 2026, Calendar.MARCH);
        export(screen, R.id.context_menu_share);
        // The export completes asynchronously, so the test waits until the send intent is started.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The workbook is offered through the app's FileProvider authority, not as a file URI.
        assertEquals("com.obteren.bluehour.fileprovider", stream.getAuthority());

        // The name is the location, the month counted from 1 (Calendar.MARCH is 2, written as 3),
        // and the year.
        File file = new File(screen.getExternalFilesDir(null), "Oslo_3_2026.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Oslo", sheet.getRow(0).getCell(1).getStringCellValue());
            // Row 0 holds the location name and row 4 the column headers, with Sunrise in the
            // third column.
            assertEquals(screen.getString(R.string.Sunrise), sheet.getRow(4).getCell(2).getStringCellValue());
            // Data rows start at index 5 with one per day, so a 31-day month ends at row 35.
            assertEquals(5 + 31 - 1, sheet.getLastRowNum());
        }
    }

    @Test
    public void exportWithoutStorageShowsTheErrorAndClosesItsDialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Forecast_Activity screen = open();
        export(screen, R.id.context_menu_share);
        // The export shows a progress dialog. On failure its message becomes the error and the
        // dialog is closed.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals(screen.getString(R.string.XLS_Export_Error), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void startWithoutExtrasOnlyClosesTheScreen() throws Exception {
        Forecast_Activity screen = Robolectric.buildActivity(Forecast_Activity.class).setup().get();
        // A short real wait lets start-up work on other threads finish before the looper is
        // drained.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Without extras the screen has nothing to show and finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveCopiesTheWorkbookToTheChosenPlace() throws Exception {
        Forecast_Activity screen = open();
        export(screen, R.id.context_menu_save);
        // Save requests a document location with ACTION_CREATE_DOCUMENT instead of sharing.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        File target = new File(screen.getCacheDir(), "copy.xls");
        // Answers as the document picker would, returning a file URI in the cache directory.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // A non-empty file shows the workbook was written there.
        assertTrue(target.length() > 0);
    }
}
