/*
 * Encodes and decodes the byte packets that share whiteboard strokes with a peer, and keeps
 * per-page stacks of drawn and undone lines. Outgoing strokes and undo requests are built as small
 * byte arrays with coordinates normalized to a 0..255 grid and sent through IDuduMessageActions.
 * Incoming packets are parsed into PaintEvent objects and handed to the registered PaintListener,
 * and savePaintEvent can store such events. Drawn lines live in paintDatas and undone ones in
 * paintRevokeDatas, both keyed by page, and local undo and redo move the newest line between them.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.events.PaintEvent;
import me.torrenor.mobilecg.handler.interfaces.IPaintHandler;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.views.painter.PaintLine;

public class PaintHandler implements IPaintHandler {

    private static PaintHandler instance_;

    Context context;

    IDuduMessageActions duduMessageActions;

    /**
     * Holds one listener, and a new one replaces the old. While it is null, incoming packets are
     * parsed but not forwarded.
     */
    private PaintListener paintListener;

    /**
     * Lines drawn on each page in the order added; the last entry is the one revokeOneLineLocal
     * undoes.
     */
    private SparseArray<List<PaintLine>> paintDatas = new SparseArray<>();

    /**
     * Undone lines for each page; the last entry is the one reDoOneLineLocal restores.
     */
    private SparseArray<List<PaintLine>> paintRevokeDatas = new SparseArray<>();

    private PaintHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PaintHandler getInstance_(Context context) {
        if (instance_ != null) {
            return instance_;
        }
        return newInstance_(context);
    }

    public static synchronized PaintHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new PaintHandler(context.getApplicationContext());
            instance_.init();
        }
        return instance_;
    }

    @Override
    public void setPaintListener(PaintListener paintListener) {
        this.paintListener = paintListener;
    }

    void init() {
        // Passes this handler to DuduMessageActions as its second argument.
        duduMessageActions = DuduMessageActions.getInstance_(context, this);
    }

    @Override
    public void sendPaintLine(String uid, String sceneId, int page, int width, int height, PaintLine line) {
        // Type 18 marks a draw packet and 19 marks an undo; handlePaintDrawCommand,
        // handlePaintRevokeCommand and savePaintEvent use these same values.
        int type = 18;

        int color = getPaintColorIndex(line.getColor());
        int index = line.getIndex();
        int size = line.getPointsSize();

        // Maps pixel coordinates into a 0..255 grid so the receiver can rescale to its own image
        // size. For example, x = 540 on a 1080-wide image gives 540 × 255 / 1080 = 127.5,
        // truncated to 127.
        float scaleX = 255.0f / width;
        float scaleY = 255.0f / height;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Layout is a leading 255 byte, then type, color index, page, line index, a 4-byte
            // hash of sceneId and the point count. One x and one y value follow for each point, in
            // the same order and widths that handlePaintDrawCommand reads back.
            out.write(255);
            Utils.writeInt(out, type, 1);
            Utils.writeInt(out, color, 1);
            Utils.writeInt(out, page, 1);
            Utils.writeInt(out, index, 1);
            Utils.writeInt(out, Utils.getMD5Hash(sceneId), 4);
            Utils.writeInt(out, size, 1);

            for (int i = 0; i < size; i++) {
                Point point = line.getOnePoint(i);
                Utils.writeInt(out, (int) (point.x * scaleX), 1);
                Utils.writeInt(out, (int) (point.y * scaleY), 1);
            }

        } catch (IOException e) {
            Utils.debugFormat("sendPaintLine error : %s", e.getMessage());
            e.printStackTrace();
        }

        Utils.debugFormat("PaintHandler sendPaintLine page: %d, size: %d index: %d, byte length: %s",
                page, size, index, out.toByteArray().length);

        // Sent even if a write above threw, in which case the array holds only the bytes written
        // before the exception.
        duduMessageActions.sendStatusCommandByteArray(uid, out.toByteArray());
    }

    private int getPaintColorIndex(int color) {
        // Color travels as its position in the palette resource, not as a color value. A color
        // missing from the palette falls back to index 0, so the peer shows the first palette
        // color.
        int[] colorRes = context.getResources().getIntArray(R.array.solrofen_paint_colors);
        for (int i = 0; i < colorRes.length; i++) {
            if (colorRes[i] == color) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void revokeOneLine(String uid, String sceneId, int page, int index) {
        // Undo packet with the same header as a draw packet but without color and points.
        int type = 19;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(255);
            Utils.writeInt(out, type, 1);
            Utils.writeInt(out, page, 1);
            Utils.writeInt(out, index, 1);
            Utils.writeInt(out, Utils.getMD5Hash(sceneId), 4);

        } catch (IOException e) {
            Utils.debugFormat("revokeOneLine error : %s", e.getMessage());
            e.printStackTrace();
        }

        duduMessageActions.sendStatusCommandByteArray(uid, out.toByteArray());
    }

    @Override
    public void handlePaintDrawCommand(byte[] data) {
        InputStream in = new ByteArrayInputStream(data);

        try {
            // Skips the leading marker byte. The type byte after it is read and discarded because
            // this method always builds a type-18 event.
            in.read();

            int type = 18;
            Utils.readInt(in, 1); // type

            int[] colorRes = context.getResources().getIntArray(R.array.solrofen_paint_colors);

            int colorIndex = Utils.readInt(in, 1);
            // An out-of-range index from the peer falls back to the first palette color instead of
            // causing an array index error.
            if (colorIndex < 0 || colorIndex >= colorRes.length) {
                colorIndex = 0;
            }
            int color = colorRes[colorIndex];
            int page = Utils.readInt(in, 1);
            int index = Utils.readInt(in, 1);
            int sceneIdMd5Hash = Utils.readInt(in, 4);
            int size = Utils.readInt(in, 1);
            List<Point> points = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                // Points are left in the sender's 0..255 grid, and no rescaling happens in this
                // method.
                Point point = new Point(Utils.readInt(in, 1), Utils.readInt(in, 1));
                points.add(point);
            }

            PaintEvent paintEvent = new PaintEvent(type, page, index, sceneIdMd5Hash,
                    new PaintLine(index, color, true, points));
            // The event is only forwarded here, not stored; storing it is left to savePaintEvent.
            if (paintListener != null) {
                paintListener.handleNewPaintEvent(paintEvent);
            }

            Utils.debugFormat("PaintHandler handlePaintDrawCommand page: %d, size: %d index: %d, byte length: %d",
                    page, size, index, data.length);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handlePaintRevokeCommand(byte[] data) {
        InputStream in = new ByteArrayInputStream(data);
        try {
            in.read();
            int type = 19;
            Utils.readInt(in, 1); // type

            int page = Utils.readInt(in, 1);
            int index = Utils.readInt(in, 1);
            int sceneIdMd5Hash = Utils.readInt(in, 4);


            // Undo events carry no line, only the page, index and scene hash.
            PaintEvent paintEvent = new PaintEvent(type, page, index, sceneIdMd5Hash, null);
            if (paintListener != null) {
                paintListener.handleNewPaintEvent(paintEvent);
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addOneLine(int page, PaintLine line) {
        List<PaintLine> datas = getPaintLines(page);
        datas.add(line);
    }

    @Override
    public void addOneRevokeLine(int page, PaintLine line) {
        List<PaintLine> datas = getPaintRevokeLines(page);
        datas.add(line);
    }

    @Override
    public void removeOneLine(int page, PaintLine line) {
        // Removes by object identity or equals, not by position.
        getPaintLines(page).remove(line);
    }

    @Override
    public void removeOneLine(int page, int index) {
        // Removes by list position, not by the line's own index field.
        getPaintLines(page).remove(index);
    }

    @Override
    public void removeOneRevokeLine(int page, int index) {
        getPaintRevokeLines(page).remove(index);
    }

    @Override
    public List<PaintLine> getPaintLines(int page) {
        // Lazily creates and registers an empty list, so every getter built on this returns a
        // live, non-null list whose changes update the stored data.
        List<PaintLine> datas = paintDatas.get(page);
        if (datas == null) {
            datas = new ArrayList<PaintLine>();
            paintDatas.put(page, datas);
        }
        return datas;
    }

    @Override
    public List<PaintLine> getPaintRevokeLines(int page) {
        List<PaintLine> datas = paintRevokeDatas.get(page);
        if (datas == null) {
            datas = new ArrayList<PaintLine>();
            paintRevokeDatas.put(page, datas);
        }
        return datas;
    }

    @Override
    public int getPaintLineSize(int page) {
        return getPaintLines(page).size();
    }

    @Override
    public int getPaintRevokeLineSize(int page) {
        return getPaintRevokeLines(page).size();
    }

    @Override
    public PaintLine getPaintLine(int page, int index) {
        return getPaintLines(page).get(index);
    }

    @Override
    public PaintLine getPaintRevokeLine(int page, int index) {
        return getPaintRevokeLines(page).get(index);
    }

    @Override
    public void clearAllPaintDatas() {
        paintDatas.clear();
        paintRevokeDatas.clear();
    }

    @Override
    public boolean revokeOneLineLocal(int page) {
        int size = getPaintLineSize(page);
        if (size < 1) {
            return false;
        }
        // With lines [A, B, C] on a page, this moves C to the revoke list and leaves [A, B];
        // reDoOneLineLocal then puts C back at the end.
        PaintLine line = getPaintLine(page, size - 1);
        removeOneLine(page, size - 1);
        addOneRevokeLine(page, line);

        return true;
    }

    @Override
    public boolean revokeOneLineByIndex(int page, int index) {
        // Matches the line's own index field, the stroke id carried in packets, not its list
        // position; the first match wins.
        PaintLine line = findLineByIndex(page, index);
        if (line == null) return false;

        removeOneLine(page, line);
        addOneRevokeLine(page, line);

        return true;
    }

    private PaintLine findLineByIndex(int page, int index) {
        List<PaintLine> lines = getPaintLines(page);
        if (lines == null || lines.size() == 0) {
            return null;
        }
        for (int i = 0; i < lines.size(); i++) {
            PaintLine line = lines.get(i);
            if (line.getIndex() == index) {
                return line;
            }
        }

        return null;
    }

    @Override
    public boolean reDoOneLineLocal(int page) {
        int size = getPaintRevokeLineSize(page);
        if (size < 1) {
            return false;
        }
        // Appends the most recently revoked line to the drawn list, then removes it from the end
        // of the revoke list.
        addOneLine(page, getPaintRevokeLine(page, size - 1));
        removeOneRevokeLine(page, size - 1);

        return true;
    }

    @Override
    public void clearLine(int pageNumber) {
        // Drops both lists for the page; the next getPaintLines call for it creates an empty one.
        paintDatas.remove(pageNumber);
        paintRevokeDatas.remove(pageNumber);
    }

    @Override
    public void savePaintEvent(PaintEvent event) {
        // Types other than 18 and 19 are ignored. For type 19, the page's newest line is moved to
        // the revoke list whatever index the event carries.
        switch (event.getType()) {
            case 18:
                addOneLine(event.getPage(), event.getPaintLine());
                break;
            case 19:
                revokeOneLineLocal(event.getPage());
                break;
        }
    }

    // Maps the line's origin points (0..255 space) to screen coordinates for the given image size and zoom.
    @Override
    public PaintLine getPaintLineOnScreen(PaintLine line, float scale, int imageWidth, int imageHeight) {
        // Returns the same instance, not a copy, for a scale of 0 (to avoid dividing by
        // zero).
        if (scale == 0) {
            return line;
        } else {
            int size = line.getPointsSize();

            PaintLine tempLine = new PaintLine();
            tempLine.setColor(line.getColor());
            tempLine.setIndex(line.getIndex());
            tempLine.setPoints(new ArrayList<Point>());

            // Converts from the 0..255 grid to image pixels, then divides by the zoom. For
            // example, origin x = 255 on a 1080-wide image at scale 2 gives 255 × (1080 / 255) / 2
            // = 540.
            float scaleX = imageWidth * 1.0f / 255.0f;
            float scaleY = imageHeight * 1.0f / 255.0f;

            for (int i = 0; i < size; i++) {
                Point point = line.getOneOriginPoint(i);
                tempLine.addOnePoint(
                        (int) ((point.x * scaleX) / scale),
                        (int) ((point.y * scaleY) / scale));
            }
            // Carries over the source's origin points and compressed flag to the new line.
            tempLine.setOriginPoints(line.getOriginPoints());
            tempLine.setCompressed(line.isCompressed());
            return tempLine;
        }

    }

    @Override
    public PaintLine getPaintLineOnImage(PaintLine line, float scale) {
        // A scale of 1 or 0 returns the input instance unchanged, and any other scale multiplies
        // each origin point, so (100, 40) at 1.5 becomes (150, 60). Unlike getPaintLineOnScreen,
        // the new line gets no origin points or compressed flag.
        if (scale == 1.0f || scale == 0) {
            return line;
        } else {
            int size = line.getPointsSize();

            PaintLine tempLine = new PaintLine();
            tempLine.setColor(line.getColor());
            tempLine.setIndex(line.getIndex());
            tempLine.setPoints(new ArrayList<Point>());

            for (int i = 0; i < size; i++) {
                Point point = line.getOneOriginPoint(i);
                tempLine.addOnePoint((int) (point.x * scale), (int) (point.y * scale));
            }

            return tempLine;
        }

    }

    /**
     * Receives each parsed incoming draw or undo packet as a PaintEvent.
     */
    public interface PaintListener {
        void handleNewPaintEvent(PaintEvent event);
    }
}
