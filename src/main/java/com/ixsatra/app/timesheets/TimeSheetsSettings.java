/*
 * Reads timesheet options from the timesheets JSON block of the application settings on every
 * call, with no caching, and turns them into typed values and display strings. A missing block or
 * key falls back to fixed defaults: 2 cut-off days, TIME_OUTSIDE_WORKING_HOURS overtime and a
 * MONDAY week start; an enum name that doesn't parse is logged and the default is kept. The label
 * methods build on the readers: getCutOffLabel on getCutOffDays and getOvertimeLabel on
 * getOvertimeCalculation. The only shared mutable state is the static timeZone, set to the device
 * default at class load, which the date and label methods never read; they call
 * TimeZone.getDefault() each time.
 */
package com.ixsatra.app.timesheets;

import android.content.Context;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.Settings;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import hirondelle.date4j.DateTime;
import kotlin.NoWhenBranchMatchedException;

public final class TimeSheetsSettings {
    /**
     * The single shared instance; the private constructor means no other can be made.
     */
    public static final TimeSheetsSettings INSTANCE;
    private static final OvertimeCalculation DEFAULT_OVERTIME;
    private static final WorkWeekStartDay DEFAULT_WEEK_START_DAY;
    /**
     * Static, so a setTimeZone call is seen by every user of INSTANCE; the setter's null check
     * keeps the field non-null.
     */
    private static TimeZone timeZone;

    static {
        TimeSheetsSettings timeSheetsSettings = new TimeSheetsSettings();
        INSTANCE = timeSheetsSettings;
        DEFAULT_OVERTIME = OvertimeCalculation.TIME_OUTSIDE_WORKING_HOURS;
        DEFAULT_WEEK_START_DAY = WorkWeekStartDay.MONDAY;
        TimeZone defaultZone = TimeZone.getDefault();
        Intrinsics.checkNotNullExpressionValue(defaultZone, "TimeZone.getDefault()");
        timeZone = defaultZone;
    }

    private TimeSheetsSettings() {
    }

    public enum WorkWeekStartDay {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }

    public int getWeekStartNumber() throws JSONException {
        // Gives 1 for MONDAY through 7 for SUNDAY, following the enum's declaration order, so
        // reordering the constants changes these numbers.
        return getWorkWeekStartDay().ordinal() + 1;
    }

    public enum OvertimeCalculation {
        NO_OVERTIME,
        DAILY_OVERTIME,
        TIME_OUTSIDE_WORKING_HOURS,
        WEEKLY_OVERTIME
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        timeZone = value;
    }

