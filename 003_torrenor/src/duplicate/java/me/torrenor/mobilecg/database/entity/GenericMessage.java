/*
 * Holds one JSON message envelope of an action array, a result code, a type string, error code and
 * info, a data string and an id, which toJson turns into a JSON string through the shared
 * JsonHandler. Each setter returns this, so a message can be filled in one chain and then
 * serialized. The JSONField names set the wire keys for every field except id.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Arrays;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;

@KeepAll
public class GenericMessage implements Serializable {
    /**
     * Result codes to compare against result; success is 0 and a send timeout is -1.
     */
    public final static int RESPONSE_CODE_SUCCESS = 0;
    public final static int RESPONSE_SEND_OVER_TIME = -1;
    /**
     * Wire values for the type key; the class stores type as a plain String, so it accepts any
     * value, not only these.
     */
    public final static String TYPE_TEXT ="text";
    public final static String TYPE_LIVE_START ="live_start";
    public final static String TYPE_LIVE_STOP ="live_stop";
    public final static String TYPE_LIVE_PRAISE ="live_praise";
    public final static String TYPE_REQUEST_LINE ="request_line";
    public final static String TYPE_RESPONSE_LINE ="response_line";
    public final static String TYPE_LINE_HANGUP ="line_hangup";
    public final static String TYPE_LINE_MICRO_OVERTIME="linkmic_overtime";
    public final static String TYPE_ANCHOR_RESUME="anchor_resume";
    @JSONField(name = "action")
    int[] action;
    @JSONField(name = "result")
    int result =-1;
    @JSONField(name = "type")
    String type;

    @JSONField(name = "error_code")
    String errorCode;
    @JSONField(name = "error_info")
    String errorInfo;
    @JSONField(name = "data")
    String data;
    String id;

    public int[] getAction() {
        return action;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up in this message and
     * in its JSON.
     */
    public GenericMessage setAction(int[] action) {
        this.action = action;
        return this;
    }

    public int getResult() {
        return result;
    }

    public GenericMessage setResult(int result) {
        this.result = result;
        return this;
    }

    public String getType() {
        return type;
    }

    public GenericMessage setType(String type) {
        this.type = type;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public GenericMessage setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public GenericMessage setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
        return this;
    }

    public String getData() {
        return data;
    }

    public GenericMessage setData(String data) {
        this.data = data;
        return this;
    }

    public String getId() {
        return id;
    }

    public GenericMessage setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * The JSON keys come from the JSONField names above, for example errorCode is written as
     * error_code.
     */
    public String toJson(){
        return JsonHandler.getInstance().toJson(this);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the action elements, for example [1, 2], rather than the array's
        // identity; a null array prints as null.
        return "GenericMessage{" +
                "action=" + Arrays.toString(action) +
                ", result=" + result +
                ", type='" + type + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", data='" + data + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
