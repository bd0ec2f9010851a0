/*
 * Converts between date strings, epoch milliseconds and Calendar fields, and also compares dates,
 * splits durations into parts, formats durations as text and searches a view tree for NumberPicker
 * widgets. The class keeps no mutable static state: each method builds its own SimpleDateFormat or
 * Calendar, so calls do not affect one another. Unless a method sets a zone itself, parsing and
 * formatting use the device's default time zone and locale. Parse failures are mostly caught and
 * turned into a fallback, and the fallback differs by method: 0, null, "", false or the input
 * string unchanged. Months in int form are zero-based Calendar months throughout.
 */
package com.taltarex.uniplugin.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 日期相关工具类
 */
public class DateUtil {

    /**
     * Pattern strings to pass as the format arguments below; FORMAT_DAY and FORMAT_HYPHEN_DAY hold
     * the same pattern, so either gives the same result.
     */
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DEFAULT_FORMAT_WITHOUT_SECOND = "yyyy-MM-dd HH:mm";
    public static final String DEFAULT_FORMAT_DOT = "yyyy.MM.dd HH:mm:ss";
    public static final String FORMAT_MONTH_DAY_TIME = "MM-dd HH:mm:ss";
    public static final String FORMAT_SIMPLIFIED_DAY = "yyyy年MM月dd日 HH:mm:ss";
    public static final String FORMAT_DAY = "yyyy-MM-dd";
    public static final String FORMAT_DAY_SIMPLIFIED = "yyyy年MM月dd日";
    public static final String FORMAT_HYPHEN_DAY = "yyyy-MM-dd";
    public static final String FORMAT_MONTH_DAY = "MM-dd";
    public static final String FORMAT_DOT_DAY = "yyyy.MM.dd";
    public static final String FORMAT_MONTH_DAY_DOT = "MM.dd";
    public static final String SIMPLE_FORMAT = "MM-dd HH:mm";
    public static final String SIMPLE_FORMAT_DOT = "MM.dd HH:mm";
    public static final String FORMAT_DOT_WITHOUT_SECOND = "yyyy.MM.dd HH:mm";
    public static final String FORMAT_SLASH = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_SLASH_DAY = "yyyy/MM/dd";
    public static final String FORMAT_HOUR_MINUTE = "HH:mm";
    public static final String FORMAT_MONTH_DAY_TIME_SIMPLIFIED = "MM月dd日 HH:mm:ss";
    /**
     * Built from FORMAT_HOUR_MINUTE, so it reads "HH:mm:ss".
     */
    public static final String FORMAT_TIME = FORMAT_HOUR_MINUTE + ":ss";
    public static final String FORMAT_MINUTE_SECOND = "mm:ss";
    public static final String FORMAT_MONTH = "yyyy-MM";
    public static final String FORMAT_MONTH_SIMPLIFIED = "yyyy年MM月";
    /**
     * Time zone id passed to TimeZone.getTimeZone by formatTimeUserZeroZone and formatStamp to pin
     * formatting or parsing to UTC.
     */
    public static final String ZERO_ZONE = "GMT+0";

    /**
     * 两个时间戳相差的天数，不足一天按一天计算
     */
    public static long betweenDayCount(long firstTimeStamp, long lastTimeStamp) {
        // A gap of zero or less, including reversed arguments, counts as 0 days.
        if (lastTimeStamp <= firstTimeStamp) return 0;
        long time = lastTimeStamp - firstTimeStamp;
        // TimeUnit.convert truncates, so 36 hours (129,600,000 ms) gives 1 here.
        long day = TimeUnit.DAYS.convert(time, TimeUnit.MILLISECONDS);
        // TimeUnit.convert saturates to these values on overflow, and either one is reported as 0
        // days.
        if (day == Long.MAX_VALUE || day == Long.MIN_VALUE) return 0;
        // Any leftover part of a day rounds up: the 36-hour example leaves 43,200,000 ms, so the
        // result is 1 + 1 = 2.
        return day + (time % TimeUnit.DAYS.toMillis(1) > 0 ? 1 : 0);
    }

