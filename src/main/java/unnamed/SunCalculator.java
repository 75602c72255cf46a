/*
 * Each public getter first moves the given moment into the calculator's zone, reads that date's
 * year, month and day, and runs a fresh one-day search from 00:00 or 12:00 of it, so no result is
 * cached and the list methods run three searches each. Found instants come back as new Calendars
 * set in the same zone. getAzimuth alone works on the exact moment, through SPA with ΔT estimated
 * for its date.
 */
package unnamed;

import net.e175.klaus.solarpositioning.DeltaT;
import net.e175.klaus.solarpositioning.SPA;

import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;
import org.shredzone.commons.suncalc.SunTimes.Twilight;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The sun's and moon's events of a day at a place, in the given time zone. The day is taken from
 * the calendar's date; an event that does not happen that day (polar day or night) is null.
 * The golden hour lasts while the sun is lower than 6 degrees above the horizon; the blue hour
 * begins at civil dawn and ends at civil dusk, with the sun 6 degrees below the horizon.
 * The morning's events are those of the date; the evening's are the first after the date's noon,
 * so that one after midnight carries the next date.
 */
public final class SunCalculator {
    private final GeoLocation position;
    private final TimeZone timeZone;

    public SunCalculator(GeoLocation position, TimeZone timeZone) {
        this.position = position;
        this.timeZone = timeZone;
    }

    public Calendar getSunrise(Calendar day) {
        return toCalendar(sunTimes(day, 0, Twilight.VISUAL).getRise());
    }

    public Calendar getSunset(Calendar day) {
        return toCalendar(sunTimes(day, 12, Twilight.VISUAL).getSet());
    }

    public Calendar getGoldenHourDawnEnd(Calendar day) {
        return toCalendar(sunTimes(day, 0, Twilight.GOLDEN_HOUR).getRise());
    }

    public Calendar getGoldenHourDuskStart(Calendar day) {
        return toCalendar(sunTimes(day, 12, Twilight.GOLDEN_HOUR).getSet());
    }

    public Calendar getBlueHourDawnStart(Calendar day) {
        return toCalendar(sunTimes(day, 0, Twilight.CIVIL).getRise());
    }

    public Calendar getBlueHourDuskEnd(Calendar day) {
        return toCalendar(sunTimes(day, 12, Twilight.CIVIL).getSet());
    }

    /** Sunrise, the golden hour's end and the blue hour's start of the morning. */
    public List<Calendar> getDawnTimes(Calendar day) {
        // Fixed-size list in that order; any element may be null, so callers must check each one.
        return Arrays.asList(getSunrise(day), getGoldenHourDawnEnd(day), getBlueHourDawnStart(day));
    }

    /** Sunset, the golden hour's start and the blue hour's end of the evening. */
    public List<Calendar> getDuskTimes(Calendar day) {
        return Arrays.asList(getSunset(day), getGoldenHourDuskStart(day), getBlueHourDuskEnd(day));
    }

    /** The sun's azimuth at that moment, in whole degrees clockwise from north. */
    public long getAzimuth(Calendar moment) {
        ZonedDateTime time = ((GregorianCalendar) inZone(moment)).toZonedDateTime();
        // Rounding happens before % 360, so an azimuth of 359.6 becomes 360 and then 0, keeping
        // the result in 0..359.
        return Math.round(SPA.calculateSolarPosition(time, position.getLatitude(), position.getLongitude(), 0,
                DeltaT.estimate(time.toLocalDate())).azimuth()) % 360;
    }

    public Calendar getMoonrise(Calendar day) {
        return toCalendar(moonTimes(day).getRise());
    }

    public Calendar getMoonset(Calendar day) {
        return toCalendar(moonTimes(day).getSet());
    }

    /** The sun's rise and set at the twilight's altitude, in the day from that hour of the date on. */
    private SunTimes sunTimes(Calendar day, int hour, Twilight twilight) {
        Calendar date = inZone(day);
        // Example: 21 June with hour 12 searches from 12:00 on 21 June to 12:00 on 22 June in
        // timeZone, so a sunset just after midnight is still found.
        return SunTimes.compute()
                .on(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), hour, 0, 0)
                .timezone(timeZone).at(position.getLatitude(), position.getLongitude()).twilight(twilight).oneDay().execute();
    }

    private MoonTimes moonTimes(Calendar day) {
        Calendar date = inZone(day);
        // Starts at 00:00 of the date, so moonrise and moonset are only those within that calendar
        // day.
        return MoonTimes.compute()
                .on(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH))
                .timezone(timeZone).at(position.getLatitude(), position.getLongitude()).oneDay().execute();
    }

    private Calendar toCalendar(ZonedDateTime time) {
        // The library gives null when the event does not occur in the window, and that null is
        // passed on to callers.
        if (time == null) {
            return null;
        }
        Calendar result = Calendar.getInstance(timeZone);
        result.setTimeInMillis(time.toInstant().toEpochMilli());
        return result;
    }

    /** The same moment seen in this calculator's zone, so that its date is the zone's date. */
    private Calendar inZone(Calendar day) {
        // GregorianCalendar, not Calendar.getInstance, because getAzimuth casts the result to
        // reach toZonedDateTime.
        Calendar result = new GregorianCalendar(timeZone);
        result.setTimeInMillis(day.getTimeInMillis());
        return result;
    }
}
