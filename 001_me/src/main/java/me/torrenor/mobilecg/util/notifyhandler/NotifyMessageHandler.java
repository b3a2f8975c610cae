package me.torrenor.mobilecg.util.notifyhandler;

import org.json.JSONObject;

/**
 * Handles one type of IM system message; NotifyMessageUtils keeps one per "type" value.
 */
public interface NotifyMessageHandler {

    /**
     * @param time         the IM message id (uuid) of the system message
     * @param body         the raw content
     * @param jsContentObj the content parsed, with its "type" and "info"
     */
    void handleNotifyMessage(String from, String to, long time, String body,
                             JSONObject jsContentObj, long timestamp, String msg_uuid) throws Exception;
}
