/*
 * Adds a public, mutable int z to Android's Point; the only constructor sets x, y and z together.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;

/**
 * A pixel point with a depth. z is in thousandths of a GL unit (GLBaseAnimation.Z_DENSITY).
 */
public class Point3D extends Point {
    public int z;

    public Point3D(int x, int y, int z) {
        super(x, y);
        this.z = z;
    }
}
