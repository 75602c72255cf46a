/*
 * Checks SunCalculator, SolarTime and MoonCalculator. SunCalculator is compared with the
 * commons-suncalc SunTimes library for Zurich and with fixed local times for Munich and Reykjavik.
 * Further cases cover polar day, the day an after-midnight event belongs to, and the longitude
 * shift of solar noon. Every query starts from 04:00 local on the chosen date, built by day().
 * Times are compared as whole minutes since the epoch within two or three minutes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.shredzone.commons.suncalc.SunTimes;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SunCalculatorTest {
    private static final TimeZone ZURICH = TimeZone.getTimeZone("Europe/Zurich");

    private static Calendar day(TimeZone zone, int year, int month, int day) {
        Calendar c = new GregorianCalendar(zone);
        // clear() zeroes every field, milliseconds included, so the only time set is 04:00:00.000
        // local.
        c.clear();
        c.set(year, month, day, 4, 0);
        return c;
    }

    private static long minutes(Calendar calendar) {
        // Integer division floors to whole minutes, so both sides of each comparison are rounded
        // alike.
        return calendar.getTimeInMillis() / 60000;
    }

    @Test
    public void sunEventsAgreeWithAnIndependentComputation() {
        SunCalculator calculator = new SunCalculator(new GeoLocation(47.3769, 8.5417), ZURICH);
        Calendar date = day(ZURICH, 2026, Calendar.MARCH, 21);
        // SunTimes takes a one-based month, so 3 here is the same date as Calendar.MARCH above.
        SunTimes official = SunTimes.compute().on(2026, 3, 21).timezone(ZURICH).at(47.3769, 8.5417).execute();
        SunTimes civil = SunTimes.compute().on(2026, 3, 21).timezone(ZURICH).at(47.3769, 8.5417)
                .twilight(SunTimes.Twilight.CIVIL).execute();
        SunTimes golden = SunTimes.compute().on(2026, 3, 21).timezone(ZURICH).at(47.3769, 8.5417)
                .twilight(SunTimes.Twilight.GOLDEN_HOUR).execute();

        assertEquals(official.getRise().toEpochSecond() / 60, minutes(calculator.getSunrise(date)), 2);
        assertEquals(official.getSet().toEpochSecond() / 60, minutes(calculator.getSunset(date)), 2);
        // Blue hour at dawn must begin at civil twilight, and at dusk end at it.
        assertEquals(civil.getRise().toEpochSecond() / 60, minutes(calculator.getBlueHourDawnStart(date)), 2);
        assertEquals(civil.getSet().toEpochSecond() / 60, minutes(calculator.getBlueHourDuskEnd(date)), 2);
        // Golden hour bounds are checked against suncalc's golden-hour twilight, with a wider
        // three-minute tolerance.
        assertEquals(golden.getRise().toEpochSecond() / 60, minutes(calculator.getGoldenHourDawnEnd(date)), 3);
        assertEquals(golden.getSet().toEpochSecond() / 60, minutes(calculator.getGoldenHourDuskStart(date)), 3);
        // Pins the list order: dawn list index 0 is sunrise, dusk list index 2 is the end of blue
        // hour.
        assertEquals(minutes(calculator.getSunrise(date)), minutes(calculator.getDawnTimes(date).get(0)));
        assertEquals(minutes(calculator.getBlueHourDuskEnd(date)), minutes(calculator.getDuskTimes(date).get(2)));
        // at the equinox the sun rises close to due east and sets close to due west
        assertEquals(90, calculator.getAzimuth(calculator.getSunrise(date)), 3);
        assertEquals(270, calculator.getAzimuth(calculator.getSunset(date)), 3);
    }

    private static String local(Calendar calendar) {
        // Formats as yyyy-MM-dd HH:mm in the calendar's own zone, so the expected strings are
        // local times at each place.
        return String.format("%1$tF %1$tR", calendar);
    }

    @Test
    public void solsticeEveningsAndEventsAfterMidnightFallOnTheirOwnDay() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        SunCalculator munich = new SunCalculator(new GeoLocation(48.137, 11.575), berlin);
        Calendar solstice = day(berlin, 2026, Calendar.JUNE, 21);
        assertEquals("2026-06-21 21:17", local(munich.getSunset(solstice)));
        assertEquals("2026-06-21 20:28", local(munich.getGoldenHourDuskStart(solstice)));
        // At the June solstice Munich's sun sets far to the northwest, about 308° from north.
        assertEquals(308, munich.getAzimuth(munich.getSunset(solstice)), 2);
        assertEquals("2026-06-21 05:13", local(munich.getSunrise(solstice)));

        TimeZone iceland = TimeZone.getTimeZone("Atlantic/Reykjavik");
        SunCalculator reykjavik = new SunCalculator(new GeoLocation(64.146, -21.942), iceland);
        Calendar summer = day(iceland, 2027, Calendar.JULY, 30);
        assertEquals("2027-07-30 22:39", local(reykjavik.getSunset(summer)));
        // Civil dusk ends 94 minutes after the 22:39 sunset, at 00:13. It is returned on 31 July
        // rather than wrapped back into the early hours of the 30th.
        assertEquals("2027-07-31 00:13", local(reykjavik.getBlueHourDuskEnd(summer)));
        // Near midsummer the sunset itself falls after midnight, 00:04 on 22 June, and is still
        // returned for 21 June.
        assertEquals("2026-06-22 00:04", local(reykjavik.getSunset(day(iceland, 2026, Calendar.JUNE, 21))));
        // the short night has no civil dusk at all
        assertNull(reykjavik.getBlueHourDuskEnd(day(iceland, 2026, Calendar.JUNE, 21)));
    }

    @Test
    public void polarDayHasNoSunset() {
        TimeZone oslo = TimeZone.getTimeZone("Europe/Oslo");
        SunCalculator calculator = new SunCalculator(new GeoLocation(69.6492, 18.9553), oslo);
        Calendar midsummer = day(oslo, 2026, Calendar.JUNE, 21);
        // At 69.65°N the sun never sets on 21 June, so both events are null rather than a guessed
        // time.
        assertNull(calculator.getSunrise(midsummer));
        assertNull(calculator.getSunset(midsummer));
        assertNotNull(calculator.getSunset(day(oslo, 2026, Calendar.SEPTEMBER, 21)));
    }

    @Test
    public void solarNoonAndMoonTimesFollowTheLongitudeAndDay() {
        // solar noon at the Greenwich meridian lies within the equation of time (±17 min) of 12:00 UTC
        double greenwich = SolarTime.getSolarMinutes(0, day(TimeZone.getTimeZone("UTC"), 2026, Calendar.NOVEMBER, 3).getTime(),
                TimeZone.getTimeZone("UTC"));
        // Minutes after midnight UTC. On 3 November the equation of time is about +16.4 min, so
        // solar noon at longitude 0 is 720 − 16.4 = 703.6, within one minute.
        assertEquals(720 - 16.4, greenwich, 1);
        // 15 degrees east of it the sun culminates an hour earlier
        double east = SolarTime.getSolarMinutes(15, day(TimeZone.getTimeZone("UTC"), 2026, Calendar.NOVEMBER, 3).getTime(),
                TimeZone.getTimeZone("UTC"));
        // The earth turns 4 minutes per degree, so 15° east culminates 60 minutes earlier.
        assertEquals(greenwich - 60, east, 1);

        Calendar date = day(ZURICH, 2026, Calendar.MARCH, 21);
        MoonCalculator moon = new MoonCalculator(47.3769, 8.5417, 0, date, ZURICH);
        MoonCalculator.MoonResult riseSet = moon.getRiseSet();
        Calendar rise = new SunCalculator(new GeoLocation(47.3769, 8.5417), ZURICH).getMoonrise(date);
        // riseSet.rise is in decimal hours, so SunCalculator's moonrise is turned into hours plus
        // minutes/60. A tolerance of 0.02 h is about 1.2 minutes.
        assertEquals(rise.get(Calendar.HOUR_OF_DAY) + rise.get(Calendar.MINUTE) / 60.0, riseSet.rise, 0.02);
        // The moon's azimuth must be normalised into [0, 360).
        assertTrue(moon.getPosition().azimuth >= 0 && moon.getPosition().azimuth < 360);
    }
}
