package com.ca.client.proxy.pac;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Source of the current date and time.
 */
public interface CalendarSource {

    /**
     * @return the current time in the default time zone
     */
    Calendar getCalendar();

    /**
     * @param zone the time zone
     * @return the current time in the given time zone
     */
    Calendar getCalendar(TimeZone zone);

    /**
     * @return the current time
     */
    Calendar now();
}
