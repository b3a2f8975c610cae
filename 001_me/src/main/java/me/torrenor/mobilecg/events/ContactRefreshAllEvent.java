package me.torrenor.mobilecg.events;

/**
 * All contacts changed.
 */
public class ContactRefreshAllEvent {
}
