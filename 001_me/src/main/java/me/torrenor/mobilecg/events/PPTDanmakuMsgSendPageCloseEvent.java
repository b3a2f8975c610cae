package me.torrenor.mobilecg.events;

/**
 * The slide comment page closed.
 */
public class PPTDanmakuMsgSendPageCloseEvent {
}
