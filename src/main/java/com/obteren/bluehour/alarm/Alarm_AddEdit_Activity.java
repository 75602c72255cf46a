/*
 * Screen that creates or edits one alarm for a saved location. The intent carries either a
 * location_id (new alarm) or an alarm_id with edit set to true; any other intent closes the screen
 * at once. Each change of event, reminder or date runs updateDisplay. It computes the event time
 * at the location on the selected day, subtracts the reminder minutes and stores the result in
 * alarmCalendar. Save reads alarmCalendar, both spinners and the check boxes, writes the alarm row
 * inside a transaction and schedules a wake-up broadcast to AlarmReceiver keyed by the row id.
 */
package com.obteren.bluehour.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.AlarmEntry;
import com.obteren.bluehour.data.LocationEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.BlueHourDatabase;
import androidx.core.content.ContextCompat;
import unnamed.CommonUtils;
import unnamed.DateProvider;
import unnamed.GeoLocation;
import unnamed.PreferenceSettings;
import unnamed.SolarTime;
import unnamed.SunCalculator;

@SuppressLint("NewApi")
public class Alarm_AddEdit_Activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	/**
	 * Location whose coordinates drive every event calculation; it is set on both valid intent
	 * paths and read by updateDisplay and save.
	 */
	public LocationEntry locationEntry;
	/**
	 * Stays null when adding an alarm, so save then builds a new row with id -1.
	 */
	public AlarmEntry alarmEntry;

	public TextView alarmTimeView;
	public TextView dateView;
	public TextView targetAlarmView;
	public Spinner eventSpinner;
	public Spinner reminderSpinner;
	public CheckBox vibrateCheckBox;
	public CheckBox playSoundCheckBox;
	public CheckBox lightsCheckBox;
	public CoordinatorLayout contentLayout;

	/**
	 * Day of the event, which starts as the current clock time; only its date part matters for the
	 * sun and moon calculations, and it is stored as the alarm's event date.
	 */
	public Date selectedDate;
	/**
	 * Reminder length in minutes, taken from the reminder spinner position in updateDisplay and
	 * saved as the reminder offset.
	 */
	public int reminderMinutes;
	/**
	 * Trigger time, meaning event time minus reminderMinutes; it is null until updateDisplay
	 * yields a time, or when the event cannot be computed for that day.
	 */
	public Calendar alarmCalendar;
	public DatePickerDialog datePickerDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Locale and theme are applied before super.onCreate and setContentView, so the inflated
		// layout and strings use them.
		CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
		this.setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_addedit);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		selectedDate = DateProvider.INSTANCE.getClock().now();

		alarmTimeView = (TextView) findViewById(R.id.tvAlarmTime);
		dateView = (TextView) findViewById(R.id.tvDate);
		targetAlarmView = (TextView) findViewById(R.id.tvTargetAlarm);
		TextView setAlarmView = (TextView) findViewById(R.id.tvSetAlarm);
		vibrateCheckBox = (CheckBox) findViewById(R.id.cbVibrate);
		playSoundCheckBox = (CheckBox) findViewById(R.id.cbPlaySound);
		lightsCheckBox = (CheckBox) findViewById(R.id.cbLightsIndication);
		contentLayout = (CoordinatorLayout) findViewById(R.id.clContent);

		ImageButton dateButton = (ImageButton) findViewById(R.id.btnChangeDate);
		dateButton.setOnClickListener(this);

		eventSpinner = (Spinner) findViewById(R.id.spinEvent);
		eventSpinner.setOnItemSelectedListener(this);

		reminderSpinner = (Spinner) findViewById((R.id.spinReminder));
		reminderSpinner.setOnItemSelectedListener(this);

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> eventAdapter = ArrayAdapter.createFromResource(this, R.array.Events_Array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		eventSpinner.setAdapter(eventAdapter);

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> reminderAdapter = ArrayAdapter.createFromResource(this, R.array.Reminder_Array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		reminderSpinner.setAdapter(reminderAdapter);
		// Position 7 maps to 30 minutes in updateDisplay, so a new alarm defaults to a 30-minute
		// reminder.
		reminderSpinner.setSelection(7);

		Bundle bundle = getIntent().getExtras();
		// On this path nothing calls updateDisplay directly; the display is filled when the
		// spinners report their initial selection through onItemSelected.
		if(bundle != null && bundle.containsKey("location_id")){ //if reference to location through location_id in intent
			
			setAlarmView.setText(getString(R.string.Set_Alarm));

			BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);
			locationEntry = new LocationEntry(bundle.getInt("location_id"), this, database);
			database.close();
		}
		else if(bundle != null && bundle.containsKey("edit") && bundle.containsKey("alarm_id") && bundle.getBoolean("edit")){ //if reference to alarm through alarm_id and edit = true

			setAlarmView.setText(getString(R.string.Edit_Alarm));

			BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);

			alarmEntry = new AlarmEntry(bundle.getInt("alarm_id"), this, database);
			locationEntry = new LocationEntry(alarmEntry.getLocation(), this, database);
			database.close();
			
			if(alarmEntry != null && alarmEntry.getAlarmDate() != null){

				eventSpinner.setSelection(alarmEntry.getEvent());

				// The picker date comes from the stored event date, not the trigger date, so
				// recomputing gives the same event time again.
				selectedDate = alarmEntry.eventDate.getTime();

				int i = 0;
				// Finds the spinner position whose value string equals the stored offset, for
				// example "30" gives position 7. If nothing matches, the default position 7 set
				// above remains.
				for(String reminderOffset : getResources().getStringArray(R.array.Reminder_Array_Values)){

					if(reminderOffset.equals(String.valueOf(alarmEntry.getReminderOffset()))){

						reminderSpinner.setSelection(i);
						break;
					}
					i++;
				}

				vibrateCheckBox.setChecked(alarmEntry.isVibrate());
				playSoundCheckBox.setChecked(alarmEntry.isSound());
				lightsCheckBox.setChecked(alarmEntry.isLight());

				// Called after the spinners and date are restored so the shown times and
				// alarmCalendar reflect the loaded alarm.
				updateDisplay();
			}
			else{

				finish();
			}
		}
		else{

			finish();
		}

		if (locationEntry != null) {
			getSupportActionBar().setTitle(locationEntry.getName());
		}

		Rect r = new Rect();
		View contentView = getWindow().getDecorView();
		// contentView is the top-level view of the window
		contentView.getWindowVisibleDisplayFrame(r);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			CommonUtils.hideKeyboard(this, Alarm_AddEdit_Activity.this);
			finish();
			return true;
		case R.id.action_save:
			// With no computable time the save item does nothing, and the screen stays open.
			if(alarmCalendar != null) {
				Calendar now = Calendar.getInstance();
				// Same comparison updateDisplay uses to colour the target red, so a red target is
				// always refused here.
				if (alarmCalendar.getTime().before(now.getTime())) {

					CommonUtils.shakeView(targetAlarmView, this);

					Snackbar snackbar = Snackbar.make(contentLayout, R.string.Alarm_Error_TargetBeforeCurrent, Snackbar.LENGTH_LONG);

					TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
					if (tv != null) {
						tv.setTextColor(Color.WHITE);
					}

					snackbar.show();
				}
				else {

					boolean success = false;
					BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);
					database.open(); //open database as writable
					database.getDatabase().beginTransaction();

					try {

						// -1 marks a new row; an existing row id also cancels its scheduled alarm
						// first, so the old trigger time cannot fire after the edit.
						int currentAlarmId = -1;
						if (alarmEntry != null && alarmEntry.getRowId() > -1) {
							currentAlarmId = alarmEntry.getRowId();
						}
						if (currentAlarmId > -1) {
							CommonUtils.cancelAlarm(currentAlarmId, this);
						}

						AlarmEntry alarm = new AlarmEntry(currentAlarmId, this, database); //create new alarm entry
						alarm.setDate(alarmCalendar); //set time for when alarm should trigger (event time - reminder)
						alarm.setEvent(eventSpinner.getSelectedItemPosition());
						Calendar selectedDateCal = Calendar.getInstance();
						selectedDateCal.setTime(selectedDate);
						alarm.setEventDate(selectedDateCal);
						alarm.setLocation(locationEntry.getRowId());
						alarm.setReminderOffset(reminderMinutes);
						alarm.setVibrate(vibrateCheckBox.isChecked());
						alarm.setSound(playSoundCheckBox.isChecked());
						alarm.setLight(lightsCheckBox.isChecked());
						alarm.setSelectedSound("");

						// The transaction is marked successful even when save returns false; only
						// success decides whether the screen closes.
						if (alarm.save(true, database)) {

							Intent alarmIntent = new Intent(Alarm_AddEdit_Activity.this, AlarmReceiver.class); //create new intent
							alarmIntent.putExtra("alarm_id", alarm.getRowId()); //add alarm_id to intent
							AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE); //create AlarmManager
							// The row id is the request code, and FLAG_UPDATE_CURRENT replaces any
							// pending broadcast with that id, which is the same id the snooze
							// screen uses.
							PendingIntent pi = PendingIntent.getBroadcast(this, alarm.getRowId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); //piggyback intent
							// RTC_WAKEUP uses wall-clock time and wakes the device; from API 19
							// on, set() is inexact and the system may deliver it slightly later.
							am.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pi); //set alarm

							success = true;
						}

						database.getDatabase().setTransactionSuccessful();

					} catch (Exception e) {}
					finally {
						database.getDatabase().endTransaction();
						database.close(); //close database
					}

					// On failure the screen stays open with no message, so the user can retry.
					if (success) {

						setResult(RESULT_OK, getIntent());
						finish();
					}

				}
			}

			return true;
		default:}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// A showing picker is dismissed so its window does not outlive the paused activity.
		if(datePickerDialog != null && datePickerDialog.isShowing()){
			datePickerDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CommonUtils.unbindDrawables(contentLayout);
	}

	/**
	 * Recomputes both displayed times from selectedDate, the event spinner and the reminder
	 * spinner, and refreshes alarmCalendar as a side effect. It needs locationEntry to be set.
	 */
	public final void updateDisplay() {

		String language = PreferenceSettings.INSTANCE.getLanguage(this);
		String[] languageValues = getResources().getStringArray(R.array.Languages_Values);
		DateFormat dateFormat;

		//check if default language, in that case use locale from phone
		if(language.equals(languageValues[0])){

			dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		}
		else{

			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, new Locale(PreferenceSettings.INSTANCE.getLanguage(this)));
		}

		dateView.setText(dateFormat.format(selectedDate));

		GeoLocation gp = new GeoLocation(locationEntry.getLatitude(), locationEntry.getLongitude());
		SunCalculator sunCalc = new SunCalculator(gp, TimeZone.getDefault());

		//set time to selected day, time will be adjusted depending on selected event later
		Calendar time = Calendar.getInstance();
		time.setTime(selectedDate);

		// Event positions are 0 for dawn blue-hour start, 1 to 4 for moonrise, sunrise, sunset and
		// moonset, 5 and 6 for points inside the morning and evening spans, 7 for dusk end and 8
		// for solar time. Any calculator result may be null, and that shows as Error.
		switch (eventSpinner.getSelectedItemPosition()) {

		case 1:
			//Moonrise
			time = sunCalc.getMoonrise(time);
			break;
		case 2:
			//Sunrise
			time = sunCalc.getSunrise(time);
			break;
		case 3:
			//Sunset
			time = sunCalc.getSunset(time);
			break;
		case 4:
			//Moonset
			time = sunCalc.getMoonset(time);
			break;
		case 5:
			// Result is sunrise moved earlier by a third of the dawn-to-sunrise span. The
			// difference is negative, so adding it goes back in time.
			Calendar morningBeginTime = sunCalc.getBlueHourDawnStart(time);
			Calendar morningEndTime = sunCalc.getSunrise(time);

			if(morningBeginTime != null && morningEndTime != null) {

				time = (Calendar) morningEndTime.clone();
				// Example: dawn 05:00 and sunrise 05:30 give -1800 s, -30 min and -10, so the time
				// is 05:20. Seconds are dropped, and the integer division truncates toward zero.
				long diff = (morningBeginTime.getTime().getTime() - morningEndTime.getTime().getTime()) / 1000; // diff in seconds
				int minutes = (int) (diff / 60); // in minutes
				minutes = minutes / 3;
				String minutesString = String.valueOf(minutes);
				time.add(Calendar.MINUTE, Integer.valueOf(minutesString)); // end of time + 1/3 of time between the two events
			}
			else {
				time = null;
			}
			break;
		case 6:
			// Result is the dusk end moved earlier by a third of the sunset-to-dusk span.
			Calendar duskBeginTime = sunCalc.getSunset(time);
			Calendar duskEndTime = sunCalc.getBlueHourDuskEnd(time);

			if(duskBeginTime != null && duskEndTime != null) {
				time = (Calendar) duskEndTime.clone();
				// Example: sunset 18:00 and dusk 18:30 give -30 min and -10, so the time is
				// 18:20.
				long diff = (duskBeginTime.getTime().getTime() - duskEndTime.getTime().getTime()) / 1000; // diff in seconds
				int minutes = (int) (diff / 60); // in minutes
				minutes = minutes / 3;
				String minutesString = String.valueOf(minutes);
				time.add(Calendar.MINUTE, Integer.valueOf(minutesString)); // end of time + 1/3 of time between the two events
			}
			else {
				time = null;
			}
			break;
		case 7:
			//Dusk
			time = sunCalc.getBlueHourDuskEnd(time);
			break;
		case 8:
			// time of day from the solar minutes at the location's longitude

			int minutes = (int) SolarTime.getSolarMinutes(locationEntry.getLongitude(), selectedDate, TimeZone.getDefault());
			// Splits solar minutes into hours and minutes: for example, 750 gives 12 and 30, so
			// the time becomes 12:30 on the selected day.
			int hours = minutes / 60;
			minutes = minutes - hours * 60;

			time.set(Calendar.HOUR_OF_DAY, hours);
			time.set(Calendar.MINUTE, minutes);
			// The expression is always zero, so the seconds are cleared.
			time.set(Calendar.SECOND, (int)((minutes - minutes) * 60));

			TimeZone thisTimeZone = TimeZone.getDefault();
			int offset = thisTimeZone.getOffset(time.getTimeInMillis());

			// Offset in hours, split into whole hours and leftover minutes. With 19800000 ms this
			// gives 5.5, so 5 hours and 30 minutes are added, and 12:30 becomes 18:00.
			double hrDbl = offset / (1000.0 * 60 * 60);
			int hr = (int) hrDbl;
			time.add(Calendar.HOUR_OF_DAY, hr);
			time.add(Calendar.MINUTE, (int) ((hrDbl - hr) * 60));

			break;
		default:
			time = sunCalc.getBlueHourDawnStart(time);
		}

		DateFormat sdfTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		SimpleDateFormat sdfTimeZone = new SimpleDateFormat("z");
		// Shows the event time before the reminder is subtracted below, because the subtraction
		// changes this same Calendar.
		alarmTimeView.setText(time != null ? String.format(getString(R.string.Alarm_Time), (sdfTime.format(time.getTime()) + " " + sdfTimeZone.format(time.getTime()))) : getString(R.string.Error));

		// Position order must match Reminder_Array_Values, since onCreate finds the position by
		// matching that array. Unmapped positions, including -1 when nothing is selected, fall to
		// 30 minutes.
		switch (reminderSpinner.getSelectedItemPosition()) {
		case 0:
			reminderMinutes = 0;
			break;
		case 1:
			reminderMinutes = 1;
			break;
		case 2:
			reminderMinutes = 5;
			break;
		case 3:
			reminderMinutes = 10;
			break;
		case 4:
			reminderMinutes = 15;
			break;
		case 5:
			reminderMinutes = 20;
			break;
		case 6:
			reminderMinutes = 25;
			break;
		case 7:
		default:
			reminderMinutes = 30;
			break;
		case 8:
			reminderMinutes = 45;
			break;
		case 9:
			reminderMinutes = 60;
			break;
		case 10:
			reminderMinutes = 120;
			break;
		case 11:
			reminderMinutes = 180;
			break;
		case 12:
			reminderMinutes = 720;
			break;
		case 13:
			reminderMinutes = 1440;
			break;
		case 14:
			reminderMinutes = 2880;
			break;
		case 15:
			reminderMinutes = 10080;
			break;
		case 16:
			reminderMinutes = 20160;
			break;
		}

		if(time != null) {
			// alarmCalendar is the same object as time, so the subtraction changes both. For
			// example, sunset 18:00 with position 7 gives 17:30.
			alarmCalendar = time;
			alarmCalendar.add(Calendar.MINUTE, -reminderMinutes);
			targetAlarmView.setText(String.format(getString(R.string.Alarm_AlarmTime), sdfTime.format(alarmCalendar.getTime()) + " " + sdfTimeZone.format(alarmCalendar.getTime())));
			Calendar now = Calendar.getInstance();
			// A time equal to now counts as valid and shows green, matching the save check, which
			// only refuses times strictly before now.
			if (!alarmCalendar.getTime().before(now.getTime())) {
				targetAlarmView.setTextColor(ContextCompat.getColor(this, R.color.Green));
			} else {
				targetAlarmView.setTextColor(ContextCompat.getColor(this, R.color.Red));
			}
		}
		else{
			alarmCalendar = null;
			targetAlarmView.setText(getResources().getString(R.string.Error));
			targetAlarmView.setTextColor(ContextCompat.getColor(this, R.color.Red));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Both spinners share this listener, so changing either one recomputes the event time and
		// the trigger time.
		updateDisplay();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isSdkInRange(int min, int max) {
		int version = Build.VERSION.SDK_INT;
		return version >= min && version <= max;
	}

	/**
	 * True only for Samsung devices on API 21 or 22, where onClick themes the date picker with the
	 * Holo light dialog style.
	 */
	public static boolean isSamsungLollipop() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkInRange(
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btnChangeDate:
			// The picker opens on the currently selected day.
			Calendar cal = Calendar.getInstance();
			cal.setTime(selectedDate);

			Context context = this;
			if (isSamsungLollipop()) {
				context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
			}

			datePickerDialog = new DatePickerDialog(context, (view, year, month, day) -> {
                // Only year, month and day are replaced, so the new date keeps the current clock
                // time. DatePickerDialog gives a zero-based month, which is what Calendar.set
                // expects.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, day);

                selectedDate = newDate.getTime();

                updateDisplay();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.show();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}
}
