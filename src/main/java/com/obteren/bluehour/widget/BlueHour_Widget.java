/*
 * Renders a home-screen widget that shows sunrise, sunset, golden hour, blue hour and solar noon
 * for a stored location and date. Updates arrive through onUpdate, updateWidget or
 * onAppWidgetOptionsChanged, which pick a layout from the widget's theme, its height and the app's
 * font family, then hand a RemoteViews to populateViews. populateViews reads per-widget settings
 * from BlueHourWidgetPrefs keyed by appWidgetId and loads the location from BlueHourDatabase. It
 * then computes the events with SunCalculator in the location's time zone, wires the click
 * actions, schedules a next-midnight alarm and pushes the views to AppWidgetManager. onDeleted
 * clears the same per-widget settings.
 */
package com.obteren.bluehour.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.obteren.bluehour.MainActivity;
import com.obteren.bluehour.R;
import com.obteren.bluehour.data.LocationEntry;
import com.obteren.bluehour.views.Dateselect_Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.CommonUtils;
import unnamed.GeoLocation;
import unnamed.BlueHourDatabase;
import unnamed.PreferenceSettings;
import unnamed.SolarTime;
import unnamed.SunCalculator;
import unnamed.BlueHourWidgetPrefs;

/**
 * App widget provider whose static helpers are also public through updateWidget, so code outside
 * the provider callbacks can refresh one widget by id.
 */
public class BlueHour_Widget extends AppWidgetProvider {

	/**
	 * Size class read only on devices below Jelly Bean, where updateWidget cannot ask the host for
	 * the widget's height; at its initial 0 those devices get the 4x2 layouts.
	 */
	public static int widgetSize = 0;
	
	@Override
	public void onDisabled(Context context) {}

