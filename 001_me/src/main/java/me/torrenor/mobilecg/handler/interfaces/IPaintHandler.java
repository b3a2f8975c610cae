/*
 * Declares the contract for paint strokes kept per page. Outgoing strokes and revokes are sent
 * with group, scene and page identifiers, while incoming draw and revoke commands arrive as raw
 * byte arrays. Each page holds two lists of PaintLine objects, one drawn and one revoked, and each
 * list has its own size, index and list accessors.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.List;

import me.torrenor.mobilecg.events.PaintEvent;
import me.torrenor.mobilecg.handler.PaintHandler;
import me.torrenor.mobilecg.views.painter.PaintLine;

public interface IPaintHandler {
    public void sendPaintLine(String groupId, String sceneId, int page, int color, int lineWidth, PaintLine line);

    public void revokeOneLine(String groupId, String sceneId, int page, int count);

    public void handlePaintDrawCommand(byte[] data);

    public void handlePaintRevokeCommand(byte[] data);

    public void addOneLine(int page, PaintLine line);

    public void addOneRevokeLine(int page, PaintLine line);

    public void removeOneLine(int page, PaintLine line);

    /**
     * Overload that removes by count instead of by a PaintLine instance; the revoke list has only
     * this count form.
     */
    public void removeOneLine(int page, int count);

    public void removeOneRevokeLine(int page, int count);

    public List<PaintLine> getPaintLines(int page);

    public List<PaintLine> getPaintRevokeLines(int page);

    public int getPaintLineSize(int page);

    public int getPaintRevokeLineSize(int page);

    public PaintLine getPaintLine(int page, int index);

    public PaintLine getPaintRevokeLine(int page, int index);

    public void clearAllPaintDatas();

    public boolean revokeOneLineLocal(int page);

    public boolean revokeOneLineByIndex(int page, int index);

    public boolean reDoOneLineLocal(int page);

    public void savePaintEvent(PaintEvent event);

    /**
     * Screen and image conversions both take a PaintLine and a scale, but only the screen form
     * also takes integer x and y offsets.
     */
    public PaintLine getPaintLineOnScreen(PaintLine line, float scale, int offsetx, int offsety);

    public PaintLine getPaintLineOnImage(PaintLine line, float scale);

    public void setPaintListener(PaintHandler.PaintListener listener);

    public void clearLine(int count);
}
