package com.ca.client.proxy.pac;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Java side of the global functions a PAC script may call.
 */
public class PACHelperFunctions {
    private static final String[] FUNCTIONS = {
            "isPlainHostName(host)", "dnsDomainIs(host, domain)", "localHostOrDomainIs(host, hostdom)",
            "isResolvable(host)", "isInNet(host, pattern, mask)", "dnsResolve(host)", "myIpAddress()",
            "dnsDomainLevels(host)", "shExpMatch(str, shexp)"};
    private static final String[] RANGE_FUNCTIONS = {"weekdayRange", "dateRange", "timeRange"};
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    private static final String[] MONTHS = {
            "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    private final CalendarSource clock = new PacConfig();

    /**
     * Builds the script defining the PAC functions as calls of this object.
     * @param helperName the name this object is bound under in the script engine
     * @return the JavaScript source
     */
    public String buildFunctionsAdaptation(String helperName) {
        StringBuilder sb = new StringBuilder();
        for (String f : FUNCTIONS) {
            sb.append("function ").append(f).append(" { return ").append(helperName).append('.').append(f)
                    .append("; }\n");
        }
        // The range functions take a variable number of arguments: passed on as strings
        for (String f : RANGE_FUNCTIONS) {
            sb.append("function ").append(f).append("() { return ").append(helperName).append('.').append(f)
                    .append("(Java.to(Array.prototype.slice.call(arguments), 'java.lang.String[]')); }\n");
        }
        return sb.toString();
    }

    public boolean isPlainHostName(String host) {
        return host.indexOf('.') < 0;
    }

    public boolean dnsDomainIs(String host, String domain) {
        return host.regionMatches(true, host.length() - domain.length(), domain, 0, domain.length());
    }

    public boolean localHostOrDomainIs(String host, String hostdom) {
        return host.equalsIgnoreCase(hostdom)
                || isPlainHostName(host) && hostdom.regionMatches(true, 0, host + ".", 0, host.length() + 1);
    }

    public boolean isResolvable(String host) {
        return dnsResolve(host) != null;
    }

    public boolean isInNet(String host, String pattern, String mask) {
        String ip = dnsResolve(host);
        int m = ipv4(mask);
        return ip != null && (ipv4(ip) & m) == (ipv4(pattern) & m);
    }

    /**
     * @param host a host name or IP address
     * @return the first IPv4 address of the host, or null if it has none
     */
    public String dnsResolve(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            // not resolvable
        }
        return null;
    }

    public String myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    public int dnsDomainLevels(String host) {
        return host.length() - host.replace(".", "").length();
    }

    /**
     * Matches a shell expression, where * is any text and ? any character.
     */
    public boolean shExpMatch(String str, String shexp) {
        StringBuilder regex = new StringBuilder();
        for (char c : shexp.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.matches(regex.toString(), str);
    }

    /**
     * weekdayRange(wd1 [, wd2] [, "GMT"]): today is wd1, or between wd1 and wd2.
     */
    public boolean weekdayRange(String... args) {
        int today = calendar(args).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int first = indexOf(DAYS, args[0]);
        int last = count(args) > 1 ? indexOf(DAYS, args[1]) : first;
        return first >= 0 && last >= 0 && inRange(first, today, last);
    }

    /**
     * dateRange(date [, "GMT"]) or dateRange(date1, date2 [, "GMT"]), a date being given as
     * day, month name or year, or a combination of them in this order.
     */
    public boolean dateRange(String... args) {
        Calendar now = calendar(args);
        int n = count(args);
        if (n % 2 == 1) {
            return dateKey(args, 0, n, null) == dateKey(args, 0, n, now);
        }
        return inRange(dateKey(args, 0, n / 2, null), dateKey(args, 0, n / 2, now), dateKey(args, n / 2, n, null));
    }

    /**
     * timeRange(hour [, "GMT"]), or timeRange(from, to [, "GMT"]), each time given as hour, hour and
     * minute, or hour, minute and second.
     */
    public boolean timeRange(String... args) {
        Calendar now = calendar(args);
        int n = count(args);
        if (n == 1) {
            return now.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(args[0]);
        }
        int time = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        return inRange(seconds(args, 0, n / 2), time, seconds(args, n / 2, n));
    }

    private Calendar calendar(String[] args) {
        return count(args) < args.length ? clock.getCalendar(TimeZone.getTimeZone("GMT")) : clock.getCalendar();
    }

    /** The number of arguments without a trailing "GMT". */
    private static int count(String[] args) {
        return "GMT".equals(args[args.length - 1]) ? args.length - 1 : args.length;
    }

    /** Whether value lies from start to end, wrapping around when start is after end. */
    private static boolean inRange(int start, int value, int end) {
        return start <= end ? start <= value && value <= end : value >= start || value <= end;
    }

    /**
     * The date given by args[from..to) as yyyymmdd, 0 for the fields not given; with today, the
     * same fields of today's date.
     */
    private static int dateKey(String[] args, int from, int to, Calendar today) {
        int key = 0;
        for (int i = from; i < to; i++) {
            int month = indexOf(MONTHS, args[i]);
            if (month >= 0) {
                key += 100 * (today == null ? month + 1 : today.get(Calendar.MONTH) + 1);
            } else {
                int number = Integer.parseInt(args[i]);
                if (number <= 31) {
                    key += today == null ? number : today.get(Calendar.DAY_OF_MONTH);
                } else {
                    key += 10000 * (today == null ? number : today.get(Calendar.YEAR));
                }
            }
        }
        return key;
    }

    /** The time of day given by args[from..to) as hour, minute, second, in seconds. */
    private static int seconds(String[] args, int from, int to) {
        int[] units = {3600, 60, 1};
        int seconds = 0;
        for (int i = from; i < to; i++) {
            seconds += units[i - from] * Integer.parseInt(args[i]);
        }
        return seconds;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int ipv4(String dotted) {
        int value = 0;
        for (String part : dotted.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }
}
