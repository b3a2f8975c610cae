/*
 * Picks the server base URL for requests by switching between a main and a backup host, and
 * resolves both hosts' IPs in the background. A single process-wide instance is created on first
 * use; creation loads the config, builds the starting URLs from the stored server values and then
 * starts IP caching. Caching writes any resolved IPs into the config and sends a local broadcast
 * when the main host does not resolve. getHostUrl and getUploadUrl always build URLs from host
 * names, with the choice set by switchHost.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import me.torrenor.mobilecg.actions.interfaces.IHost;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IUtils;

public class HostAction implements IHost {

    IUtils utils;
    public IConfig config;

    /**
     * Starts on the main server; each switchHost call toggles between main and back.
     */
    private boolean currentUseMainServer = true;
    private String mainServerUrl;
    private String backServerUrl;

    /**
     * isCaching is guarded by cachingLock so that only one resolution runs at a time.
     */
    private boolean isCaching = false;
    private Object cachingLock = new Object();

    /**
     * Starts true, so callers see success until the first caching run finishes.
     */
    private boolean cacheIpSuccess = true;

    Context context;
    private Context context_;
    private static HostAction instance_;

    private HostAction(Context context) {
        context_ = context.getApplicationContext();
    }

    /**
     * The synchronized method and null check make sure only one instance is created even when
     * several threads race on first use.
     */
    public static synchronized HostAction newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new HostAction(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        utils = UtilsImpl.getInstance_(context_);
        afterInject();
    }

    /**
     * Skips locking when an instance already exists and falls back to the synchronized path
     * otherwise.
     */
    public static HostAction getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public void afterInject() {
        init();
        mainServerUrl = getServerUrl(config.getMainServer(), Constant.getServerUrlName());
        backServerUrl = getServerUrl(config.getBackServer(), Constant.getServerUrlNameBack());
        Utils.debugFormat("HostAction is using main:%s back:%s", mainServerUrl, backServerUrl);
        cacheHostIP();
    }

    private void init() {
        config = ConfigHandler.getInstance_(context);
    }



    @Override
    public void switchHost() {
        currentUseMainServer = !currentUseMainServer;
        Utils.debugFormat("HostAction Switch server to " + (currentUseMainServer ? "main":"back"));
    }

    @Override
    public void cacheHostIP() {
        BackgroundExecutor.execute(() -> cacheHostIP_(), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void cacheHostIP_() {
        // Checks and sets the flag under the lock, so a second call made while a run is active
        // returns at once instead of resolving again.
        synchronized (cachingLock) {
            if (isCaching) {
                Utils.debug("HostAction is caching, return");
                return;
            }
            isCaching = true;
        }
        Utils.debug("HostAction cache host ip");
        String mainServerIP = utils.getServerIPByHost(Constant.getServerUrlName());
        String backServerIP = utils.getServerIPByHost(Constant.getServerUrlNameBack());
        if(!TextUtils.isEmpty(mainServerIP)){
            config.setMainServer(mainServerIP);
            cacheIpSuccess = true;
        }
        if(!TextUtils.isEmpty(backServerIP)){
            config.setBackServer(backServerIP);
            cacheIpSuccess = true;
        }


        // Replaces both earlier assignments: success depends only on the main IP, so a resolved
        // back IP with no main IP still counts as failure.
        cacheIpSuccess = !TextUtils.isEmpty(mainServerIP);

        if(!cacheIpSuccess){
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.torrenor.open_network_is_local"));
        }
        Utils.debugFormat("HostAction caching main:%s back:%s", mainServerIP, backServerIP);
        mainServerUrl = getServerUrl(mainServerIP, Constant.getServerUrlName());
        backServerUrl = getServerUrl(backServerIP, Constant.getServerUrlNameBack());
        isCaching = false;
    }

    private String getServerUrl(String ip, String host) {
        if (TextUtils.isEmpty(ip)) {
            return getSchema(host) + host;
        }
        return getSchema(ip) + ip;
    }

    /**
     * Values that already start with "http" get no prefix, so full URLs pass through unchanged.
     */
    private String getSchema(String host) {
        if (host.startsWith("http")) {
            return "";
        }
        return config.isUseHttps() ? Constant.getPrefixDefault() : "http://";
    }

    @Override
    public void changeToHttp() {

    }

    @Override
    public String getHostUrl() {
        // Passing a null ip means the cached IPs are never used here; only the main/back toggle
        // decides the URL.
        String server = null;
        if (currentUseMainServer) {
            server = getServerUrl(null, Constant.getServerUrlName());
        } else {
            server = getServerUrl(null, Constant.getServerUrlNameBack());
        }
        Utils.debugFormat("HostAction Use back server:%s", server);
        return server;
    }

    @Override
    public String getUploadUrl(boolean useMainUploadServer) {
        if (useMainUploadServer) {
            return getServerUrl(null, Constant.getServerUrlUpload());
        }
        return getServerUrl(null, Constant.getServerUrlUploadBack());
    }

    public IUtils getUtils() {
        return utils;
    }

    public HostAction setUtils(IUtils utils) {
        this.utils = utils;
        return this;
    }

    @Override
    public boolean cacheIpSuccess(){return cacheIpSuccess;}
}
