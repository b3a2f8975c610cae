package me.torrenor.mobilecg.util.interfaces;

/**
 * Device and environment queries; the two phone-brand checks are separate methods, so a device may
 * report neither.
 */
public interface IUtils {
    /**
     * 获取系统语言
     */
    String getLanguage();

    /**
     * 获取当前时间
     */
    long getCurrentTime();

    /**
     * whether the application is in the background
     */
    boolean isAppBackground();

    String getServerIPByHost(String host);

    boolean isHuaweiPhone();

    boolean isXiaomiPhone();

    /**
     * 获取视频预览高度
     */
    int getVideoPreviewHeight();
}
