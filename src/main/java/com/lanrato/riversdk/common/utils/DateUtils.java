/*
 * Calendar-day comparison done in the default time zone and locale calendar.
 */
package com.lanrato.riversdk.common.utils;

import java.util.Calendar;

public class DateUtils {

    /**
     * Whether timeMillis falls on the current local calendar day.
     */
    public static boolean isToday(long timeMillis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        // The year must match too: day 40 of last year and day 40 of this year are different days.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
