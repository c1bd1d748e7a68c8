/*
 * Shifts dates by days, months or years through Calendar.add, and finds the last day of a date's
 * month; each method returns null for a null date.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期计算（保质期、到期日）
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addOneDay(Date date) {
        return addDay(date, 1);
    }

    public static Date reduceOneDay(Date date) {
        return addDay(date, -1);
    }

    /**
     * 日期所在月份的最后一天（保留原时间部分）
     */
    public static Date getLastMonthEndDayByDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // getActualMaximum gives the real length of that month, so February yields 28 or 29; the
        // time of day is kept.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries into larger fields, so adding one day to the last day of a month
        // gives the first day of the next month; the default time zone applies.
        cal.add(field, amount);
        return cal.getTime();
    }
}
