/*
 * Lays out group-call video tiles on the surface. Members are kept in a list guarded by its own
 * lock, with the local member first. The member count selects a fixed arrangement of rects for one
 * to six tiles. Each arrangement leaves padding between tiles and the surface edges, and is
 * computed from surfaceWidth and surfaceVideoHeight. memberJoin sets invalidate whenever it adds
 * someone, and showPreview uses the first slot's shape to set the local video aspect.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

public class GroupVideoPreview extends BaseGroupVideoPreview {

    protected GroupVideoPreview(Context context) {
        super(context);
    }

    /**
     * Creates a new preview on each call.
     */
    public static GroupVideoPreview getInstance_(Context context) {
        return new GroupVideoPreview(context);
    }

    @Override
    public boolean memberJoin(final int id, boolean self, String pubSubId) {
        // Locking members makes the duplicate check and the insert atomic with respect to other
        // code holding the same lock.
        synchronized (members) {
            Utils.debugFormat("GroupVideoPreview memberJoin id : %d", id);
            if (self) {
                myInnnerId = id;
            }

            // A duplicate id leaves the list untouched and returns false, but a self join has
            // already updated myInnnerId before this check.
            if (getMemberInfo(id) != null) {
                return false;
            }

            if (self) {
                // The local member goes to index 0, so it takes the first rect of whichever layout
                // is chosen.
                members.add(0, new MemberInfo(id, self, pubSubId));
            } else {
                members.add(new MemberInfo(id, self, pubSubId));
            }
            Utils.debugFormat("GroupVideoPreview memberSize %d", members.size());


            invalidate = true;
        }
        return true;
    }

    @Override
    public Rect[] getVideoRects(MemberInfo[] members) {
        Rect[] rects = null;
        // Seven or more members fall to the default branch and get the six-slot layout, so only
        // six rects come back. Zero members also reach the default branch and get an empty array.
        switch (members.length) {
            case 1:
                rects = getVideoRects1();
                break;

            case 2:
                rects = getVideoRects2();
                break;

            case 3:
                rects = getVideoRects3(members.length);
                break;

            case 4:
                rects = getVideoRects4(members.length);
                break;
            case 5:
                rects = getVideoRects5(members.length);
                break;

            case 6:
                rects = getVideoRects6(members.length);
                break;

            default:
                rects = getVideoRects6(members.length);
                break;
        }

        return rects;
    }

    private Rect[] getVideoRects2() {
        // Two equal tiles sit side by side with three paddings across. For example, surfaceWidth
        // 1080 and padding 10 give videoWidth (1080 - 30) / 2 = 525, with tiles spanning x 10 to
        // 535 and 545 to 1070.
        final int videoWidth = (surfaceWidth - padding * 3) / 2;
        final int videoHeight = surfaceVideoHeight - padding * 2;

        Rect[] ret = new Rect[2];
        ret[0] = new Rect(padding, padding, padding + videoWidth, padding + videoHeight);
        ret[1] = new Rect(padding * 2 + videoWidth, padding, surfaceWidth - padding, padding + videoHeight);
        return ret;
    }


    /**
     * 5人模式下画面矩阵
     */
    private Rect[] getVideoRects5(final int length) {
        // Three tiles sit on the top row and two on the bottom. The bottom pair sits either side
        // of the horizontal centre with one padding between them.
        final int videoWidth = (surfaceWidth - padding * 4) / 3;
        final int videoHeight = (surfaceVideoHeight - padding * 3) / 2;

        Rect[] ret = new Rect[5];
        ret[0] = new Rect(padding, padding, padding + videoWidth, padding + videoHeight);
        ret[1] = new Rect(padding * 2 + videoWidth, padding, padding * 2 + videoWidth * 2, padding + videoHeight);
        ret[2] = new Rect(padding * 3 + videoWidth * 2, padding, surfaceWidth - padding, padding + videoHeight);
        ret[3] = new Rect(surfaceWidth / 2 - padding / 2 - videoWidth, padding * 2 + videoHeight,
                surfaceWidth / 2 - padding / 2, surfaceVideoHeight - padding);
        ret[4] = new Rect(surfaceWidth / 2 + padding / 2, padding * 2 + videoHeight,
                surfaceWidth / 2 + padding / 2 + videoWidth, surfaceVideoHeight - padding);
        return ret;
    }

    private Rect[] getVideoRects4(final int length) {
        final int videoWidth = (surfaceWidth - padding * 4) / 3;
        // The top three tiles are square, sized from the width. The fourth is centred below them
        // and stretches down to surfaceVideoHeight minus padding, so its height is whatever space
        // is left.
        final int videoHeight = videoWidth;

        Rect[] ret = new Rect[4];
        ret[0] = new Rect(padding, padding, padding + videoWidth, padding + videoHeight);
        ret[1] = new Rect(padding * 2 + videoWidth, padding, padding * 2 + videoWidth * 2, padding + videoHeight);
        ret[2] = new Rect(padding * 3 + videoWidth * 2, padding, surfaceWidth - padding, padding + videoHeight);
        ret[3] = new Rect(surfaceWidth / 2 - videoWidth / 2, padding * 2 + videoHeight,
                surfaceWidth / 2 + videoWidth / 2, surfaceVideoHeight - padding);
        return ret;
    }

    private Rect[] getVideoRects1() {
        // A single square tile as tall as the video area minus padding, centred horizontally. If
        // that height exceeds surfaceWidth, left becomes negative.
        final int videoHeight = surfaceVideoHeight - padding * 2;
        final int videoWidth = videoHeight;

        Rect[] rects = new Rect[1];
        int left = (int) ((surfaceWidth - videoWidth) / 2);
        int top = padding;
        rects[0] = new Rect(left, top, left + videoWidth, top + videoHeight);
        return rects;
    }

    /**
     * 4：3 选择宽度占3分之一
     */
    private Rect[] getVideoRects3(final int count) {
        final int videoWidth = (surfaceWidth - padding * 4) / 3;
        // The division happens before the multiply. With surfaceWidth 1080 and padding 10,
        // videoWidth is 346 and videoHeight is 346 / 3 * 4 = 460, and top centres the row within
        // surfaceVideoHeight.
        final int videoHeight = videoWidth / 3 * 4;

        int top = (surfaceVideoHeight - videoHeight) / 2;
        Rect[] ret = new Rect[3];
        ret[0] = new Rect(padding, top, padding + videoWidth, top + videoHeight);
        ret[1] = new Rect(padding * 2 + videoWidth, top, padding * 2 + videoWidth * 2, top + videoHeight);
        ret[2] = new Rect(surfaceWidth - padding - videoWidth, top, surfaceWidth - padding, top + videoHeight);
        return ret;
    }

    private Rect[] getVideoRects6(final int count) {
        // Handles the zero-member case reached through the default branch of getVideoRects.
        if (count == 0)
            return new Rect[0];

        // A grid of three columns and two rows. The right column and bottom row end at the surface
        // edge minus padding, which absorbs any remainder from the integer divisions.
        final int videoWidth = (surfaceWidth - padding * 4) / 3;
        final int videoHeight = (surfaceVideoHeight - padding * 3) / 2;

        Rect[] ret = new Rect[6];
        ret[0] = new Rect(padding, padding, padding + videoWidth, padding + videoHeight);
        ret[1] = new Rect(padding * 2 + videoWidth, padding, padding * 2 + videoWidth * 2, padding + videoHeight);
        ret[2] = new Rect(padding * 3 + videoWidth * 2, padding, surfaceWidth - padding, padding + videoHeight);
        ret[3] = new Rect(padding, padding * 2 + videoHeight, padding + videoWidth, surfaceVideoHeight - padding);
        ret[4] = new Rect(padding * 2 + videoWidth, padding * 2 + videoHeight, padding * 2 + videoWidth * 2, surfaceVideoHeight - padding);
        ret[5] = new Rect(padding * 3 + videoWidth * 2, padding * 2 + videoHeight, surfaceWidth - padding, surfaceVideoHeight - padding);
        return ret;
    }

    @Override
    public void showPreview(final ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        super.showPreview(container, glBaseRenderer, glSurfaceView);

        // After memberJoin, slot 0 holds the local member, so the aspect of that rect is sent as
        // the local video aspect at MEDIUM window size.
        Rect r = getVideoRects(members.toArray(new MemberInfo[0]))[0];
        voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.MEDIUM,
                previewHelper.getAspect(r.width(), r.height()));
    }
}
