/*
 * Carries a custom message whose body is a JSON string, along with a message type, push text and a
 * list of named files. setContentObject turns any object into that body through JsonProxy, and
 * getContentObject reads it back as a chosen class.
 */
package me.torrenor.mobilecg.model;

import android.text.TextUtils;

import com.galvanix.proxy.JsonProxy;

import java.util.List;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class UserDefineMsgData {

    private String content;
    private List<KeyValuePair> files;
    private int msgType;
    private String pushText;

    public UserDefineMsgData() {
    }

    public <T> T getContentObject(Class<T> clz) {
        return JsonProxy.fromJson(content, clz);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<KeyValuePair> getFiles() {
        return files;
    }

    public void setFiles(List<KeyValuePair> files) {
        this.files = files;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getPushText() {
        return pushText;
    }

    public void setPushText(String pushText) {
        this.pushText = pushText;
    }

    public void setContentObject(Object data) {
        content = JsonProxy.toJson(data);
    }

    /**
     * Scans files in order and returns the value of the first pair whose key equals name.
     * TextUtils.equals treats two nulls as equal, so a null name matches a null key. It returns
     * null when files is null or nothing matches.
     */
    public String getFile(String name) {
        if (getFiles() == null) {
            return null;
        }

        for (KeyValuePair file : getFiles()) {
            if (TextUtils.equals(file.getKey(), name)) {
                return file.getValue();
            }
        }

        return null;
    }
}
