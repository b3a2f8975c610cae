/*
 * exist is a number, not a boolean, and reads 0 when the key is missing; file_url is bound by its
 * JSON name.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of /api/file/exist: exist is 1 when a file with that md5 is already stored, at fileUrl.
 */
@KeepAll
public class FileExist extends BaseResult {
    private int exist;
    @JSONField(name = "file_url")
    private String fileUrl;

    public int getExist() {
        return exist;
    }

    public void setExist(int exist) {
        this.exist = exist;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