    /**
     * The month is zero-based (0 = January), and the count comes from the default-zone Calendar.
     */
    public static int getTheLastDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // Setting day 1 before the month keeps today's day number from pushing the date into the
        // next month; with day 31 still set, month 1 (February) would resolve into March and
        // report March's length.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        // Calendar对象的月份从0开始
        cal.set(Calendar.MONTH, month);
        // 年 月设置好之后,调用getActualMaximum()方法就会按照实际的年 月(已经设置好的)来获取这个月有多少天.
        int theLastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return theLastDayOfMonth;
    }

    /**
     * Reads year, month and day in the default time zone and checks the day against that month's
     * length, so 2024-02-29 gives true and 2023-02-28 also gives true.
     */
    public static boolean isTheLastDayOfMonth(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        return dayOfMonth == getTheLastDayOfMonth(year, month);
    }

    /**
     * 根据时区转换
     *
     * @param date   需要转换时区的日期
     * @param format 时间格式
     * @param zone   需要对应的时区
     */
    public static String changeTimeZone(String date, final String format, final TimeZone zone) {
        // An input that StringUtil.isEmpty reports as empty, or a null zone, is returned
        // unchanged.
        if (StringUtil.isEmpty(date) || zone == null) {
            return date;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date parse;
        try {
            parse = sdf.parse(date);
            TimeZone dftz = TimeZone.getDefault();
            // Shifts by the difference of raw offsets, which leave out daylight saving; with zone
            // UTC+8 and device UTC, "2020-01-01 10:00:00" becomes "2020-01-01 18:00:00".
            int offSet = zone.getRawOffset() - dftz.getRawOffset();
            date = sdf.format(new Date(parse.getTime() + offSet));
        } catch (ParseException e) { }
        return date;
    }

    /**
     * 把日期字符串转为毫秒
     *
     * @param date   日期字符串
     * @param format 日期显示格式 默认日期格式
     * @return 毫秒
     */
    public static long toMillisecond(String date, String format) {
        // A null or empty string gives 0, and so does a parse failure, which is the same value as
        // the epoch instant itself.
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat df = new SimpleDateFormat(format);
            Date parse;
            try {
                parse = df.parse(date);
                long l = parse.getTime();
                return l;
            } catch (ParseException e) { }
        }
        return 0;
    }

    /**
     * 比较两个日期的大小（只是比较天，不包括时分）
     *
     * @return -1 millisecond1 < millisecond2 ；0 相等； 1 millisecond1 > millisecond2
     */
    public static int compareDay(long millisecond1, long millisecond2) {
        // Compares year, then month, then day of month in the default time zone, ignoring time of
        // day; 2020-03-05 23:00 against 2020-03-05 01:00 gives 0.
        int state = 0;
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(millisecond1);
        c2.setTimeInMillis(millisecond2);
        if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR))
            state = -1;
        else if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            state = 1;
        } else {
            if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH)) {
                state = -1;
            } else if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) {
                state = 1;
            } else {
                if (c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH)) {
                    state = -1;
                } else if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)) {
                    state = 1;
                }
            }
        }
        return state;
    }

    /**
     * 比较两个日期的大小
     *
     * @param dateBefore后  默认日期格式
     * @param dateAfter前   默认日期格式
     * @return -1 dateBefore < dateAfter ；0 相等； 1 dateBefore > dateAfter
     */
    public static int compare(String dateBefore, String dateAfter, String format) {
        // The result comes from Date.compareTo, which gives -1, 0 or 1, but a parse failure in
        // either string also gives 0, the same as equal dates.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            Date dt1 = sdf.parse(dateBefore);
            Date dt2 = sdf.parse(dateAfter);

            return dt1.compareTo(dt2);
        } catch (ParseException e) {
        }
        return 0;
    }

    /**
     * 根据原始时间增加小时,生成一个新的时间字符串
     *
     * @param isoDate原始时间
     * @param period增加时间
     * @return 生成的新时间字符串
     */
    public static String addHourISOStamp(String isoDate, int period, String format) {
        // The input must match DEFAULT_FORMAT_ISO ("yyyy-MM-dd'T'HH:mm:ss"); the result uses the
        // caller's format.
        return addHourStamp(isoDate, DEFAULT_FORMAT_ISO, period, format);
    }

    /**
     * 根据指定时间格式增加小时,生成一个新的时间字符串
     *
     * @param isoDate原始时间
     * @param format1原始时间的  格式
     * @param period增加时间
     * @param format2新生成时间的字符串格式
     * @return 生成的新时间字符串
     */
    public static String addHourStamp(String isoDate, String format1, int period, String format2) {
        Date date;
        try {
            date = new SimpleDateFormat(format1).parse(isoDate);
            Calendar instance = Calendar.getInstance();
            instance.setTime(date);
            // Calendar.add carries into days, months and years, and a negative period subtracts;
            // "2020-01-31T22:00:00" plus 3 becomes 2020-02-01 01:00:00.
            instance.add(Calendar.HOUR_OF_DAY, period);
            return DateUtil.format(instance.getTimeInMillis(), format2);
        } catch (ParseException e) {
        }
        // When the input cannot be parsed, it comes back unchanged and in its original format.
        return isoDate;
    }

    /**
     * 获取当前时间字符串
     *
     * @param format 时间格式
     * @return 时间字符串
     */
    public static String nowDate(String format) {
        return format(System.currentTimeMillis(), format);
    }

    /**
     * 把日期以毫秒表示转为日期字符串
     *
     * @param time  日期毫秒表示
     * @param style 日期显示格式 默认日期格式
     * @return 日期字符串
     */
    public static String format(long time, String style) {
        // Formats in the device's default time zone and locale.
        final SimpleDateFormat sf = new SimpleDateFormat(style);
        return sf.format(new Date(time));
    }

    /** 把日期以毫秒表示转为零时区的日期字符串 */
    public static String formatTimeUserZeroZone(long time, String style) {
        final SimpleDateFormat sf = new SimpleDateFormat(style);
        // Pinning the formatter to GMT+0 gives the same text for an instant on every device,
        // whatever its local zone.
        sf.setTimeZone(TimeZone.getTimeZone(ZERO_ZONE));
        return sf.format(new Date(time));
    }

    /**
     * 格式化时间变为时分秒
     * @return long[0]小时，long[1]分钟，long[2]秒钟
     */
    public static long[] format2HourMinuteSecond(long timeMillisecond) {
        // Hours are not wrapped at 24: 3,725,000 ms gives {1, 2, 5}, and 90,000,000 ms gives {25,
        // 0, 0}.
        long hour = timeMillisecond / (60 * 60 * 1000);
        long minute = (timeMillisecond % (60 * 60 * 1000)) / (60 * 1000);
        long second = (timeMillisecond % (60 * 1000)) / 1000;
        return new long[]{hour, minute, second};
    }

    /**
     * 格式化时间变为天时分秒
     * @return long[0]天，long[1]小时，long[2]分钟，long[3]秒钟
     */
    public static long[] format2DayHourMinuteSecond(long timeMillisecond) {
        // 86,400,000 ms per day still fits in an int; 90,061,000 ms splits into {1, 1, 1, 1}, and
        // the Math.max calls turn the negative parts that a negative input would give into 0.
        long day = timeMillisecond / (24 * 60 * 60 * 1000);
        long hour = (timeMillisecond % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minute = (timeMillisecond % (60 * 60 * 1000)) / (60 * 1000);
        long second = (timeMillisecond % (60 * 1000)) / 1000;
        return new long[]{Math.max(0, day), Math.max(0, hour), Math.max(0, minute), Math.max(0, second)};
    }

    /**
     * 把秒表示日期转为日期字符串
     *
     * @param time  日期秒表示
     * @param style 日期显示格式 默认日期格式
     * @return 日期字符串
     */
    public static String formatSecond(long time, String style) {
        final SimpleDateFormat sf = new SimpleDateFormat(style);
        // The input counts seconds since the epoch, so it is scaled to milliseconds before
        // formatting in the default zone.
        return sf.format(new Date((long) (time * 1000)));
    }

    /**
     * (在同一个月)据从现在起现在算几天
     *
     * @param date 日期格式
     * @return 超出返回>0 超过返回<0
     */
    public static long intervalFromNowSameMonth(long date) {
        // Only positive timestamps in the current year and month give a real day difference; with
        // today the 10th, a date on the 15th gives 5 and one on the 3rd gives -7.
        if (date > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(date));
            Calendar calendar = Calendar.getInstance();
            if (c.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                return c.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);
            }
        }
        // 无效输入或不在同一个月，返回最大整数值
        return Integer.MAX_VALUE;
    }

    /**
     * Works on whole days in the default time zone: the start is widened to 00:00:00.000 of its
     * day and the end to 23:59:59.999 of its day before the date is tested.
     */
    public static boolean betweenDay(long start, long end, long date, boolean containBounds) {
        Calendar cStart = Calendar.getInstance();
        cStart.setTimeInMillis(start);
        cStart.set(Calendar.HOUR_OF_DAY, 0);
        cStart.set(Calendar.MINUTE, 0);
        cStart.set(Calendar.SECOND, 0);
        cStart.set(Calendar.MILLISECOND, 0);
        // Excluding bounds moves the start to the next day's midnight and, below, the end to the
        // previous day's last millisecond, so both boundary days are left out.
        if (!containBounds) {
            cStart.add(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar cEnd = Calendar.getInstance();
        cEnd.setTimeInMillis(end);
        cEnd.set(Calendar.HOUR_OF_DAY, 23);
        cEnd.set(Calendar.MINUTE, 59);
        cEnd.set(Calendar.SECOND, 59);
        cEnd.set(Calendar.MILLISECOND, 999);
        if (!containBounds) {
            cEnd.add(Calendar.DAY_OF_MONTH, -1);
        }

        // An empty range, such as start Jan 1 and end Jan 2 with bounds excluded (start becomes
        // Jan 2 00:00, end becomes Jan 1 23:59:59.999), always gives false.
        if(cEnd.before(cStart)) {
            return false;
        }
        Calendar cDate = Calendar.getInstance();
        cDate.setTimeInMillis(date);
        // Both ends are inclusive once adjusted, so the exact instants cStart and cEnd count as
        // inside.
        if (!cDate.before(cStart) && !cDate.after(cEnd)) {
            return true;
        }
        return false;
    }

    /**
     * @param currentDate 小值时间
     * @param nextDate 大值时间
     * @param value 日期限制 值大于等于0表示相差天数在[0, value]内, 反之在[value, 0]内, 相差天数=nextDate-currentDate
     */
    public static boolean between(final String currentDate, final String nextDate, final int value, final String pattern){
        // True when value is zero or positive, which picks the [0, value] range below.
        boolean nengative = Math.abs(value) == value;
        Date little = toDate(currentDate, pattern);
        Date big = toDate(nextDate, pattern);
        // An unparseable date on either side gives false.
        if (little == null || big == null) return false;
        // Whole days truncated toward zero, so 36 hours gives 1 and -36 hours gives -1.
        int intervalTime = (int) ((big.getTime() - little.getTime()) / 1000 / 60 / 60 / 24);
        if(nengative){
            return !(intervalTime < 0 || intervalTime > value);
        }
        // For a negative value the difference must lie in [value, 0]; with value -3, differences
        // of -3 through 0 give true.
        return !(intervalTime < value || intervalTime > 0);
    }

    /**
     * 把日期字符串转为日期对象
     *
     * @param date   日期字符串
     * @param format 日期显示格式 默认日期格式
     * @return 日期对象
     */
    public static Date toDate(String date, String format) {
        // The pattern is compiled outside the try, so an invalid pattern still throws; a null date
        // string raises a runtime exception that the second catch turns into null.
        SimpleDateFormat df = new SimpleDateFormat(format);
        try {
            return df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 获取该月有多少天
     */
    public static int getNumOfDay(int year, int month) {
        // Gives the same result as getTheLastDayOfMonth by another route: from day 1, rolling DATE
        // back by one wraps within the same month to its last day, so month 1 of 2024 gives 29.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        int actualMaximum = calendar.get(Calendar.DATE);
        return actualMaximum;
    }

    /**
     * 时间是否是今年
     * @param date 时间
     * @param format 时间格式
     */
    public static boolean isCurrenYear(String date, String format) {
        // Any exception, along with an empty date or format, leaves the result false.
        boolean isCurrent = false;
        if(StringUtil.isEmpty(date) || StringUtil.isEmpty(format))
            return isCurrent;

        try {
            Date dateDate = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
            //现在的时间
            Date now = toDate(nowDate(format), format);
            Calendar find = Calendar.getInstance();
            Calendar current = Calendar.getInstance();
            find.setTime(dateDate);
            current.setTime(now);
            if (find.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
                //今年
                isCurrent = true;
            }
        } catch (Exception e) { }
        return isCurrent;
    }

    /**
     * 时间是否是今天
     * @param date 时间
     * @param format 时间格式
     */
    public static boolean isToday(String date, String format) {
        // Same flow as isCurrenYear but compares year, month and day; a pattern without date
        // fields parses both sides to 1970-01-01 and gives true.
        boolean isToday = false;
        if(StringUtil.isEmpty(date) || StringUtil.isEmpty(format))
            return isToday;

        try {
            Date dateDate = new SimpleDateFormat(format, Locale.getDefault()).parse(date);
            //现在的时间
            Date now = toDate(nowDate(format), format);
            Calendar find = Calendar.getInstance();
            Calendar current = Calendar.getInstance();
            find.setTime(dateDate);
            current.setTime(now);
            if (find.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                    && find.get(Calendar.MONTH) == current.get(Calendar.MONTH)
                    && find.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
                //今天
                isToday = true;
            }
        } catch (Exception e) { }
        return isToday;
    }

    public static boolean isToday(long timeStamp) {
        boolean isToday = false;
        // Zero and negative timestamps are never reported as today; the check uses the default
        // time zone's calendar date.
        if(timeStamp > 0){
            Calendar find = Calendar.getInstance();
            Calendar current = Calendar.getInstance();
            find.setTimeInMillis(timeStamp);
            current.setTimeInMillis(System.currentTimeMillis());
            if (find.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                    && find.get(Calendar.MONTH) == current.get(Calendar.MONTH)
                    && find.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
                //今天
                isToday = true;
            }
        }

        return isToday;
    }

    /**
     * 是否为整月(注意：不是从1号开始到这个月最后一天算不算整月)
     */
    public static boolean isWholeMonth(String startTime, String endTime, String format) {
        // True only when both dates fall in the same year and month, the start is day 1 and the
        // end is that month's last day; time of day is ignored, so 2024-02-01 to 2024-02-29 gives
        // true, while 2024-02-01 to 2024-03-31 gives false.
        Date startDate = toDate(startTime, format), endDate = toDate(endTime, format);
        if (startDate == null || endDate == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar.getInstance();
        calendar1.setTime(startDate);
        calendar2.setTime(endDate);
        if(calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)){
            return calendar1.get(Calendar.DAY_OF_MONTH) == 1
                    && calendar2.get(Calendar.DAY_OF_MONTH) == getNumOfDay(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH));
        }
        return false;
    }

    /**
     * 计算两个日期相差的年数（yyyy-MM-dd），若日期异常，返回null
     */
    public static Integer getYearSum(String startTime, String endTime) {
        // Empty input gives null, and so does a parse failure, because yearSum is assigned only
        // after both dates parse.
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Integer yearSum = null;
        try {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(format.parse(startTime));
            Calendar c2 = Calendar.getInstance();
            c2.setTime(format.parse(endTime));
            // The year difference is lowered by one unless the end is past the start's month and
            // day; 2018-06-10 to 2019-05-10 gives 1 - 1 = 0, and an exact anniversary such as
            // 2018-05-10 to 2019-05-10 also gives 0 because an equal day does not count.
            yearSum = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
            // 开始日期早于结束日期：如end(2019--05-10)、start(2018--06-10)小于一年，在上一步被算做了1年
            // 如果两者月份相等：如果结束日期对应天数大于开始日期的天数：算做整年
            // 如果结束日期的月份小于开始日期的月份：不足一年
            // 如果结束日期的月份大于开始日期的月份：就算一整年
            boolean flag = (c2.get(Calendar.MONTH) == c1.get(Calendar.MONTH))
                    ? (c2.get(Calendar.DAY_OF_MONTH) > c1.get(Calendar.DAY_OF_MONTH))
                    : (c2.get(Calendar.MONTH) > c1.get(Calendar.MONTH));
            if (!flag) {
                yearSum = yearSum - 1;
            }
        } catch (ParseException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
        }
        return yearSum;
    }

    /**
     * 取得对应年月日
     *
     * @param calendar 根据具体时间来获取年月日
     * @return 返回年月日整形数组
     */
    public static int[] getDate(Calendar calendar) {
        // Returns {year, zero-based month, day of month}.
        int[] date = new int[3];
        date[0] = calendar.get(Calendar.YEAR);
        date[1] = calendar.get(Calendar.MONTH);
        date[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return date;
    }

    /**
     * 解析时间字符串并返回各项值
     *
     * @param time   时间字符串
     * @param format 时间格式
     * @return 返回年月日整形数组
     */
    public static int[] getDate(final String time, final String format) {
        // The current time is the fallback, used for an empty time, an empty format or a failed
        // parse.
        Calendar calendar = Calendar.getInstance();
        Date nowDate = new Date();

        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(format)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                nowDate = sdf.parse(time);
            } catch (ParseException e) {
            }
        }

        calendar.setTime(nowDate);

        return getDate(calendar);
    }

    /**
     * 转换时间字符串为另一时间格式
     *
     * @param time   时间字符串
     * @param format 时间格式
     */
    public static String format(final String time, final String format, final String newFormat) {
        // An empty input or a parse failure gives "", unlike formatStamp, which returns the input.
        if (!TextUtils.isEmpty(time)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            Date nowDate;
            try {
                nowDate = simpleDateFormat.parse(time);

                return DateUtil.format(nowDate.getTime(), newFormat);
            } catch (ParseException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    public static String formatISOStamp(String isoDate, String newFormat) {
        return formatISOStamp(isoDate,newFormat,false);
    }

    public static String formatISOStamp(String isoDate, String newFormat,boolean timeZone){
        return formatStamp(isoDate, DEFAULT_FORMAT_ISO, newFormat, timeZone);
    }

    /**
     * 根据传入时间的格式转到指定时间格式
     */
    public static String formatStamp(String date, String currentFormat, String newFormat, boolean timeZone) {
        // With timeZone set, the input is read as GMT+0 but written in the default zone; on a
        // UTC+8 device "2020-01-01T00:00:00" comes out as 08:00 on the same day.
        if (!StringUtil.isEmpty(date)) {
            try {
                DateFormat df = new SimpleDateFormat(currentFormat, Locale.getDefault());
                if(timeZone){
                    df.setTimeZone(TimeZone.getTimeZone(ZERO_ZONE));
                }
                Date time = df.parse(date);
                SimpleDateFormat sdf = new SimpleDateFormat(newFormat);
                return sdf.format(time);
            } catch (ParseException e) {
                // When parsing fails, or the input is empty, the original string comes back
                // unchanged.
                return date;
            }
        } else {
            return date;
        }
    }

    /**
     * 利用时间戳转为时分
     *
     * @param seconds 秒
     */
    public static String getHourMinute(long seconds) {
        // The input is epoch seconds, shown as local "HH:mm".
        return DateUtil.formatSecond(seconds, DateUtil.FORMAT_HOUR_MINUTE);
    }

    /**
     * 根据时间返回星期几
     */
    public static String getWeekName(String date, String format) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(format)) return "";
        String week = "";
        try {
            Calendar c = Calendar.getInstance();
            DateFormat format1 = new SimpleDateFormat(format);
            Date d2 = format1.parse(date);
            c.setTime(d2);
            // Locale.CHINA gives Chinese weekday names whatever the device locale; any failure
            // leaves "".
            week = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.CHINA);
        } catch (Exception e) {
        }
        return week;
    }

    /**
     * 判断两个日期是否在同一周
     */
    public static boolean isSameWeekDates(Date date1, Date date2) {
        // WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
        // first week.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        if (subYear == 0) { // subYear==0,说明是同一年
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) return true;
        } else if (1 == subYear && 11 == cal2.get(Calendar.MONTH)) {
            // 如果subYear等于1则说明cal1比cal2大一年;java的一月用"0"标识，那么12月用"11"
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) return true;
        } else if (-1 == subYear && 11 == cal1.get(Calendar.MONTH)) {
            if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR)) return true;
        }
        return false;
    }


    public static long getSecondsByMilliseconds(long milliSecond) {
        // Divides as a float and rounds half up: 1500 ms gives 2, 1499 ms gives 1.
        float second = milliSecond / 1000f;
        BigDecimal decimal = new BigDecimal(second);
        int intSeconds = decimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        return intSeconds;
    }

    /**
     * 把秒换算为2：22 (分：秒) 或者3:33:33（时：分：秒）
     * @param time    时间长度
     * @param isPadHour 是否补位到时的位置--如 true：转换为01:20:12  false:转换为20:12
     * @param minLength   保留的最大段数，超出时只保留末尾的段
     */
    public static String secToTime(long time, boolean isPadHour, int minLength) {
        String timeStr = null;
        long hour = 0;
        long minute = 0;
        long second = 0;
        // Zero or negative input gives "00:00" even when isPadHour is set.
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            // Under an hour the result is mm:ss, with "00:" in front when isPadHour is set; 125
            // seconds gives "02:05".
            if (minute < 60 ) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
                if (isPadHour) {
                    timeStr = "00" + ":" + timeStr;
                }
            } else {
                // 3725 seconds gives minute 62, so hour 1, minute 2 and second 5 produce
                // "01:02:05"; more than 99 hours is capped at "99:59:59".
                hour = minute / 60;
                // 最大展示为99:59:59
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }

        String[] split = timeStr.split(":");
        // Keeps only the last minLength segments: "01:02:05" with minLength 2 becomes "02:05", and
        // a minLength of 0 or less gives "".
        if (minLength < split.length) {
            StringBuilder stringBuilder = new StringBuilder();
            int count = split.length;
            for (int i = split.length - minLength; i < count; i++) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(":");
                }
                stringBuilder.append(split[i]);
            }

            return stringBuilder.toString();
        }

        return timeStr;
    }

    /*不足两位补0*/
    public static String unitFormat(long time) {
        String retStr = null;
        // Only 0 through 9 get a leading zero; negatives and two-digit or longer values are
        // unchanged.
        if (time >= 0 && time < 10) {
            retStr = "0" + time;
        } else {
            retStr = "" + time;
        }
        return retStr;
    }

    /**
     * 是否为当前时间之后
     */
    public static boolean afterNow(String date, String format) {
        if(!StringUtil.isEmpty(date)) {
            // An unparseable date gives null from toDate and therefore false.
            Date d = toDate(date, format);
            return d != null && d.after(new Date());
        }
        return false;
    }

    public static String getElapseTimeSimplified(long timeMillis){
        StringBuilder sb = new StringBuilder();
        // Sub-second milliseconds are dropped and hours are not wrapped at 24; 3,665,000 ms gives
        // "1小时1分5秒", and under one second gives "".
        long seconds = timeMillis / 1000;
        long hours = seconds / 3600;
        if(hours > 0){
            sb.append(hours).append("小时");
        }
        long left = seconds - hours * 3600;
        long minute = left/ 60;
        if(minute != 0){
            sb.append(minute).append("分");
        }
        long second = left - minute * 60;
        if(second != 0){
            sb.append(second).append("秒");
        }
        return sb.toString();
    }

    /**
     * Collects NumberPicker children of this group and recurses only into LinearLayout children; a
     * null group gives an empty list.
     */
    public static List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
        List<NumberPicker> npList = new ArrayList<>();
        View child;
        if (null != viewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                child = viewGroup.getChildAt(i);
                if (child instanceof NumberPicker) {
                    npList.add((NumberPicker) child);
                } else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);
                    // The first nested LinearLayout that yields any picker returns at once,
                    // dropping pickers found earlier at this level and skipping later siblings.
                    if (result.size() > 0) {
                        return result;
                    }
                }
            }
        }
        return npList;
    }

}
