/*
 * Bundles one painting action, an int type, page and index, an int tied to a scene id, and a
 * PaintLine, all set in the constructor and replaceable through setters that return nothing.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.views.painter.PaintLine;

public class PaintEvent {

    private int type;
    private int page;
    private int index;
    /**
     * The event keeps only this int and not a scene id string, so any matching of scenes must go
     * through this number.
     */
    private int sceneIdMd5Hash;

    /**
     * The constructor and setter keep the given PaintLine reference rather than a copy, so later
     * changes to that object show through the event.
     */
    private PaintLine paintLine;

    public PaintEvent(int type, int page, int index, int sceneIdMd5Hash, PaintLine paintLine) {
        this.type = type;
        this.page = page;
        this.index = index;
        this.sceneIdMd5Hash = sceneIdMd5Hash;
        this.paintLine = paintLine;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSceneIdMd5Hash() {
        return sceneIdMd5Hash;
    }

    public void setSceneIdMd5Hash(int sceneIdMd5Hash) {
        this.sceneIdMd5Hash = sceneIdMd5Hash;
    }

    public PaintLine getPaintLine() {
        return paintLine;
    }

    public void setPaintLine(PaintLine paintLine) {
        this.paintLine = paintLine;
    }

    @Override
    public String toString() {
        return "PaintEvent{" +
                "type=" + type +
                ", page=" + page +
                ", index=" + index +
                ", sceneIdMd5Hash=" + sceneIdMd5Hash +
                ", paintLine=" + paintLine +
                '}';
    }
}
