/*
 * Rewrites an offline call message's raw text in place, by parsing it as CallMessageRaw and
 * serializing it back to JSON.
 */
package me.torrenor.mobilecg.handler;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.interfaces.IOfflineMessageConverter;
import me.torrenor.mobilecg.model.CallMessageRaw;

/**
 * 离线的通话消息: 把服务器的消息内容转成 CallMessageRaw 的 JSON。
 */
public class VideoCallConverter implements IOfflineMessageConverter {

    private VideoCallConverter() {

    }

    /**
     * Returns a new instance on every call, which is harmless because the class has no state.
     */
    public static VideoCallConverter getInstance_() {
        return new VideoCallConverter();
    }

    @Override
    public void convert(DuduMessage duduMessage) {
        CallMessageRaw data = JsonProxy.fromJson(duduMessage.getMsgRaw(), CallMessageRaw.class);
        // If parsing yields null, the message's raw text is left unchanged.
        if (null != data) {
            duduMessage.setMsgRaw(JsonProxy.toJson(data));
        }
    }
}
