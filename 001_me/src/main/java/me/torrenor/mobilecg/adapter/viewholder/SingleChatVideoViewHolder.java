/*
 * Video message row for one-to-one chats. A contact passed in through IContactSetter supplies the
 * popup menu title and the local flag. After the base binding, long-press handling is attached to
 * both the video view and the voice-play area.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;

import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.listener.ChatListEventListener;

public class SingleChatVideoViewHolder extends VideoViewHolder implements IContactSetter {

    /**
     * This stays null until setContact is called. While it is null, the menu title is null and the
     * contact counts as not local, so setContact should be called before bind.
     */
    private DuduContact contact;

    public SingleChatVideoViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * 设置联系人信息，用作弹出菜单的标题。
     */
    @Override
    public void setContact(DuduContact contact) {
        this.contact = contact;
    }

    @Override
    protected String getPopMenuTitle(DuduMessage data) {
        return contact == null ? null : contact.getShowName();
    }

    @Override
    public void bind(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener) {
        super.bind(data, chatListAdapter, chatListEventListener);

        boolean isLocalContact = contact == null ? false : contact.isLocal();

        // Both calls pass glViewVideo as the second argument, so a long press on the video or on
        // the play area acts on the same video view. isBurned and chatListAdapterUtils are
        // inherited fields.
        chatListAdapterUtils.audioVideoLongClick(glViewVideo, glViewVideo, data, getPopMenuTitle(data), isBurned, isLocalContact);
        chatListAdapterUtils.audioVideoLongClick(rlVoicePlay, glViewVideo, data, getPopMenuTitle(data), isBurned, isLocalContact);
    }
}
