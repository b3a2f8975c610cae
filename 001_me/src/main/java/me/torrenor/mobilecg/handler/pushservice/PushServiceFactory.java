/*
 * Maps a provider id string to an IPushService by plain equality checks, so a null or unknown id
 * falls through to null and callers must check for it. Xiaomi and Google services come from their
 * classes' getInstance_ factories. Huawei gets a new anonymous object on every call, and that
 * object keeps its token only in config, so all such objects see the same token.
 */
package me.torrenor.mobilecg.handler.pushservice;

import android.content.Context;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPushService;

/**
 * Gives the push service of a provider id as kept in config: "7" Xiaomi, "1" Google, "6" Huawei.
 * Huawei push runs in the host app, which hands its token to CGSDKClient.onToken; its service here
 * only keeps that token in config. Other ids (none yet) give null.
 */
public class PushServiceFactory {

    public static final String PROVIDER_XIAOMI = "7";
    public static final String PROVIDER_GOOGLE = "1";
    public static final String PROVIDER_HUAWEI = "6";

    /**
     * Private: the class is used only through its static method.
     */
    private PushServiceFactory() {
    }

    public static IPushService getPushService(String provider, Context context) {
        if (PROVIDER_XIAOMI.equals(provider)) {
            return XiaomiPushService.getInstance_(context);
        }
        if (PROVIDER_GOOGLE.equals(provider)) {
            return GooglePushService.getInstance_(context);
        }
        if (PROVIDER_HUAWEI.equals(provider)) {
            final IConfig config = ConfigHandler.getInstance_(context);
            // startService and requestToken do nothing here; only the token accessors touch
            // config.
            return new IPushService() {
                @Override
                public void startService(Context ctx) {
                }

                @Override
                public void requestToken(Context ctx) {
                }

                @Override
                public String getToken() {
                    // Reads config on each call, so it returns the last token stored by any Huawei
                    // service object.
                    return config.getPushHuaweiToken();
                }

                @Override
                public void setToken(String token) {
                    config.setPushHuaweiToken(token);
                }

                @Override
                public String getName() {
                    return "Huawei";
                }
            };
        }
        return null;
    }
}
