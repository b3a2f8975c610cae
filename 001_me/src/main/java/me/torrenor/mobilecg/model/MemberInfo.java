/*
 * The id, the self flag and the optional uid are fixed at construction. The camera flag is the
 * only mutable state.
 */
package me.torrenor.mobilecg.model;

/**
 * A video member of a group call or presentation: the inner id the media engine knows it by,
 * whether it is this device's user, and its uid when known. Two members are equal when their ids
 * are, which the lists of actors rely on for contains and remove.
 */
public class MemberInfo {
    private int id;
    private boolean self;
    private String uid;
    /**
     * Starts true, so a new member counts as having its camera on until setCameraOpen(false) is
     * called.
     */
    private boolean cameraOpen = true;

    public MemberInfo(int id, boolean self) {
        this(id, self, null);
    }

    public MemberInfo(int id, boolean self, String uid) {
        this.id = id;
        this.self = self;
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public boolean isSelf() {
        return self;
    }

    public String getUid() {
        return uid;
    }

    public boolean isCameraOpen() {
        return cameraOpen;
    }

    public void setCameraOpen(boolean cameraOpen) {
        this.cameraOpen = cameraOpen;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores self, uid and cameraOpen, and the getClass check means a subclass
        // object never equals a MemberInfo. For example, MemberInfo(5, true) equals MemberInfo(5,
        // false, "u").
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((MemberInfo) o).id;
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, which keeps it consistent with equals; both members in the
        // example above hash to 5.
        return id;
    }

    @Override
    public String toString() {
        return "MemberInfo{id=" + id + ", self=" + self + ", uid='" + uid + "', cameraOpen=" + cameraOpen + '}';
    }
}
