/*
 * Wraps MoonPosition and MoonTimes for one place, height and moment fixed at construction.
 * getPosition fills only the azimuth and getRiseSet only rise and set, each in a new MoonResult
 * whose other fields keep their defaults.
 */
package unnamed;

import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.MoonTimes;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The moon at a place: its azimuth at the calendar's moment, and its rise and set on that day in
 * the given zone.
 */
public final class MoonCalculator {
    private final double latitude;
    private final double longitude;
    private final double height;
    private final Calendar time;
    private final TimeZone timeZone;

    public MoonCalculator(double latitude, double longitude, int height, Calendar time, TimeZone timeZone) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.time = time;
        this.timeZone = timeZone;
    }

    /** The result's azimuth, in degrees clockwise from north. */
    public MoonResult getPosition() {
        MoonResult result = new MoonResult();
        result.azimuth = MoonPosition.compute().on(time.getTime()).at(latitude, longitude).elevation(height)
                .execute().getAzimuth();
        return result;
    }

    /** The result's rise and set, in hours of the day (NaN when there is none that day). */
    public MoonResult getRiseSet() {
        // Reads the moment in the given zone so the searched day is the zone's date, not the
        // device's; Calendar months are 0-based, hence the +1.
        Calendar day = Calendar.getInstance(timeZone);
        day.setTimeInMillis(time.getTimeInMillis());
        MoonTimes times = MoonTimes.compute()
                .on(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))
                .timezone(timeZone).at(latitude, longitude).elevation(height).oneDay().execute();
        MoonResult result = new MoonResult();
        result.rise = hours(times.getRise());
        result.set = hours(times.getSet());
        return result;
    }

    private static double hours(ZonedDateTime time) {
        // Turns a clock time into decimal hours, e.g. 18:45:30 gives 18 + 0.75 + 0.00833 ≈ 18.758;
        // no event within oneDay() gives null and so NaN.
        return time == null ? Double.NaN : time.getHour() + time.getMinute() / 60.0 + time.getSecond() / 3600.0;
    }

    public static final class MoonResult {
        public double azimuth;
        public double rise = Double.NaN;
        public double set = Double.NaN;
    }
}
