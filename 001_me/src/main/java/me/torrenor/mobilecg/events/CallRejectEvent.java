package me.torrenor.mobilecg.events;

/**
 * The user rejected the incoming call.
 */
public class CallRejectEvent {
}
