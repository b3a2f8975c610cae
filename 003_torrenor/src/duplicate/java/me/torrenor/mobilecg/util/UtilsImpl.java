/*
 * Wraps platform and network lookups behind IUtils: the language tag, the clock, foreground state,
 * IPv4 resolution of a host, the device maker, and the height of a video preview tile. init() must
 * run in the constructor, before any method, because getLanguage and getVideoPreviewHeight read
 * the languageUtils and config helpers it fetches from their factories.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.ResouceUtil;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IResource;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.IUtils;

public class UtilsImpl implements IUtils {
    Context context;
    ILanguageUtils languageUtils;
    IConfig config;
    public IResource resource;
    
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sameYearDateFormat = new SimpleDateFormat("M-dd");

    /**
     * The only way to build an instance is through getInstance_, and each call creates a fresh
     * object with its own helpers.
     */
    private UtilsImpl(final Context context) {
        this.context = context;
        init();
    }

    @SuppressWarnings("unused")
    public static UtilsImpl getInstance_(Context context) {
        return new UtilsImpl(context);
    }

    void init() {
        config = ConfigHandler.getInstance_(context);
        resource = ResouceUtil.getInstance_(context);
        languageUtils = LanguageUtils.getInstance_(context);
    }

    /**
     * Joins the language and the country with an underscore, so a Chinese locale gives a value
     * such as "zh_CN".
     */
    @Override
    public String getLanguage() {
        //取得语言
        return languageUtils.getCurrentLanguage() + "_" + languageUtils
                .getCurrentCountry();
    }

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean isAppBackground() {
        // Inverts Utils.isAppForground, so any state that check does not report as foreground
        // counts as background.
        return !Utils.isAppForground(context);
    }

    /**
     * 获取服务器ip
     */
    @Override
    public String getServerIPByHost(String host) {

        try {
            InetAddress inetAddress = InetAddress.getByName(host);

            // Private and local ranges are rejected before the address family is checked.
            if (inetAddress.isAnyLocalAddress()
                    || inetAddress.isLoopbackAddress()
                    || inetAddress.isSiteLocalAddress()
                    || inetAddress.isLinkLocalAddress()) {
                return null;
            } else {
                Utils.debugFormat("Get server ip %s %s", host, inetAddress.getHostAddress());
                if (inetAddress instanceof Inet4Address) {
                    return inetAddress.getHostAddress();
                } else {
                    return null;
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean isHuaweiPhone() {

        // The match ignores case, so "huawei" and "HUAWEI" both count.
        if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isXiaomiPhone() {
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    @Override
    public int getVideoPreviewHeight() {
        // For example, a width of 1080 px with one_dp equal to 3 px gives (1080 - 21) / 6 = 176.
        // Integer division then gives 176 * 4 / 3 = 234.
        int width = config.getScreenWidth();
        int whiteSize = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
        // The screen width is split into six columns with seven one-dp gaps, and the tile height
        // is set to 4:3 of the column width.
        int separateVideoLinearLayoutLP = (width - 7 * whiteSize) / 6;

        return separateVideoLinearLayoutLP * 4 / 3;
    }

}
