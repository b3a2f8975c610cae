/*
 * A mutable pair whose equals and hashCode both use both fields, so it can act as a hash key. Set
 * both fields before adding it to a hash-based collection, because the setters change the hash.
 */
package me.torrenor.mobilecg.bean;

/**
 * A pending request to join a group video: who asked and for which room. Two items are equal when
 * both match, so GroupVideoManager keeps one entry per user and room.
 */
public class GroupVideoRequestItem {
    private String requestUserId;
    private String roomId;

    public void setRequestUserId(String requestUserId) {
        this.requestUserId = requestUserId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupVideoRequestItem)) return false;
        GroupVideoRequestItem other = (GroupVideoRequestItem) o;
        return eq(requestUserId, other.requestUserId) && eq(roomId, other.roomId);
    }

    private static boolean eq(String a, String b) {
        // Null-tolerant comparison: two nulls are equal, and null against a non-null string is
        // not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Computes 31 * userHash + roomHash, with 0 for a null field, so equal items always hash
        // equally.
        return 31 * (requestUserId == null ? 0 : requestUserId.hashCode()) + (roomId == null ? 0 : roomId.hashCode());
    }
}
