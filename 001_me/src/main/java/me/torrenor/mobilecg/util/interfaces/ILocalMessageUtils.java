/*
 * Declares operations that produce local group and contact notices from group, contact and record
 * entities, covering removal, dismissal, quitting, invitations, approvals, reminders, praise and
 * group-video events. Every method returns nothing except the group system message call, which
 * returns a DuduMessage.
 */
package me.torrenor.mobilecg.util.interfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;

public interface ILocalMessageUtils {

    public void removeMeFromGroupMessage(String groupId);

    public void groupDismissByOwnerMessage(String groupId, boolean isOneToOne);

    public void contactQuitGroupMessage(String groupId);

    /**
     * This overload also names the user who left, while the single-argument form takes only the
     * group id.
     */
    public void contactQuitGroupMessage(final String groupId, final String userId);

    public void sendMyInviteContactMessage(String userId, DuduGroup group);

    public void sendDeleteContactMessageByOwner(String contact, DuduGroup group);

    public void sendInviteMeJoinGroupMessage(final String from, DuduGroup group);

    public void sendApproveSuccessMessage(GroupContactRecord record);

    public void sendAddContactIntoGroupSuccessMessage(DuduGroup group, String contact);

    public void sendGroupReminderMessage(final DuduGroup group);

    public void sendAddContactReminderMessage(final DuduContact contact, final boolean needAgree);

    public void sendPraiseShortVideoTextMessage(DuduGroup group, DuduContact from,
                                                DuduContact owner, long time);

    public DuduMessage sendGroupSystemMessage(DuduGroup group, String content, long time);


    public void sendGroupVideoCreateMessage(DuduGroup group, DuduContact owner,
                                            boolean isPositionEnable, long time);

    /**
     * Both failure notices take the same position flag as the create notice but no owner or time.
     */
    public void sendGroupVideoExceedLimit(DuduGroup group, boolean isPositionEnable);

    public void sendGroupVideoJoinFail(DuduGroup group, boolean isPositionEnable);
}
