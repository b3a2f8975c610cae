/*
 * Declares turning long timestamps and a Calendar into display strings, plus an ordering test on
 * two timestamps and the current zone offset as a float.
 */
package me.torrenor.mobilecg.util.interfaces;

import java.util.Calendar;

public interface ITimeUtils {

    public String getFormatedDateSpecial(long timestamp);

    public String getTimeDescription(long timestamp);

    public String getWeekDescription(Calendar newr);

    /**
     * @param isFromBeautySquare 广场红点时间显示特殊处理
     */
    public String getFormatedTime(long timestamp, boolean isFromBeautySquare);

    /**
     * The flag selects formatting for the calling page versus other places.
     */
    public String getCallingTime(long timestamp, boolean inCallingPage);

    /**
     * 判断timestamp1的时间是否在timestamp2后面
     */
    public boolean isTheTimeLater(long timestamp1, long timestamp2);

    /**
     * 获取当前时区对应的GMT+x或GMT-x
     */
    public float getTimeZoneFloat();
}
