/*
 * Gathers small app-wide helpers: a language tag, the current time, background state, IPv4
 * resolution of a server host, manufacturer checks, a video preview height and a relative time
 * label. Each getInstance_ call builds a new object. Its constructor fetches the config, resource
 * and language helpers before any method runs. getTimeText reads strings through the resource
 * helper and formats with three formatter fields that every call on the object shares.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.ResouceUtil;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IResource;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.IUtils;

/**
 * 用于处理各种工具类
 */
public class UtilsImpl implements IUtils {
    IConfig config;
    public IResource resource;
     ILanguageUtils languageUtils;

    Context context;

    private UtilsImpl(Context context){
        this.context = context;
        init();
    }

    /**
     * Builds a fresh object on every call, and nothing is cached, so each caller runs init again
     * and holds its own formatters.
     */
    public static UtilsImpl getInstance_(Context context) {
        UtilsImpl instance = new UtilsImpl(context);
        return instance;
    }

    void init() {
        this.config = ConfigHandler.getInstance_(context);
        this.resource = ResouceUtil.getInstance_(context);
        this.languageUtils = LanguageUtils.getInstance_(context);
    }


    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sameYearDateFormat = new SimpleDateFormat("M-dd");

    @Override
    public String getLanguage() {

        // Joins the two parts with an underscore, so language zh and country CN give zh_CN.
        return languageUtils.getCurrentLanguage() + '_' + languageUtils.getCurrentCountry();

    }

    @Override
    public long getCurrentTime() {

        return System.currentTimeMillis();
    }

    @Override
    public boolean isAppBackground() {
        return !Utils.isAppForground(context);
    }

    public String getServerIPByHost(String host) {
        String serverIP = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            // Wildcard, loopback, private-range and link-local results return null before any
            // logging, so only public addresses get past this check.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress())
                return null;
            Utils.debugFormat("Get server ip %s %s", host, address.getHostAddress());
            // IPv6 results also give null. An unresolvable host is caught below and likewise
            // leaves serverIP null.
            if (!(address instanceof Inet4Address)) {
                return null;
            } else {
                serverIP = address.getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return serverIP;
    }

    public boolean isHuaweiPhone() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isXiaomiPhone() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public int getVideoPreviewHeight() {
        int screenWidth = config.getScreenWidth();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
        // Six columns with seven one-dp gaps: a width of 1080 and a gap of 3 give (1080 - 21) / 6
        // = 176 by integer division, and the height is 176 * 4 / 3 = 234 after truncation.
        int gridWidth = (screenWidth - (padding * 7)) / 6;
        return (int) (gridWidth * 4.0 / 3);
    }


    //////////////////////////////// 对时间的描述处理 /////////////////////////////////

    public String getTimeText(long time) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTimeInMillis(time);
        if(isSameDay(nowCalendar, targetCalendar)) {
            // 今天：时：分
            return timeFormat.format(targetCalendar.getTime());
        }

        // 设置日历到前一天，如果是，则是昨天
        nowCalendar.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar.add rolls across month and year boundaries, so the last day of the previous
        // month still matches as yesterday.
        if(isSameDay(nowCalendar, targetCalendar)) {
            return resource.getString(R.string.time_yesterday);
        }

        // 再把日历恢复到今天，如果是同一年，则是月-日
        nowCalendar.add(Calendar.DAY_OF_MONTH, 1);
        // The calendar was moved back a day, so it must be restored first; otherwise, on the first
        // day of a year, last year's dates would take the short month-day form. Later days in the
        // current year, such as tomorrow, also end up here.
        if(nowCalendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR)) {
            return sameYearDateFormat.format(targetCalendar.getTime());
        }

        // 都不是，则是年月日
        return dateFormat.format(targetCalendar.getTime());

    }

    /**
     * Compares the year, month and day-of-month fields in each calendar's own time zone;
     * getTimeText builds both calendars in the default zone.
     */
    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);

    }



}
