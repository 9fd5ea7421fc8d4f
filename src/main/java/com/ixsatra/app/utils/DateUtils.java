/*
 * Converts between date4j DateTime, epoch seconds, Calendar and Date, and formats the results with
 * the device's date and time settings. The epoch helpers and today read and build DateTime fields
 * in UTC. The formatters and day-boundary helpers read fields as default-zone wall clock, so
 * toLocal and toUtc shift fields between the two. WeekCorners derives an inclusive week range, and
 * the clamp builders keep a picked time between neighbouring timesheet records.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.TimeEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class DateUtils {

    public final static TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    public static String formatLocalTime(final Context context, DateTime dateTime) {
        // The DateTime fields are taken as default-zone wall clock, so the printed time matches
        // the fields, in the user's 12- or 24-hour format.
        Date date = new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
        SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(context);
        return timeFormat.format(date);
    }

    /**
     * Subtracts the seconds past the minute, so 125 gives 125 - 5 = 120. Java's remainder keeps
     * the dividend's sign, so -5 gives -5 - (-5) = 0, moving negative values up toward zero.
     */
    public static long roundDownToMinute(final long epochSeconds) {
        return epochSeconds - epochSeconds % 60;
    }

    public static String formatDateTimeOrder(final Context context, DateTime dateTime, DateTimeOrder order) {
        return formatDateTimeOrderWithWeekday(context, dateTime, order, false);
    }

    public static String formatDateTimeOrderWithWeekday(final Context context, DateTime dateTime, DateTimeOrder order, boolean shortWeekday) {
        Date date = new Date(dateTime.getMilliseconds(TimeZone.getDefault()));

        String time = order == DateTimeOrder.TIME_DATE || order == DateTimeOrder.TIME_WEEKDAY_DATE || order == DateTimeOrder.TIME || order == DateTimeOrder.DATE_TIME || order == DateTimeOrder.WEEKDAY_DATE_TIME ? DateFormat.getTimeFormat(context).format(date) : "";
        String dmy = order == DateTimeOrder.TIME_DATE || order == DateTimeOrder.TIME_WEEKDAY_DATE || order == DateTimeOrder.DATE || order == DateTimeOrder.WEEKDAY_DATE || order == DateTimeOrder.DATE_TIME || order == DateTimeOrder.WEEKDAY_DATE_TIME ? DateFormat.getDateFormat(context).format(date) : "";

        String weekday = "";
        if (order == DateTimeOrder.TIME_WEEKDAY_DATE || order == DateTimeOrder.WEEKDAY_DATE_TIME || order == DateTimeOrder.WEEKDAY_DATE) {
            String pattern = shortWeekday ? "WWW" : "WWWW";
            weekday = dateTime.format(pattern, Locale.getDefault());
        }

        // Each case joins only the parts its constant names, with single spaces, in the named
        // order; the parts left out stay empty strings.
        switch (order) {
            case TIME_DATE:
                return time + " " + dmy;
            case TIME_WEEKDAY_DATE:
                return time + " " + weekday + " " + dmy;
            case TIME:
                return time;
            case DATE:
                return dmy;
            case DATE_TIME:
                return dmy + " " + time;
            case WEEKDAY_DATE_TIME:
                return weekday + " " + dmy + " " + time;
            case WEEKDAY_DATE:
                return weekday + " " + dmy;
        }
        // Every constant has a case above, so no current order reaches this; the compiler needs it
        // because an enum switch is not treated as exhaustive.
        return "";
    }

    public static String formatDateTimeInZone(final Context context, DateTime dateTime, TimeZone zone, DateTimeOrder order) {
        // Fields are read in the given zone but printed in the device zone, so 12:00 read as UTC
        // prints as 14:00 on a device at UTC+2. Only TIME_DATE puts the time first; any other
        // order gives date then time.
        Date date = new Date(dateTime.getMilliseconds(zone));
        String time = DateFormat.getTimeFormat(context).format(date);
        String dmy = DateFormat.getDateFormat(context).format(date);
        return order == DateTimeOrder.TIME_DATE ? time + " " + dmy : dmy + " " + time;
    }

    public static long toEpochSeconds(DateTime dateTime) {
        if (dateTime == null) return 0;
        // Fields are read as UTC and the milliseconds are truncated, so 1500 ms gives 1; a null
        // DateTime gives 0, which fromEpochSeconds maps back to null.
        return dateTime.getMilliseconds(UTC_ZONE) / 1000;
    }

    public static long calendarToEpochSeconds(Calendar calendar) {
        if (calendar == null) return 0;
        return calendar.getTimeInMillis() / 1000;
    }

    public static DateTime toUtc(DateTime dateTime) {
        if (dateTime != null) {
            // Shifts the wall-clock fields, not the instant: on a device at UTC+2, 10:00 becomes
            // 08:00, and toLocal reverses this. Null passes through both.
            return dateTime.changeTimeZone(TimeZone.getDefault(), UTC_ZONE);
        }
        return null;
    }

    public static DateTime toLocal(DateTime dateTime) {
        if (dateTime != null) {
            return dateTime.changeTimeZone(UTC_ZONE, TimeZone.getDefault());
        }
        return null;
    }

    public static DateTime startOfDayOrNow(final DateTime dateTime) {
        // Null falls back to the current UTC date-time, and the result is that day's midnight, as
        // in startOfDay.
        return (dateTime != null ? dateTime : DateUtils.today()).getStartOfDay();
    }


    public static String formatDate(final Context context, final Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String formatDateOf(final Context context, DateTime dateTime) {
        // Format based on the user's locale (defaults to the device's locale)
        return DateUtils.formatDate(context, new Date(dateTime.getMilliseconds(TimeZone.getDefault())));
    }

    public static DateTime parseDate(final String pattern, final CharSequence text) {
        // text must not be null, because toString runs before the null check in
        // parseDateWithPattern.
        return parseDateWithPattern(pattern, text.toString());
    }

    public static DateTime parseDateWithPattern(final String pattern, final String text) {
        if (text == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            Date date = sdf.parse(text);
            return DateTime.forInstant(date.getTime(), Calendar.getInstance().getTimeZone());
        } catch (ParseException e) {
            // A parse failure is reported and yields null, the same result as null text, so
            // callers must handle null.
            CrashReporting.recordException(e);
        }
        return null;
    }

    public static DateTime fromEpochSeconds(long epoch) {
        if (epoch == 0) return null;
        // 0 maps to null. Otherwise seconds become milliseconds, so 90 gives 90000, and the result
        // holds the UTC wall clock.
        long millis = epoch * 1000;
        try {
            return DateTime.forInstant(millis, UTC_ZONE);
        } catch (Exception exe) {
            return DateTime.forInstant(epoch, UTC_ZONE);
        }
    }

    public static long endOfDayEpochSeconds(long epochSeconds) {
        DateTime atDate = DateTime.forInstant(epochSeconds * 1000, TimeZone.getDefault());
        // date4j's end of day ends at 23:59:59 plus nanoseconds, which truncate here, so the
        // result is the last whole second of the local day; isFullDayRange expects this end.
        return atDate.getEndOfDay().getMilliseconds(TimeZone.getDefault()) / 1000;
    }

    public static DateTime endOfDay(final DateTime dateTime) {
        return (dateTime != null ? dateTime : DateUtils.today()).getEndOfDay();
    }

    public static long startOfDayEpochSeconds(long epochSeconds) {
        DateTime atDate = DateTime.forInstant(epochSeconds * 1000, TimeZone.getDefault());
        return atDate.getStartOfDay().getMilliseconds(TimeZone.getDefault()) / 1000;
    }

    public static DateTime startOfDay(final DateTime dateTime) {
        return (dateTime != null ? dateTime : DateUtils.today()).getStartOfDay();
    }

    public static long startOfTomorrowEpochSeconds(long epochSeconds) {
        DateTime atDate = DateTime.forInstant(epochSeconds * 1000, TimeZone.getDefault());
        // Next local midnight. On days when daylight saving changes the offset, this differs from
        // start of day plus 86400.
        return atDate.plusDays(1).getStartOfDay().getMilliseconds(TimeZone.getDefault()) / 1000;
    }

    public static String getSystemDateFormat(Context context, String defaultValue) {
        String format = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        return StringUtils.isBlank(format) ? defaultValue : format;
    }

    public static String formatTimeEntryTime(Context context, TimeEntry entry) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTF"));
        // The timestamp is in seconds, and 1000L keeps the product in long arithmetic. The
        // calendar's zone does not change the instant that getTime returns, so the text shows that
        // instant in the device zone.
        calendar.setTimeInMillis(entry.getTimestamp() * 1000L);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        return formatTimeOfDay(context, calendar.getTime());
    }

    public enum DateTimeOrder {
        TIME_DATE, TIME_WEEKDAY_DATE, DATE_TIME, WEEKDAY_DATE_TIME, TIME, DATE, WEEKDAY_DATE
    }

    public static boolean hasDstOffsetChanged() {
        int currentTimeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
        int currentTimeZoneDstOffset = FAApplication.getSettings().getTimeZoneOffset();

        // The offset is in milliseconds and includes daylight saving, e.g. 3600000 at UTC+1. It is
        // stored before returning, so later calls return false until the offset changes again.
        FAApplication.getSettings().setTimeZoneOffset(currentTimeZoneOffset);
        return currentTimeZoneOffset != currentTimeZoneDstOffset;
    }

    /**
     * Takes epoch milliseconds, not seconds. Only the local times of day are checked, not the
     * dates, so 00:00:00 on one day through 23:59:59 on a later day also passes; milliseconds are
     * ignored.
     */
    public static boolean isFullDayRange(long from, long to) {
        Calendar fromTime = Calendar.getInstance(TimeZone.getDefault());
        fromTime.setTimeInMillis(from);
        int fromHour = fromTime.get(Calendar.HOUR_OF_DAY);
        int fromMinute = fromTime.get(Calendar.MINUTE);
        int fromSecond = fromTime.get(Calendar.SECOND);

        Calendar toTime = Calendar.getInstance(TimeZone.getDefault());
        toTime.setTimeInMillis(to);
        int toHour = toTime.get(Calendar.HOUR_OF_DAY);
        int toMinute = toTime.get(Calendar.MINUTE);
        int toSecond = toTime.get(Calendar.SECOND);

        return (fromHour == 0 && fromMinute == 0 && fromSecond == 0 &&
                toHour == 23 && toMinute == 59 && toSecond == 59);
    }

    public static boolean isAfter(DateTime a, DateTime b) {
        // Both sides are read in the same zone, so this compares wall-clock fields. Equal values
        // make both isAfter and isBefore false.
        return a.getMilliseconds(TimeZone.getTimeZone("UTC")) > b.getMilliseconds(TimeZone.getTimeZone("UTC"));
    }

    public static boolean isBefore(DateTime a, DateTime b) {
        return a.getMilliseconds(TimeZone.getTimeZone("UTC")) < b.getMilliseconds(TimeZone.getTimeZone("UTC"));
    }

    public static String formatWeekdayAndDate(Context context, long millis) {
        Date date = new Date(millis);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        String day = dayFormat.format(date);
        java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance(java.text.DateFormat.LONG);
        String dateStr = dateFormat.format(date);
        return day + " " + dateStr;
    }

    // Formats a number of minutes as hours and zero-padded minutes, e.g. "2h 05m"
    public static String formatMinutes(Long minutes) {
        // Floors to whole hours and keeps the leftover minutes, so 125 gives "2h 05m" and -5 gives
        // -1 and 55. minutes must not be null.
        int hours = (int) Math.floor(minutes.longValue() / 60.0F);
        Long remainder = minutes - hours * 60;
        return String.format(Locale.US, "%dh %02dm", hours, remainder);
    }

    public static class WeekCorners {
        private DateTime weekEnd;
        private DateTime weekStart;

        public WeekCorners(DateTime now) {
            // date4j numbers weekdays 1 for Sunday through 7 for Saturday, and this constructor
            // builds Monday-to-Sunday weeks. On Wednesday (4) the end is 8 - 4 = 4 days ahead and
            // the start 4 - 2 = 2 days back; on Sunday the start is 6 days back.
            int dayOfWeek = now.getWeekDay();
            if (dayOfWeek == Calendar.SUNDAY) {
                weekEnd = endOfDay(now);
                weekStart = startOfDay(now.minusDays(6));
            } else {
                weekEnd = endOfDay(now.plusDays(8 - dayOfWeek));
                weekStart = startOfDay(now.minusDays(dayOfWeek - 2));
            }
        }

        public WeekCorners(DateTime now, int firstDay) {
            int dayOfWeek = now.getWeekDay();
            if (dayOfWeek == Calendar.SUNDAY) {
                dayOfWeek = 7;
            } else {
                dayOfWeek -= 1;
            }

            dayOfWeek = firstDay - dayOfWeek;
            // firstDay uses 1 for Monday through 7 for Sunday, as dayOfWeek now does. floorMod
            // with -7 gives -6..0, so the week starts today or earlier: Wednesday (3) with
            // firstDay 7 gives 4, then -3, which is the previous Sunday.
            dayOfWeek = Math.floorMod(dayOfWeek, -7);

            weekStart = startOfDay(now.plusDays(dayOfWeek));
            weekEnd = endOfDay(weekStart.plusDays(6));
        }

        public boolean contains(DateTime date) {
            return date.compareTo(weekStart) >= 0 && date.compareTo(weekEnd) <= 0;
        }

        public DateTime getWeekEnd() {
            return weekEnd;
        }

        public DateTime getWeekStart() {
            return weekStart;
        }
    }

    public static Long toMinutes(Long timeDurationSeconds) {
        if (timeDurationSeconds == null) return null;
        // Integer division truncates, so 119 seconds gives 1 minute; null stays null.
        return timeDurationSeconds / 60;
    }

    public static DateTime today() {
        return DateTime.now(UTC_ZONE);
    }

    public static DateTime todayIn(TimeZone zone) {
        return DateTime.now(zone);
    }

    public static Calendar buildClampedStartCalendar(TimesheetRecord model, int year, int month, int day) {
        Calendar startTime = Calendar.getInstance();
        // month is zero-based as Calendar expects. This set call leaves seconds and milliseconds
        // at the current clock values, and the hour and minute come from model.time.
        startTime.set(year, month, day, model.time.getHour(), model.time.getMinute());

        DateTime chosenStart = DateTime.forInstant(startTime.getTimeInMillis(), TimeZone.getDefault());

        // Clamp Start
        if (model.previousTime != null && DateUtils.isBefore(chosenStart, model.previousTime)) {
            // Picking start before clock in
            chosenStart = model.previousTime;
            startTime.setTimeInMillis(chosenStart.getMilliseconds(TimeZone.getDefault()));
            startTime.add(Calendar.SECOND, 1);
        }

        if (model.nextTime != null && DateUtils.isAfter(chosenStart, model.nextTime)) {
            // Picking start after clock out
            startTime.setTimeInMillis(model.nextTime.getMilliseconds(TimeZone.getDefault()));
            // A start before previousTime has already moved to one second after it. A start after
            // nextTime moves to one second before it, and this check runs last, so it wins.
            startTime.add(Calendar.SECOND, -1);
        }

        return startTime;
    }

    public static Calendar buildClampedEndCalendar(Context context, TimesheetRecord model, int hour, int minute) {
        Calendar endTime = Calendar.getInstance();
        // date4j months run 1-12 and Calendar months 0-11, hence the minus one. Only the hour and
        // minute come from the caller.
        endTime.set(model.time.getYear(), model.time.getMonth() - 1, model.time.getDay(), hour, minute);
        DateTime chosenEnd = DateTime.forInstant(endTime.getTimeInMillis(), TimeZone.getDefault());

        // Clamp End
        if (model.previousTime != null && DateUtils.isBefore(chosenEnd, model.previousTime)) {
            // Picking end before clock in
            chosenEnd = model.previousTime;
            endTime.setTimeInMillis(chosenEnd.getMilliseconds(TimeZone.getDefault()));
            endTime.add(Calendar.SECOND, 1);
            // Each clamp shows its own toast explaining why the time moved.
            Toast.makeText(context, R.string.ending_time_cannot_be_before_clocking_in, Toast.LENGTH_LONG).show();
        }

        if (model.nextTime != null && DateUtils.isAfter(chosenEnd, model.nextTime)) {
            // Picking end after clock out
            endTime.setTimeInMillis(model.nextTime.getMilliseconds(TimeZone.getDefault()));
            endTime.add(Calendar.SECOND, -1);
            Toast.makeText(context, R.string.ending_time_cannot_be_after_clocking_out, Toast.LENGTH_LONG).show();
        }
        return endTime;
    }

    public static String formatTimeOfDay(final Context context, final Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

}
