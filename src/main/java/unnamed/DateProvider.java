/*
 * Hands out one shared Clock whose now() returns a new Date of the current moment on every call.
 */
package unnamed;

import java.util.Date;

/**
 * Where the screens take the current moment from.
 */
public final class DateProvider {
    public static final DateProvider INSTANCE = new DateProvider();

    private final Clock clock = Date::new;

    public Clock getClock() {
        return clock;
    }

    public interface Clock {
        Date now();
    }
}
