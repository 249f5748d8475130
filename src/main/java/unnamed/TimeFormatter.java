package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Turns a point in time (milliseconds since 1970) into text relative to now ("5 minutes ago",
 * "in 2 days"), in the device's language.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /** An unknown time (0 or less) gives an empty text. */
    public static String formatTimeAgo(long timeInMillis, Context context) {
        if (timeInMillis <= 0) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(timeInMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
