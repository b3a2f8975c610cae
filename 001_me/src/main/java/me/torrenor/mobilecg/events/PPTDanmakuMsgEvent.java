package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * A comment message to show over the slides (data).
 */
public class PPTDanmakuMsgEvent extends BaseEvent<DuduMessage> {
}
