/*
 * Builds and binds group-chat message rows on top of BaseChatListAdapter, with the chat entity
 * typed as DuduGroup. onCreateViewHolder pairs each view-type code it lists with a layout and a
 * holder class and defers every other code to the base class. It then turns on avatar and nickname
 * display for any holder that supports it. onBindViewHolder gives group-aware holders the current
 * group and binds praise rows before passing every holder to the base binding.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.AvatarViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.GroupChatAudioViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.GroupChatGifViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.GroupChatImageViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.GroupChatTextViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.GroupChatVideoViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.IGroupSetter;
import me.torrenor.mobilecg.adapter.viewholder.PraiseVideoViewHolder;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;

public class GroupChatListAdapter extends BaseChatListAdapter<DuduGroup> {

    protected GroupChatListAdapter(Context context) {
        super(context);
    }

    public static GroupChatListAdapter getInstance_(Context context) {
        return new GroupChatListAdapter(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        View itemView = null;
        switch (viewType) {
            // Codes 0, 11 and 13 share one text layout and holder. The pairs 2/3, 6/7, 9/10, 14/15
            // and 17/18 each use one holder class for two different layouts.
            case 0:
            case 11:
            case 13:
                // Because the parent passed is null, the layout parameters on the item's root
                // element in the XML are not applied at inflation.
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_txt_l, null);
                vh = new GroupChatTextViewHolder(itemView);
                break;
            case 1:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_txt_r, null);
                vh = new GroupChatTextViewHolder(itemView);
                break;
            case 2:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_img_l, null);
                vh = new GroupChatImageViewHolder(itemView);
                break;
            case 3:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_img_r, null);
                vh = new GroupChatImageViewHolder(itemView);
                break;
            case 6:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_audio_l, null);
                vh = new GroupChatAudioViewHolder(itemView);
                break;
            case 7:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_audio_r, null);
                vh = new GroupChatAudioViewHolder(itemView);
                break;
            case 9:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_gif_l, null);
                vh = new GroupChatGifViewHolder(itemView);
                break;
            case 10:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_gif_r, null);
                vh = new GroupChatGifViewHolder(itemView);
                break;
            case 14:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_video_l, null);
                vh = new GroupChatVideoViewHolder(itemView);
                break;
            case 15:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_video_r, null);
                vh = new GroupChatVideoViewHolder(itemView);
                break;
            case 16:
                // Code 16 is the only one that creates a PraiseVideoViewHolder, and
                // onBindViewHolder binds that holder itself.
                itemView = layoutInflater.inflate(R.layout.solrofen_item_video_praise_system, null);
                vh = new PraiseVideoViewHolder(itemView);
                break;
            case 17:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_back_video_l, null);
                vh = new GroupChatVideoViewHolder(itemView);
                break;
            case 18:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_back_video_r, null);
                vh = new GroupChatVideoViewHolder(itemView);
                break;
            default:
                // Any code the switch does not list gets its holder, possibly null, from the base
                // class.
                vh = super.onCreateViewHolder(parent, viewType);
                break;
        }
        // This also runs for holders the base class created, so every avatar-capable holder in
        // this adapter shows the avatar and nickname.
        if (vh != null && vh instanceof AvatarViewHolder) {
            ((AvatarViewHolder) vh).showAvatar(true);
            ((AvatarViewHolder) vh).setShowNickname(true);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DuduMessage data = getOneData(position);
        if (holder instanceof IGroupSetter) {
            ((IGroupSetter) holder).setGroup(getChatEntity());
        }
        if (holder instanceof PraiseVideoViewHolder) {
            PraiseVideoViewHolder h = (PraiseVideoViewHolder) holder;
            // Praise rows are bound here with the message and then still go through the base
            // binding below.
            h.bind(data);
        }
        super.onBindViewHolder(holder, position);
    }
}
