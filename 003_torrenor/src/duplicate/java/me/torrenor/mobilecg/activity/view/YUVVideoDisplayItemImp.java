/*
 * Video frame display item that adds a layout state, a pending active flag and two listener lists
 * to the GL YUV frame. setState and setNewActive change values without notifying anyone.
 * setStateChange and setActiveChange notify the listeners registered through the add methods or
 * the list setters. The state starts at CENTER and newActive starts at false.
 */
package me.torrenor.mobilecg.activity.view;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.activity.view.interfaces.ActiveChangeCallBack;
import me.torrenor.mobilecg.activity.view.interfaces.IDisplayItem;
import me.torrenor.mobilecg.activity.view.interfaces.StateChangeCallBack;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;
import me.torrenor.mobilecg.util.FuncList;

public class YUVVideoDisplayItemImp extends GLYUVVideoFrame implements IDisplayItem {
    @State
    private int state = CENTER;
    //当前是否为激活态
    private boolean newActive;
    private List<StateChangeCallBack> stateChangeCallBackList = new ArrayList<>();
    private List<ActiveChangeCallBack> activeChangeCallBackList = new ArrayList<>();

    public YUVVideoDisplayItemImp(GLBaseRenderer renderer, int videoWidth, int videoHeight, Rect frameRect, int program) {
        super(renderer, videoWidth, videoHeight, frameRect, program);
    }

    public YUVVideoDisplayItemImp(GLBaseRenderer baseRenderer, int videoWidth, int videoHeight, Rect rect, Point rotPoint, int program) {
        super(baseRenderer, videoWidth, videoHeight, rect, rotPoint, program);
    }

    @Override
    public void setState(@IDisplayItem.State int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    public void addStateChangeCallBack(StateChangeCallBack stateChangeCallBack) {
        stateChangeCallBackList.add(stateChangeCallBack);
    }

    public void addActiveChangeCallBack(ActiveChangeCallBack activeChangeCallBack) {
        activeChangeCallBackList.add(activeChangeCallBack);
    }

    /**
     * Only notifies listeners with the current and requested state; the stored state stays
     * unchanged until setState is called.
     */
    public void setStateChange(@State int newState, boolean local) {
        FuncList.from(stateChangeCallBackList).iterate(stateChangeCallBack -> stateChangeCallBack
                .stateChangeCallBack(state, newState, this, local));
    }

    @Override
    public void setActiveChange(boolean active) {
        // Acts only when the frame's active flag or the pending value differs from the request, so
        // repeating a settled request does nothing.
        if(isActive() != active
                || newActive != active) {
            // The base frame receives the previous pending value, not the request: from newActive
            // false, a call with true passes false to the frame, sets newActive to true, and
            // listeners get isActive() and true.
            super.setActive(newActive);
            newActive = active;
            FuncList.from(activeChangeCallBackList).iterate(activeChangeCallBack -> activeChangeCallBack
                    .activeChange(isActive(), active, this));
        }
    }

    /**
     * 是否为新的激活态
     */
    @Override
    public boolean isNewActive() {
        return newActive;
    }

    /**
     * Sets the pending flag and passes the same value to setActive, with no listener notified.
     */
    public void setNewActive(boolean newActive) {
        this.newActive = newActive;
        setActive(newActive);
    }

    public List<StateChangeCallBack> getStateChangeCallBackList() {
        return stateChangeCallBackList;
    }

    /**
     * Replaces the list that addStateChangeCallBack appends to and setStateChange notifies; the
     * getters return these live lists, not copies.
     */
    public void setStateChangeCallBackList(List<StateChangeCallBack> stateChangeCallBackList) {
        this.stateChangeCallBackList = stateChangeCallBackList;
    }

    public List<ActiveChangeCallBack> getActiveChangeCallBackList() {
        return activeChangeCallBackList;
    }

    public void setActiveChangeCallBackList(List<ActiveChangeCallBack> activeChangeCallBackList) {
        this.activeChangeCallBackList = activeChangeCallBackList;
    }
}
