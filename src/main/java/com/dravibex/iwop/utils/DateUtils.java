/*
 * Turns a past moment into a Chinese relative-time label by subtracting it from the current clock
 * and testing the gap against fixed millisecond units, largest first. Both overloads run the same
 * ladder: one takes a Date and the other takes epoch milliseconds.
 */
package com.dravibex.iwop.utils;

import java.util.Date;

public class DateUtils {
    private  static final long hour=1000*60*60;
    private static final long minute=1000*60;
    private static final long day = 1000*60*60*24;
    /**
     * A month is counted as 31 days, and a year as twelve such months (372 days), so labels near
     * those boundaries are approximate.
     */
    private static final long month=day*31;
    private static final long year=month*12;

    /**
     * 计算时间显示的时间格式
     */
    public static  String getTimeFormatText(Date date){
        // A null date gives null rather than a label.
        if (date == null) {
            return null;
        }
        // A future date gives a negative gap, which fails every test and yields 刚刚.
        long diff = new Date().getTime() - date.getTime();
        long r = 0;
        if (diff > year) {
            r = (diff / year);
            return r + "年前";
        }
        if (diff > month) {
            r = (diff / month);
            return r + "个月前";
        }
        if (diff > day) {
            r = (diff / day);
            return   r + "天前";
        }
        // Example: a gap of 90 minutes (5,400,000 ms) fails the day test and passes this one.
        // Integer division truncates it to 1, giving 1个小时前.
        if (diff > hour) {
            r = (diff / hour);
            return    r + "个小时前";
        }
        // The tests use a strict greater-than, so a gap of exactly one minute still yields 刚刚.
        if (diff > minute) {
            r = (diff / minute);
            return r + "分钟前";
        }
        return "刚刚";
        }


     public static  String getTimeFormatText(long timeMill){
        long diff = new Date().getTime() - timeMill;
        long r = 0;
        if (diff > year) {
            r = (diff / year);
            return r + "年前";
        }
        if (diff > month) {
            r = (diff / month);
            return r + "个月前";
        }
        if (diff > day) {
            r = (diff / day);
            return   r + "天前";
        }
        if (diff > hour) {
            r = (diff / hour);
            return    r + "个小时前";
        }
        if (diff > minute) {
            r = (diff / minute);
            return r + "分钟前";
        }
        return "刚刚";
                }
}
