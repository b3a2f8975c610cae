package me.torrenor.mobilecg.handler.pushservice;

import android.content.Context;

import me.torrenor.mobilecg.handler.interfaces.IPushService;

/**
 * Gives the push service of a provider id as kept in config: "7" Xiaomi, "1" Google. Other ids
 * ("6" Huawei, or none yet) have no service here and give null.
 */
public class PushServiceFactory {

    public static final String PROVIDER_XIAOMI = "7";
    public static final String PROVIDER_GOOGLE = "1";

    private PushServiceFactory() {
    }

    public static IPushService getPushService(String provider, Context context) {
        if (PROVIDER_XIAOMI.equals(provider)) {
            return XiaomiPushService.getInstance_(context);
        }
        if (PROVIDER_GOOGLE.equals(provider)) {
            return GooglePushService.getInstance_(context);
        }
        return null;
    }
}
