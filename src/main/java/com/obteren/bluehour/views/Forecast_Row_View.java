/*
 * Builds one horizontal row of text cells for a single day and place. The constructor inflates the
 * layout, writes the day's date without the year, and starts a background task. That task resolves
 * the time zone and date formats, gets sunrise, sunset and the Golden Hour and Blue Hour bounds
 * from the sun calculator for that day at 4:00, and keeps them in its own fields. Its completion
 * step fills the outer view's cells from those fields and adds the event's date in parentheses
 * when it falls on another day. A caller can then color the row with applyRowBackground.
 */
package com.obteren.bluehour.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obteren.bluehour.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AppPreferences;
import unnamed.CalendarUtils;
import unnamed.GeoLocation;
import unnamed.SunCalculator;

/**
 * This view displays the forecast (sunrise, sunset, Blue Hour and Golden Hour) for one day.
 */
public class Forecast_Row_View extends LinearLayout
{
  /**
   * An empty timeZone string selects the device's default zone, both here and in the task. The
   * constructor never checks latitude and longitude for null, and loadForecast copies them into
   * primitive double fields.
   */
  public Forecast_Row_View(Context context, Calendar calendar, String timeZone, Double latitude, Double longitude)
  {
    // Passes no XML attributes, so this row is only built from code and never inflated from a
    // layout file.
    super(context, null);

    // Save attributes
    this.context = context;    

    // Inflate layout
    this.setOrientation(LinearLayout.HORIZONTAL);
    ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_forecast, this, true);
    
    // Get UI references for the different elements
    dayView = (TextView) findViewById(R.id.tvDay);
    // These lookups must follow the inflate call above; before it the view has no children and
    // each lookup returns null.
    sunriseView = (TextView) findViewById(R.id.tvSunrise);
    sunsetView = (TextView) findViewById(R.id.tvSunset);
    blueHourRiseView = (TextView) findViewById(R.id.tvBlueHourRise);
    blueHourSetView = (TextView) findViewById(R.id.tvBlueHourSet);
    goldenHourRiseView = (TextView) findViewById(R.id.tvGoldenHourRise);
    goldenHourSetView = (TextView) findViewById(R.id.tvGoldenHourSet);
    
