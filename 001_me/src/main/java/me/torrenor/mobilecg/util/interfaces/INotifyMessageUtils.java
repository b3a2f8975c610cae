/*
 * Declares handlers that turn incoming system notifications and JSON info payloads into
 * DuduMessage results, plus a call that mocks an invite result for a group.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;

import org.json.JSONObject;

public interface INotifyMessageUtils {

    /**
     * The return type is the boxed Boolean, so a caller may receive null as well as true or false.
     */
    public Boolean handleSystemNotifyMessage(long uuid,String sender,
                                             String to, String content, long timestamp, String msg_uuid);

    public DuduMessage processBubbleCountNotify(JSONObject jsInfo, long time);

    public DuduMessage handlePraiseVideo(JSONObject jsInfo, long time, boolean isPositionEnabled);

    public void mockInviteResultMessage(final String from, DuduGroup group, boolean showHint);
}
