/*
 * Starts Xiaomi push registration with the app id and key held in the shared config. requestToken
 * does nothing here. The token is read from and written to a config entry only through getToken
 * and setToken, so it reaches the config only when setToken is called.
 */
package me.torrenor.mobilecg.handler.pushservice;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPushService;
import me.torrenor.mobilecg.util.Utils;

public class XiaomiPushService implements IPushService {

    private XiaomiPushService(Context context) {
        context_ = context;
        init_();
    }

    public static XiaomiPushService getInstance_(Context context) {
        return new XiaomiPushService(context);
    }

    private Context context_;

    IConfig config;

    private void init_() {
        config = ConfigHandler.getInstance_(context_);
    }


    @Override
    public void startService(Context context) {
        Utils.debug("XiaomiPushService start");
        // The id and key are read from config at call time, so they must already be set when
        // startService runs.
        MiPushClient.registerPush(context, config.getXiaomiAppId(), config.getXiaomiAppKey());
    }

    @Override
    public void requestToken(Context context) {

    }


    @Override
    public String getToken() {
        return config.getPushXiaomiToken();
    }

    @Override
    public void setToken(String token) {
        config.setPushXiaomiToken(token);
    }

    @Override
    public String getName() {
        return "Xiaomi";
    }

}
