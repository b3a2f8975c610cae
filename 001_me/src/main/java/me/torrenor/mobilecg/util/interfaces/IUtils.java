/*
 * Declares assorted device and app helpers: language, current time, background state, host-to-IP
 * lookup, phone-vendor checks, preview height and timestamp text.
 */
package me.torrenor.mobilecg.util.interfaces;

public interface IUtils {

    public String getLanguage();

    public long getCurrentTime();

    public boolean isAppBackground();

    public String getServerIPByHost(String host);

    public boolean isHuaweiPhone();

    public boolean isXiaomiPhone();

    public int getVideoPreviewHeight();

    public String getTimeText(long timestamp);

}
