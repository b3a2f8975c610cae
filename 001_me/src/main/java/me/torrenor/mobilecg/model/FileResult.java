/*
 * Parsed from the upload answer as JSON. The "file_url" key maps to fileUrl, which stays null when
 * the key is missing; the other fields come from BaseResult.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.net.protocol.BaseResult;

/**
 * The upload server's answer to a file upload: the url the file got.
 */
@KeepAll
public class FileResult extends BaseResult {
    @JSONField(name = "file_url")
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
