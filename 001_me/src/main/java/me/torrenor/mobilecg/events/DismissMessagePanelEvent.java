package me.torrenor.mobilecg.events;

/**
 * The message panel is to be dismissed.
 */
public class DismissMessagePanelEvent {
}
