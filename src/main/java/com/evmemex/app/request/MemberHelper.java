/*
 * Reads server timestamps written as yyyy-MM-dd HH:mm:ss in GMT+8. One helper checks whether a VIP
 * end time is still ahead of now; the other shifts such a timestamp by the difference between two
 * offsets reported by AppGlobal. Both fall back to false or an empty string for null, blank or
 * unparseable input.
 */
package com.evmemex.app.request;

import com.evmemex.app.content.global.AppGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MemberHelper {

    public ArrayList<Member> mMembers;

    public MemberHelper() {
    }

    /**
     * Parsing in GMT+8 yields an absolute instant that is compared with now. A vipDate a day ahead
     * gives true, one at or before now gives false, and an unparseable one is logged and gives
     * false.
     */
    public static boolean isVIP(String vipDate) {

        boolean isVIP = false;
        if (vipDate == null || vipDate.trim().isEmpty()) {
            return isVIP;
        }

        try {
            //GMT+8

            TimeZone gmt8Zone = TimeZone.getTimeZone("GMT+8");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(gmt8Zone);

            Calendar calendar = new GregorianCalendar();
            calendar.setTimeZone(gmt8Zone);
            Date currentTime = calendar.getTime();
            Date compareDate = dateFormat.parse(vipDate.trim());

            if (currentTime.before(compareDate)) {
                isVIP = true;
            }

        }
        catch (ParseException e) {
            e.printStackTrace();
        }


        return isVIP;
    }

    public static String toCurrentTimeZoneDate(String serverGMT8Date) {
        String resultDate = "";
        if (serverGMT8Date == null || serverGMT8Date.trim().isEmpty()) {
            return resultDate;
        }

        try {
            // When the difference is zero, the input is returned unchanged, without even trimming
            // it.
            long minuteDifference = (AppGlobal.getGMTOffsetMinute() - AppGlobal.getGMTOffsetMinute(8));
            if (minuteDifference == 0) {
                return serverGMT8Date;
            }

            TimeZone gmt8Zone = TimeZone.getTimeZone("GMT+8");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(gmt8Zone);
            Date date = dateFormat.parse(serverGMT8Date.trim());

            Calendar cal = new GregorianCalendar();
            cal.setTimeZone(gmt8Zone);
            cal.setTime(date);
            // The date is both parsed and formatted in GMT+8, so adding minutes moves the clock
            // time shown. For example, a difference of -480 turns 10:00:00 into 02:00:00 on the
            // same day.
            cal.add(Calendar.MINUTE, (int)minuteDifference);
            return dateFormat.format(cal.getTime());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when parsing fails.
        return resultDate;
    }
}
