/*
 * Builds the message list for a one-to-one chat. It maps each message view type to a left or right
 * layout and a matching holder, and passes unknown types to the base adapter. On bind, any holder
 * that implements IContactSetter first receives the current chat entity, and then the base class
 * binds the message. The user handler is obtained at construction, and setChatNow asks it for the
 * other party's info.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.IContactSetter;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatAudioViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatCallViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatGifViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatImageViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatTextViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SingleChatVideoViewHolder;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;

public class SingleChatListAdapter extends BaseChatListAdapter<DuduContact> {


    /**
     * 与聊天对象的信息变化处理类
     */
    IUserHandler userHandler;

    /**
     * 构造函数
     *
     * @param context APP上下文
     */
    protected SingleChatListAdapter(Context context) {
        // super runs first so that the inherited context is set before initSingle reads it.
        super(context);
        init_();
    }

    /**
     * 实例化方法
     *
     * @param context APP上下文
     * @return 对象实例
     */
    public static SingleChatListAdapter getInstance_(Context context) {
        return new SingleChatListAdapter(context);
    }

    private void init_() {
        // 初始化
        initSingle();
    }

    /**
     * 初始化
     */
    void initSingle() {
        userHandler = UserHandler.getInstance_(context);
    }

    /**
     * 获取聊天对象的信息
     *
     * @param uid 聊天对象的ID
     */
    public void setChatNow(String uid) {
        // Only forwards the uid to the handler; nothing is stored or bound here.
        userHandler.getUserInfo(uid);
    }

    /**
     * 创建视图，根据不同的类型创建不同的ViewHolder
     *
     * @param parent   ViewHolder的Parent View
     * @param viewType ViewHolder的类型
     * @return ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null; // ViewHolder
        View itemView = null; // 条目视图
        switch (viewType) {
            // Types pair up as left and right layouts: 0/1 text, 2/3 image, 4/5 call, 6/7 audio,
            // 9/10 gif, 14/15 video, 17/18 playback video. 11 and 13 also use the left text
            // layout. Types such as 8, 12 and 16 fall to the default branch.
            case 0:
            case 11:
            case 13:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_txt_l, null); // 文本消息条目
                vh = new SingleChatTextViewHolder(itemView); // 创建文本消息ViewHolder
                break;
            case 1:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_txt_r, null); // 文本消息条目
                vh = new SingleChatTextViewHolder(itemView); // 创建文本消息ViewHolder
                break;

            case 14:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_video_l, null); // 视频消息条目
                vh = new SingleChatVideoViewHolder(itemView); // 创建视频消息ViewHolder
                break;
            case 15:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_video_r, null); // 视频消息条目
                vh = new SingleChatVideoViewHolder(itemView); // 创建视频消息ViewHolder
                break;
            case 4:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_call_l, null); // 呼叫消息条目
                vh = new SingleChatCallViewHolder(itemView); // 创建呼叫消息ViewHolder
                break;
            case 5:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_call_r, null); // 呼叫消息条目
                vh = new SingleChatCallViewHolder(itemView); // 创建呼叫消息ViewHolder
                break;
            // Playback messages use their own layouts but reuse the video holder.
            case 17:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_back_video_l, null); // 回放视频消息条目
                vh = new SingleChatVideoViewHolder(itemView); // 创建视频消息ViewHolder
                break;
            case 18:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_back_video_r, null); // 回放视频消息条目
                vh = new SingleChatVideoViewHolder(itemView); // 创建视频消息ViewHolder
                break;
            case 6:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_audio_l, null); // 音频消息条目
                vh = new SingleChatAudioViewHolder(itemView); // 创建音频消息ViewHolder
                break;
            case 7:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_audio_r, null); // 音频消息条目
                vh = new SingleChatAudioViewHolder(itemView); // 创建音频消息ViewHolder
                break;
            case 9:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_gif_l, null); // Gif表情消息条目
                vh = new SingleChatGifViewHolder(itemView); // 创建Gif表情消息ViewHolder
                break;
            case 10:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_gif_r, null); // Gif表情消息条目
                vh = new SingleChatGifViewHolder(itemView); // 创建Gif表情消息ViewHolder
                break;
            case 2:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_img_l, null); // 图片消息条目
                vh = new SingleChatImageViewHolder(itemView); // 创建图片消息ViewHolder
                break;
            case 3:
                itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_img_r, null); // 图片消息条目
                vh = new SingleChatImageViewHolder(itemView); // 创建图片消息ViewHolder
                break;
            // Any type not listed here is created by the base adapter.
            default:
                vh = super.onCreateViewHolder(parent, viewType); // 调用父类的处理方法
                break;
        }
        return vh;
    }

    /**
     * The contact is set before the base class binds the message, so it is already in place during
     * that bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 设置聊天对象的信息
        if (holder instanceof IContactSetter) {
            ((IContactSetter) holder).setContact(getChatEntity());
        }
        super.onBindViewHolder(holder, position);
    }
}
