/*
 * Checks DateUtils conversions between epoch seconds and date4j DateTime, day boundaries, minute
 * rounding and formatting, and Monday-to-Sunday week bounds. The default time zone is switched to
 * UTC around each test, so the expected wall-clock strings match the epoch values.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private TimeZone saved;

    @Before
    public void utc() {
        // The previous default zone is kept so restore() can put it back. Without that, the UTC
        // default would leak into other tests in the same JVM.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void epochSecondsDaysAndMinutes() {
        // 1700000000 is 2023-11-14 22:13:20 UTC.
        DateTime t = DateUtils.fromEpochSeconds(1700000000L);
        assertEquals("2023-11-14 22:13:20", t.format("YYYY-MM-DD hh:mm:ss"));
        assertEquals(1700000000L, DateUtils.toEpochSeconds(t));
        // Epoch 0 gives null rather than a 1970 date.
        assertNull(DateUtils.fromEpochSeconds(0));

        // 22:13:20 is 80000 seconds past midnight, so the start of the day is 1700000000 − 80000.
        // The end of the day is that value + 86399, and the start of tomorrow is that value +
        // 86400.
        assertEquals(1699920000L, DateUtils.startOfDayEpochSeconds(1700000000L));
        assertEquals(1700006399L, DateUtils.endOfDayEpochSeconds(1700000000L));
        assertEquals(1700006400L, DateUtils.startOfTomorrowEpochSeconds(1700000000L));
        assertTrue(DateUtils.isBefore(t, DateUtils.fromEpochSeconds(1700000001L)));
        // isAfter is strict: a time is not after itself.
        assertFalse(DateUtils.isAfter(t, t));

        // 125 seconds floors to 120. 119 seconds truncates to 1 minute. 125 minutes formats as 2h
        // and a zero-padded 05m.
        assertEquals(120, DateUtils.roundDownToMinute(125));
        assertEquals(Long.valueOf(1), DateUtils.toMinutes(119L));
        assertEquals("2h 05m", DateUtils.formatMinutes(125L));
    }

    @Test
    public void weekRunsMondayToSunday() {
        // 2023-11-15 is a Wednesday, so the week runs from Monday the 13th at 00:00:00 to Sunday
        // the 19th at 23:59:59.
        DateUtils.WeekCorners week = new DateUtils.WeekCorners(new DateTime("2023-11-15 10:00:00"));
        assertEquals("2023-11-13 00:00:00", week.getWeekStart().format("YYYY-MM-DD hh:mm:ss"));
        assertEquals("2023-11-19 23:59:59", week.getWeekEnd().format("YYYY-MM-DD hh:mm:ss"));
        assertTrue(week.contains(new DateTime("2023-11-19 12:00:00")));
        assertFalse(week.contains(new DateTime("2023-11-20 00:00:00")));

        // A Sunday belongs to the week that began the Monday before, not the following one.
        DateUtils.WeekCorners sunday = new DateUtils.WeekCorners(new DateTime("2023-11-19 10:00:00"));
        assertEquals("2023-11-13", sunday.getWeekStart().format("YYYY-MM-DD"));
    }
}
