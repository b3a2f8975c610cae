/*
 * Runs the app's startup steps. Each getInstance_ call builds a fresh instance, and init_ fills
 * its collaborators from their own factories. initializeAfterInject then runs a fixed sequence: it
 * queues an emoji unpack from a bundled zip, starts the network handler with the stored session,
 * and sets the IM service's encryption flag and local IP. It then records CPU capacity, which can
 * decide the default beauty setting, deletes an oversized debug log, loads emoji and queues a
 * server fetch of beauty levels. The emoji unpack and the beauty fetch run on background
 * calculation threads; the other steps run on the caller's thread.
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
import me.torrenor.mobilecg.util.FileHandler;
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

    /**
     * These collaborators are assigned only in init_, which the constructor calls, so they are set
     * before any public method can run.
     */
    IImageUtils imageUtils;
    IFaceUtils faceUtils;
    IFileHandler mFileHandler;
    IFile fileUtils;
    IDevice mDevice;
    IDBHandler dbHandler;
    INetHandler netHandler;
    INetwork network;
    IConfig config;
    ITemplateData templateHandler;
    ILanguageUtils languageUtils;
    IMService mIMService;
    IPhoneHandler mPhoneHandler;

    private Context context_;

    private InitializeAction(Context context) {
        context_ = context;
        init_();
    }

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
        // Every later netHandler call, including init and getBeautySetup, goes through the proxy
        // returned by NetHandlerRetryInvocationHandler.newInstance instead of the plain handler
        // fetched on the line above.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        network = NetworkUtils.getInstance(context_);
        config = ConfigHandler.getInstance_(context_);
    }

    @Override
    public void initializeAfterInject() {
        // The unzip is only queued here, so the later steps, faceUtils.loadEmoji among them, do
        // not wait for it to finish.
        checkEmoji();

        String session = config.getSessionId();
        // The stored session id is handed over as the first argument, with an empty string as the
        // second.
        netHandler.init(session, "");

        setIMServiceProperty();

        phoneCapacity();

        cleanLogFile();

        faceUtils.loadEmoji();

        checkBeautySetting();
    }

    /**
     * The lock and flag are static because getInstance_ makes a new object per call; instance
     * fields would let two objects unpack at the same time.
     */
    private static final Object DownloadEmojiLock = new Object();
    private static boolean downloadingEmoji = false;
    /**
     * Compared with the version saved in config; raising this number makes every device unpack the
     * zip again on its next check.
     */
    private static final int emojiVersion = 12;

    /**
     * True if either test fails: a stored version of 11 gives true even when 1.png exists, and
     * version 12 with 1.png deleted also gives true.
     */
    private boolean emojiNotExist() {
        return config.getEmojiVersion() != emojiVersion || !new File(mFileHandler.getFileDirByType(IFileHandler.DataDir.EMOJI), "1.png").exists();
    }

    @Override
    public void checkEmoji() {
        BackgroundExecutor.execute(() -> checkEmoji_(), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void checkEmoji_() {
        Utils.debug("Download emoji start");
        // The flag is tested and set in one locked step, and the unzip itself runs outside the
        // lock; a second caller that arrives meanwhile returns at once instead of waiting.
        synchronized (DownloadEmojiLock) {
            if (downloadingEmoji) {
                Utils.debug("Download emoji downloading");
                return;
            } else {
                downloadingEmoji = true;
            }
        }
        if (emojiNotExist()) {
            InputStream is = null;
            try {
                ZipUtils zipUtils = ZipUtils.getInstance();
                AssetManager assetManager = context_.getAssets();
                is = assetManager.open("emoji.zip");
                zipUtils.unzipFileCache(is, mFileHandler.getFileDirByType(IFileHandler.DataDir.EMOJI));
                // The version is saved only after the unzip returns without throwing, so a failed
                // unzip is tried again on the next check.
                config.setEmojiVersion(emojiVersion);
                Utils.debug("check emoji and unzip over");
            } catch (Exception e) {
                Utils.debug("Unzip emoji failed:" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Utils.debug("Download emoji checkover");

        // Reached after success and after a caught failure, so the flag is always cleared and
        // later checks can run.
        synchronized (DownloadEmojiLock) {
            downloadingEmoji = false;
        }
    }

    private void cleanLogFile() {
        File file = new File(mFileHandler.getCacheDirByType(IFileHandler.CacheDir.LOG), "debug.log");
        if (!file.exists()) return;
        long len = file.length();
        // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; a log of exactly that size is kept, and
        // one byte more gets it deleted.
        if (len > 8 * 1024 * 1024) {
            fileUtils.deleteFile(file.getAbsolutePath());
        }
    }

    private void setIMServiceProperty() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_.getApplicationContext());
        // A missing preference counts as false, so encryption is off until the key is written.
        boolean isEncrypt = sp.getBoolean("is_encrypt", false);
        Utils.debug("IS_ENCRYPT " + isEncrypt);
        mIMService.setEncrypt(isEncrypt);
        mIMService.setLocalIp(mDevice.getIpAddress());
    }


    private void phoneCapacity() {

        Utils.debug("CPU current level:" + config.getCpuCapacity());

        long cpuTime = System.currentTimeMillis();
        if (config.isPhoneLocal() || cpuTime >= config.getPhoneLastUpdate() + (long)24 * 3600 * 1000) {

        }
        // The local CPU level is read and stored on every startup, whatever the time test above
        // gives.
        int cpuLevel = mPhoneHandler.getLocalCpuCapacity();
        config.setCpuCapacity(cpuLevel);

        Utils.debug("CPU level:" + config.getCpuCapacity());

        // Runs only while the default flag is still set, and clears it first so the choice is made
        // once; for example, a stored level of 2 leaves beauty disabled and 3 enables it.
        if (config.isFaceBeautyDefault()) {
            config.setFaceBeautyDefault(false);
            config.setFaceBeautyEnable(config.getCpuCapacity() >= 3); //分数不低于3开启美颜
        }
    }

    void checkBeautySetting() {
        BackgroundExecutor.execute(() -> checkBeautySetting_(), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void checkBeautySetting_() {
        Utils.debug("checkBeautySetting");
        // The fetch runs only when no beauty setting has been recorded and the session id is
        // empty.
        if (!config.isFaceBeautySet() && TextUtils.isEmpty(config.getSessionId())) {
            String country = languageUtils.getCurrentLanguage();

            CommonResult<BeautySetup> beautySetupResult = netHandler.getBeautySetup(country);
            // Only result code 2000 with non-null data counts as success; anything else changes
            // nothing, and the fetch runs again on a later startup.
            if (beautySetupResult != null && beautySetupResult.getResultCode() == 2000 && beautySetupResult.getData() != null) {
                Utils.debug("checkBeautySetting receive setting from server");
                config.setFaceBeautyLightLevel(beautySetupResult.getData().getLight());
                config.setFaceBeautyColorLevel(beautySetupResult.getData().getColor());
                config.setFaceBeautyEpoLevel(beautySetupResult.getData().getEpo());
                templateHandler.setTemplateStength(config.getFaceBeautyTemplateIndex(), beautySetupResult.getData().getStrength());
                // Setting this flag makes later calls skip the network fetch.
                config.setFaceBeautySetFlag(true);
            } else {
                Utils.debug("checkBeautySetting acquire setting fail");
            }
        }
    }

}
