/*
 * Uploads a local file on a NETWORK background thread. It first asks the server, keyed by the
 * file's MD5, whether a copy already exists, and only sends the bytes when it does not. On success
 * the listener gets the file URL, plus a thumbnail URL from Utils.getThumbUrl for images or an
 * empty string otherwise. A bad parsed response, the error callback or a -1 return from upload
 * each lead to onUploadFail. The listener may be null, in which case results are only logged.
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

/**
 * 上传文件到，文件下载服务器
 */
public class DefaultFileUploadHandler implements FileUploadHandler {
    /**
     * 上传文件到服务器
     *
     * @param localFile      文件本地路径
     * @param imageFile      是否是图片
     * @param uploadListener 上传结果监听器
     */
    @Override
    public void uploadFile(final String localFile, final boolean imageFile, final UploadResultListener uploadListener) {
        // The whole job, including the existence check, runs on the NETWORK executor, so a
        // cache-hit success callback fires on that executor thread rather than on the caller's.
        BackgroundExecutor.execute(() -> {
            final NetHandler netHandler = NetHandler.getInstance_(MainApp.getInstance());
            //检查文件状态
            ImageUtils imageUtils = ImageUtils.getInstance_(MainApp.getInstance());
            // The hash is taken for every file, image or not, so the server-side duplicate check
            // applies to any upload.
            String fileMd5 = imageUtils.getImageMD5(localFile);
            FileExist fileExist = netHandler.getImageUploaded(fileMd5);
            // A file counts as already uploaded only when the response is non-null, its result
            // code is 2000 and exist is 1. Any other outcome, including a null response, falls
            // through to a real upload.
            if (fileExist != null && fileExist.getResultCode() == 2000 && fileExist.getExist() == 1) {
                Utils.debug("debug:fileSend uploaded in server cache");
                if (uploadListener != null) {
                    uploadListener.onUploadSuccess(fileExist.getFileUrl(),
                            imageFile ? Utils.getThumbUrl(fileExist.getFileUrl()) : "");
                }
                // Returning here skips the upload entirely.
                return;
            }
            Utils.debug("debug:fileSend upload not exist");
            int result = netHandler.upload(localFile, false, new HttpUploadListener() {
                @Override
                public void success(int uploadId, Object obj, int method) {
                    // The response object is stringified and parsed as FileResult. A missing
                    // fileUrl is treated as failure even though the HTTP call itself reached
                    // success.
                    FileResult fileResult = JsonProxy.fromJson(String.valueOf(obj), FileResult.class);
                    if (uploadListener != null) {
                        if (null == fileResult || fileResult.getFileUrl() == null) {
                            Utils.debugFormat("debug:fileSend fail %s", fileResult == null ? "null" : fileResult.getResultMsg());
                            uploadListener.onUploadFail();
                        } else {
                            Utils.debug("debug:fileSend success");
                            uploadListener.onUploadSuccess(fileResult.getFileUrl(),
                                    imageFile ? Utils.getThumbUrl(fileResult.getFileUrl()) : "");
                        }
                    }
                }

                @Override
                public void error(int reqId, int smErrCode, String smErrMsg, int connStatus) {
                    Utils.debug("debug:fileSend error... reupload");
                    if (uploadListener != null) {
                        uploadListener.onUploadFail();
                    }
                }

                @Override
                public void uploadProgress(int reqId, long totalBytes, long uploadedBytes, int uploadPulse) {
                    // Computed in long arithmetic before the cast, e.g. 512 of 1024 bytes gives
                    // 512*100/1024 = 50.
                    int progress = (int) (uploadedBytes * 100 / totalBytes);
                    // A full 100 is shown as 99, leaving completion to be signalled by
                    // onUploadSuccess rather than by progress.
                    if (progress == 100) {
                        progress--;//上传过程中进度最多显示99
                    }
                    if (uploadListener != null) {
                        uploadListener.onProgress(progress);
                    }
                }
            });
            // A return of -1 from upload is reported as failure here, separately from the HTTP
            // listener's error path.
            if (result == -1 && uploadListener != null) {
                uploadListener.onUploadFail();
            }
        }, BackgroundExecutor.ThreadType.NETWORK);
    }
}