    // Set date
    date = Calendar.getInstance((!timeZone.equals("")) ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault());
    // Set hour to 4:00 am
    date.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    date.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    date.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    // The day, month and year come from the caller's calendar, but the clock is fixed at 4:00 in
    // the row's own zone. That instant is the reference day that every isSameDay check compares
    // against later.
    date.set(Calendar.HOUR_OF_DAY, 4);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);

    // Set date text
    SimpleDateFormat df;
    // The first entry of Languages_Values counts as the default language. Any other stored value
    // is turned into a Locale, so the short date pattern follows that language and not the device.
    if (!AppPreferences.getLanguage(getContext()).equals(this.getResources().getStringArray(R.array.Languages_Values)[0]))
    {
      df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, new Locale(AppPreferences.getLanguage(getContext())));
    }
    else
    {        
      df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
    }
    // The localized pattern is taken so the year can be removed from it while the order of day and
    // month stays the same for the locale.
    String pattern  = df.toLocalizedPattern();
    // Adjust pattern to exclude year (and possible following delimiters). So for "dd/MM/yyyy" etc. only "dd/MM" will remain.
    pattern = pattern.replaceAll("(/|-)?[Yy].?","");
    // Each regex match takes an optional slash or hyphen, one y and at most one more character.
    // For "dd/MM/yyyy", "/yy" is removed and then "yy", which leaves "dd/MM". The new formatter is
    // given the row's zone so the 4:00 instant stays on the same calendar day.
    df = new SimpleDateFormat(pattern);
    df.setTimeZone(date.getTimeZone());
    dayView.setText(df.format(date.getTimeInMillis()));
    
    // Save positional data
    this.latitude = latitude;
    this.longitude = longitude;
    
    // Load forecast
    loadForecast(timeZone);
  }

  /**
   * Gives the task copies of the current language, the default language, the zone id, the
   * coordinates and the 4:00 date, then runs it. doInBackground reads only these values and never
   * touches a view.
   */
  private void loadForecast(String timeZone)
  {
    ForecastTask forecastTask = new ForecastTask();
    forecastTask.language = AppPreferences.getLanguage(getContext());
    forecastTask.defaultLanguage = this.getResources().getStringArray(R.array.Languages_Values)[0];
    forecastTask.timeZoneId = timeZone;
    forecastTask.latitude = latitude;
    forecastTask.longitude = longitude;
    forecastTask.date = date;
    forecastTask.execute();
  }

  /**
   * An index of 0 selects the forecast_row1 theme color and any other index selects forecast_row2.
   * The same color goes on all seven cells.
   */
  @SuppressWarnings("deprecation")
  public void applyRowBackground(int index)
  {
    if (index == 0) // Apply background for odd rows
    {
      int[] attrs = {R.attr.forecast_row1};
      TypedArray ta = context.obtainStyledAttributes(attrs);
  
      if (ta != null)
      {
        // If the theme does not define the attribute, the color is 0, which is fully transparent.
        int backgroundColor = ta.getColor(0,0);

        dayView.setBackgroundColor(backgroundColor);
        sunriseView.setBackgroundColor(backgroundColor);
        sunsetView.setBackgroundColor(backgroundColor);
        blueHourRiseView.setBackgroundColor(backgroundColor);
        blueHourSetView.setBackgroundColor(backgroundColor);
        goldenHourRiseView.setBackgroundColor(backgroundColor);
        goldenHourSetView.setBackgroundColor(backgroundColor);
        
        // The array goes back to the pool only after its color has been read; it must not be used
        // after recycle.
        ta.recycle();
      }
    }
    else // Apply background for even rows
    {
      int[] attrs = {R.attr.forecast_row2};
      TypedArray ta = context.obtainStyledAttributes(attrs);
  
      if (ta != null)
      {
        int backgroundColor = ta.getColor(0,0);

        dayView.setBackgroundColor(backgroundColor);
        sunriseView.setBackgroundColor(backgroundColor);
        sunsetView.setBackgroundColor(backgroundColor);
        blueHourRiseView.setBackgroundColor(backgroundColor);
        blueHourSetView.setBackgroundColor(backgroundColor);
        goldenHourRiseView.setBackgroundColor(backgroundColor);
        goldenHourSetView.setBackgroundColor(backgroundColor);
        
        ta.recycle();
      }
    }
  }
  
  /**
   * AsyncTask class to calculate Blue Hour- & Golden Hour times
   */
  class ForecastTask extends AsyncTask<String, String, String>
  {		
    /**
     * These results are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * after the background work ends. A null entry means that value could not be computed, and its
     * cell shows the error text.
     */
    SunCalculator sunCalculator;
    Calendar sunrise, morningBlueHourStart, morningGoldenHourEnd, eveningGoldenHourStart, eveningBlueHourEnd, sunset;
    DateFormat longDateFormat, dateFormat, timeFormat;
    TimeZone timeZone;
    
    /**
     * Holds the view's 4:00 date until doInBackground replaces it with a new calendar in the
     * resolved zone. Only this field is reassigned; the view's own date is left as it is.
     */
    Calendar date;
    public double latitude, longitude;
    public String language, defaultLanguage;
    public String timeZoneId;

    private ForecastTask()
    {
    }
    
    /**
     * The only branch between the two sides is the locale used for the three formats; both sides
     * resolve the zone the same way. Afterwards the formats and the calculator all use that one
     * zone.
     */
    @Override
    protected String doInBackground(String... params)
    {			
      // If different from default language, get DateFormats for this language
      if (!language.equals(defaultLanguage))
      {				
        longDateFormat = DateFormat.getDateInstance(DateFormat.FULL, new Locale(language));
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(language));
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale(language));
        // TimeZone
        if (!timeZoneId.equals(""))
        {
          timeZone = TimeZone.getTimeZone(timeZoneId);
        }
        else
        {
          timeZone = TimeZone.getDefault();
        }
      }
      else // If default language, just get DateTimeFormats
      {
        longDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // TimeZone
        if (!timeZoneId.equals(""))
        {
          timeZone = TimeZone.getTimeZone(timeZoneId);
        }
        else
        {
          timeZone = TimeZone.getDefault();
        }
      }
      longDateFormat.setTimeZone(timeZone);
      dateFormat.setTimeZone(timeZone);
      timeFormat.setTimeZone(timeZone);

      SimpleDateFormat df = new SimpleDateFormat("z");
      df.setTimeZone(timeZone);
      
      GeoLocation loc = new GeoLocation(latitude, longitude);
      
      sunCalculator = new SunCalculator(loc, timeZone);
      
      // Set hour to 4:00 am
      Calendar c = Calendar.getInstance(timeZone);
      // The date is rebuilt in the resolved zone at 4:00 so both getMorningTimes and
      // getEveningTimes get the same reference instant.
      c.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
      c.set(Calendar.MONTH, date.get(Calendar.MONTH));
      c.set(Calendar.YEAR, date.get(Calendar.YEAR));
      c.set(Calendar.HOUR_OF_DAY, 4);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      date = c;

      // The list is read by position: 0 is sunrise, 1 is the end of the morning Golden Hour, 2 is
      // the start of the morning Blue Hour. When the list is null or too short, each missing
      // position falls back to its own calculator call.
      List<Calendar> times = sunCalculator.getMorningTimes(date);
      if ((times != null) && (times.size() > 0))
        sunrise = times.get(0);
      else
        sunrise = sunCalculator.getSunrise(date);
      if ((times != null) && (times.size() > 1))
        morningGoldenHourEnd = times.get(1);
      else
        morningGoldenHourEnd = sunCalculator.getMorningGoldenHourEnd(date);
      if ((times != null) && (times.size() > 2))
        morningBlueHourStart = times.get(2);
      else
        morningBlueHourStart = sunCalculator.getMorningBlueHourStart(date);
      
      // The evening list uses the same positions: 0 is sunset, 1 is the start of the Golden Hour,
      // 2 is the end of the Blue Hour.
      times = sunCalculator.getEveningTimes(date);
      if ((times != null) && (times.size() > 0))
        sunset = times.get(0);
      else
        sunset = sunCalculator.getSunset(date);
      if ((times != null) && (times.size() > 1))
        eveningGoldenHourStart = times.get(1);
      else
        eveningGoldenHourStart = sunCalculator.getEveningGoldenHourStart(date);
      if ((times != null) && (times.size() > 2))
        eveningBlueHourEnd = times.get(2);
      else
        eveningBlueHourEnd = sunCalculator.getEveningBlueHourEnd(date);
      
      // The returned string is not used; onPostExecute reads the results from the task fields.
      return "";
    }		

    @Override
    protected void onPostExecute(String params)
    {
      // Each cell is filled in turn. An exception stops the rest, so later cells keep whatever
      // text they had before.
      try
      {
        // Sunrise
        if (sunrise != null)
        {
          // The At_Degree template gets the calculator's azimuth for sunrise as a string.
          sunriseView.setText(timeFormat.format(sunrise.getTime()) + " " + String.format(context.getString(R.string.At_Degree), String.valueOf(sunCalculator.getAzimuth(sunrise))));

          // Show date if not today
          if (!CalendarUtils.isSameDay(sunrise, date))
          {
            sunriseView.setText(sunriseView.getText().toString() + "\n(" + dateFormat.format(sunrise.getTime()) + ")");
          }
        }
        else // In case of error
        {
          sunriseView.setText(context.getString(R.string.Calculation_Error));
        }

        // Sunset
        if (sunset != null)
        {
          sunsetView.setText(timeFormat.format(sunset.getTime()) + " " + String.format(context.getString(R.string.At_Degree), String.valueOf(sunCalculator.getAzimuth(sunset))));

          // Show date if not today
          if (!CalendarUtils.isSameDay(sunset, date))
          {
            sunsetView.setText(sunsetView.getText().toString() + "\n(" + dateFormat.format(sunset.getTime()) + ")");
          }
        }
        else // In case of error
        {
          sunsetView.setText(context.getString(R.string.Calculation_Error));
        }

        // Golden Hour
        if (morningGoldenHourEnd != null)
        {
          goldenHourRiseView.setText(String.format(getResources().getString(R.string.Until), timeFormat.format(morningGoldenHourEnd.getTime())));

          // Show date if not today
          if (!CalendarUtils.isSameDay(morningGoldenHourEnd, date))
          {
            goldenHourRiseView.setText(goldenHourRiseView.getText().toString() + "\n(" + dateFormat.format(morningGoldenHourEnd.getTime()) + ")");
          }
        }
        else // In case of error
        {
          goldenHourRiseView.setText(context.getString(R.string.Calculation_Error));
        }

        if (eveningGoldenHourStart != null)
        {
          goldenHourSetView.setText(String.format(getResources().getString(R.string.From), timeFormat.format(eveningGoldenHourStart.getTime())));

          // Show date if not today
          if (!CalendarUtils.isSameDay(eveningGoldenHourStart, date))
          {
            goldenHourSetView.setText(goldenHourSetView.getText().toString() + "\n(" + dateFormat.format(eveningGoldenHourStart.getTime()) + ")");
          }
        }
        else // In case of error
        {
          goldenHourSetView.setText(context.getString(R.string.Calculation_Error));
        }

        // Blue Hour
        if (morningBlueHourStart != null)
        {
          // The morning Blue Hour end is taken as one third of the way from its start to sunrise,
          // in whole minutes with integer division. Example: start 5:30 and sunrise 6:30 give
          // 3600000 ms, 60 minutes, 20 minutes, so the cell shows 5:30 - 5:50.
          Calendar mBHEnd = (Calendar)morningBlueHourStart.clone();
          if (sunrise != null)
          {
            mBHEnd.add(Calendar.MINUTE, Integer.valueOf(String.valueOf(((sunrise.getTime().getTime() - morningBlueHourStart.getTime().getTime())/1000)/60/3)));
            blueHourRiseView.setText(timeFormat.format(morningBlueHourStart.getTime()) + " - " + timeFormat.format(mBHEnd.getTime()));
          }
          else
          {
            blueHourRiseView.setText(timeFormat.format(morningBlueHourStart.getTime()) + " - ?");
          }

          // Show date if not today
          if (!CalendarUtils.isSameDay(morningBlueHourStart, date))
          {
            blueHourRiseView.setText(blueHourRiseView.getText().toString() + "\n(" + dateFormat.format(morningBlueHourStart.getTime()) + ")");
          }
        }
        else // In case of error
        {
          blueHourRiseView.setText(context.getString(R.string.Calculation_Error));
        }

        if (eveningBlueHourEnd != null)
        {
          // Here the difference is negative because sunset comes before the Blue Hour end, so a
          // third of the span is subtracted. Example: sunset 20:00 and end 21:00 give -60 minutes,
          // -20 minutes, so the start is 20:40.
          Calendar eBHStart = (Calendar)eveningBlueHourEnd.clone();
          if (sunset != null)
          {
            eBHStart.add(Calendar.MINUTE, Integer.valueOf(String.valueOf(((sunset.getTime().getTime() - eveningBlueHourEnd.getTime().getTime())/1000)/60/3)));
            blueHourSetView.setText(timeFormat.format(eBHStart.getTime()) + " - " + timeFormat.format(eveningBlueHourEnd.getTime()));
          }
          else
          {
            blueHourSetView.setText("? - " + timeFormat.format(eveningBlueHourEnd.getTime()));
          }

          // Show date if not today
          if (!CalendarUtils.isSameDay(eBHStart, date))
          {
            blueHourSetView.setText(blueHourSetView.getText().toString() + "\n(" + dateFormat.format(eBHStart.getTime()) + ")");
          }
        }
        else // In case of error
        {
          blueHourSetView.setText(context.getString(R.string.Calculation_Error));
        }
      }
      catch (Exception ex)
      {
        // Errors while filling the views are ignored
      }
    }	
  }
  
  private final Context context;
  
  private final TextView dayView;
  private final TextView sunriseView;
  private final TextView sunsetView;
  private final TextView blueHourRiseView;
  private final TextView blueHourSetView;
  private final TextView goldenHourRiseView;
  private final TextView goldenHourSetView;
  
  /**
   * This is the 4:00 reference day in the row's zone; loadForecast passes it to the task.
   */
  private final Calendar date;
  private final Double latitude, longitude;
}
