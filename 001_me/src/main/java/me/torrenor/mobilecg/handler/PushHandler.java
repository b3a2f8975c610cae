/*
 * Chooses a push-notification provider, keeps its token in config and uploads that token to the
 * server. initPushProvider picks a provider code on a background thread from vendor checks, an
 * IP-based country lookup and Play services availability. It resets the uploaded flag when the
 * provider changes, then starts the service, which requests a token while none is marked uploaded.
 * updateToken(provider, token) stores a changed token and queues the upload on a network thread,
 * and config is marked uploaded only on result code 2000. The push provider and the tokenUploaded
 * flag in config are the state linking these steps.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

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

    private Context context_;
    private PushHandler(Context context) {
        context_ = context;
        init_();
    }

    public static PushHandler getInstance_(Context context) {
        return new PushHandler(context);
    }

    private void init_() {
        netHandler = NetHandler.getInstance_(context_);
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        config = ConfigHandler.getInstance_(context_);
        utils = UtilsImpl.getInstance_(context_);
    }

    INetHandler netHandler;
    IConfig config;
    IUtils utils;

    @Override
    public void updateToken(String provider, String token) {
        String oldProvider = config.getPushProvider();
        // The new token is compared with the token of the provider already stored in config, not
        // the provider passed in. config's provider is not changed here, so the upload below still
        // uses config.getPushProvider().
        IPushService pushService = PushServiceFactory.getPushService(oldProvider, context_.getApplicationContext());
        Utils.debug("Push update token " + (pushService == null ? null : pushService.getName()) + " " + token);
        if (pushService == null || !pushService.getToken().equals(token)) {
            PushServiceFactory.getPushService(provider, context_.getApplicationContext()).setToken(token);
            // 新 token 需要重新上传
            config.setTokenUploaded(false);
            updateToken();
        }
    }

    @Override
    public void initPushProvider() {
        BackgroundExecutor.execute(()->{
            initPushProvider_();
        }, BackgroundExecutor.ThreadType.CALCULATION);
    }

    void initPushProvider_(){
        Utils.debug("Push init push provider");
        // Runs on the calculation thread because getProvider may block on a network call for the
        // country code.
        String provider = getProvider();
        Utils.debug("Push use push "+provider);
        // Re-registers when the chosen provider differs from the stored one or the last upload was
        // never confirmed.
        if (!provider.equals(config.getPushProvider()) || !config.getTokenUploaded()) {
            config.setPushProvider(provider);
            config.setTokenUploaded(false);
            Utils.debug("Push provider changed ");
            updateToken();
        }
        startPushService();
    }

    // "7" = Xiaomi, "6" = Huawei, "1" = Google
    private String getProvider(){
        // Vendor checks come first. Otherwise a failed lookup returns "", which is not "0086", so
        // Play services is still tried; every path that does not return earlier ends with "6".
        if(utils.isXiaomiPhone()){
            return "7";
        }
        if(utils.isHuaweiPhone()){
            return "6";
        }
        String countryCode = doRequestCountryCodeByIP();
        boolean isChina = countryCode.equals("0086");
        if(!isChina){
            Utils.debug("Push not in China");
            if(checkPlayServices(context_)) {
                Utils.debug("Push use google service");
                return "1";
            }
        }
        Utils.debug("Push in China 默认用华为");
        return "6";
    }

    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // 0 is ConnectionResult.SUCCESS, meaning Play services is available and usable.
        if (resultCode == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "" rather than null for a missing result or field, so the equals call in getProvider
     * always has a string.
     */
    private String doRequestCountryCodeByIP() {
        CountryCodeResult result = netHandler.getForCountryCodeResult();
        if (null == result) {
            return "";
        }

        if( null == result.countryCode)
        {
            return "";
        }
        return result.countryCode;
    }

    @Override
    public void updateToken() {
        BackgroundExecutor.execute(()->{
            updateToken_();
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    void updateToken_(){
        IPushService pushService = PushServiceFactory.getPushService(config.getPushProvider(), context_.getApplicationContext());
        if(pushService==null)
            return;
        String tokens = pushService.getToken();
        String provider = config.getPushProvider();
        // Uploading needs a non-empty token, tokenUploaded still false and a non-empty session id.
        // Otherwise nothing is sent and the flag is left alone, so a later call tries again. The
        // value sent is "token@pushConfigName".
        if (!TextUtils.isEmpty(tokens) && !config.getTokenUploaded() && !TextUtils.isEmpty(config.getSessionId())) {
            tokens = String.format("%s@%s", pushService.getToken(), CGSDKClientImpl.getInternalInstance().getPushConfigName());
            Utils.debug("uploadPushToken : " + tokens + ", " + provider);
            BaseResult result = netHandler.postForTokenUpdateResult(tokens, provider);
            if (null == result) {
                Utils.debug("uploadPushToken result is null");
                return;
            }
            Utils.debug("uploadPushToken result : " + result.toString());

            // Only code 2000 marks success. A null or any other result leaves the flag false, so
            // the next initPushProvider_ uploads again.
            if (result != null && result.getResultCode() == 2000) {
                config.setTokenUploaded(true);
            }
        }
    }

    @Override
    public void startPushService() {
        Utils.debug("Push start push service");
        IPushService pushService = PushServiceFactory.getPushService(config.getPushProvider(), context_.getApplicationContext());
        if(pushService!=null){
            pushService.startService(context_);
            // A token is requested only while the current one is not confirmed as uploaded.
            if(!config.getTokenUploaded()){
                pushService.requestToken(context_);
            }
        }
    }

    @Override
    public void clearNotification() {
        // Always clears through MiPushClient, whichever provider was chosen.
        MiPushClient.clearNotification(context_);
    }

}
