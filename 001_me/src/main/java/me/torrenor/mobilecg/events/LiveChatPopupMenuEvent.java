package me.torrenor.mobilecg.events;

/**
 * The live chat popup menu is to be shown.
 */
public class LiveChatPopupMenuEvent {
}
