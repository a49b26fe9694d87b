package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's dates. Server dates are digit strings (yyyyMMdd, yyyyMMddHHmm, yyyyMMddHHmmss, HHmm;
 * separators are ignored); the current time is the first n digits of yyyyMMddHHmmssSSS. Patterns
 * are SimpleDateFormat's plus YYY = ROC (Minguo) year, Gregorian - 1911, and E = the Chinese weekday
 * 日 一 ... 六. Text that is not such a date is returned unchanged, blank text as "".
 */
public class DateUtil {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String WEEKDAYS = "日一二三四五六";
    private static final long DAY = 86_400_000L;
    private static final long[] UNIT_SECONDS = {86400, 3600, 60, 1};
    private static final String[] UNIT_NAMES = {"天", "小時", "分鐘", "秒"};

    /** Digits formatDate(String) keeps (8 = the date only); 0 keeps them all. Shared by all screens. */
    private static int mode;

    // ---- the current time ----

    /** The current time in the device's zone as the first n digits of yyyyMMddHHmmssSSS. */
    public static String now(int digits) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()).substring(0, digits);
    }

    public static String today(int digits) { return now(digits); }
    public static String getToday(int digits) { return now(digits); }
    public static String getNow(int digits) { return now(digits); }
    public static String getNowString(int digits) { return now(digits); }
    public static String formatNow(int digits) { return now(digits); }
    public static String getDate(int digits) { return now(digits); }
    public static String getDateString(int digits) { return now(digits); }
    public static String getDateTime(int digits) { return now(digits); }
    public static String getCurrentDate(int digits) { return now(digits); }
    public static String getCurrentTime(int digits) { return now(digits); }
    public static String getTimestamp(int digits) { return now(digits); }
    public static String currentDate(int digits) { return now(digits); }
    public static String currentTime(int digits) { return now(digits); }
    public static String currentTimestamp(int digits) { return now(digits); }

    /** The same date string as now: its callers' fields are the request date in the other versions. */

    /** The current time at the zone GMT+hours. */
    public static Calendar getTimeAtZone(int hours) {
        return Calendar.getInstance(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", hours)));
    }

    public static long toTimestamp(Calendar time) {
        return time.getTimeInMillis();
    }

    // ---- formats ----

    /** Formats a date string with a pattern (YYY = ROC year, E = Chinese weekday, DD read as dd). */
    public static String format(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        Calendar c = parse(text, UTC);
        return c == null ? text : format(c, pattern);
    }

    public static String formatDate(String text, String pattern) { return format(text, pattern); }
    public static String formatPattern(String text, String pattern) { return format(text, pattern); }
    public static String formatWithPattern(String text, String pattern) { return format(text, pattern); }

    /** Formats a date string with one of the app's format codes, the year as ROC year when roc. */
    public static String format(String text, boolean roc, String code) {
        String pattern = codePattern(code);
        if (pattern == null) {
            pattern = autoPattern(digits(text).length());
        }
        return format(text, roc ? pattern.replace("yyyy", "YYY") : pattern);
    }

    public static String formatDate(String text, boolean roc, String code) { return format(text, roc, code); }
    public static String formatDateTime(String text, boolean roc, String code) { return format(text, roc, code); }
    public static String formatDateWithPattern(String text, boolean roc, String code) { return format(text, roc, code); }
    public static String formatReviewTime(String text, boolean roc, String code) { return format(text, roc, code); }

    /** Formats with as many fields as the text has digits: HH:mm, yyyy/MM, yyyy/MM/dd, ... HH:mm:ss. */
    public static String formatDate(String text) {
        String d = digits(text);
        if (mode > 0 && d.length() > mode) {
            d = d.substring(0, mode);
        }
        return format(d.isEmpty() ? text : d, autoPattern(d.length()));
    }

    public static void setMode(int digits) {
        mode = digits;
    }

    /** yyyy/MM/dd HH:mm:ss with the last dropped fields left off (1 = no seconds, 3 = the date only). */
    public static String formatDate(String text, int dropped) {
        String full = "yyyy/MM/dd HH:mm:ss";
        return format(text, full.substring(0, full.length() - 3 * dropped));
    }

    public static String formatDisplayDate(String text, int dropped) { return formatDate(text, dropped); }

    /** HH:mm of a time (HHmm) or of a date-time. */
    public static String formatTime(String text) {
        return format(text, "HH:mm");
    }

    public static String formatShortDate(String text) { return formatTime(text); }

    /** The Chinese weekday (日 一 ... 六) of a date. */
    public static String getWeekday(String date) {
        return format(date, "E");
    }

    // ---- arithmetic ----

    /** yyyyMMdd of a date picker's year, zero-based month and day. */
    public static String toDateString(int year, int month, int day) {
        return String.format(Locale.US, "%04d%02d%02d", year, month + 1, day);
    }

    /** Days in a month, month 1 to 12. */
    public static int daysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Adds amount of a Calendar field (5 = day, 12 = minute, ...) to a date string and formats it. */
    public static String add(String text, int field, int amount, String pattern) {
        Calendar c = parse(text, UTC);
        if (c == null) {
            return text;
        }
        c.add(field, amount);
        return format(c, pattern);
    }

    public static String addTime(String text, int field, int amount, String pattern) { return add(text, field, amount, pattern); }

    /** yyyyMMdd days after (or before, when negative) a date. */
    public static String addDays(String date, int days) {
        return add(date, Calendar.DATE, days, "yyyyMMdd");
    }

    /** Days from the date of from to the date of to (negative when to is earlier); 0 when one is no date. */
    public static int daysBetween(String from, String to) {
        Calendar a = parse(from, UTC);
        Calendar b = parse(to, UTC);
        return a == null || b == null ? 0 : (int) (dayOf(b) - dayOf(a));
    }

    /** Compares the dates (not the times) of two date strings: below, at or above 0. */
    public static int compareDate(String a, String b) {
        Calendar ca = parse(a, UTC);
        Calendar cb = parse(b, UTC);
        if (ca == null || cb == null) {
            return ca == cb ? 0 : ca == null ? -1 : 1;
        }
        return Long.compare(dayOf(ca), dayOf(cb));
    }

    public static int compare(String a, String b) { return compareDate(a, b); }

    /** Seconds from a date-time (in the device's zone) to now; Long.MAX_VALUE when it is no date. */
    public static long secondsSince(String time) {
        Calendar c = parse(time, TimeZone.getDefault());
        return c == null ? Long.MAX_VALUE : (System.currentTimeMillis() - c.getTimeInMillis()) / 1000;
    }

    /** How long ago a date-time was, in at most units units from the largest: "1小時5分鐘", "3天". */
    public static String getTimeAgo(String time, int units) {
        long s = secondsSince(time);
        if (s == Long.MAX_VALUE) {
            return "";
        }
        s = Math.max(0, s);
        int start = 0;
        while (start < UNIT_SECONDS.length - 1 && s < UNIT_SECONDS[start]) {
            start++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < Math.min(start + units, UNIT_SECONDS.length); i++) {
            long n = s / UNIT_SECONDS[i];
            s %= UNIT_SECONDS[i];
            if (n > 0 || i == start) {
                sb.append(n).append(UNIT_NAMES[i]);
            }
        }
        return sb.toString();
    }

    // ---- internals ----

    /** The app's format codes; the year is yyyy, turned into YYY for an ROC date. */
    private static String codePattern(String code) {
        switch (code) {
            case "0": return "yyyy/MM/dd HH:mm:ss";
            case "21": return "yyyy年MM月";
            case "4": return "HH:mm";
            case "41": case "6": return "MM/dd HH:mm";
            case "42": return "yyyyMMdd";
            case "7": case "31": return "yyyy/MM/dd";
            case "34": return "yyyy/MM/dd(E)";
            case "71": return "yyyy年MM月dd日";
            case "72": return "yyyy-MM-dd";
            case "8": case "61": return "yyyy/MM/dd HH:mm";
            case "83": return "yyyy/MM/dd(E) HH:mm";
            case "9": return "MM/dd";
            case "93": return "MM/dd(E)";
            default: return null;
        }
    }

    private static String autoPattern(int digits) {
        return digits <= 4 ? "HH:mm" : digits <= 6 ? "yyyy/MM" : digits <= 8 ? "yyyy/MM/dd"
                : digits <= 12 ? "yyyy/MM/dd HH:mm" : "yyyy/MM/dd HH:mm:ss";
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /** Reads HHmm, yyyyMM, yyyyMMdd, yyyyMMddHH(mm(ss)) (more digits are ignored) in a zone, or null. */
    private static Calendar parse(String text, TimeZone zone) {
        String d = digits(text);
        if (d.length() == 4) {
            d = "19700101" + d;
        }
        if (d.length() > 14) {
            d = d.substring(0, 14);
        }
        if (d.length() < 6 || d.length() % 2 != 0) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setLenient(false);
        f.setTimeZone(zone);
        try {
            Calendar c = Calendar.getInstance(zone);
            c.setTime(f.parse(d + "00000001000000".substring(d.length())));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    private static long dayOf(Calendar c) {
        Calendar u = Calendar.getInstance(UTC);
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        return u.getTimeInMillis() / DAY;
    }

    /** Formats with SimpleDateFormat after putting the ROC year and the Chinese weekday in as text. */
    private static String format(Calendar c, String pattern) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); ) {
            char ch = pattern.charAt(i);
            int end = i;
            while (end < pattern.length() && pattern.charAt(end) == ch) {
                end++;
            }
            if (ch == 'Y') {
                sb.append('\'').append(c.get(Calendar.YEAR) - 1911).append('\'');
            } else if (ch == 'E') {
                sb.append('\'').append(WEEKDAYS.charAt(c.get(Calendar.DAY_OF_WEEK) - 1)).append('\'');
            } else {
                sb.append(pattern.substring(i, end).replace('D', 'd'));
            }
            i = end;
        }
        SimpleDateFormat f = new SimpleDateFormat(sb.toString(), Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }
}
