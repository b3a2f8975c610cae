/*
 * Tracks one page image of a slide scene through upload: a local path, a compressed copy made on
 * demand, and the server url once the upload is done. uploadFile decides whether an upload is
 * needed, and doUpload compresses the file and sends it through DuduMessageActions. Both result
 * callbacks clear the uploading flag and post the resource through EventSender. The resource
 * counts as ready only once url is non-empty, and equality and hashing use url, scene id and page
 * numbers, not the local path or the flags.
 */
package me.torrenor.mobilecg.bean;

import android.text.TextUtils;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.sdk.FileUploadHandler;
import me.torrenor.mobilecg.util.Utils;

public class SlideSceneResource {

    /**
     * 本地有了图片资源,就会保存图片地址
     */
    private String path;
    /**
     * 服务端回来的图片资源
     */
    private String url;

    private String sceneId;

    private int pageNumber;

    private int totalPageNumber;

    private String compressPath;

    /**
     * Stops doUpload from starting a second upload while one is in flight; both result callbacks
     * clear it.
     */
    private boolean isUploading;

    /**
     * The constructors do not set these; callers mark the first and last pages, and the flags play
     * no part in equality.
     */
    private boolean isFirstResource;
    private boolean isLastResource;

    public SlideSceneResource(String url, String sceneId, int pageNumber, int totalPageNumber) {
        this.url = url;
        this.sceneId = sceneId;
        this.pageNumber = pageNumber;
        this.totalPageNumber = totalPageNumber;
    }

    public SlideSceneResource(String path, String url, String sceneId, int pageNumber, int totalPageNumber,
                              boolean isUploading) {
        this.path = path;
        this.url = url;
        this.sceneId = sceneId;
        this.pageNumber = pageNumber;
        this.totalPageNumber = totalPageNumber;
        this.isUploading = isUploading;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public boolean isFirstResource() {
        return isFirstResource;
    }

    public void setIsFirstResource(boolean isFirstResource) {
        this.isFirstResource = isFirstResource;
    }

    public boolean isLastResource() {
        return isLastResource;
    }

    public void setIsLastResource(boolean isLastResource) {
        this.isLastResource = isLastResource;
    }

    public boolean isResourceReady(){
        return !TextUtils.isEmpty(url);
    }

    public int getTotalPageNumber() {
        return totalPageNumber;
    }

    public void setTotalPageNumber(int totalPageNumber) {
        this.totalPageNumber = totalPageNumber;
    }

    public String getCompressPath(){
        // Compresses on first use and caches the result; an empty result is not kept, so a later
        // call tries again.
        if(TextUtils.isEmpty(compressPath)){
            compressPath = DuduMessageActions.getInstance_(MainApp.getInstance()).compressImage(path);
        }
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    @Override
    public String toString() {
        return "SlideSceneResource{" +
                "path='" + path + '\'' +
                ", url='" + url + '\'' +
                ", sceneId='" + sceneId + '\'' +
                ", pageNumber=" + pageNumber +
                ", totalPageNumber=" + totalPageNumber +
                ", isUploading=" + isUploading +
                ", isFirstResource=" + isFirstResource +
                ", isLastResource=" + isLastResource +
                '}';
    }

    /**
     * url is part of equality, so setting it after an upload changes both equals and hashCode. A
     * resource held in a hash-based collection should not have its url changed while it is stored
     * there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SlideSceneResource that = (SlideSceneResource) o;

        if (pageNumber != that.pageNumber) return false;
        if (totalPageNumber != that.totalPageNumber) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        return sceneId != null ? sceneId.equals(that.sceneId) : that.sceneId == null;
    }

    /**
     * Forcing skips the ready and path checks in uploadFile and passes the force flag on, but it
     * still waits on an upload that is already in progress.
     */
    public void uploadFile(boolean isForce){
        if(isForce){
            doUpload(isForce);
        }else {
            uploadFile();
        }
    }

    /**
     * Does nothing when a url already exists or there is no local path to upload.
     */
    public void uploadFile(){
        if(isResourceReady()){
            return;
        }
        if (TextUtils.isEmpty(path)){
            return;
        }
        doUpload(false);
    }

    private void doUpload(boolean isForceUpload){

        // The flag is set before the request starts, so repeated calls during the upload return
        // without doing anything.
        if(!isUploading()) {

            setIsUploading(true);

            // Falls back to the original path when compression yields nothing.
            String uploadFilePath = getCompressPath();
            if(TextUtils.isEmpty(uploadFilePath)){
                uploadFilePath = path;
            }

            Utils.debugFormat("CallSceneDebug doUpload %s", uploadFilePath);

            DuduMessageActions.getInstance_(MainApp.getInstance()).uploadOriginImage(uploadFilePath, isForceUpload, new FileUploadHandler.UploadResultListener() {
                @Override
                public void onUploadSuccess(String origFileUrl, String thumbFileUrl) {

                    setUrl(origFileUrl);
                    setIsUploading(false);

                    Utils.debugFormat("CallSceneResource upload success");
                    // The same resource object is posted on both success and failure; listeners
                    // read url to tell which one happened.
                    EventSender.getInstance_().sendImageShareUploadResult(SlideSceneResource.this);

                }

                @Override
                public void onUploadFail() {
                    // A failed upload clears url, so isResourceReady becomes false and a later
                    // uploadFile call retries.
                    setUrl(null);
                    setIsUploading(false);
                    Utils.debugFormat("CallSceneResource upload fail");
                    EventSender.getInstance_().sendImageShareUploadResult(SlideSceneResource.this);
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (sceneId != null ? sceneId.hashCode() : 0);
        result = 31 * result + pageNumber;
        result = 31 * result + totalPageNumber;
        return result;
    }
}
