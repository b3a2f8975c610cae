/*
 * Lays out member videos for a presentation as one centred horizontal row of equal-width slots,
 * each a sixth of the usable width, with the presenter in the first slot. memberJoin and
 * membersOrder both put the member whose id equals presentId at the front, so setPresentId has to
 * be called before they run. getVideoRects turns the member array into slot rectangles, and
 * newVideoObject or tryFindReuseVideoObject then builds or reuses a GL object for each slot.
 * showPreview sizes the local video from the first slot.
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
    /**
     * Slot width never depends on member count: the usable width is divided by six, with seven
     * paddings around and between six slots.
     */
    public final static int MAX_VIDEO = 6;

    /**
     * Stays -1 until setPresentId is called.
     */
    int presentId = -1;

    protected PresentationVideoPreview(Context context) {
        super(context);
    }

    public static PresentationVideoPreview getInstance_(Context context) {
        return new PresentationVideoPreview(context);
    }

    @Override
    public boolean memberJoin(int id, boolean isHost, String track_id) {
        // Joins are serialised on members; a repeated id is rejected with false and the list is
        // left unchanged.
        synchronized (members) {
            Utils.debugFormat("PresentationVideoPreview memberJoin %d", id);
            if (getMemberInfo(id) != null)
                return false;
            Utils.debug("memberJoin id: " + id);
            if (isHost)
                myInnnerId = id;
            // Inserting at index 0 makes the presenter the first member, so it gets slot 0.
            if (id == presentId)
                members.add(0, new MemberInfo(id, isHost, track_id));
            else
                members.add(new MemberInfo(id, isHost, track_id));
            Utils.debugFormat("PresentationVideoPreview memberSize %d", members.size());
            invalidate = true;
        }

        return true;
    }

    @Override
    public Rect[] getVideoRects(MemberInfo[] members) {
        if(members == null) {
            Utils.debugFormat("PresentationVideoPreview getVideoRects members is null.");
            return new Rect[0];
        }
        Rect[] rect = new Rect[members.length];

        // Example: surfaceWidth 1000, padding 10 gives videoWidth (1000-70)/6 = 155; with 3
        // members offset = (1000-465-20)/2 = 257, so the row spans 257 to 742.
        int videoWidth = (surfaceWidth - padding * 7) / MAX_VIDEO;
        int size = members.length;
        int offset = (surfaceWidth - videoWidth * size - padding * (size - 1)) / 2;
        // Each slot reuses the offset computed above, so the whole row shares one left margin.
        for (int i = 0; i < size; i++)
            rect[i] = getVideoRect(i, offset);
        return rect;
    }

    private Rect getVideoRect(int pos, int offset) {
        // This width must match the one computed in getVideoRects, or the centring offset no
        // longer fits the slots. Slot 1 in the example: right = 257+310+10 = 577, left = 422.
        int width = (surfaceWidth - padding * 7) / MAX_VIDEO;
        int height = surfaceHeight - padding * 2;
        int right = offset + width * (pos + 1) + padding * pos;
        int left = right - width;
        int top = padding;
        int bottom = top + height;
        return new Rect(left, top, right, bottom);
    }


    /**
     * The MemberInfo is rebuilt from only the id and self flag. The video is inset by one dp on
     * each side of originRect, so the background drawn there shows as a thin border.
     */
    @Override
    public GroupVideoPreviewObject newVideoObject(MemberInfo memberInfo, Rect originRect, Rect rect) {
        GroupVideoPreviewObject videoPreviewObject = new GroupVideoPreviewObject();
        videoPreviewObject.setOriginRect(originRect);
        videoPreviewObject.setScaledRect(rect);
        videoPreviewObject.setMemberInfo(new MemberInfo(memberInfo.getId(), memberInfo.isSelf()));
        Utils.debugFormat("BaseGroupVideoPreview newVideoObject %s", memberInfo.toString());
        loadBackground(videoPreviewObject);
        int border = (int) context.getResources().getDimension(R.dimen.one_dp);
        Rect bigRect = new Rect(originRect.left + border, originRect.top + border,
                originRect.right - border, originRect.bottom - border);
        loadBigVideo(videoPreviewObject, bigRect);
        videoPreviewObject.getVideoFrame().setActive(true);
        return videoPreviewObject;
    }

    @Override
    public GroupVideoPreviewObject tryFindReuseVideoObject(MemberInfo memberInfo, Rect originRect,
                                                           Rect rect, List<GroupVideoPreviewObject> oldVideoObjects) {
        // Returns null when there is no old object for this id or it has no video frame.
        GroupVideoPreviewObject videoPreviewObject = getReuseObjectById(oldVideoObjects, memberInfo.getId());
        if (videoPreviewObject == null || videoPreviewObject.getVideoFrame() == null)
            return null;
        Utils.debugFormat("BaseGroupVideoPreview reuse view %d", videoPreviewObject.getMemberInfo().getId());
        // when video position or size change. need to replay animator
        if (videoPreviewObject.getAnimator() != null) {
            videoPreviewObject.getAnimator().onEnd();
            videoRenderer.removeAnimator(videoPreviewObject.getAnimator());
        }
        playVideoObjectRectChangeAnimator(videoPreviewObject, originRect, rect);
        // add to renderer list
        videoPreviewObject.addToRenderer(videoRenderer);
        // The new memberInfo replaces the old one, so current member data travels with the reused
        // object.
        videoPreviewObject.setMemberInfo(memberInfo);
        return videoPreviewObject;
    }

    @Override
    protected void loadBackground(GroupVideoPreviewObject videoPreviewObject) {
        // The solid fill covers originRect and is added to the renderer as soon as it is built.
        GLSolidRectFrame background = new GLSolidRectFrame(videoRenderer, surfaceWidth, surfaceHeight,
                videoPreviewObject.getOriginRect(), context.getResources().getColor(R.color.solrofen_A2));
        videoPreviewObject.setBackground(background);
        videoPreviewObject.getBackground().addToRenderer(videoRenderer);
    }

    public int getPresentId() {
        return presentId;
    }

    @Override
    public void setPresentId(int id) {
        presentId = id;
    }

    @Override
    protected int getColor() {
        return context.getResources().getColor(R.color.solrofen_bg_ppt_bottom_video);
    }

    @Override
    public void membersOrder(List<MemberInfo> memberInfos) {
        // presenter goes first
        Collections.sort(memberInfos, (m1, m2) -> {
            if (m1.getId() == presentId)
                return -1;
            else if (m2.getId() == presentId)
                return 1;
            else
                return 0;
        });
    }

    @Override
    public void showPreview(ViewGroup parentView, GLBaseRenderer renderer, GLSurfaceView surfaceView) {
        super.showPreview(parentView, renderer, surfaceView);
        // The guard is needed because rects[0] exists only when there is at least one member.
        if (members.size() > 0) {
            Rect[] rects = getVideoRects(members.toArray(new MemberInfo[0]));
            // local video takes the aspect ratio of the first slot
            Rect r = rects[0];
            voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, previewHelper.getAspect(r.width(), r.height()));
        }
    }
}
