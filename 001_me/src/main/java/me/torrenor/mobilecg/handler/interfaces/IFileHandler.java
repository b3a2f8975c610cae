/*
 * Lists the directory kinds the SDK uses, plus the lookups that turn a kind, an id or a URL into a
 * path; each enum's toString value is its relative folder name.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.io.File;

/**
 * The SDK's own directories, by kind. A directory path ends with "/", so file names are
 * appended directly. Implemented by util.FileHandler.
 */
public interface IFileHandler {

    /**
     * Sub directories of the cache dir (may be cleared by the system).
     */
    enum CacheDir {
        /**
         * toString gives the folder name with a trailing slash, so IMAGE gives "image/" and can be
         * joined to a path without adding a separator. CacheDir.LOG and DataDir.LOG both give
         * "log/", so only the method they are passed to decides which root they sit under.
         */
        IMAGE("image"), AUDIO("audio"), VIDEO("video"), LOG("log");

        private final String dir;

        CacheDir(String dir) {
            this.dir = dir;
        }

        @Override
        public String toString() {
            return dir + "/";
        }
    }

    /**
     * Sub directories of the file dir (kept).
     */
    enum DataDir {
        EMOJI("emoji"), LOG("log"), FACE("face"), GAME("game"), COSTUM("costum");

        private final String dir;

        DataDir(String dir) {
            this.dir = dir;
        }

        @Override
        public String toString() {
            return dir + "/";
        }
    }

    /**
     * Sub directories of DataDir.FACE.
     */
    enum FaceDir {
        /**
         * Its one constant gives "decration/", the folder nested under DataDir.FACE.
         */
        DECRATION("decration");

        private final String dir;

        FaceDir(String dir) {
            this.dir = dir;
        }

        @Override
        public String toString() {
            return dir + "/";
        }
    }

    String getCacheDirByType(CacheDir type);

    String getFileDirByType(DataDir type);

    File getFilePathByType(DataDir type, String fileName);

    String getCameraAlbumFolder();

    void scanImageFile(String path);

    String getLocalAudioFilePath(String fileUrl);

    String getLocalVideoFilePath(String fileUrl);

    String getLocalImageFilePath(String uniqueStr);

    String getGameDir(String gameId);

    String getFaceDecrationDir(String decrationID);

    String getShortVideoCostumeDir(String avatarName);
}
