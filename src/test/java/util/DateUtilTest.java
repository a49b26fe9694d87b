package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The date rules the screens rest on: ROC years, Chinese weekdays, format codes, day arithmetic. */
public class DateUtilTest {

    private TimeZone saved;

    @Before
    public void setZone() {
        // a zone with daylight saving, so that wall-clock arithmetic is shown to ignore it
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void patternsShowRocYearsAndChineseWeekdays() {
        assertEquals("113-05-12 (日)", DateUtil.format("20240512", "YYY-MM-dd (E)"));
        assertEquals("100/01/01 星期六", DateUtil.format("2011-01-01", "YYY/MM/dd 星期E"));
        assertEquals("79年03月", DateUtil.format("199003", "YYY年MM月"));
        assertEquals("113-05-12 08:30", DateUtil.format("20240512083005", "YYY-MM-DD HH:mm"));
        assertEquals("於 07:05 由家長帶回", DateUtil.format("0705", "於 HH:mm 由家長帶回"));
        assertEquals("2024/03/10 02:30", DateUtil.format("202403100230", "yyyy/MM/dd HH:mm"));
        // not a date: shown as it came; blank: ""
        assertEquals("無期限", DateUtil.format("無期限", "YYY/MM/dd"));
        assertEquals("", DateUtil.format("", "YYY/MM/dd"));
    }

    @Test
    public void formatCodesAndDigitCounts() {
        assertEquals("113/05/12", DateUtil.formatDate("20240512", true, "7"));
        assertEquals("2024年05月12日", DateUtil.format("20240512093000", false, "71"));
        assertEquals("113/05/12 09:30", DateUtil.formatDateTime("202405120930", true, "8"));
        assertEquals("09:30", DateUtil.formatDateTime("20240512093000", true, "4"));
        assertEquals("1130512", DateUtil.formatDate("20240512093000", true, "42"));
        assertEquals("113年05月", DateUtil.format("202405", true, "21"));
        assertEquals("08:50", DateUtil.formatTime("0850"));
        assertEquals("2024/05/12 09:30", DateUtil.formatDate("202405120930"));
        assertEquals("2024/05/12 09:30", DateUtil.formatDate("20240512093005", 1));
        assertEquals("2024/05/12", DateUtil.formatDisplayDate("20240512093005", 3));
    }

    @Test
    public void dayArithmeticAcrossMonthsYearsAndLeapDays() {
        assertEquals("20240101", DateUtil.addDays("20231231", 1));
        assertEquals("20240229", DateUtil.addDays("20240301", -1));
        assertEquals("20240310", DateUtil.addDays("20240309", 1));
        assertEquals("202405130020", DateUtil.addTime("202405122350", Calendar.MINUTE, 30, "yyyyMMddHHmm"));
        assertEquals(9, DateUtil.daysBetween("20240225", "20240305"));
        assertEquals(-366, DateUtil.daysBetween("20250101", "20240101"));
        assertEquals(0, DateUtil.compareDate("20240512", "20240512235959"));
        assertTrue(DateUtil.compareDate("20240511", "20240512") < 0);
        assertEquals(29, DateUtil.daysInMonth(2024, 2));
        assertEquals(28, DateUtil.daysInMonth(2100, 2));
        assertEquals("20241231", DateUtil.toDateString(2024, 11, 31));
    }

    @Test
    public void nowIsTheDeviceClockInDigits() {
        String now = DateUtil.now(14);
        String expected = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        assertEquals(expected.substring(0, 8), now.substring(0, 8));
        assertEquals(12, DateUtil.getNow(12).length());
        assertTrue(DateUtil.secondsSince(now) < 5);

        Calendar before = Calendar.getInstance();
        before.add(Calendar.SECOND, -(3600 + 5 * 60));
        String then = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(before.getTime());
        assertEquals("1小時5分鐘", DateUtil.getTimeAgo(then, 2));
    }
}
