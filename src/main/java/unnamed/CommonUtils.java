package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared by the screens, services and widgets.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Whether the moment in cal falls on the same day as date, both seen in the given zone.
     */
    public static boolean isSameDateInZone(Calendar cal, TimeZone timeZone, Date date) {
        Calendar first = Calendar.getInstance(timeZone);
        first.setTimeInMillis(cal.getTimeInMillis());
        Calendar second = Calendar.getInstance(timeZone);
        second.setTime(date);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
