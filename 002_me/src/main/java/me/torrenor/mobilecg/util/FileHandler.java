/*
 * Builds app storage paths for cache, data, face, game and costume folders, and adds helpers to
 * delete a tree, find the camera folder and ask the media scanner to index a file. Each path is a
 * string join of a base dir from the IFile helper with the string form of a type enum; most
 * getters create missing folders, while getDataFileDirByType returns null instead. A single
 * instance is built through getInstance_ or newInstance_, and init must have run before any path
 * method because it sets the file and device helpers.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.utilscore.Constant;

public class FileHandler implements IFileHandler {

    Context context;
    IDevice device;
    IFile file;

    private FileHandler(Context context) {
        // Keeping the application context stops the singleton from holding an Activity.
        this.context = context.getApplicationContext();
    }

    private static volatile FileHandler instance_ = null;

    public static FileHandler getInstance_(Context context) {
        // Unlocked fast path; on first use the synchronized newInstance_ checks null again, so
        // concurrent first calls build only one handler.
        if (instance_ == null)
            return newInstance_(context);
        else
            return instance_;
    }

    public static synchronized FileHandler newInstance_(Context context) {
        if (instance_ == null) {
            FileHandler handler = new FileHandler(context.getApplicationContext());
            handler.init();
            // Published only after init, so threads reading the volatile field see the helpers
            // already set.
            instance_ = handler;
        }
        return instance_;
    }

    void init() {
        this.device = Device.getInstance(context);
        this.file = FileUtils.getInstance_(context);
    }

    public String getCacheDirByType(CacheDir type) {
        // No separator is added, so the base dir and the type's string form must carry their own
        // slashes; the mkdirs result is ignored and the path is returned either way.
        String dir = file.getCacheDir() + type;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    public String getFileDirByType(DataDir type) {
        String dir = file.getFileDir() + type;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }
    /**
     * Unlike the other getters this never creates the folder and returns null when it is missing,
     * so callers must handle null.
     */
    public String getDataFileDirByType(DataDir type) {
        String dir = file.getDataFileDir() + type;
        File file = new File(dir);
        if (!file.exists()) {
            Utils.debugFormat("Costum costume form data/data not exist path:%s",file.getAbsolutePath());
            return null;
        }
        return dir;
    }

    public String getFaceFileDirByType(FaceDir type) {
        // Nested under the FACE data folder, which getFileDirByType creates first.
        String dir = getFileDirByType(DataDir.FACE) + type;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }


    public File getFilePathByType(DataDir type, String fileName) {
        String parentDir = getFileDirByType(type);
        return new File(parentDir, fileName);
    }

    public void scanImageFile(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public String getCameraAlbumFolder() {
        // Prefers SD_CARD plus DCIM; failing that it uses and if needed creates
        // SD_CARD/DCIM/Camera/, returning null only when that creation fails.
        File camDir = new File(Constant.SD_CARD, Environment.DIRECTORY_DCIM);
        if (camDir.exists()) {
            return camDir.getAbsolutePath();
        } else {
            camDir = new File(Constant.SD_CARD + "/DCIM/Camera/");
            if (camDir.exists()) {
                return camDir.getAbsolutePath();
            } else {
                if (!camDir.mkdirs())
                    return null;
                return camDir.getAbsolutePath();
            }
        }
    }

    public void deleteFile(File file) {
        if (null == file) return;
        // Children are removed first because a directory must be empty before delete can succeed;
        // a null listFiles is skipped and every delete result is ignored.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (null != files) {
                for (File file2 : files) {
                    deleteFile(file2);
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }


    @Override
    public String getLocalAudioFilePath(String fileUrl) {
        // Hashing the URL gives a stable name, so two calls with the same URL return the same
        // cache path.
        String fileName = Utils.getMD5(fileUrl) + ".audio";
        return getCacheDirByType(CacheDir.AUDIO) + fileName;
    }

    @Override
    public String getLocalVideoFilePath(String fileUrl) {
        String fileName = Utils.getMD5(fileUrl) + ".video";
        return getCacheDirByType(CacheDir.VIDEO) + fileName;
    }

    @Override
    public String getLocalImageFilePath(String uniqueStr) {
        String fileName = Utils.getMD5(uniqueStr) + ".jpg";
        return getCacheDirByType(CacheDir.IMAGE) + fileName;
    }

    @Override
    public String getGameDir(String gameId) {
        String path = getFileDirByType(DataDir.GAME) + gameId + "/";
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        return path;
    }

    @Override
    public String getFaceDecrationDir(String decrationID) {
        // Only the parent face folders are created here; the per-id folder is not.
        String path = getFaceFileDirByType(FaceDir.DECRATION) + decrationID + "/";
        return path;
    }

    @Override
    public String getShortVideoCostumeDir(String avatarName) {
        // This path is neither created nor checked for existence.
        String path = getFileDirByType(DataDir.COSTUM) + "roles/" + avatarName + "/ShortVideo/";
        return path;
    }
}
