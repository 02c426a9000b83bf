package csir.cmore.lib.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static Calendar at(String zone) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(zone));
        cal.clear();
        cal.set(2014, Calendar.MARCH, 5, 14, 30, 0);
        return cal;
    }

    @Test
    public void iso8601RoundTripsOffsetsAndZ() throws ParseException {
        Calendar plus = at("GMT+02:00");
        assertEquals("2014-03-05T14:30:00+02:00", ISO8601.fromCalendar(plus));
        assertEquals(plus.getTimeInMillis(), ISO8601.toCalendar(ISO8601.fromCalendar(plus)).getTimeInMillis());

        Calendar minus = at("GMT-05:30");
        assertEquals("2014-03-05T14:30:00-05:30", ISO8601.fromCalendar(minus));
        assertEquals(minus.getTimeInMillis(), ISO8601.toCalendar("2014-03-05T14:30:00-05:30").getTimeInMillis());

        // UTC as "Z", with or without fractional seconds, is the same instant as 14:30+02:00.
        assertEquals(plus.getTimeInMillis(), ISO8601.toCalendar("2014-03-05T12:30:00Z").getTimeInMillis());
        assertEquals(plus.getTimeInMillis(), ISO8601.toCalendar("2014-03-05T12:30:00.123Z").getTimeInMillis());
    }

    @Test
    public void iso8601RejectsEmptyAndZonelessValues() {
        for (String bad : new String[]{"", "2014-03-05T14:30:00", "2014-03-05", "not a date+02:00"}) {
            try {
                ISO8601.toCalendar(bad);
                fail("parsed \"" + bad + "\"");
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void timeAgoBucketsAndFutureIsNull() {
        long now = System.currentTimeMillis();
        long min = 60 * 1000L, hour = 60 * min, day = 24 * hour;
        long[] ago = {10000, 90000, 5 * min, 90 * min, 3 * hour, 30 * hour, 5 * day};
        String[] text = {"just now", "a minute ago", "5 minutes ago", "an hour ago", "3 hours ago",
                "yesterday", "5 days ago"};
        for (int i = 0; i < ago.length; i++) {
            assertEquals(text[i], TimeAgo.getTimeAgo(new Date(now - ago[i]), RuntimeEnvironment.getApplication()));
        }
        assertNull(TimeAgo.getTimeAgo(new Date(now + hour), RuntimeEnvironment.getApplication()));
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void isBetterLocationHandlesNullsAndAge() {
        Location best = fix("gps", 1000000, 10);
        assertFalse(LocationHelper.isBetterLocation(null, best));
        assertFalse(LocationHelper.isBetterLocation(null, null));
        assertTrue(LocationHelper.isBetterLocation(best, null));
        // Over two minutes newer wins even when far less accurate; over two minutes older loses
        // even when more accurate.
        assertTrue(LocationHelper.isBetterLocation(fix("network", 1000000 + 121000, 5000), best));
        assertFalse(LocationHelper.isBetterLocation(fix("gps", 1000000 - 121000, 1), best));
    }

    @Test
    public void isBetterLocationWeighsAccuracyAndProvider() {
        Location best = fix("gps", 1000000, 100);
        assertTrue("more accurate, older", LocationHelper.isBetterLocation(fix("network", 1000000 - 60000, 50), best));
        assertTrue("newer, as accurate", LocationHelper.isBetterLocation(fix("network", 1000000 + 1000, 100), best));
        assertTrue("newer, a bit worse, same provider", LocationHelper.isBetterLocation(fix("gps", 1000000 + 1000, 250), best));
        assertFalse("newer, a bit worse, other provider", LocationHelper.isBetterLocation(fix("network", 1000000 + 1000, 250), best));
        assertFalse("newer, far worse", LocationHelper.isBetterLocation(fix("gps", 1000000 + 1000, 301), best));
        assertFalse("older, as accurate", LocationHelper.isBetterLocation(fix("gps", 1000000 - 1000, 100), best));
    }
}
