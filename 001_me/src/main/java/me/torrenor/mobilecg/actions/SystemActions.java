/*
 * Runs system tasks off the UI thread: each public instance method posts its underscore-suffixed
 * worker to BackgroundExecutor on a calculation or network thread, and the worker calls network,
 * config and file helpers before reporting through the view proxy. Server discovery stores file
 * and TCP server lists in config, copies the file servers into the Constant upload URLs, then logs
 * into the TCP message server. The media config check compares a version string with the stored
 * one and refetches, rescheduling failed fetches with the shared count field. Instances come only
 * from getInstance_, which wires the dependencies in a fixed order.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.galvanix.proxy.JsonProxy;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.PhoneHandler;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IPhoneHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.AvailableServerResult;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;
import me.torrenor.mobilecg.net.protocol.MediaLibConfig;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.IUtils;
import me.torrenor.mobilecg.viewinterfaces.ISystemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class , all function all running in background thread.
 */
public class SystemActions implements ISystemActions{
    IPhoneHandler phoneHandler;

    INetHandler netHandler;

    IDevice device;

    IFileHandler fileHandler;

    IFile fileUtils;

    ImageUtils imageUtils;

    IUtils utils;

    ICamera camerHandler;

    ISystemView view;

    /**
     * Shared retry counter for readConfig; a forced read resets it to 0, and each failed fetch
     * raises it before scheduling a delayed retry.
     */
    private int count = 0;

    IMService imService ;

    IConfig config;

    INetwork network;
    private Context context_;

    /**
     * Raw view object given by the caller; results reach it only through the ISystemView proxy
     * built in init_.
     */
    private Object view_;


    /**
     * Private, so getInstance_ is the only way in, and each call builds a fresh instance with its
     * own count and proxy.
     */
    private SystemActions(Context context,Object view) {
        super();
        context_ = context;
        view_ = view;
        init_();
    }

    public static SystemActions getInstance_(Context context,Object view) {
        return new SystemActions(context,view);
    }

    /**
     * The view proxy is created last, after all helpers, so no worker can report through an unset
     * view once construction returns.
     */
    private void init_() {
        imService = IMService.getInstance_(context_);
        imageUtils = ImageUtils.getInstance_(context_);
        phoneHandler =  PhoneHandler.getInstance_(context_);
        utils = UtilsImpl.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // The plain NetHandler is replaced, so every netHandler call in this class goes through
        // the proxy returned by NetHandlerRetryInvocationHandler.newInstance.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        camerHandler = CameraHandler.getInstance_(context_);
        init();

        view = (ISystemView) ReflectInterfaceProxy.newInstance(ISystemView.class,view_);
    }

    void init() {
        config = ConfigHandler.getInstance_(context_);
        device =Device.getInstance(context_);
        network = NetworkUtils.getInstance(context_);
        fileUtils = FileUtils.getInstance_(context_);
        fileHandler = FileHandler.getInstance_(context_);
    }

    public void deleteFile(final String filepath){
        BackgroundExecutor.execute(()->deleteFile_(filepath), BackgroundExecutor.ThreadType.CALCULATION);
    }
    /**
     * Null paths (per Utils.isNull) and paths with no file on disk are skipped silently.
     */
    void deleteFile_(String filepath){
        if(!Utils.isNull(filepath) && new File(filepath).exists()){

            fileUtils.deleteFile(filepath);
        }
    }

