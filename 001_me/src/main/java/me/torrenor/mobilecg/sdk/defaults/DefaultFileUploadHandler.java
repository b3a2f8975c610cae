/*
 * Uploads a local file on a network background thread. It first asks the server, by the file's MD5
 * digest, whether it already holds the same file, so the transfer can be skipped. A cached hit and
 * a successful upload both report the file URL and a thumbnail URL derived from it for images, or
 * an empty string for other files. Failures reach the listener through onUploadFail, and progress
 * is forwarded as a whole percentage.
 */
package me.torrenor.mobilecg.sdk.defaults;

import com.solrofen.im.HttpUploadListener;
import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.model.FileResult;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.protocol.FileExist;
import me.torrenor.mobilecg.sdk.FileUploadHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;

public class DefaultFileUploadHandler implements FileUploadHandler {

    @Override
    public void uploadFile(String filePaht, boolean image, FileUploadHandler.UploadResultListener listener) {
        // Everything below runs on a NETWORK thread from BackgroundExecutor, so the cached-hit and
        // -1 failure callbacks reach the listener on that thread.
        BackgroundExecutor.execute(() -> {
            NetHandler netHandler = NetHandler.getInstance_(MainApp.getInstance());
            ImageUtils imageUtils = ImageUtils.getInstance_(MainApp.getInstance());
            String fileMd5 = imageUtils.getImageMD5(filePaht);
            FileExist uploadResult = netHandler.getImageUploaded(fileMd5);
            // A hit needs a non-null reply, result code 2000 and exist flag 1; any other reply
            // falls through to a real upload.
            if (null != uploadResult && uploadResult.getResultCode() == 2000
                    && uploadResult.getExist() == 1) {
                Utils.debug("debug:fileSend uploaded in server cache");
                if (listener != null) {
                    listener.onUploadSuccess(uploadResult.getFileUrl(), image ? Utils.getThumbUrl(uploadResult.getFileUrl()) : "");
                }
                return;
            }

            Utils.debug("debug:fileSend upload not exist");
            int result = netHandler.upload(filePaht, false, new HttpUploadListener() {
                @Override
                public void success(int status, Object response, int id) {
                    FileResult fileResult = JsonProxy.fromJson(String.valueOf(response), FileResult.class);
                    if (listener != null) {
                        // A reply without a file URL counts as a failure, the same as a null parse
                        // result.
                        if (null != fileResult && fileResult.getFileUrl() != null) {
                            Utils.debug("debug:fileSend success");
                            listener.onUploadSuccess(fileResult.getFileUrl(), image ? Utils.getThumbUrl(fileResult.getFileUrl()) : "");
                        } else {
                            Utils.debugFormat("debug:fileSend fail %s",
                                    fileResult == null ? "null" : fileResult.getResultMsg());
                            listener.onUploadFail();
                        }
                    }
                }

                @Override
                public void error(int status, int responseCode, String msg, int id) {
                    Utils.debug("debug:fileSend error... reupload");
                    if (listener != null) {
                        listener.onUploadFail();
                    }
                }

                @Override
                public void uploadProgress(int status, long totalBytes, long uploadedBytes, int id) {
                    // The percentage is computed in long before the int cast, so 512 of 1024 bytes
                    // gives 50. A finished transfer gives 100, which is lowered to 99, so
                    // onProgress never receives 100; onUploadSuccess marks completion instead.
                    int progress = (int) (uploadedBytes * 100 / totalBytes);
                    if (progress == 100) {
                        progress--;
                    }
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            });

            // A result of -1 is treated as the upload not starting, so the failure is reported
            // here.
            if (result == -1 && listener != null) {
                listener.onUploadFail();
            }

        }, BackgroundExecutor.ThreadType.NETWORK);
    }
}
