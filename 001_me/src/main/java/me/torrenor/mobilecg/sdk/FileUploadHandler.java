/*
 * Contract for host-supplied file uploads. uploadFile reports back through an UploadResultListener
 * with the original and thumbnail URLs, with a failure, or with a progress percentage.
 * UploadResultListenerAdapter implements all three callbacks as empty methods, so callers can
 * override only the ones they need.
 */
package me.torrenor.mobilecg.sdk;

public interface FileUploadHandler {

    /**
     * 上传文件
     *
     * @param filePath     文件路径
     * @param needThumNail 是否需要缩略图
     */
    public void uploadFile(String filePath, boolean needThumNail, UploadResultListener uploadResultListener);

    public interface UploadResultListener {
        public void onUploadSuccess(String origFileUrl, String thumbFileUrl);

        public void onUploadFail();

        public void onProgress(int percent);
    }


    public static class UploadResultListenerAdapter implements UploadResultListener {
        @Override
        public void onUploadSuccess(String origFileUrl, String thumbFileUrl) {
        }

        @Override
        public void onUploadFail() {
        }

        @Override
        public void onProgress(int percent) {
        }
    }
}
