/*
 * Routes an offline DuduMessage to one of two converters according to its message type. The single
 * instance is created lazily and fetches the shared VideoCallConverter and ShortVideoConverter
 * instances during init. convert passes short video and voice messages to one converter and video
 * or audio call records to the other, and it does nothing for any other type.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.interfaces.IOfflineMessageConverter;

public class OfflineMessageConverter implements IOfflineMessageConverter {

    private static OfflineMessageConverter instance_;

    private Context context_;

    IOfflineMessageConverter videoCallConverter;

    IOfflineMessageConverter shortVideoConverter;

    private OfflineMessageConverter(Context context) {
        context_ = context.getApplicationContext();
    }

    public static OfflineMessageConverter getInstance_(Context context) {
        if (instance_ != null) {
            return instance_;
        }
        return newInstance_(context);
    }

    public static synchronized OfflineMessageConverter newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new OfflineMessageConverter(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        videoCallConverter = VideoCallConverter.getInstance_();
        shortVideoConverter = ShortVideoConverter.getInstance_();
    }

    @Override
    public void convert(DuduMessage duduMessage) {
        // The comparison ignores case, so "VIDEO_TYPE" also goes to the short-video converter.
        if (duduMessage.getMsgType().equalsIgnoreCase("video_type") || duduMessage.getMsgType().equalsIgnoreCase("voice_type")) {
            shortVideoConverter.convert(duduMessage);
        } else if (duduMessage.getMsgType().equalsIgnoreCase("video_call") || duduMessage.getMsgType().equalsIgnoreCase("audio_call")) {
            videoCallConverter.convert(duduMessage);
        }
    }

}
