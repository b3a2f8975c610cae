/*
 * Adds a public float z to PointF; the second constructor copies x and y, so later changes to the
 * given PointF are not seen.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;

/**
 * A point in GL coordinates with a depth z, also in GL units.
 */
public class Point3DF extends PointF {
    public float z;

    public Point3DF(float x, float y, float z) {
        super(x, y);
        this.z = z;
    }

    public Point3DF(PointF pointF, float z) {
        this(pointF.x, pointF.y, z);
    }
}
