package app.backup;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date, time and duration texts as the screens, reports and messages show them. Clock times follow
 * the device's 12/24 hour setting.
 */
public class TimeFormat {

    /**
     * Minutes from fromHour:fromMinute to toHour:toMinute; zero or less when the second time is not after the first.
     */
    public static int minutesBetween(int fromHour, int fromMinute, int toHour, int toMinute) {
        // For example, 9:30 to 11:00 gives 660 - 570 = 90. There is no wrap past midnight, so
        // 23:00 to 01:00 gives -1320.
        return (toHour*60+toMinute) - (fromHour*60+fromMinute);
    }

    /**
     * Returns {hour, minute} of the time that lies the given minutes after hour:minute.
     */
    public static int[] addMinutesToTime(int hour, int minute, int minutes) {
        // The hour is not wrapped at 24: 23:30 plus 60 gives {24, 30}. Negative totals truncate
        // toward zero, so -30 gives {0, -30}.
        int total = hour*60 + minute + minutes;
        return new int[] { total/60, total%60 };
    }

    /**
     * Formats minutes as hours and minutes, for example 90 gives "1 h 30 min" and 0 gives "0 min".
     */
    public static String formatDuration(Context ctx, int minutes) {
        String ret = "";
        if(minutes >= 60) {
            ret += minutes/60 + " " + ctx.getString(R.string.text_unit_hours);
        }
        // Minutes are shown when there is a remainder or the total is under an hour. So 60 gives
        // only the hours, 0 gives "0 min", and -30 gives "-30 min".
        if(minutes%60 > 0 || minutes < 60) {
            if(!ret.isEmpty()) ret += " ";
            ret += minutes%60 + " " + ctx.getString(R.string.text_unit_minutes);
        }
        return ret;
    }

    public static String formatClock(Context ctx, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // The date is fixed and only carries the clock. Calendar is lenient, so hour 24 shows as
        // midnight.
        cal.set(2000, Calendar.JANUARY, 1, hour, minute, 0);
        return formatClockTime(ctx, cal);
    }

    public static String formatClockTime(Context ctx, Calendar cal) {
        return DateFormat.getTimeFormat(ctx).format(cal.getTime());
    }

    public static String formatDayMonthYear(Context ctx, Calendar cal) {
        return DateFormat.getDateFormat(ctx).format(cal.getTime());
    }

    public static String formatDayMonth(Context ctx, Calendar cal) {
        // Day and abbreviated month, with no year.
        return DateUtils.formatDateTime(ctx, cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDateTime(Context ctx, Calendar cal) {
        return formatDayMonthYear(ctx, cal) + " " + formatClockTime(ctx, cal);
    }

    public static String formatWeekday(Context ctx, Calendar cal) {
        // Uses the default locale, not the context's.
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    public static String formatMonth(Calendar cal) {
        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }

}
