/*
 * Chooses a push provider for the device, starts its service and uploads its token to the server
 * until an upload succeeds. initPushProvider makes the choice on a background calculation thread,
 * using two device checks from utils, then a country lookup by IP and a Google Play Services
 * availability check. The chosen provider ID and a token-uploaded flag are kept in config and form
 * the state the methods share; a change of provider or token clears the flag. updateToken posts
 * the upload on a network thread and sets the flag only on result code 2000, while
 * startPushService requests a token whenever the flag is still false.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;

import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.handler.interfaces.IPushService;
import me.torrenor.mobilecg.handler.pushservice.PushServiceFactory;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.CountryCodeResult;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IUtils;

public class PushHandler implements IPushHandler {
    private Context context;
    INetHandler netHandler;
    IConfig config;

    IUtils utils;

    private PushHandler(Context context) {
        this.context = context;
        init_();
    }

    public static PushHandler getInstance_(Context context) {
        return new PushHandler(context);
    }

    private void init_() {
        netHandler = NetHandler.getInstance_(context);
        // 网络请求失败时自动重试
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        config = ConfigHandler.getInstance_(context);
        utils = UtilsImpl.getInstance_(context);
    }

    @Override
    public void updateToken(String provider, String token) {

        String oldProvider = config.getPushProvider();
        // The service is looked up for the stored provider, not the incoming one, to check whether
        // the token really changed.
        IPushService pushService = PushServiceFactory.getPushService(oldProvider, context.getApplicationContext());
        Utils.debug("Push update token " + (pushService == null ? "" : pushService.getName()));
        // When there is no old service or the token differs, the token is stored on the new
        // provider's service, the flag is cleared and an upload is scheduled; an identical token
        // changes nothing.
        if (pushService == null || !pushService.getToken().equals(token)) {
            PushServiceFactory.getPushService(provider, context.getApplicationContext()).setToken(token);
            config.setTokenUploaded(false);
            updateToken();
        }
    }

    @Override
    public void initPushProvider() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initPushProvider_();
            }
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    void initPushProvider_() {

        Utils.debug("Push init push provider");

        String provider = getProvider();
        Utils.debug("Push use push " + provider);
        // An upload runs when the provider changed or the last upload never succeeded;
        // startPushService runs in every case.
        if (!provider.equals(config.getPushProvider()) || !config.getTokenUploaded()) {
            config.setPushProvider(provider);
            config.setTokenUploaded(false);
            Utils.debug("Push provider changed ");
            updateToken();
        }
        startPushService();
    }


    //返回ID
    private String getProvider() {

        // The device checks come before the network lookup, so on those devices no country request
        // is made.
        if (utils.isXiaomiPhone()) {
            return "7";
        }

        if (utils.isHuaweiPhone()) {
            return "6";
        }

        //获取IP所在国家
        String countryCode = doRequestCountryCodeByIP();
        // An empty code from a failed lookup also counts as not "0086", so Play Services is tried
        // in that case too.
        boolean isChina = countryCode.equals("0086");
        if (!isChina) {
            Utils.debug("Push not in China");
            //如果检查到支持google service 则进行google
            if (checkPlayServices(context)) {
                Utils.debug("Push use google service");
                return "1";
            }
        }
        //如果不支持华为，默认也用华为了
        Utils.debug("Push in China 默认用华为");
        // This return is reached when the code is "0086" or Play Services is unavailable, and it
        // gives the same ID as the second device check.
        return "6";
    }


    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Only a zero result counts as available.
        return resultCode == 0;
    }

    private String doRequestCountryCodeByIP() {
        CountryCodeResult result = netHandler.getForCountryCodeResult();
        // A null result and a null code both become an empty string, so the caller can call equals
        // on the value.
        if (null == result) {
            return "";
        }
        if(null == result.countryCode){
            return "";
        }
        return result.countryCode;
    }

    @Override
    public void updateToken() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateToken_();
            }
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    //需要传到server
    void updateToken_() {

        IPushService pushService = PushServiceFactory.getPushService(config.getPushProvider(), context.getApplicationContext());
        if (pushService == null) {
            return;
        }

        String token = pushService.getToken();
        String provider = config.getPushProvider();
        // An upload needs a non-empty token, a pending flag and a non-empty session ID; otherwise
        // the flag is left as it is, and a later init or token change tries again.
        if (!TextUtils.isEmpty(token) && !config.getTokenUploaded()
                && !TextUtils.isEmpty(config.getSessionId())) {

            // The token is read from the service again and joined to the SDK's push config name
            // with "@", for example "abc@name".
            token = String.format("%s@%s", pushService.getToken(), CGSDKClientImpl.getInternalInstance().getPushConfigName());
            Utils.debug("uploadPushToken : " + provider);
            BaseResult result = netHandler.postForTokenUpdateResult(token, provider);
            if (null == result) {
                Utils.debug("uploadPushToken result is null");
                return;
            }
            Utils.debug("uploadPushToken result : " + result.toString());
            if (result != null &&
                    result.getResultCode() == 2000) {
                config.setTokenUploaded(true);
            }
        }
    }


    @Override
    public void startPushService() {

        Utils.debug("Push start push service");
        IPushService pushService = PushServiceFactory.getPushService(config.getPushProvider(), context.getApplicationContext());
        if (pushService != null) {
            pushService.startService(context);
            // A token is requested only while the uploaded flag is false.
            if (!config.getTokenUploaded()) {
                pushService.requestToken(context);
            }
        }
    }

}
