/*
 * Holds one participant on the line as a user id plus a csrc number, with setters that return the
 * object so calls can be chained.
 */
package me.torrenor.mobilecg.call;

/**
 * play which is on micro
 */

public class LinePlayer implements Cloneable{
    String userId;
    int csrc;
    public String getUserId() {
        return userId;
    }
    public LinePlayer setUserId(String userId) {
        this.userId = userId;
        return this;
    }
    public int getCsrc() {
        return csrc;
    }
    public LinePlayer setCsrc(int csrc) {
        this.csrc = csrc;
        return this;
    }

    /**
     * Copies both fields onto the shallow copy; the null return is reached only if Object.clone
     * throws, which it does not for a class implementing Cloneable.
     */
    @Override
    protected Object clone() {
        try {
            LinePlayer clone = (LinePlayer)super.clone();
            clone.setUserId(userId);
            clone.setCsrc(csrc);
            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
