/*
 * Carries the changed contact's uid, fixed at construction, so receivers can refresh just that one
 * entry.
 */
package me.torrenor.mobilecg.events;

/**
 * One contact changed.
 */
public class ContactRefreshOneEvent {
    private String uid;

    public ContactRefreshOneEvent(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