    public String getTimeZoneLabel() {
        TimeZone tz = TimeZone.getDefault();
        // The second argument is the style, with 1 being TimeZone.LONG and 0 TimeZone.SHORT; both
        // ask for the daylight-saving name.
        String displayName = tz.getDisplayName(true, 1);
        String shortName = tz.getDisplayName(true, 0);
        // When the long and short names match, the zone ID replaces the long name, so the label
        // never shows the same text twice.
        if (Intrinsics.areEqual(displayName, shortName)) {
            Intrinsics.checkNotNullExpressionValue(tz, "tz");
            displayName = tz.getID();
        }
        String str = displayName + " (" + shortName + ")";
        String string = FAApplication.getContext().getString(R.string.timesheets_timezone);
        Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026ring.timesheets_timezone)");
        // The combined "long (short)" text fills the single argument of the timesheets_timezone
        // format string.
        String format = String.format(string, Arrays.copyOf(new Object[]{str}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        return format;
    }

    public int getCutOffDays() {
        try {
            Settings settings = FAApplication.getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
            JSONObject timesheets = settings.getTimesheets();
            if (timesheets != null) {
                // With no timesheets block, or none of this key in it, the result is 2 days.
                return timesheets.optInt("job_time_edit_cutoff_in_days", 2);
            }
            return 2;
        } catch (Throwable throwable) {
            // Whatever the settings read throws leaves unchanged and undeclared; the throw keyword
            // only tells the compiler that this branch ends.
            throw sneakyThrow(throwable);
        }
    }

    public DateTime getCutOffDate() {
        int cutOffDays = getCutOffDays();
        // With the default 2 days, a call at 15:00 gives midnight at the start of the day two days
        // earlier, not 15:00 on that day.
        DateTime minusDays = DateTime.now(TimeZone.getDefault()).minusDays(cutOffDays);
        Intrinsics.checkNotNullExpressionValue(minusDays, "DateTime.now(TimeZone.ge\u2026efault()).minusDays(days)");
        DateTime startOfDay = minusDays.getStartOfDay();
        Intrinsics.checkNotNullExpressionValue(startOfDay, "DateTime.now(TimeZone.ge\u2026inusDays(days).startOfDay");
        return startOfDay;
    }

    public String getCutOffLabel() {
        int cutOffDays = getCutOffDays();
        TimeZone defaultZone = TimeZone.getDefault();
        DateTime minusDays = DateTime.now(defaultZone).minusDays(cutOffDays);
        Intrinsics.checkNotNullExpressionValue(minusDays, "date.minusDays(cutOffDays)");
        DateTime startOfDay = minusDays.getStartOfDay();
        Context appContext = FAApplication.getContext();
        DateUtils.formatLocalTime(appContext, startOfDay);
        DateTime nowAt = DateTime.today(defaultZone);
        DateTime yesterday = nowAt.minusDays(1);
        String str;
        // A cut-off of 0 days gives the today string, 1 day the yesterday string, and any other
        // count a formatted date, with each compared against DateTime.today in the default zone.
        if (startOfDay.isSameDayAs(nowAt)) {
            str = appContext.getString(R.string.today);
        } else if (startOfDay.isSameDayAs(yesterday)) {
            str = appContext.getString(R.string.timesheets_yesterday);
        } else {
            // The date4j pattern gives a two-digit day and an abbreviated month name in the
            // default locale.
            str = startOfDay.format("DD MMM", Locale.getDefault());
        }
        Intrinsics.checkNotNullExpressionValue(str, "dateString");
        return str;
    }

    public OvertimeCalculation getOvertimeCalculation() {
        try {
            Settings settings = FAApplication.getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
            JSONObject timesheets = settings.getTimesheets();
            OvertimeCalculation overtimeCalculation = DEFAULT_OVERTIME;
            if (timesheets != null) {
                // A missing key, as in the empty block the sync stores for a business without one,
                // keeps the default. An unknown value is only logged, and TIME_OUTSIDE_WORKING_HOURS is kept.
                String string = timesheets.optString("overtime_calculation", overtimeCalculation.name());
                try {
                    Intrinsics.checkNotNullExpressionValue(string, "overtimeString");
                    // Locale.ROOT makes the match case-insensitive without locale casing rules, so
                    // "daily_overtime" becomes DAILY_OVERTIME even under a locale such as Turkish,
                    // where i would not map to I.
                    String upperCase = string.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                    overtimeCalculation = OvertimeCalculation.valueOf(upperCase);
                } catch (IllegalArgumentException unused) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error parsing Overtime Calculation: ");
                    sb.append(string);
                    sb.append(" not valid");
                    LogentriesUtils.logMessage(sb.toString());
                }
            }
            return overtimeCalculation;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String getOvertimeLabel() {
        String string;
        // Each constant has its own branch; the default case throws only if a constant is added
        // without a label.
        switch (getOvertimeCalculation()) {
            case NO_OVERTIME:
                string = FAApplication.getContext().getString(R.string.timesheets_overtime_none);
                Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026timesheets_overtime_none)");
                break;
            case DAILY_OVERTIME:
                string = FAApplication.getContext().getString(R.string.timesheets_overtime_daily);
                Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026imesheets_overtime_daily)");
                break;
            case TIME_OUTSIDE_WORKING_HOURS:
                string = FAApplication.getContext().getString(R.string.timesheets_time_outside_working_hours);
                Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026me_outside_working_hours)");
                break;
            case WEEKLY_OVERTIME:
                string = FAApplication.getContext().getString(R.string.timesheets_overtime_weekly);
                Intrinsics.checkNotNullExpressionValue(string, "FAApplication.getContext\u2026mesheets_overtime_weekly)");
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return string;
    }

    /**
     * A block without work_week_start_day keeps MONDAY, as the other readers keep their defaults.
     * An unknown value is logged and MONDAY is kept.
     */
    public WorkWeekStartDay getWorkWeekStartDay() throws JSONException {
        // Unlike getCutOffDays and getOvertimeCalculation, there is no catch-all here;
        // JSONException is declared, and getWeekStartNumber passes it on.
        Settings settings = FAApplication.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "FAApplication.getSettings()");
        JSONObject timesheets = settings.getTimesheets();
        WorkWeekStartDay workWeekStartDay = DEFAULT_WEEK_START_DAY;
        if (timesheets != null) {
            // Parsed the same way as the overtime setting: "sunday" becomes SUNDAY, while an
            // abbreviation such as "Sun" lands in the catch.
            String string = timesheets.optString("work_week_start_day", workWeekStartDay.name());
            try {
                Intrinsics.checkNotNullExpressionValue(string, "weekStartDayString");
                String upperCase = string.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                workWeekStartDay = WorkWeekStartDay.valueOf(upperCase);
            } catch (IllegalArgumentException unused) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error parsing Work Week Start Day: ");
                sb.append(string);
                sb.append(" not valid");
                LogentriesUtils.logMessage(sb.toString());
            }
        }
        return workWeekStartDay;
    }

    public boolean usesDailyOvertime() {
        // Reads the settings twice. Both DAILY_OVERTIME and TIME_OUTSIDE_WORKING_HOURS count as
        // daily, so with no timesheets block this returns true through the default.
        return getOvertimeCalculation() == OvertimeCalculation.DAILY_OVERTIME || getOvertimeCalculation() == OvertimeCalculation.TIME_OUTSIDE_WORKING_HOURS;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure, the cast has no effect at run time, so the original throwable
        // propagates; the RuntimeException return type exists only so callers can write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
