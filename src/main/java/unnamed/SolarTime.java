/*
 * Computes the minutes from 00:00 UTC to solar transit for the calendar date that the given moment
 * has in timeZone, using SPA with an estimated ΔT.
 */
package unnamed;

import net.e175.klaus.solarpositioning.DeltaT;
import net.e175.klaus.solarpositioning.SPA;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Solar noon, when the sun crosses the meridian of a longitude.
 */
public final class SolarTime {

    private SolarTime() {
    }

    /** Solar noon of the date (as seen in the zone) in minutes after 00:00 UTC. */
    public static double getSolarMinutes(double longitude, Date date, TimeZone timeZone) {
        Calendar day = Calendar.getInstance(timeZone);
        day.setTime(date);
        ZonedDateTime midnight = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH)).atStartOfDay(ZoneOffset.UTC);
        // Latitude is passed as 0 because the transit time depends on longitude; example:
        // longitude 135 gives a transit near 03:00 UTC, about 180 minutes.
        ZonedDateTime transit = SPA.calculateSunriseTransitSet(midnight, 0, longitude,
                DeltaT.estimate(midnight.toLocalDate())).transit();
        return java.time.Duration.between(midnight, transit).getSeconds() / 60.0;
    }
}
