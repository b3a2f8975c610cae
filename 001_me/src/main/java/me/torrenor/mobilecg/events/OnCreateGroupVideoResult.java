/*
 * Holds the MemberInfo list reference given to the constructor. getMembers() returns that same
 * list, so an edit made by one reader is seen by every other.
 */
package me.torrenor.mobilecg.events;

import java.util.List;

import me.torrenor.mobilecg.model.MemberInfo;

/**
 * The video members read from the current group video.
 */
public class OnCreateGroupVideoResult {
    private List<MemberInfo> members;

    public OnCreateGroupVideoResult(List<MemberInfo> members) {
        this.members = members;
    }

    public List<MemberInfo> getMembers() {
        return members;
    }
}
