/*
 * Backs the PAC time functions with the system clock: every call builds a fresh Calendar, and
 * now() behaves like getCalendar().
 */
package com.ca.client.proxy.pac;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The system clock.
 */
public class PacConfig implements CalendarSource {

    @Override
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }

    @Override
    public Calendar getCalendar(TimeZone zone) {
        return Calendar.getInstance(zone);
    }

    @Override
    public Calendar now() {
        return Calendar.getInstance();
    }
}
