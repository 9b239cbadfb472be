package com.sdk;

import java.io.Serializable;

/**
 * Three time windows per day, each stored as one 8-character string: start hhmm followed by end
 * hhmm.
 */
public class DailyPolicy implements Serializable{

    private String[] intervals = new String[NUMBER_OF_INTERVALS];

    /**
     * Values match the java.util.Calendar day-of-week constants, SUNDAY = 1 through SATURDAY = 7.
     */
    public static final int SUNDAY = 1;
    public static final int MONDAY = 2;
    public static final int TUESDAY = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 5;
    public static final int FRIDAY = 6;
    public static final int SATURDAY = 7;



    public static final int NUMBER_OF_INTERVALS = 3;
    /**
     * Default constructor. Sets every interval to "00000000"
     */
    public DailyPolicy(){
        for (int i = 0 ; i < NUMBER_OF_INTERVALS; i++)
             intervals[i] = "00000000";
    }


    /**
     * Sets the start and end time of the given policy interval
     * @param start
     * a four characters string <code>hhmm</code> [hh] hours 00-23 [mm] minutes 00-59
     * @param end
     * a four characters string <code>hhmm</code> [hh] hours 00-23 [mm] minutes 00-59
     * @param interval index of the interval to set (0-2)
     */
    public void setInterval(String start, String end, int interval) {
        // Null or too-short input is ignored without error, and longer input is cut to 4
        // characters. For example, ("0830", "1745", 1) stores "08301745". Only the upper bound is
        // checked, so a negative index throws.
        if ((null != start) && (null != end) && (4 <= start.length()) && (4 <= end.length()) &&
                (2 >= interval)) {
            intervals[interval] = start.substring(0, 4) + end.substring(0, 4);
        }
    }

    /**
     * @param interval sliding intervals for the agent policy
     * @return Get the Start Time in hhmm format for the interval specified.
     */
    public String getStartTime(int interval) {
        String out = "";
        // Only the upper bound is checked, so a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (interval < NUMBER_OF_INTERVALS) {
            out = intervals[interval].substring(0, 4);
        }
        return out;
    }

    /**
     * @param interval sliding intervals for the agent policy
     * @return Get the End Time in hhmm format for the interval specified.
     */

    public String getEndTime(int interval) {
        String out = "";
        if (interval < NUMBER_OF_INTERVALS) {
            out = intervals[interval].substring(4, 8);
        }
        return out;
    }


    /**
     * @param time string of length 4. 24hrs. format hhmm
     * @param interval sliding intervals for the agent policy.
     */
    public void setStartTime(String time, int interval) {
        String temp;
        // Input that is not exactly 4 characters is ignored, and a null time throws
        // NullPointerException. The end half of the window is kept.
        if (time.length() == 4) {
            if (interval < NUMBER_OF_INTERVALS) {
                temp = intervals[interval];
                intervals[interval] = time + temp.substring(4, temp.length());
            }
        }
    }

    /**
     * Set the Stop Time
     *
     * @param time     a 4 characters string representing the Stop Time in 24 hours format (hhmm)
     * @param interval sliding intervals for the agent policy.
     */
    public void setEndTime (String time, int interval){
        String temp;
        if (time.length() == 4) {
            if (interval < NUMBER_OF_INTERVALS) {
                temp = intervals[interval];
                intervals[interval] = temp.substring(0, 4) + time;
            }
        }
    }


}
