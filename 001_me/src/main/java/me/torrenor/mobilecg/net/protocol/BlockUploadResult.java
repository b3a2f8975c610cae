/*
 * Holds one block answer on top of the result code; both fields stay null when the server leaves
 * them out.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer to one block of a block upload (result code 0 is success): the upload's id, which the
 * following blocks send, and after the last block the file's url.
 */
@KeepAll
public class BlockUploadResult extends BaseResult {
    /**
     * The JSONField names bind the server's upload_id and file_url keys, which differ from the
     * Java names.
     */
    @JSONField(name = "upload_id")
    private String uploadId;
    @JSONField(name = "file_url")
    private String fileUrl;

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
