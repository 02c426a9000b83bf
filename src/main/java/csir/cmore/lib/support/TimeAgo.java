package csir.cmore.lib.support;

import android.content.Context;

import java.util.Date;

/**
 * Short text for how long ago a moment was, such as "just now", "5 minutes ago" or "yesterday".
 */
public class TimeAgo {
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Returns null for a moment in the future.
     */
    public static String getTimeAgo(Date date, Context context) {
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < 0) {
            return null;
        } else if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        }
        return diff / DAY + " days ago";
    }
}
