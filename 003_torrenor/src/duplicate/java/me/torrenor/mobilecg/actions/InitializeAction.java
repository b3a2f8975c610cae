/*
 * Runs the app's startup steps for one context. The collaborators come from their getInstance_
 * factories, and the network handler is wrapped in a retry proxy before any use.
 * initializeAfterInject then does these steps in order: it queues the emoji check, passes the
 * stored session and phone code to the network handler, sets the IM service's encryption flag and
 * local IP, records the CPU level, trims the debug log, loads emoji and queues the server fetch of
 * beauty settings. A static lock and flag, shared by every instance, keep emoji unzips from
 * running two at a time.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.actions.interfaces.IInitializeAction;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.PhoneHandler;
import me.torrenor.mobilecg.handler.TemplateHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IPhoneHandler;
import me.torrenor.mobilecg.handler.interfaces.ITemplateData;
import me.torrenor.mobilecg.model.BeautySetup;
import me.torrenor.mobilecg.model.CommonResult;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.ZipUtils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;

public class InitializeAction implements IInitializeAction {
    private Context context_;

    ITemplateData templateHandler;

    IFaceUtils faceUtils;

    IFile fileUtils;

    IFileHandler mFileHandler;

    IDevice mDevice;

    IDBHandler dbHandler;

    IMService mIMService;

    IPhoneHandler mPhoneHandler;

    ILanguageUtils languageUtils;

    IImageUtils imageUtils;

    INetHandler netHandler;

    INetwork network;

    IConfig config;

    /**
     * Private, so objects come only from getInstance_. Every collaborator is resolved here, before
     * any method can use a field.
     */
    private InitializeAction(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new object on every call and caches nothing, so only the static emoji guard is
     * shared between instances.
     */
    public static InitializeAction getInstance_(Context context) {
        return new InitializeAction(context);
    }

    private void init_() {
        templateHandler = TemplateHandler.getInstance_(context_);
        faceUtils = FaceUtils.getInstance_(context_);
        fileUtils = FileUtils.getInstance_(context_);
        mFileHandler = FileHandler.getInstance_(context_);
        mDevice = Device.getInstance(context_);
        dbHandler = DBHandler.getInstance_(context_);
        mIMService = IMService.getInstance_(context_);
        mPhoneHandler = PhoneHandler.getInstance_(context_);
        languageUtils = LanguageUtils.getInstance_(context_);
        imageUtils = ImageUtils.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // Swaps the plain handler for a proxy from NetHandlerRetryInvocationHandler, so every
        // later netHandler call, init included, goes through it. It must follow the line above,
        // which supplies the object being wrapped.
        netHandler = (INetHandler)NetHandlerRetryInvocationHandler.newInstance(netHandler);
        network = NetworkUtils.getInstance(context_);
        config = ConfigHandler.getInstance_(context_);
    }

    @Override
    public void initializeAfterInject() {
        checkEmoji();

        String session = config.getSessionId();
        String phoneCode = config.getPhoneCode();

        // Runs before checkBeautySetting queues its server request, so that request is made after
        // the handler has the stored session and phone code.
        netHandler.init(session, phoneCode);

        setIMServiceProperty();
        phoneCapacity();
        cleanLogFile();

        // checkEmoji only queued its work, and nothing here waits for it, so this load can run
        // before the background unzip has finished.
        faceUtils.loadEmoji();
        checkBeautySetting();
    }

    /**
     * These are static, so one lock and one in-progress flag cover every instance. Raising
     * emojiVersion makes every install whose stored version differs unzip the archive again.
     */
    private static final Object DownloadEmojiLock = new Object();
    private static boolean downloadingEmoji = false;
    private static final int emojiVersion = 12;

    /**
     * True when the stored version differs from emojiVersion or the marker file 1.png is missing.
     * For example, a stored 11 gives true, and a stored 12 with 1.png present gives false.
     */
    private boolean emojiNotExist() {
        return config.getEmojiVersion() != emojiVersion ||
                !new File(mFileHandler.getFileDirByType(IFileHandler.DataDir.EMOJI), "1.png").exists();
    }

    @Override
    public void checkEmoji() {
        BackgroundExecutor.execute(this::checkEmoji_, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * The flag is set under the lock and the lock is then released, so the slow unzip runs outside
     * it. A second caller that arrives meanwhile returns at once and does not wait.
     */
    void checkEmoji_() {
        Utils.debug("Download emoji start");
        synchronized (DownloadEmojiLock) {
            if (downloadingEmoji == true) {
                Utils.debug("Download emoji downloading");
                return;
            }
            downloadingEmoji = true;
        }

        if(emojiNotExist()) {
            ZipUtils zipUtils = null;
            AssetManager assetManager;
            InputStream is = null;
            try {
                zipUtils = ZipUtils.getInstance();
                assetManager = context_.getAssets();
                is = assetManager.open("emoji.zip");
                zipUtils.unzipFileCache(is, mFileHandler.getFileDirByType(IFileHandler.DataDir.EMOJI));

                // The version is saved only after the unzip returns without an exception. After a
                // failure the stored version still differs, and the next check tries again.
                config.setEmojiVersion(emojiVersion);

                Utils.debug("check emoji and unzip over");
            } catch (Exception e) {
                Utils.debug("Unzip emoji failed:" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closed in finally, so the asset stream is released on failure too. A close error
                // is only printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Utils.debug("Download emoji checkover");
        // Clears the flag after both the success path and the caught-failure path, so a later
        // checkEmoji can run again.
        synchronized (DownloadEmojiLock) {
            downloadingEmoji = false;
        }
    }

    private void cleanLogFile() {
        File file = new File(mFileHandler.getCacheDirByType(IFileHandler.CacheDir.LOG), "debug.log");
        if (!file.exists()) {
            return;
        }
        long len = file.length();
        // The limit is 8 × 1024 × 1024 = 8,388,608 bytes. Only a larger file is deleted; a smaller
        // one is kept and keeps growing.
        if (len > 8 * 1024 * 1024) {
            fileUtils.deleteFile(file.getAbsolutePath());
        }
    }

    private void setIMServiceProperty() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_.getApplicationContext());
        // Reads the default shared preferences. A missing is_encrypt key means no encryption.
        boolean isEncrypt = sp.getBoolean("is_encrypt", false);
        Utils.debug("IS_ENCRYPT " + isEncrypt);
        mIMService.setEncrypt(isEncrypt);

        mIMService.setLocalIp(mDevice.getIpAddress());
    }

    /**
     * Recomputes the local CPU level and saves it on every call. On the first run, while the
     * face-beauty default flag is still set, it turns beauty on or off from that level and then
     * clears the flag, so later runs leave the setting alone.
     */
    private void phoneCapacity() {
        Utils.debug("CPU current level:" + config.getCpuCapacity());
        if (!config.isPhoneLocal() && (System.currentTimeMillis() < config.getPhoneLastUpdate() + 24 * 3600 * 1000)) {
            ;//Nothing
        }
        int cpuLevel = mPhoneHandler.getLocalCpuCapacity();
        config.setCpuCapacity(cpuLevel);

        Utils.debug("CPU level:" + config.getCpuCapacity());

        if (config.isFaceBeautyDefault()) {
            config.setFaceBeautyDefault(false);
            // The stored level decides the default. For example, level 2 disables beauty and level
            // 3 or higher enables it.
            config.setFaceBeautyEnable(config.getCpuCapacity() >= 3);
        }
    }

    void checkBeautySetting() {
        BackgroundExecutor.execute(this::checkBeautySetting_, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Skipped when the settings were already applied or a session id exists. Otherwise it fetches
     * settings for the current language and applies them only if the result is non-null, has code
     * 2000 and carries data.
     */
    void checkBeautySetting_() {
        Utils.debug("checkBeautySetting");
        if(config.isFaceBeautySet() || !TextUtils.isEmpty(config.getSessionId()))
            return;

        String country = languageUtils.getCurrentLanguage();
        CommonResult<BeautySetup> beautySetupResult = netHandler.getBeautySetup(country);
        if (null == beautySetupResult || beautySetupResult.getResultCode() != 2000 || null == beautySetupResult.getData()) {
            Utils.debug("checkBeautySetting acquire setting fail");
            return;
        }
        Utils.debug("checkBeautySetting receive setting from server");
        config.setFaceBeautyLightLevel(beautySetupResult.getData().getLight());
        config.setFaceBeautyColorLevel(beautySetupResult.getData().getColor());
        config.setFaceBeautyEpoLevel(beautySetupResult.getData().getEpo());
        // The strength goes to the template at the index config currently holds, not to a fixed
        // template.
        templateHandler.setTemplateStength(config.getFaceBeautyTemplateIndex(), beautySetupResult.getData().getStrength());
        config.setFaceBeautySetFlag(true); // once read from server, never access it again.

    }

}
