/*
 * Date helpers that parse and format with SimpleDateFormat in the default time zone, count whole
 * days between two dates and check a day interval.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class of time utils
 */
public class TimeUtils {
    public static int daysBetween(String start, String endText) throws
            ParseException {
        SimpleDateFormat fmt =
                new SimpleDateFormat("yyyy-MM-dd");
        Calendar co = Calendar.getInstance();
        co.setTime(fmt.parse(start));
        long time1 = co.getTimeInMillis();
        co.setTime(fmt.parse(endText));
        long time2 = co.getTimeInMillis();
        // Integer division truncates toward zero: dates three calendar days apart give 3, and an
        // earlier end gives a negative count. A span shortened by a daylight saving shift can lose
        // a day.
        long days = (time2 - time1) / 86400000L;
        return Integer.parseInt(String.valueOf(days));
    }

    public static boolean isIntervalReached(String start, String endText,
                                            int dayInterval) throws ParseException {
        // Only intervals from 1 to 24 days are checked; any other value returns false without
        // parsing.
        if (dayInterval <= 0) {
            DSLog.et("TimeHelper", "dayInterval is not positive.");
            return false;
        }
        if (dayInterval > 24) {
            DSLog.et("TimeHelper", "dayInterval is too big.");
            return false;
        }
        int datesBetween = daysBetween(start, endText);
        if (datesBetween >= dayInterval) {
            return true;
        }
        return false;
    }

    public static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }
}
