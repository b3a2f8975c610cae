/*
 * Runs the app's system-level background jobs and reports their results to a view. Each public
 * method queues an underscore-suffixed worker on BackgroundExecutor, on a network or calculation
 * thread. The worker calls the net handler, keeps results in the config store and answers through
 * the proxied view. Server discovery chains three steps: stored or fetched file and TCP server
 * lists, upload URLs copied into Constant, then login to the message server. The config-update
 * check re-reads the media config, and the shared `count` field limits delayed retries.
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
import me.torrenor.mobilecg.handler.FileHandler;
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

public class SystemActions implements ISystemActions {

    /**
     * These collaborators are filled only by init_ and init, each from the same context.
     */
    IFileHandler fileHandler;
    INetHandler netHandler;
    IPhoneHandler phoneHandler;
    ImageUtils imageUtils;
    ICamera camerHandler;
    IUtils utils;
    IDevice device;
    INetwork network;
    IConfig config;
    ISystemView view;
    IFile fileUtils;
    IMService imService;
    private Context context_;

    /**
     * Raw view object; its calls are reached only through the `view` wrapper built in init_.
     */
    private Object view_;

    /**
     * Failed media-config reads counted since the last forced read; readConfig resets it and uses
     * it to limit delayed retries.
     */
    private int count = 0;

    /**
     * Private, so instances come only from getInstance_, which creates a new one on every call
     * rather than sharing one.
     */
    private SystemActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static SystemActions getInstance_(Context context, Object view) {
        return new SystemActions(context, view);
    }

    private void init_() {
        imService = IMService.getInstance_(context_);
        imageUtils = ImageUtils.getInstance_(context_);
        phoneHandler = PhoneHandler.getInstance_(context_);
        utils = UtilsImpl.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);

        // Proxy netHandler
        netHandler = (INetHandler)NetHandlerRetryInvocationHandler.newInstance(netHandler);

        camerHandler = CameraHandler.getInstance_(context_);

        init();
        // view_ is a plain Object, so it is adapted to ISystemView through ReflectInterfaceProxy;
        // every view callback below uses this wrapper.
        view = (ISystemView)ReflectInterfaceProxy.newInstance(ISystemView.class, view_);
    }

    void init() {
        config = ConfigHandler.getInstance_(context_);
        device = Device.getInstance(context_);
        network = NetworkUtils.getInstance(context_);
        fileUtils = FileUtils.getInstance_(context_);
        fileHandler = FileHandler.getInstance_(context_);
    }

    /**
     * Public methods only queue work and return at once; results arrive later through the view or
     * the config store.
     */
    public void deleteFile(final String filepath) {
        BackgroundExecutor.execute(() -> deleteFile_(filepath), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void deleteFile_(final String filepath) {
        // A null path or a file that does not exist does nothing; the actual delete is left to
        // fileUtils.
        if (!Utils.isNull(filepath)) {
            File file = new File(filepath);
            if (file.exists()) {
                fileUtils.deleteFile(filepath);
            }
        }
    }

    public void doGetServerUrl(final String langCountry, final String regionCode) {
        BackgroundExecutor.execute(() -> doGetServerUrl_(langCountry, regionCode), BackgroundExecutor.ThreadType.NETWORK);
    }

    void doGetServerUrl_(final String langCountry, final String regionCode) {
        Utils.debugFormat("FileServer getServerUrl");
        AvailableServerResult result = netHandler.getForAvailableServersResult();
        // With no server answer, login still proceeds using the server lists already kept in
        // config.
        if (null == result) {
            Utils.debugFormat("FileServer getServerUrl return null");
            doLoginToTcpServer(langCountry, regionCode);
            return;

        }

        JSONArray fileServer = null;
        JSONArray tcpServer = null;

        // A fetched list is used only when it is non-null and non-empty; for example, an empty
        // fileServers array falls back to re-parsing config.getFileServer().
        if (result.fileServers != null && (result.fileServers == null || result
                .fileServers.length != 0)) {
            fileServer = new JSONArray(Arrays.asList(result.fileServers));
        }
        else {
            try {
                // If the stored string is not valid JSON, the exception is printed, fileServer
                // stays null and the save step below is skipped.
                fileServer = new JSONArray(config.getFileServer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (result.tcpServers != null && (result.tcpServers == null || result
                .tcpServers.length != 0)) {
            tcpServer = new JSONArray(Arrays.asList(result.tcpServers));
        }
        else {

            try {
                tcpServer = new JSONArray(config.getTcpServer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both lists must be present before either is saved, so the file and TCP lists and their
        // update time are written together.
        if (fileServer != null && tcpServer != null) {
            config.setFileServer(fileServer.toString());
            config.setTcpServer(tcpServer.toString());
            config.setServerUpdateTime(System.currentTimeMillis());
        }

        // This only queues the Constant update on a calculation thread, so the login on the next
        // line does not wait for it.
        readFileServerConfig();
        doLoginToTcpServer(langCountry, regionCode);

    }


    public void readFileServerConfig() {
        BackgroundExecutor.execute(() -> readFileServerConfig_(), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void readFileServerConfig_() {
        JSONArray fileServer = null;
        try {
            // Entry 0 becomes the main upload URL and entry 1 the backup; for ["a","b","c"], "a"
            // is main, "b" is backup and "c" is ignored. An empty array or a parse error leaves
            // Constant unchanged.
            fileServer = new JSONArray(config.getFileServer());
            if (fileServer != null && fileServer.length() > 0) {
                try {
                    Constant.setServerUrlUpload(fileServer.getString(0));
                    if (fileServer.length() > 1) {
                        Constant.setServerUrlUploadBack(fileServer.getString(1));
                    }
                    Utils.debugFormat("FileServer main: %s,back: %s", Constant.getServerUrlUpload(),
                            Constant.getServerUrlUploadBack());
                } catch (JSONException e) {
                }
            }

        } catch (JSONException e) {
        }
    }

    public void loginToTcpServer(final String langCountry, final String regionCode) {
        BackgroundExecutor.execute(() -> loginToTcpServer_(langCountry, regionCode), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * doGetServerUrl_ calls doLoginToTcpServer directly because it is already running on a network
     * thread.
     */
    void loginToTcpServer_(final String langCountry, final String regionCode) {
        doLoginToTcpServer(langCountry, regionCode);
    }

    private void doLoginToTcpServer(String langCountry, String regionCode) {
        // Keys are set on imService before the login call, which then gets the uid, session and
        // stored TCP server list.
        imService.setUserKey(config.getPublicKey(), config.getPrivateKey());
        Utils.debugFormat("[cgtest] doLoginToTcpServer uid: %s tcpserver: %s, country: %s regionCode: %s", config.getUid(), config.getTcpServer(),langCountry, regionCode);
        boolean result = imService.loginToMessageServer(config.getUid(), config.getSessionId(), config.getTcpServer(),langCountry, regionCode);
        // The login result is only logged; no caller or view receives it.
        Utils.debug("login direct result : " + result);
    }

    public void getDeviceTraversing(final String deviceId) {
        BackgroundExecutor.execute(() -> getDeviceTraversing_(deviceId), BackgroundExecutor.ThreadType.NETWORK);
    }

    void getDeviceTraversing_(final String deviceId) {
        DeviceTraversingResult result = netHandler.getDeviceTraversing(deviceId);
        // The traversing result goes to the view as returned, null included.
        view.getDeviceTraversingResp(result);
    }

    public void getSettingConfig(final int requestType) {
        BackgroundExecutor.execute(() -> getSettingConfig_(requestType), BackgroundExecutor.ThreadType.NETWORK);
    }

    void getSettingConfig_(final int requestType) {
        // Offline, the view gets null type and extras without any request being made.
        if (!network.isNetworkAvailable()) {
            view.showPermissionSetting(requestType, null, null);
            return;
        }
        // Brand and model are lowercased with Locale.US so the strings sent do not depend on the
        // device's locale rules.
        String rlt = netHandler.getSettingConfig(Build.BRAND.toLowerCase(Locale.US), Build.MODEL.toLowerCase(Locale.US), Utils.getSubVersion());
        try {
            Utils.debug("PermissionSetting " + rlt);
            JSONObject jsonObject = new JSONObject(rlt);
            // A missing "type" or "extras" throws JSONException; the catch below then sends null
            // type and extras, the same as when offline.
            String type = jsonObject.getString("type");
            Map<String, String> extras = new HashMap<>();
            JSONObject jsonExtras = jsonObject.getJSONObject("extras");
            JSONArray extraNames = jsonExtras.names();
            if (extraNames != null) {
                for (int i = 0; i < extraNames.length(); i++) {
                    String name = extraNames.getString(i);
                    // Values are read with getString, so every extra reaches the view as a string.
                    extras.put(name, jsonExtras.getString(name));
                }
            }

            view.showPermissionSetting(requestType, type, extras);
        } catch (Exception e) {
            e.printStackTrace();
            view.showPermissionSetting(requestType, null, null);
        }

    }

    public void checkConfigUpdate() {
        BackgroundExecutor.execute(() -> checkConfigUpdate_(), BackgroundExecutor.ThreadType.NETWORK);
    }

    void checkConfigUpdate_() {
        try {
            // The resolved address of this host serves as the config version
            String newConfigVersion = utils.getServerIPByHost("android_config_update.example");
            Utils.debug("Check config update :" + newConfigVersion);

            // A null address skips the check; the stored version changes only after readConfig
            // succeeds, so a failed fetch is tried again on the next check.
            if (newConfigVersion != null) {
                String oldConfigVersion = config.getUpdateConfigVersion();
                if (!newConfigVersion.equals(oldConfigVersion)) {
                    Utils.debug("Check config update,need update");
                    boolean result = readConfig(true);
                    if (result) {
                        config.setUpdateConfigVersion(newConfigVersion);
                    }

                }
            }

        } catch (Exception e) {
            Utils.debugFormat("checkConfigUpdate exception: %s", e.getMessage());
            e.printStackTrace();
        }
    }


    public void updateLocale(final Locale l) {
        BackgroundExecutor.execute(() -> updateLocale_(l), BackgroundExecutor.ThreadType.NETWORK);
    }

    void updateLocale_(final Locale l) {
        if (!network.isNetworkAvailable()) {
            view.updateLocaleResp(false);
            return;
        }

        BaseResult baseResult = netHandler.updateLocale(l);

        // Only result code 2000 counts as success; that is when the locale-changed flag is cleared
        // and a secretary update is requested.
        if (null != baseResult && baseResult.getResultCode() == 2000) {
            Utils.debug("updateLocale success");
            config.setLanguageLocaleChanged(false);
            config.setNeedUpdateSecretary(true);

            view.updateLocaleResp(true);

        } else {
            Utils.debug("updateLocale fail");

            view.updateLocaleResp(false);
        }
    }

    private boolean readConfig(boolean isForce) {

        if (isForce) {
            // A forced read starts a fresh retry budget; delayed retries pass false and so keep
            // counting.
            count = 0;
        }

        MediaLibConfig mediaLibConfig = netHandler.getMediaLibConfig(Build.DEVICE, Build.MODEL, Build.MANUFACTURER);

        if (mediaLibConfig != null && mediaLibConfig.getResultCode() == 2000) {
            // The local CPU capacity overwrites the server's value before serialization, so the
            // string compared below includes it.
            mediaLibConfig.getSetting().setCpuLevel(config.getCpuCapacity());
            String newConfig = JsonProxy.toJson(mediaLibConfig.getSetting());
            Utils.debug("Check config get config： " + newConfig);
            // The broadcast fires only when the serialized setting differs from the stored one, so
            // an unchanged config sends nothing.
            if (!config.getUpdateConfig().equals(newConfig)) {
                /*Notify audio/video config changed*/
                config.setUpdateConfig(newConfig);
                LocalBroadcastManager.getInstance(context_).sendBroadcast(new Intent("voip.config.changed"));
            }
            return true;

        } else {

            Utils.debug("Check config get config but server is error");
            // Retries are scheduled while count is 0 to 3. A forced read that keeps failing moves
            // count from 0 to 4 across four delayed retries, and the fourth retry's failure
            // schedules nothing more.
            if (count <= 3) {
                count++;
                delayToGetMediaConfig();
            }
            return false;
        }
    }


    void delayToGetMediaConfig() {
        // Each retry runs after 2000 ms on a network thread; its boolean result is dropped, so a
        // retry that succeeds does not set the config version.
        BackgroundExecutor.execute(() -> readConfig(false), 2000L, BackgroundExecutor.ThreadType.NETWORK);
    }
}
