/*
 * Pairs a tab with a selection flag. The tab is fixed at construction, while select starts false
 * and is changed through its setter.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.sdk.EmoticonHandler;

/**
 * One tab of the faces panel's tab bar, and whether it is the selected one.
 */
public class FaceSwitch {
    /**
     * The wildcard type lets tabs of any EmoticonData subtype sit in one list.
     */
    private EmoticonHandler.EmoticonTab<? extends EmoticonHandler.EmoticonData> tab;
    private boolean select;

    public FaceSwitch(EmoticonHandler.EmoticonTab<? extends EmoticonHandler.EmoticonData> tab) {
        this.tab = tab;
    }

    public EmoticonHandler.EmoticonTab<? extends EmoticonHandler.EmoticonData> getTab() {
        return tab;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
