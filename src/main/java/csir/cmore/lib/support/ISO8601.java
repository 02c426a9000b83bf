package csir.cmore.lib.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Converts between Calendar and ISO-8601 strings such as "2014-03-05T14:30:00+02:00", the form
 * the server exchanges.
 */
public class ISO8601 {

    /**
     * Formats the calendar in its own zone, e.g. "2014-03-05T14:30:00+02:00".
     */
    public static String fromCalendar(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(calendar.getTimeZone());
        String formatted = format.format(calendar.getTime());
        // "+0200" becomes "+02:00".
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * Parses "yyyy-MM-ddTHH:mm:ss" followed by "Z" or an offset "+hh:mm"/"-hh:mm". Fractional
     * seconds are dropped. Anything else, the empty string included, throws.
     */
    public static Calendar toCalendar(String iso8601) throws ParseException {
        String s = iso8601.replace("Z", "+00:00").replaceFirst("\\.\\d+", "");
        if (s.length() != 25 || s.charAt(22) != ':') {
            throw new ParseException("Not an ISO-8601 date-time: " + iso8601, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setLenient(false);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(format.parse(s.substring(0, 22) + s.substring(23)));
        return calendar;
    }
}