	@Override
	public void onEnabled(Context context) {}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Per App Widget laufen und diese updaten
		for (int appWidgetId : appWidgetIds) {
			// Each id is refreshed on its own, because theme, location, date and visible sections
			// are stored separately per widget.
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Drops every per-widget setting stored under the deleted id, so a later widget that
		// reuses the id does not inherit stale location, date, theme or section flags.
		for (int appWidgetId : appWidgetIds) {
			BlueHourWidgetPrefs.instance.removeLocation(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeDate(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeDateChanged(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeBackground(context, appWidgetId);

			BlueHourWidgetPrefs.instance.removeAzimuth(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeSolarNoon(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeSun(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeGoldenHour(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeBlueHour(context, appWidgetId);

			BlueHourWidgetPrefs.instance.removeCivilTwilight(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeNauticalTwilight(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeAstronomicalTwilight(context, appWidgetId);
			BlueHourWidgetPrefs.instance.removeTheme(context, appWidgetId);
		}
	}

	/**
	 * Maps the host-reported minimum height in dp to a row count. For example, 250 or more gives
	 * 4, 200 gives 3, 110 gives 2, and 109 or 0 gives 1.
	 */
	private static int computeCellSpan(int minHeight) {
		int cellSpan = 1;
		if (minHeight >= 250) {
			cellSpan = 4;
		} else if (minHeight >= 180) {
			cellSpan = 3;
		} else if (minHeight >= 110) {
			cellSpan = 2;
		}

		return cellSpan;
	}

	/**
	 * Chooses the layout for one widget without filling it. The theme setting picks the light or
	 * dark family, the row count picks the 4x4 or 4x2 size, and the app-wide font family picks the
	 * light, condensed or plain variant.
	 */
	private static RemoteViews buildRemoteViews(Context context, int minHeight, int appWidgetId) {

		int cellHeight = computeCellSpan(minHeight);

		// Theme 0 selects the light layouts; any other stored value selects the dark ones.
		if (BlueHourWidgetPrefs.instance.getTheme(context, appWidgetId) == 0) {
			// Only a row count of 4 gets a 4x4 layout; counts of 3, 2 and 1 all share the 4x2
			// layouts in the branches below.
			if (cellHeight > 3) {
				// Any font family other than the two exact strings tested here falls to the plain
				// layout.
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x4_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x4_condensed);
				} else {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x4);
				}
			} else if (cellHeight == 3) {
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2_condensed);
				} else {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2);
				}
			} else {
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2_condensed);
				} else {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_4x2);
				}
			}
		} else {
			if (cellHeight > 3) {
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x4_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x4_condensed);
				} else {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x4);
				}
			} else if (cellHeight == 3) {
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2_condensed);
				} else {

					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2);
				}
			} else {
				if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2_light);
				} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2_condensed);
				} else {
					return new RemoteViews(context.getPackageName(), R.layout.blue_hour_widget_dark_4x2);
				}
			}
		}
	}

	/**
	 * Refreshes one widget; the layout choice depends on the platform level, because the widget
	 * options bundle is only read from Jelly Bean on.
	 */
	@SuppressLint("NewApi")
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Below Jelly Bean the same theme, size and font choice as buildRemoteViews is made
		// inline, using the static widgetSize in place of a measured height.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

			RemoteViews views;
			if (BlueHourWidgetPrefs.instance.getTheme(context, appWidgetId) == 0) {
				if (widgetSize > 3) {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x4_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x4_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x4);
					}
				} else if (widgetSize == 3) {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2);
					}
				} else {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_4x2);
					}
				}
			} else {
				if (widgetSize > 3) {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x4_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x4_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x4);
					}
				} else if (widgetSize == 3) {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2);
					}
				} else {
					if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-light")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2_light);
					} else if (PreferenceSettings.INSTANCE.getFontFamily(context).equals("sans-serif-condensed")) {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2_condensed);
					} else {
						views = new RemoteViews(context.getPackageName(),
								R.layout.blue_hour_widget_dark_4x2);
					}
				}
			}
			// populateViews fills the chosen layout and performs the only updateAppWidget call on
			// this path.
			populateViews(context, views, appWidgetId, appWidgetManager);
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// The host reports the current minimum height in dp, which buildRemoteViews turns into
			// a row count.
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			// The first push sends an unfilled layout, so the host switches layouts right away;
			// the filled copy follows below.
			appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minHeight, appWidgetId));
			
			// A second, separate RemoteViews is built for populateViews to fill, and populateViews
			// pushes it when it finishes.
			populateViews(context, buildRemoteViews(context, minHeight, appWidgetId), appWidgetId, appWidgetManager);
		}
	}

	/**
	 * Fills a chosen layout with the date, background, click actions and computed times, then
	 * sends it to the host. It opens and closes the database itself and schedules the next
	 * refresh, so the caller only needs to supply the layout.
	 */
	private static void populateViews(Context context, RemoteViews views,
			int appWidgetId, AppWidgetManager appWidgetManager) {
		DateFormat dfDate = DateFormat
				.getDateInstance(DateFormat.SHORT);
		// A widget with no stored date shows the current day.
		Date date = BlueHourWidgetPrefs.instance.getDate(context, appWidgetId);
		
		if (date == null) {
			date = new Date();
		}

		Calendar today = Calendar.getInstance();
		Calendar selected_day = Calendar.getInstance();
		selected_day.setTime(date);

		// an outdated selection falls back to today
		if (CommonUtils.isBeforeAt5am(selected_day,
				today)) {
			// A stale selection is only replaced when the stored change time is also before the
			// cutoff, so a date the user picked recently is kept.
			Calendar last_day = Calendar.getInstance();
			last_day.setTime(BlueHourWidgetPrefs.instance.getDateChanged(context, appWidgetId));
			if (CommonUtils.isBeforeAt5am(last_day, today)) {
				date = new Date();
			}
		}

		// The date is written here in the default short format, so it shows even when no named
		// location exists and the block below is skipped.
		views.setTextViewText(R.id.tvDate, dfDate.format(date));
		
		// The background setting selects one of ten opacity drawables for the current theme.
		if (BlueHourWidgetPrefs.instance.getTheme(context, appWidgetId) == 0) {
			switch (BlueHourWidgetPrefs.instance.getBackground(context, appWidgetId)) {
			case 1:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_10);
				break;
			case 2:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_20);
				break;
			case 3:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_30);
				break;
			case 4:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_40);
				break;
			case 5:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_50);
				break;
			case 6:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_60);
				break;
			case 7:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_70);
				break;
			case 8:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_80);
				break;
			case 9:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_90);
				break;
			case 10:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_100);
				break;
			// Stored values outside 1 to 10, including 0, use card_background_0.
			default:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_0);
				break;
			}
		} else {
			switch (BlueHourWidgetPrefs.instance.getBackground(context, appWidgetId)) {
			case 1:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_10);
				break;
			case 2:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_20);
				break;
			case 3:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_30);
				break;
			case 4:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_40);
				break;
			case 5:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_50);
				break;
			case 6:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_60);
				break;
			case 7:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_70);
				break;
			case 8:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_80);
				break;
			case 9:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_90);
				break;
			case 10:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_dark_100);
				break;
			// The dark theme shares the same card_background_0 drawable for out-of-range values.
			default:
				views.setImageViewResource(R.id.backgroundImage,
						R.drawable.card_background_0);
				break;
			}
		}

		Intent intentImage = new Intent(context, MainActivity.class);
		intentImage.setAction(Intent.ACTION_MAIN);
		intentImage.addCategory(Intent.CATEGORY_LAUNCHER);
		// Passing appWidgetId as the request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same id.
		PendingIntent pendingIntentImage = PendingIntent.getActivity(context,
				appWidgetId, intentImage, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.imageView1, pendingIntentImage);

		// The settings icon reopens the configuration screen for this widget id.
		Intent intentSettingsClick = new Intent(context,
				BlueHour_WidgetConfigureActivity.class);
		intentSettingsClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				appWidgetId);
		PendingIntent pendingIntentSettingsClickId = PendingIntent
				.getActivity(context, appWidgetId, intentSettingsClick,
						PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.ivSettings,
				pendingIntentSettingsClickId);

		// The database is open only while LocationEntry loads the stored location, then closed
		// again before any calculation.
		BlueHourDatabase db = BlueHourDatabase.Companion.getInstance(context, SQLiteDatabase.CREATE_IF_NECESSARY);
		db.open();

		int selected_location_id = BlueHourWidgetPrefs.instance.getLocation(context,
				appWidgetId);
		LocationEntry update_location = new LocationEntry(
				selected_location_id, context, db);

		db.close();

		// Everything below needs a named location; without one the widget shows just the date, the
		// background and the two click actions above.
		if (update_location != null && update_location.hasName()) {

			Intent intentDateClick = new Intent(context,
					Dateselect_Activity.class);
			intentDateClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// The extra tells the date picker it was opened from a widget.
			intentDateClick.putExtra("widget", true);
			PendingIntent pendingIntentDateClickId = PendingIntent
					.getActivity(context, appWidgetId, intentDateClick,
							PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.btnChangeDate,
					pendingIntentDateClickId);

			// Tapping the location starts the update service with this id and whether the location
			// tracks the device position.
			Intent intentLocationClick = new Intent(context,
					BlueHour_Widget_UpdateService.class);
			intentLocationClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			intentLocationClick.putExtra("gps", update_location.isCurrentPosition());
			PendingIntent pendingIntentLocationClickId = PendingIntent
					.getService(context, appWidgetId, intentLocationClick,
							PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.llLocationView,
					pendingIntentLocationClickId);

			// Next refresh time, 00:00:01 tomorrow in device time; for example, at 22:10 on one
			// day it becomes one second past midnight on the next.
			Calendar midnight = Calendar.getInstance();
			midnight.add(Calendar.DAY_OF_YEAR, 1);
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 1);
			midnight.set(Calendar.MILLISECOND, 0);

			Intent updateService = new Intent(context,
					BlueHour_Widget_AlarmService.class);
			updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			PendingIntent pendingUpdateIntent = PendingIntent.getService(
					context, appWidgetId, updateService,
					PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires even while the device sleeps. Because the PendingIntent matches the
			// one from the previous update of this widget, the new alarm replaces the old one
			// instead of adding another.
			alarmManager.set(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(),
					pendingUpdateIntent);

			// A location that follows the device position also starts the GPS service for this
			// widget on each update.
			if (update_location.isCurrentPosition()) {
				Intent serviceIntent = new Intent(context,
						BlueHour_Widget_GPSService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				context.startService(serviceIntent);
			}

			DateFormat dfDateShort = DateFormat
					.getDateInstance(DateFormat.SHORT);
			DateFormat dfDate2;
			DateFormat dfDate3;
			DateFormat dfTime;

			// The first entry of Languages_Values means the device default; any other stored
			// language code builds an explicit Locale for all formats.
			if (!PreferenceSettings.INSTANCE.getLanguage(context).equals(
					context.getResources().getStringArray(
							R.array.Languages_Values)[0])) {
				dfDate2 = DateFormat.getDateInstance(DateFormat.LONG,
						new Locale(PreferenceSettings.INSTANCE.getLanguage(context)));
				dfDate3 = DateFormat.getDateInstance(DateFormat.SHORT,
						new Locale(PreferenceSettings.INSTANCE.getLanguage(context)));

				// A time format of 12 or 24 forces that clock style; any other stored value falls
				// back to the locale's short time style.
				if (PreferenceSettings.INSTANCE.getTimeFormat(context) == 12) {
					dfTime = new SimpleDateFormat("hh:mm a", new Locale(
							PreferenceSettings.INSTANCE.getLanguage(context)));
				} else if (PreferenceSettings.INSTANCE.getTimeFormat(context) == 24) {
					// "HH" counts hours 0 to 23, so midnight prints as 00:00.
					dfTime = new SimpleDateFormat("HH:mm", new Locale(
							PreferenceSettings.INSTANCE.getLanguage(context)));
				} else {
					dfTime = DateFormat
							.getTimeInstance(DateFormat.SHORT, new Locale(
									PreferenceSettings.INSTANCE.getLanguage(context)));
				}
			} else {
				dfDate2 = DateFormat.getDateInstance(DateFormat.LONG);
				dfDate3 = DateFormat.getDateInstance(DateFormat.SHORT);
				if (PreferenceSettings.INSTANCE.getTimeFormat(context) == 12) {
					dfTime = new SimpleDateFormat("hh:mm a");
				} else if (PreferenceSettings.INSTANCE.getTimeFormat(context) == 24) {
					dfTime = new SimpleDateFormat("HH:mm");
				} else {
					dfTime = DateFormat
							.getTimeInstance(DateFormat.SHORT);
				}
			}

			// The location's own zone is used unless it is marked as following the device zone or
			// its id is empty; TimeZone.getTimeZone returns GMT for an id it does not recognise.
			TimeZone tz;
			if (!update_location.isCurrentTimezone()
					&& !update_location.getTimezone().equals("")) {
				tz = TimeZone.getTimeZone(update_location.getTimezone());
			} else {
				tz = TimeZone.getDefault();
			}

			// All displayed dates and times are converted into the location's zone, not the device
			// zone.
			dfDate2.setTimeZone(tz);
			dfDate3.setTimeZone(tz);
			dfTime.setTimeZone(tz);

			// Pattern "z" yields only the zone's short name, used for the label at the end.
			SimpleDateFormat dateAndTimeZoneFormat = new SimpleDateFormat("z");
			dateAndTimeZoneFormat.setTimeZone(tz);

			views.setTextViewText(R.id.tvLocation, update_location.getName());

			// Overwrites the earlier date text with the same default short format.
			views.setTextViewText(R.id.tvDate, dfDateShort.format(date));

			GeoLocation location = new GeoLocation(
					update_location.getLatitude(), update_location.getLongitude());
			// SunCalculator returns event times as Calendars computed for this location and zone.
			SunCalculator sc = new SunCalculator(location, tz);
			Calendar midday = Calendar.getInstance(tz);

			// These formatters run in the device zone, so they carry the day, month and year the
			// device shows into a Calendar in the location's zone.
			SimpleDateFormat format1 = new SimpleDateFormat("dd");
			SimpleDateFormat format2 = new SimpleDateFormat("MM");
			SimpleDateFormat format3 = new SimpleDateFormat("yyyy");

			midday.set(Calendar.DAY_OF_MONTH,
					Integer.parseInt(format1.format(date)));
			// Calendar months start at 0, so month text "03" becomes 2.
			midday.set(Calendar.MONTH,
					Integer.parseInt(format2.format(date)) - 1);
			midday.set(Calendar.YEAR,
					Integer.parseInt(format3.format(date)));

			// The day is fixed at 04:00 in the location's zone, and every event below is computed
			// from that one Calendar.
			midday.set(Calendar.HOUR_OF_DAY, 4);
			midday.set(Calendar.MINUTE, 0);
			midday.set(Calendar.SECOND, 0);
			midday.set(Calendar.MILLISECOND, 0);

			Calendar sun_rise = null;
			Calendar sun_set = null;
			Calendar goldenhour_sunrise = null;
			Calendar goldenhour_sunset = null;
			Calendar bluehour_sunrise = null;
			Calendar bluehour_sunset = null;

			// A flag value of 1 computes the section and shows it; any other value hides the
			// section and leaves its times null.
			if (BlueHourWidgetPrefs.instance.getSun(context, appWidgetId) == 1) {
				sun_rise = sc.getSunrise(midday);
				sun_set = sc.getSunset(midday);

				views.setViewVisibility(R.id.llSunData, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.llSunData, View.GONE);
			}

			if (BlueHourWidgetPrefs.instance.getGoldenHour(context, appWidgetId) == 1) {
				goldenhour_sunrise = sc.getGoldenHourDawnEnd(midday);
				goldenhour_sunset = sc.getGoldenHourDuskStart(midday);

				views.setViewVisibility(R.id.llGoldenHourData, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.llGoldenHourData, View.GONE);
			}

			// Blue hour needs sunrise and sunset to place its dividing times, so they are computed
			// even when the sun section is hidden.
			if (BlueHourWidgetPrefs.instance.getBlueHour(context, appWidgetId) == 1) {
				if (sun_rise == null) {
					sun_rise = sc.getSunrise(midday);
				}
				if (sun_set == null) {
					sun_set = sc.getSunset(midday);
				}

				bluehour_sunrise = sc.getBlueHourDawnStart(midday);
				bluehour_sunset = sc.getBlueHourDuskEnd(midday);

				views.setViewVisibility(R.id.llBlueHourData, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.llBlueHourData, View.GONE);
			}

			// Any exception below is swallowed; texts set so far remain, the rest keep their
			// layout defaults, and the final updateAppWidget still runs.
			try {
				if (sun_rise != null) {
					String sunrise = "";
					// Azimuth 0 shows only the time; otherwise SunCalculator's azimuth at the
					// event is inserted into the At_Degree string.
					if (BlueHourWidgetPrefs.instance.getAzimuth(context, appWidgetId) == 0) {
						sunrise = dfTime.format(sun_rise.getTime());
					} else {
						sunrise = dfTime.format(sun_rise.getTime()) + " "
								+ String.format(context.getString(R.string.At_Degree),
										String.valueOf(sc.getAzimuth(sun_rise)));
					}

					// When isSameDateInZone reports that the event is not on the selected date in
					// the location's zone, its short date is appended on a second line.
					if (!CommonUtils.isSameDateInZone(sun_rise, tz,
							date)) {
						sunrise += "\n(" + dfDate3.format(sun_rise.getTime())
								+ ")";
					}

					views.setTextViewText(R.id.tvSunrise, sunrise);
				} else {
					// A null event time shows the Calculation_Error string instead of a time.
					views.setTextViewText(R.id.tvSunrise, context.getResources()
							.getString(R.string.Calculation_Error));
				}

				if (sun_set != null) {
					String sunset = "";
					if (BlueHourWidgetPrefs.instance.getAzimuth(context, appWidgetId) == 0) {
						sunset = dfTime.format(sun_set.getTime());
					} else {
						sunset = dfTime.format(sun_set.getTime()) + " "
								+ String.format(context.getString(R.string.At_Degree),
										String.valueOf(sc.getAzimuth(sun_set)));
					}

					if (!CommonUtils.isSameDateInZone(sun_set, tz,
							date)) {
						sunset += "\n(" + dfDate3.format(sun_set.getTime())
								+ ")";
					}

					views.setTextViewText(R.id.tvSunset, sunset);
				} else {
					views.setTextViewText(R.id.tvSunset, context.getResources()
							.getString(R.string.Calculation_Error));
				}

				// Solar noon is shown only when both the sun flag and the solar noon flag are 1
				// and both sunrise and sunset were found.
				if (BlueHourWidgetPrefs.instance.getSun(context, appWidgetId) == 1
						&& BlueHourWidgetPrefs.instance.getSolarNoon(context, appWidgetId) == 1) {
					if (sun_rise != null && sun_set != null) {
						// The longitude-based solar minutes are cut to an int before they are
						// split into hours and minutes.
						int offset_minutes = (int) SolarTime.getSolarMinutes(
								update_location.getLongitude(), date, tz);

						// For 735 minutes, solar_hour is 12 and solar_minutes is 15.
						int solar_hour = offset_minutes / 60;
						int solar_minutes = offset_minutes - (solar_hour * 60);
						double solar_seconds = (offset_minutes - (solar_hour * 60) - solar_minutes) * 60;

						midday.set(Calendar.HOUR_OF_DAY, solar_hour);
						midday.set(Calendar.MINUTE, solar_minutes);
						midday.set(Calendar.SECOND, (int) solar_seconds);

						// The zone offset is read in milliseconds from the fields of the midday
						// Calendar.
						int offsetFromUTC = tz.getOffset(midday.get(Calendar.ERA),
								midday.get(Calendar.YEAR),
								midday.get(Calendar.MONTH),
								midday.get(Calendar.DAY_OF_MONTH) + 1, midday.get(Calendar.DAY_OF_WEEK),
								midday.get(Calendar.MILLISECOND));

						// An offset of 19800000 ms is 5.5 hours, giving 5 hours and 30 minutes, so
						// 12:15 becomes 17:45.
						double offsetHours = offsetFromUTC / 3600000.0;
						int hours = (int) offsetHours;
						double minutes = (offsetHours - hours) * 60.0;

						midday.add(Calendar.HOUR_OF_DAY, hours);
						midday.add(Calendar.MINUTE, (int) minutes);

						views.setTextViewText(R.id.tvSolarNoon, String.format(context
								.getResources().getString(R.string.Solar_Noon),
								dfTime.format(midday.getTime())));
						views.setViewVisibility(R.id.tvSolarNoon, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.tvSolarNoon, View.GONE);
					}
				} else {
					views.setViewVisibility(R.id.tvSolarNoon, View.GONE);
				}

				// The dawn golden hour line shows when it ends, through the Until string.
				if (goldenhour_sunrise != null) {
					String goldenhour = String.format(context.getResources()
							.getString(R.string.Until),
									dfTime.format(goldenhour_sunrise.getTime()));
					if (!CommonUtils.isSameDateInZone(
							goldenhour_sunrise, tz, date)) {
						goldenhour += "\n("
								+ dfDate3
										.format(goldenhour_sunrise.getTime())
								+ ")";
					}

					views.setTextViewText(R.id.tvGoldenHourRise, goldenhour);
				} else {
					views.setTextViewText(R.id.tvGoldenHourRise, context
							.getResources().getString(R.string.Calculation_Error));
				}

				// The dusk golden hour line shows when it starts, through the From string.
				if (goldenhour_sunset != null) {
					String goldenhour = String.format(context.getResources()
							.getString(R.string.From),
									dfTime.format(goldenhour_sunset.getTime()));
					if (!CommonUtils.isSameDateInZone(goldenhour_sunset, tz,
							date)) {
						goldenhour += "\n("
								+ dfDate3.format(goldenhour_sunset.getTime())
								+ ")";
					}

					views.setTextViewText(R.id.tvGoldenHourSet, goldenhour);

				} else {
					views.setTextViewText(R.id.tvGoldenHourSet, context
							.getResources().getString(R.string.Calculation_Error));
				}

				// Works on a clone, so bluehour_sunrise keeps the start time while end_calendar is
				// moved.
				if (bluehour_sunrise != null) {
					Calendar end_calendar = (Calendar) bluehour_sunrise.clone();

					String bluehour = "";

					if (sun_rise != null) {
						// The dawn span ends a third of the way from blue hour start to sunrise.
						// For a start at 05:30 and sunrise at 06:30, 60 minutes divided by 3 adds
						// 20, giving 05:30 - 05:50.
						end_calendar
								.add(Calendar.MINUTE,
										Integer.valueOf(String
												.valueOf(((sun_rise.getTime()
														.getTime() - bluehour_sunrise
														.getTime().getTime())
														/ 1000
														/ 60 / 3))));

						bluehour = dfTime.format(bluehour_sunrise.getTime())
								+ " - " + dfTime.format(end_calendar.getTime());
					} else {
						bluehour = dfTime.format(bluehour_sunrise.getTime())
								+ " - " + "?";
					}

					// The text is set first without a date, then set again with the date suffix
					// only when the start falls on another day.
					views.setTextViewText(R.id.tvBlueHourRise, bluehour);

					if (!CommonUtils.isSameDateInZone(bluehour_sunrise, tz,
							date)) {
						bluehour += "\n("
								+ dfDate3
										.format(bluehour_sunrise.getTime())
								+ ")";
						views.setTextViewText(R.id.tvBlueHourRise, bluehour);
					}

				} else {
					views.setTextViewText(R.id.tvBlueHourRise, context
							.getResources().getString(R.string.Calculation_Error));
				}

				// Works on a clone, so bluehour_sunset stays the end time while start_calendar is
				// moved.
				if (bluehour_sunset != null) {
					Calendar start_calendar = (Calendar) bluehour_sunset
							.clone();

					String bluehour = "";
					if (sun_set != null) {
						// Sunset comes before the blue hour end, so the difference is negative and
						// moves the start earlier. For sunset at 19:00 and an end at 20:00, -60
						// divided by 3 gives -20, so the line reads 19:40 - 20:00.
						start_calendar
								.add(Calendar.MINUTE,
										Integer.valueOf(String
												.valueOf(((sun_set.getTime()
														.getTime() - bluehour_sunset
														.getTime().getTime())
														/ 1000
														/ 60 / 3))));

						bluehour = dfTime.format(start_calendar.getTime())
								+ " - " + dfTime.format(bluehour_sunset.getTime());
					} else {
						bluehour = "?" + " - "
								+ dfTime.format(bluehour_sunset.getTime());
					}

					views.setTextViewText(R.id.tvBlueHourSet, bluehour);
					// The date check here uses the computed start, which equals bluehour_sunset
					// when sunset is missing.
					if (!CommonUtils.isSameDateInZone(start_calendar, tz,
							date)) {
						bluehour += "\n("
								+ dfDate3
										.format(start_calendar.getTime()) + ")";
						views.setTextViewText(R.id.tvBlueHourSet, bluehour);
					}
				} else {
					views.setTextViewText(R.id.tvBlueHourSet, context
							.getResources().getString(R.string.Calculation_Error));
				}

				// The label names the zone as it applies at the time left in midday, so a
				// daylight-saving name matches the shown day.
				views.setTextViewText(R.id.tvTimezone, String.format(
						context.getString(R.string.Data_In_Timezone_Widget),
						dateAndTimeZoneFormat.format(midday.getTime())));
			} catch (Exception e) {
			}
		}

		// Sends the filled views to the host, replacing whatever layout the widget showed before.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Called when the host resizes the widget; it redoes the layout choice for the new height and
	 * refills the widget for that layout.
	 */
	@Override
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

		// The height is read from the stored options rather than from newOptions.
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		
		// The unfilled layout is pushed first so the new size shows at once; the filled copy
		// replaces it below.
		appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minHeight, appWidgetId));
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		
		// A fresh RemoteViews is built again and filled, and populateViews sends it.
		populateViews(context, buildRemoteViews(context, minHeight, appWidgetId), appWidgetId, appWidgetManager);
	}
}
