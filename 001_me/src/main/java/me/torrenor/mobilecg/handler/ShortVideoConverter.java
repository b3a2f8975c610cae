/*
 * Rewrites an offline voice or video message in place. It renames the type, then re-serialises the
 * raw JSON from the VideoMessageOffline shape into the video message data format.
 */
package me.torrenor.mobilecg.handler;

import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.interfaces.IOfflineMessageConverter;
import me.torrenor.mobilecg.model.VideoMessageOffline;

public class ShortVideoConverter implements IOfflineMessageConverter {

    private ShortVideoConverter() {

    }

    public static ShortVideoConverter getInstance_() {
        return new ShortVideoConverter();
    }

    @Override
    public void convert(DuduMessage duduMessage) {
        // getMsgType must be non-null. Other types keep their name but still go through the JSON
        // conversion below.
        if (duduMessage.getMsgType().equals("voice_type")) {
            duduMessage.setMsgType("audio_sm");
        } else if (duduMessage.getMsgType().equals("video_type")) {
            duduMessage.setMsgType("video_sm");
        }

        VideoMessageOffline data = JsonProxy.fromJson(duduMessage.getMsgRaw(), VideoMessageOffline.class);
        if(null != data){

            // A failed conversion is printed and leaves msgRaw unchanged, even though the type
            // rename above has already been applied.
            try {
                duduMessage.setMsgRaw(data.toVideoMessageData().toJsonString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
