/*
 * Fills the shared header of a chat message row: the time label, an optional sender name, and the
 * sender's avatar with its click and long-click actions. The constructor looks up the three views
 * and fetches the handler singletons that bind and the listeners use later. The adapter calls
 * showAvatar and setShowNickname before bind, because bind reads those flags when it runs.
 * Subclasses call super.bind and then fill in their own content. Each view is null-checked, so
 * layouts that lack a time, name or avatar view can still use this holder.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.interfaces.ViewHolderAttachStateListener;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.GroupVideoHandler;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoHandler;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.ChatViewHolderHandler;
import me.torrenor.mobilecg.util.CommViewHolderUtils;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * wrap avatar group view and do bind action
 */
public class AvatarViewHolder extends RecyclerView.ViewHolder implements ViewHolderAttachStateListener, ChatViewHolderHandler.ChatViewHolder {
    protected CGImageView avatarView;
    protected IGroupVideoHandler groupVideoHandler;
    protected IUserHandler userHandler;
    protected IContactCacheManager contactCacheManager;
    protected IConfig config;
    protected TextView txtName;
    protected TextView txt_time;

    protected CommViewHolderUtils chatListAdapterUtils;
    MainApp app;
    protected Context context;
    /**
     * By default the avatar is shown and the nickname hidden, until the adapter changes them.
     */
    private boolean isShowAvatar = true;
    private boolean showNickname = false;

    public AvatarViewHolder(View itemView) {
        super(itemView);
        avatarView = (CGImageView) itemView.findViewById(R.id.iv_avatar);
        txtName = (TextView) itemView.findViewById(R.id.txt_name);
        txt_time = (TextView) itemView.findViewById(R.id.txt_time);
        context = itemView.getContext();
        initialize(itemView.getContext());
    }


    private void initialize(Context ctx) {
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(ctx);
        contactCacheManager = ContactCacheManager.getInstance_(ctx);
        groupVideoHandler = GroupVideoHandler.getInstance_();
        userHandler = UserHandler.getInstance_(ctx);
        chatListAdapterUtils = CommViewHolderUtils.getInstance_(ctx);
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onDetachedFromWindow() {
    }

    /**
     * set avatar & nickname & time and so on
     *
     * @param message message beans
     */
    @Override
    public void bind(DuduMessage message) {
        if (txt_time != null) {
            chatListAdapterUtils.setTimeText(txt_time, message);
        }
        if (showNickname && txtName != null) {
            txtName.setVisibility(View.VISIBLE);
            // set nickname text
            DuduContact contact = contactCacheManager.getDuduContact(message.getSender());
            // The cached contact's display name is preferred. The nickname carried on the message
            // is used only when the cache has no entry for the sender.
            if(contact!=null) {
                this.chatListAdapterUtils.setTextViewText(txtName,contact.getShowName(), true, false);
            }else{
                this.chatListAdapterUtils.setTextViewText(txtName, message.getNickname(), true, false);
            }
        }
        if (avatarView != null) {
            if (isShowAvatar) {
                avatarView.setVisibility(View.VISIBLE);
                avatarView.load(message.getAvatarUrl());
                // A new listener is set on every bind, so the lambda captures the current message
                // and not one from an earlier use of this recycled holder.
                avatarView.setOnClickListener(view -> {
                    // Taps are ignored when they come too soon after the last one under the same
                    // key, and also while a group video is running.
                    if (Utils.isFastDoubleClick("view_group_user_click")) {
                        return;
                    }
                    if (groupVideoHandler.isInGroupVideo()) {
                        return;
                    }
                    // Only an Activity context can close the soft keyboard here; with any other
                    // context that step is skipped and the contact still opens.
                    if (avatarView.getContext() instanceof Activity)
                        Utils.autoCloseKeyboard((Activity) avatarView.getContext(), avatarView);
                    viewContact(message.getSender(), message.getConversationId(), message.getConversationType() == ConversationType.GROUP);
                });
                avatarView.setOnLongClickListener(view -> {
                    // Returning true consumes the long press so the normal click does not also
                    // fire; returning false lets the press fall through.
                    if (isLongClickable(message)) {
                        DuduContact contact = new DuduContact();
                        contact.setAvatarUrl(message.getAvatarUrl());
                        contact.setDuduUid(message.getSender());
                        contact.setDuduNickname(message.getNickname());
                        // The sender's id, nickname and avatar are packed into a DuduContact and
                        // sent as a local "at_contact" broadcast with the extra "dudu_contact".
                        // Only receivers inside this app process get it.
                        Intent at_contact = new Intent("at_contact");
                        at_contact.putExtra("dudu_contact", contact);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(at_contact);
                        return true;
                    }
                    return false;
                });
            } else {
                // Hiding the avatar also clears its click listener, so a recycled row with no
                // visible avatar cannot open a contact.
                avatarView.setVisibility(View.GONE);
                avatarView.setOnClickListener(null);
            }
        }
    }

    /**
     * Long press applies only in group conversations and never to the user's own messages, which
     * are found by comparing the sender with the configured uid.
     */
    private boolean isLongClickable(DuduMessage message) {
        return message.getConversationType() == ConversationType.GROUP && !TextUtils.equals(message.getSender(), config.getUid());
    }

    void viewContact(String contactId, String cid, boolean group) {
        // The avatar tap is passed to the SDK client along with the contact id, the conversation
        // id, the group flag and the context.
        CGSDKClientImpl.getInternalInstance().notifyChatViewAvatarClick(group, contactId, cid, context);
    }

    public void showAvatar(boolean isShow) {
        this.isShowAvatar = isShow;
    }

    public boolean isShowNickname() {
        return showNickname;
    }

    public void setShowNickname(boolean showNickname) {
        this.showNickname = showNickname;
    }
}
