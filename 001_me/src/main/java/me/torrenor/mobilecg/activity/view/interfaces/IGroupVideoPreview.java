/*
 * Group video OpenGL view that renders VoipImage frames and tracks members by integer ID, with
 * join, leave, camera changes, a bulk refresh from a MemberInfo list and a click listener.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import java.util.List;

import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.voip.VoipImage;

public interface IGroupVideoPreview extends IOpenGLView {
    void render(VoipImage frame, boolean isHorizontal);

    boolean memberJoin(int memId, boolean hasVideo, String nickName);
    void memberCameraStateChanged(int memId, boolean hasVideo);
    boolean memberLeave(int memId);
    boolean allMembersLeave();
    void refreshAllMembers(List<MemberInfo> memberInfoList);
    void setPadding(int paddingTop, int paddingBottom);
    void setGroupVideoPreviewClickListener(GroupVideoPreviewClickListener listener);
    MemberInfo getMemberInfo(int memId);
    int getCurrentActorCount();

    void groupCallFinish();

    /**
     * The click callback receives both the member ID and that member's MemberInfo.
     */
    interface GroupVideoPreviewClickListener {
        void onPreviewClick(int memId, MemberInfo memberInfo);
    }
}
