/*
 * Date and time helpers: ISO-8601 parsing and formatting through shared static SimpleDateFormat
 * instances, HTTP date formatting, locale-aware date and time display, relative "time ago" strings
 * built from string resources, and small calendar arithmetic. The static block configures the two
 * UTC formatters once, and the Parser pair keep the default time zone. The display helpers read
 * resources either through the CloudApplication singleton or through a passed Context.
 */
package com.ixvoza.cloud.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils2
{

    private static final DateFormat isoFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static final DateFormat isoFormatSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static final DateFormat isoFormatMillisParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static final DateFormat isoFormatSecondsParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Only the non-Parser formatters are set to UTC. The quoted 'Z' is a literal, so
     * isoFormatMillisParser and isoFormatSecondsParser read the same text as device-local time.
     */
    static
    {
        isoFormatMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoFormatSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Formats date according HTTP standard: RFC 822, updated by RFC 1123
     */
    public static String formatHttpDate(Long ms)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pattern leaves out the zone and a literal " GMT" is appended to match the
        // formatter's GMT zone. Locale.US keeps day and month names in English, so 0 ms gives
        // "Thu, 01 Jan 1970 00:00:00 GMT".
        return httpDate.format(cal.getTime()) + " GMT";
    }

    private static String cachedTimeFormat = null;

    public static String formatDateTime(Long ms)
    {
        Date mDate = new Date(ms);

        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(CloudApplication.getInstance());
        java.text.DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(CloudApplication.getInstance());

        // The subtitle format string is read once and then kept for the life of the process. The
        // date and time formats are fetched on every call, so they follow the current user
        // settings.
        if (cachedTimeFormat == null)
        {
            cachedTimeFormat = CloudApplication
                    .getInstance()
                    .getResources()
                    .getString(R.string.backup_activity_subtitle_timeformat);
        }

        return String.format(cachedTimeFormat, dateFormat.format(mDate), timeFormat.format(mDate));
    }

    public static String formatRelativeTime(Context context, long time)
    {
        long now = VersionUtils.getCurrentTimeMillis();
        long diffMillis = now - time;
        Resources res = context.getResources();
        String formatted;

        // less than 1 minute
        if (diffMillis < DateUtils.MINUTE_IN_MILLIS)
        {
            formatted = res.getString(R.string.time_diff_zero_minute);
        }
        // less than 1 hour
        else if (diffMillis < DateUtils.HOUR_IN_MILLIS)
        {
            int diffMinutes = (int)(diffMillis / DateUtils.MINUTE_IN_MILLIS);
            formatted = res.getQuantityString(R.plurals.time_diff_minute, diffMinutes, diffMinutes);
        }
        // less than 23.5 hours
        else if (diffMillis < 1410 * DateUtils.MINUTE_IN_MILLIS)
        {
            // Adding 30 minutes before dividing rounds to the nearest hour: 90 minutes gives 2 and
            // 89 gives 1. The 1410-minute bound caps the result at 23, since 1409 plus 30 is 1439
            // minutes.
            int diffHours = (int)((diffMillis + 30 * DateUtils.MINUTE_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS);
            formatted = res.getQuantityString(R.plurals.time_diff_hour, diffHours, diffHours);
        }
        // up to 1 week
        else if (diffMillis <= 7 * DateUtils.DAY_IN_MILLIS)
        {
            // Between 23.5 and 24 hours the division gives 0, so max lifts it to 1 day. Exactly 7
            // days still counts as days.
            int diffDays = Math.max((int)(diffMillis / DateUtils.DAY_IN_MILLIS), 1);
            formatted = res.getQuantityString(R.plurals.time_diff_day, diffDays, diffDays);
        }
        else
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            // Past a week the absolute date is shown instead, as day, full month name and year in
            // the default locale, computed in GMT.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dateFormatted = formatter.format(cal.getTime());
            formatted = String.format(res.getString(R.string.time_diff_week_or_more), dateFormatted);
        }

        return formatted;
    }

    /**
     * Tries the millisecond pattern first and falls back to whole seconds. A failure of the second
     * parse propagates as ParseException, and both patterns read the time as UTC.
     */
    public final static Date parseIsoDate(String isoDate) throws ParseException
    {
        try
        {
            return isoFormatMillis.parse(isoDate);
        } catch (ParseException e)
        {
            return isoFormatSeconds.parse(isoDate);
        }
    }

    /**
     * Follows the same fallback order as parseIsoDate but uses the formatters left in the device
     * time zone.
     */
    public final static Date parseIsoDateAlt(String isoDate) throws ParseException
    {
        try
        {
            return isoFormatMillisParser.parse(isoDate);
        } catch (ParseException e)
        {
            return isoFormatSecondsParser.parse(isoDate);
        }
    }

    /**
     * Convert milliseconds to minutes and seconds.
     */
    public static Integer[] toMinutesAndSeconds(int milliseconds)
    {
        Integer[] minutesAndSeconds = new Integer[]
        { 0, 0 };

        if (milliseconds > 0)
        {
            // For example, 89,500 ms becomes 90 s, which is returned as {1, 30}. Zero or negative
            // input leaves {0, 0}.
            int seconds = (milliseconds + 500) / 1000; // Rounding to nearest.
            minutesAndSeconds[0] = seconds / 60;
            minutesAndSeconds[1] = seconds % 60;
        }
        return minutesAndSeconds;
    }

    public static String currentIsoTimestamp()
    {
        // Formats the current moment in UTC with milliseconds, which is the first pattern
        // parseIsoDate tries.
        return isoFormatMillis.format(new Date());
    }

    public static int getDaysInMonth(int month, int year)
    {
        Calendar cal = Calendar.getInstance();
        // month is Calendar's zero-based value, where 0 is January. Fixing the day at 1 keeps the
        // lenient Calendar from rolling into the next month, and month 1 of a leap year gives 29.
        cal.set(year, month, 1);
        return cal.getActualMaximum(Calendar.DATE);
    }

}
