/*
 * Adds a settable layout state, starting at CENTER, to a GLYUVVideoFrame so that it can serve as
 * an IDisplayItem. Because the class is concrete and does not declare setActive, isActive,
 * setAlpha or the border rectangle methods, these come from the frame superclass.
 */
package me.torrenor.mobilecg.activity.view;

import android.graphics.Point;
import android.graphics.Rect;

import me.torrenor.mobilecg.activity.view.interfaces.IDisplayItem;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLYUVVideoFrame;

public class YUVVideoDisplayItemImp extends GLYUVVideoFrame implements IDisplayItem {
    @State
    private int state = CENTER;
    private boolean newActive;

    public YUVVideoDisplayItemImp(GLBaseRenderer baseRenderer, int screenWidth, int screenHeight, Rect canvasRect, int swap) {
        super(baseRenderer, screenWidth, screenHeight, canvasRect, swap);
    }

    /**
     * Same as the constructor above, but passes an explicit texture size on to the frame.
     */
    public YUVVideoDisplayItemImp(GLBaseRenderer baseRenderer, int screenWidth, int screenHeight, Rect canvasRect, Point textureSize, int swap) {
        super(baseRenderer, screenWidth, screenHeight, canvasRect, textureSize, swap);
    }
    
    @Override
    public void setState(@State int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Records the flag, then hands it to the inherited setActive, so the frame's own active state
     * changes too.
     */
    public void setNewActive(boolean newActive) {
        this.newActive = newActive;
        setActive(newActive);
    }
}
