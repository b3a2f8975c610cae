/*
 * Holds one stroke: its index, color, a flag for whether its points are still in compressed form,
 * and two point lists. The four-argument constructor points both lists at the same list object, so
 * changes made through one show through the other until a setter replaces either. Equality and
 * hash use only the index, so two lines with the same index but different points are treated as
 * the same line in collections.
 */
package me.torrenor.mobilecg.views.painter;

import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaintLine implements Serializable {

    private int index;
    private int color;
    private boolean isCompressed;
    private List<Point> points;
    private List<Point> originPoints;

    public PaintLine() {
    }

    /**
     * Both lists share the passed object, so points appended later by addOnePoint also appear in
     * getOriginPoints.
     */
    public PaintLine(int index, int color, boolean isCompressed, List<Point> compressedPoints) {
        this.index = index;
        this.color = color;
        this.isCompressed = isCompressed;
        this.originPoints = compressedPoints;
        this.points = compressedPoints;
    }

    public int getIndex() {
        return index;
    }

    public List<Point> getOriginPoints() {
        return originPoints;
    }

    public void setOriginPoints(List<Point> originPoints) {
        this.originPoints = originPoints;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public void setCompressed(boolean compressed) {
        isCompressed = compressed;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    @Override
    public String toString() {
        return "PaintLine{" +
                "index=" + index +
                ", color=" + color +
                ", points=" + points +
                '}';
    }

    /**
     * Creates the list on first use, as after the no-argument constructor, where points starts
     * null.
     */
    public void addOnePoint(int x, int y) {
        if (null == points) {
            points = new ArrayList<Point>();
        }
        points.add(new Point(x, y));
    }

    /**
     * Returns null only when there is no list; an index outside the list still makes List.get
     * throw.
     */
    public Point getOnePoint(int index) {
        return null == points ? null : points.get(index);
    }

    public Point getOneOriginPoint(int index) {
        return null == originPoints ? null : originPoints.get(index);
    }

    public int getPointsSize() {
        return null == points ? 0 : points.size();
    }

    /**
     * When points and originPoints share one list, clearing here empties both.
     */
    public void clearPoints() {
        if (null == points || points.size() == 0) {
            return;
        }
        points.clear();
    }

    /**
     * Only the index is compared; color, points and the compressed flag are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaintLine paintLine = (PaintLine) o;

        if (index != paintLine.index) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return index;
    }

}
