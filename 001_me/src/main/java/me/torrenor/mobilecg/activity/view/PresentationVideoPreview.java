/*
 * Lays out a group video strip for a presentation: up to MAX_VIDEO equal tiles in one row, centred
 * horizontally, with the presenter's tile first. Members join under the inherited members lock,
 * and the presenter is put at the front either on joining or by membersOrder. Tiles are new or
 * reused from deleted ones by id. When shown, the first tile's aspect sets the local video size.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.interfaces.IPresentationVideoPreview;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.mobilecg.gameengine.opengl.GLSolidRectFrame;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

public class PresentationVideoPreview extends BaseGroupVideoPreview implements IPresentationVideoPreview {


    public static final int MAX_VIDEO = 6;

    /**
     * -1 until setPresentId is called.
     */
    int presentId = -1;


    protected PresentationVideoPreview(Context context) {
        super(context);
    }


    public static PresentationVideoPreview getInstance_(Context context){
        return new PresentationVideoPreview(context);
    }

    @Override
    public boolean memberJoin(int id, boolean isMine, String uid) {
        synchronized (members) {
            Utils.debugFormat("PresentationVideoPreview memberJoin %d", id);
            // A duplicate id is refused with false, and the list is left unchanged.
            if (getMemberInfo(id) != null) {
                return false;
            }
            Utils.debug("memberJoin id: " + id);
            if (isMine) {
                myInnnerId = id;
            }
            // The presenter is inserted at index 0 so its tile comes first; others are appended in
            // join order.
            if(id == presentId) {
                members.add(0, new MemberInfo(id, isMine, uid));
            }else{
                members.add(new MemberInfo(id, isMine, uid));
            }
            Utils.debugFormat("PresentationVideoPreview memberSize %d", members.size());
            invalidate = true;
            return true;
        }
    }

    @Override
    public Rect[] getVideoRects(MemberInfo[] members) {
        if(members == null){
            Utils.debugFormat("PresentationVideoPreview getVideoRects members is null.");
            return new Rect[]{};
        }
        Rect[] rects = new Rect[members.length];
        // Tile width always assumes MAX_VIDEO slots. With surfaceWidth 1080 and padding 10, w =
        // (1080 - 70) / 6 = 168; three members start at left (1080 - 504 - 20) / 2 = 278.
        int w = ((surfaceWidth - padding * (MAX_VIDEO + 1)) / MAX_VIDEO);
        int left = (surfaceWidth - w * members.length
                - padding * (members.length - 1)) / 2;
        for (int i = 0; i < members.length; i++) {
            rects[i] = getVideoRect(i, left);
        }
        return rects;
    }

    /**
     * The tile at index id ends at left + w*(id+1) + padding*id. From the example above, index 0
     * spans 278 to 446 and index 1 spans 456 to 624. Every tile runs from padding to padding + h,
     * with h the surface height minus two paddings.
     */
    private Rect getVideoRect(int id, int left) {
        int w = ((surfaceWidth - padding * (MAX_VIDEO + 1)) / MAX_VIDEO);
        int h = surfaceHeight - padding * 2;
        int right = left + (w) * (id + 1) + padding * id;

        return new Rect(right - w, padding, right, padding + h);
    }

    @Override
    public GroupVideoPreviewObject newVideoObject(MemberInfo info, Rect originRect, Rect scaledRect) {
        GroupVideoPreviewObject videoPreviewObject = new GroupVideoPreviewObject();
        videoPreviewObject.setOriginRect(originRect);
        videoPreviewObject.setScaledRect(scaledRect);
        // The copy keeps only the id and self flag.
        videoPreviewObject.setMemberInfo(new MemberInfo(info.getId(), info.isSelf()));
        Utils.debugFormat("BaseGroupVideoPreview newVideoObject %s", info.toString());
        loadBackground(videoPreviewObject);
        int borderWidth = (int) context.getResources().getDimension(R.dimen.one_dp);
        // The video is inset by one dp on each side, so the solid background shows as a border
        // around it.
        loadBigVideo(videoPreviewObject, new Rect(originRect.left + borderWidth,originRect.top + borderWidth,originRect.right - borderWidth,originRect.bottom - borderWidth));
        videoPreviewObject.getVideoFrame().setActive(true);
        return videoPreviewObject;
    }

    @Override
    public GroupVideoPreviewObject tryFindReuseVideoObject(MemberInfo info, Rect originRect, Rect scaleRect, List<GroupVideoPreviewObject> deletedVideoObjetList) {
        // A reusable object must match the id and still have a video frame; otherwise null is
        // returned.
        GroupVideoPreviewObject gvpo = getReuseObjectById(deletedVideoObjetList, info.getId());
        if (gvpo != null && gvpo.getVideoFrame() != null) {
            Utils.debugFormat("BaseGroupVideoPreview reuse view %d", gvpo.getMemberInfo().getId());
            // A running animator is finished and removed before the new rect animation starts, so
            // the two do not compete.
            if(gvpo.getAnimator() != null){
                gvpo.getAnimator().onEnd();
                videoRenderer.removeAnimator(gvpo.getAnimator());
            }
            playVideoObjectRectChangeAnimator(gvpo, originRect, scaleRect);
            gvpo.addToRenderer(videoRenderer);
            gvpo.setMemberInfo(info);
            return gvpo;
        }
        return null;
    }

    @Override
    protected void loadBackground(GroupVideoPreviewObject videoPreviewObject){
        videoPreviewObject.setBackground(new GLSolidRectFrame(videoRenderer, surfaceWidth, surfaceHeight, videoPreviewObject.getOriginRect(), context.getResources().getColor(R.color.solrofen_A2)));
        videoPreviewObject.getBackground().addToRenderer(videoRenderer);
    }

    public int getPresentId() {
        return presentId;
    }

    @Override
    public void setPresentId(int presentId) {
        this.presentId = presentId;
    }

    @Override
    protected int getColor() {
        return context.getResources().getColor(R.color.solrofen_bg_ppt_bottom_video);
    }

    @Override
    public void membersOrder(List<MemberInfo> members) {
        Collections.sort(members, (lhs, rhs) -> {
            // Collections.sort is stable, so members other than the presenter keep their order;
            // only the presenter moves to the front.
            if(lhs.getId() == presentId){
                return -1;
            }else if(rhs.getId() == presentId){
                return 1;
            }
            return 0;
        });
    }

    @Override
    public void showPreview(ViewGroup container, GLBaseRenderer glBaseRenderer, GLSurfaceView glSurfaceView) {
        super.showPreview(container, glBaseRenderer, glSurfaceView);
        // The aspect comes from the first tile, which is the presenter's tile when the presenter
        // is first in members.
        if(members.size() > 0){
            Rect rect = getVideoRects(members.toArray(new MemberInfo[]{}))[0];
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(rect.width(), rect.height()));
        }
    }
}