    public void doGetServerUrl(String langCountry,String regionCode){
        BackgroundExecutor.execute(()->doGetServerUrl_(langCountry,regionCode), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * When the server lookup returns null, login still runs using whatever TCP server list is
     * already stored in config.
     */
    void doGetServerUrl_(String langCountry,String regionCode){
        Utils.debugFormat("FileServer getServerUrl");
        AvailableServerResult result = netHandler.getForAvailableServersResult();
        if(null == result){
            Utils.debugFormat("FileServer getServerUrl return null");
            doLoginToTcpServer(langCountry,regionCode);
            return;
        }

        JSONArray fileServer = null;
        JSONArray tcpServer = null;
        // Fresh server lists win; an empty or missing list falls back to the stored config string,
        // and if that fails to parse the array stays null.
        if(result.fileServers!=null && result.fileServers.length!=0){
            fileServer = new JSONArray(Arrays.asList(result.fileServers));
        }else{
            try {
                fileServer = new JSONArray(config.getFileServer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(result.tcpServers!=null && result.tcpServers.length!=0){
            tcpServer = new JSONArray(Arrays.asList(result.tcpServers));
        }else{
            try {
                tcpServer =  new JSONArray(config.getTcpServer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Config is written only when both lists exist, so one side is never saved without the
        // other; the update time marks that save.
        if(fileServer != null && tcpServer != null) {
            config.setFileServer(fileServer.toString());
            config.setTcpServer(tcpServer.toString());
            config.setServerUpdateTime(System.currentTimeMillis());
        }
        // This only posts the read to a calculation thread, so the Constant URLs may not yet be
        // updated when the login below runs.
        readFileServerConfig();

        doLoginToTcpServer(langCountry,regionCode);
    }

    public void readFileServerConfig(){
        BackgroundExecutor.execute(()->readFileServerConfig_(), BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Entry 0 becomes the main upload URL and entry 1 the backup; for ["a","b"] main is a and
     * backup is b, with one entry the backup keeps its old value, and parse errors leave both
     * unchanged.
     */
    void readFileServerConfig_(){
        JSONArray fileServer = null;
        try {
            fileServer = new JSONArray(config.getFileServer());
            if(fileServer != null && fileServer.length() > 0) {
                try {
                    Constant.setServerUrlUpload(fileServer.getString(0));

                    if (fileServer.length() > 1) {
                        Constant.setServerUrlUploadBack(fileServer.getString(1));
                    }
                    Utils.debugFormat("FileServer main: %s  back: %s", Constant.getServerUrlUpload(), Constant.getServerUrlUploadBack());
                } catch (JSONException e) {

                }
            }
        } catch (JSONException e) {

        }


    }


    public void loginToTcpServer(String langCountry,String regionCode){
        BackgroundExecutor.execute(()->loginToTcpServer_(langCountry,regionCode), BackgroundExecutor.ThreadType.NETWORK);
    }

    void loginToTcpServer_(String langCountry,String regionCode){
        doLoginToTcpServer(langCountry,regionCode);
    }

    /**
     * Keys are set before logging in; the TCP server value passed is the stored JSON array string,
     * and a failed login notifies the SDK with false and code 1106.
     */
    private void doLoginToTcpServer(String langCountry,String regionCode){

        imService.setUserKey(config.getPublicKey(), config.getPrivateKey());
        Utils.debugFormat("[cgtest] doLoginToTcpServer uid: %s tcpserver: %s, country: %s regionCode: %s", config.getUid(), config.getTcpServer(), langCountry, regionCode);

        boolean result = imService.loginToMessageServer(config.getUid(), config.getSessionId(), config.getTcpServer(),langCountry,regionCode);
        Utils.debug("login direct result : " + result);
        if(!result){
            CGSDKClientImpl.getInternalInstance().notifyTcpLogin(false, 1106);
        }
    }

    public void getDeviceTraversing(String deviceId){
        BackgroundExecutor.execute(()->getDeviceTraversing_(deviceId), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Forwards whatever netHandler returns to the view without checking it.
     */
    void getDeviceTraversing_(String deviceId){
        DeviceTraversingResult result = netHandler.getDeviceTraversing(deviceId);

        view.getDeviceTraversingResp(result);
    }

    public void getSettingConfig(int requestType){
        BackgroundExecutor.execute(()->getSettingConfig_(requestType), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Offline, or on any exception while parsing (including missing keys), the view gets null type
     * and null extras; for {"type":"x","extras":{"a":"1"}} it gets type x and extras {a=1}.
     */
    void getSettingConfig_(int requestType){
        if(!network.isNetworkAvailable()) {
            view.showPermissionSetting(requestType,null,null);
            return ;
        }
        String rlt = netHandler.getSettingConfig(Build.BRAND.toLowerCase(Locale.US), Build.MODEL.toLowerCase(Locale.US), Utils.getSubVersion());
        try {
            Utils.debug("PermissionSetting " + rlt);
            JSONObject jsonObject = new JSONObject(rlt);
            String type = jsonObject.getString("type");
            Map<String,String> extras = new HashMap<>();
            JSONObject jsonExtras = jsonObject.getJSONObject("extras");
            JSONArray extraNames = jsonExtras.names();
            // names() gives null for an empty extras object, which leaves the map empty rather
            // than failing.
            if (extraNames != null) {
                for (int i=0; i<extraNames.length(); i++){
                    String name = extraNames.getString(i);
                       extras.put(name,jsonExtras.getString(name));
                }
            }
            view.showPermissionSetting(requestType,type,extras);
        } catch (Exception e) {
            e.printStackTrace();

            view.showPermissionSetting(requestType,null,null);
        }
    }

    public void checkConfigUpdate(){
        BackgroundExecutor.execute(()->checkConfigUpdate_(), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * The version string comes from a host lookup; it is saved only when the forced readConfig
     * succeeds at once, so a success on a delayed retry does not store it and the next check
     * fetches again.
     */
    void checkConfigUpdate_(){
        try {
            String newConfigVersion = utils.getServerIPByHost("android_config_update.appconfig.example");
            Utils.debug("Check config update :"+newConfigVersion);
            if (newConfigVersion != null) {
                String oldConfigVersion = config.getUpdateConfigVersion();
                if (!newConfigVersion.equals(oldConfigVersion)) {
                    Utils.debug("Check config update,need update");
                    if(readConfig(true)) {
                        config.setUpdateConfigVersion(newConfigVersion);
                    }
                }
            }
        }catch (Exception e){
            Utils.debugFormat("checkConfigUpdate exception: %s",e.getMessage());
            e.printStackTrace();
        }
    }
    public void updateLocale(Locale locale){
        BackgroundExecutor.execute(()->updateLocale_(locale), BackgroundExecutor.ThreadType.NETWORK);
    }
    /**
     * Only result code 2000 counts as success; it clears the locale-changed flag and requests a
     * secretary update before reporting true.
     */
    void updateLocale_(Locale locale){
        if(!network.isNetworkAvailable()) {
            view.updateLocaleResp(false);
            return;
        }
        BaseResult baseResult = netHandler.updateLocale(locale);
        if(null != baseResult && baseResult.getResultCode() == 2000){
            Utils.debug("updateLocale success");
            config.setLanguageLocaleChanged(false);
            config.setNeedUpdateSecretary(true);
            view.updateLocaleResp(true);
        }else{
            Utils.debug("updateLocale fail");
            view.updateLocaleResp(false);
        }
    }

    /**
     * Returns true only on an immediate 2000 result; the CPU level from local config overwrites
     * the server value before serializing, and the broadcast fires only when the serialized config
     * differs from the stored one.
     */
    private boolean readConfig(boolean isForce){
        if(isForce){
            count=0;
        }
        MediaLibConfig mediaLibConfig = netHandler.getMediaLibConfig(Build.DEVICE,Build.MODEL,Build.MANUFACTURER);
        if(mediaLibConfig != null && mediaLibConfig.getResultCode()==2000){
            mediaLibConfig.getSetting().setCpuLevel(config.getCpuCapacity());
            String newConfig = JsonProxy.toJson(mediaLibConfig.getSetting());
            Utils.debug("Check config get config： "+newConfig);
            if(!config.getUpdateConfig().equals(newConfig)){
                config.setUpdateConfig(newConfig);
                LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("voip.config.changed"));

            }
            return true;
        }else{
            Utils.debug("Check config get config but server is error");
            // Starting from 0, failures take count to 1, 2, 3 and then 4, scheduling a retry each
            // time; at 4 the check fails, so a forced read gets at most four delayed retries.
            if(count<=3) {
                count++;
                delayToGetMediaConfig();
            }
        }
        return false;
    }

    void delayToGetMediaConfig() {
        // Retries run on a network thread after 2000 ms with isForce false, so count keeps growing
        // instead of resetting.
        BackgroundExecutor.execute(() -> readConfig(false),2000L, BackgroundExecutor.ThreadType.NETWORK);

    }

}
