/*
 * Turns epoch milliseconds into display text for search results, using Android DateUtils and app
 * string resources. formatRelativeTime sorts a date into a bucket by its distance from now through
 * getTimeBucket, then picks a format by tag. formatByBucket and formatMinutesAgo supply the
 * relative wording. formatDateRangeText adds a Simplified Chinese rewrite of the time text when
 * the device is not in 24-hour mode. The last result is kept in static fields shared by all
 * callers.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.searchservice.R;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.index.IndexableField;

public final class SearchDateUtils {
    //记录上一次调用formatRelativeTime的结果
    private static int lastTimeBucket;
    // 上一次格式化返回的字符串
    private static String formattedText = "";

    /**
     * Example with now at 14:20 today: a date at 13:45 falls in bucket 4. Tag 100 then shows the
     * time, tag 101 also shows the time because the date is today, and tag 102 shows the
     * minutes-ago plural for 35.
     */
    public static String formatRelativeTime(Context context, int tag, long date) {
        Calendar target = Calendar.getInstance(TimeZone.getDefault());
        target.setTimeInMillis(date);
        int timeBucket = getTimeBucket(target);
        // 用来保存上一次的计算结果
        lastTimeBucket = timeBucket;

        // 100: 按时间距离显示日期或时间；101: 当天显示时间，否则显示日期；102: 相对时间
        switch (tag) {
            case 100:
                if (timeBucket == 1) {
                    formattedText = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
                } else if (timeBucket == 6 || timeBucket == 5) {
                    formattedText = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                } else if ((timeBucket == 2) || (timeBucket == 4) || (timeBucket == 3)) {
                    formattedText = formatDateRangeText(context, new Formatter(), date, date, DateUtils.FORMAT_SHOW_TIME, TimeZone.getDefault().getID());
                }
                break;
            case 101:
                if (DateUtils.isToday(date)) {
                    formattedText = formatDateRangeText(context, new Formatter(), date, date, DateUtils.FORMAT_SHOW_TIME, TimeZone.getDefault().getID());
                } else {
                    formattedText = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NO_YEAR);
                }
                break;
            case 102:
                formattedText = formatByBucket(context, timeBucket, date);
                break;
            default:
                break;
        }

        return formattedText;
    }

    /**
     * Buckets are 3 for the same minute today, 4 for the current hour or the previous hour at a
     * later minute, 2 for earlier today, 5 for yesterday in the same year, 6 for other days this
     * year and 1 for other years. The comparisons use calendar fields, not elapsed time. So a time
     * later today lands in 4 or 2, a future day this year in 6, and on 1 January the previous day
     * falls in 1 because its year differs.
     */
    private static int getTimeBucket(Calendar targetDate) {
        // 获取当前的时间，用来计算时间的距离数
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());

        // 同一天的日期
        if ((targetDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR))
                && (targetDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR))) {
            if ((targetDate.get(Calendar.HOUR_OF_DAY) == currentDate.get(Calendar.HOUR_OF_DAY))
                    && (targetDate.get(Calendar.MINUTE) == currentDate.get(Calendar.MINUTE))) {
                // 同一分钟
                return 3;
            }
            // Example with now at 14:20: 13:45 passes the second clause, since 13 is one hour back
            // and 45 > 20, giving 4. 13:10 fails it and gives 2. Just after midnight the previous
            // hour belongs to another day, so it never reaches this test.
            if ((targetDate.get(Calendar.HOUR_OF_DAY) == currentDate.get(Calendar.HOUR_OF_DAY))
                    || ((targetDate.get(Calendar.HOUR_OF_DAY) == currentDate.get(Calendar.HOUR_OF_DAY) - 1)
                    && (targetDate.get(Calendar.MINUTE) > currentDate.get(Calendar.MINUTE)))) {
                return 4;
            }
            return 2;
        }
        // 非同一天的日期
        // 同一年的昨天
        if ((targetDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR))
                && (targetDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR) - 1)) {
            return 5;
        }
        // 同一年，且是非昨天的日期
        if (targetDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            return 6;
        }
        return 1;
    }

    /**
     * Maps a bucket from getTimeBucket to text; any value outside 1 to 6 gives "".
     */
    private static String formatByBucket(Context context, int scale, long date) {
        String formattedString;
        switch (scale) {
            case 1:
                formattedString = DateUtils.formatDateTime(context, date, DateUtils
                        .FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
                break;

            case 2:
                formattedString = formatDateRangeText(context, new Formatter(), date, date,
                        DateUtils.FORMAT_SHOW_TIME,
                        TimeZone.getDefault().getID());
                break;

            case 3:
                formattedString = context.getResources().getString(R.string.due_just_now);
                break;
            case 4:
                Calendar targetDate = Calendar.getInstance(TimeZone.getDefault());
                targetDate.setTimeInMillis(date);
                formattedString = formatMinutesAgo(context, targetDate);
                break;
            case 5:
                formattedString = context.getResources().getString(R.string.yesterday);
                break;
            case 6:
                formattedString = DateUtils.formatDateTime(context, date, DateUtils
                        .FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                break;
            default:
                formattedString = "";
                break;
        }
        return formattedString;
    }

    /**
     * Called only for bucket 4, so the target lies in the current hour or the previous one.
     * Example with now at 14:20: a target of 13:45 gives 20 - 45 + 60 = 35, and 14:05 gives 15. A
     * target later in the current hour gives a negative count and returns "".
     */
    private static String formatMinutesAgo(Context context, Calendar targetDate) {

        Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());
        currentDate.setTimeInMillis(System.currentTimeMillis());

        int minutes;
        if (targetDate.get(Calendar.HOUR_OF_DAY) == (currentDate.get(Calendar.HOUR_OF_DAY))) {
            // 同一小时
            minutes = currentDate.get(Calendar.MINUTE) - targetDate.get(Calendar.MINUTE);
        } else {
            // 前一个小时
            minutes = currentDate.get(Calendar.MINUTE) - targetDate.get(Calendar.MINUTE)
                + 60;
        }

        if (minutes <= 0) {
            return "";
        }
        Resources res = context.getResources();
        // getQuantityString picks the plural form from minutes and also inserts the number.
        return res.getQuantityString(R.plurals.minutes_ago, minutes, minutes);
    }

    /**
     * Day equality is judged on the formatted date strings. Example: 9:00 to 11:00 on one day
     * gives the full date and start time, then only the end time. A range across two days shows
     * date and time on both ends.
     */
    public static String formatTimeRange(Context context, long startDate, long endDate) {
        String newStartTime;
        String newEndTime;

        String startDay = DateUtils.formatDateTime(context, startDate, DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        String endDay = DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        if (startDay.equals(endDay)) {
            newStartTime = DateUtils.formatDateTime(context, startDate, DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            newEndTime = DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_SHOW_TIME);
        } else {
            newStartTime = DateUtils.formatDateTime(context, startDate, DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            newEndTime = DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_NUMERIC_DATE
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }

        return newStartTime + " - " + newEndTime;
    }

    /**
     * Only suggest_text_4 of the email and message types is rewritten; any other field returns
     * value unchanged. Long.parseLong throws NumberFormatException if the stored value is not a
     * whole number. Email dates use tag 100 and message dates tag 102, and an empty message value
     * becomes the literal "fav_sms".
     */
    public static String formatSuggestText(Context context, String typename, IndexableField suggestTextField, String value) {
        String newValue = value;
        String suggestTextName = suggestTextField.name();
        if ("email".equals(typename) && "suggest_text_4".equals(suggestTextName)) {
            // 邮件的 suggest_text_4 是日期，需要格式化
            newValue = formatRelativeTime(context, 100, Long.parseLong(value));
        } else if ("message".equals(typename) && "suggest_text_4".equals(suggestTextName)) {
            if (TextUtils.isEmpty(value)) {
                newValue = "fav_sms";
            } else {
                // 格式化为相对时间
                newValue = formatRelativeTime(context, 102, Long.parseLong(value));
            }
        }
        return newValue;
    }

    private static String formatDateRangeText(Context context, Formatter formatter, long startMillis, long endMillis, int flags, String timezone) {
        String text = DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, timezone).toString();
        // In 24-hour mode the library text is returned as is; otherwise it goes through
        // localizeDateText.
        if (DateFormat.is24HourFormat(context)) {
            return text;
        }
        return localizeDateText(context, text);
    }

    /**
     * In a Simplified Chinese locale, the first entry of the first resource array found in the
     * text is replaced by the entry at the same index of the second array. The two arrays must
     * therefore be parallel, with the second at least as long. Only one replacement is made, and
     * other locales get the text unchanged.
     */
    private static String localizeDateText(Context context, String text) {
        Locale locale = Locale.getDefault();
        Resources resources = context.getResources();
        String[] arrayOfTime = resources.getStringArray(33816581);
        String[] arrayOfTimeZh = resources.getStringArray(33816582);
        if (Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.forLanguageTag("zh-Hans-CN").equals(locale)) {
            // 进行中文的时间区的转化
            int index = 0;
            // 这一段处理只是针对 zh-CN's locale
            for (index = 0; index < arrayOfTime.length; index += 1) {
                if (text.contains(arrayOfTime[index])) {
                    text = text.replace(arrayOfTime[index], arrayOfTimeZh[index]);
                    break;
                }
            }
        }
        return text;
    }

}
