/*
 * Backs a RecyclerView chat screen with an in-memory list of messages, where index 0 holds the
 * newest message and the end of the list holds the oldest. Messages enter through addOne and
 * addAll, are updated in place by uuid through several status and refresh methods, and leave
 * through removeOne or deleteDataByUUID, which also deletes from the database. Each message
 * carries a show-time flag, set when it was sent more than a minute after the message before it in
 * time. getItemViewType maps message type and sender to a view type; the SDK's
 * ChatViewHolderHandler creates and binds holders for types above 100. init must be called before
 * use, because the list and the inflater are created there.
 */
package me.torrenor.mobilecg.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.interfaces.ViewHolderAttachStateListener;
import me.torrenor.mobilecg.adapter.viewholder.AudioViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.SystemViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.UnknownViewHolder;
import me.torrenor.mobilecg.adapter.viewholder.VideoViewHolder;
import me.torrenor.mobilecg.database.entity.BaseContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.handler.message.MessageHandler;
import me.torrenor.mobilecg.listener.ChatListEventListener;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.ChatViewHolderHandler;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseChatListAdapter<ChatEntity extends BaseContact> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Set once by the constructor; used for the inflater, the handler singletons and the local
     * broadcast sent when the list empties.
     */
    protected Context context;

    /**
     * Newest first: addOne inserts at index 0. Stays null until init, which getItemCount and
     * getItemPositionByMsgUUID guard against.
     */
    protected List<DuduMessage> datas;
    protected LayoutInflater layoutInflater;

    /**
     * Paired constants: the L variant is for messages from the other side, the R variant for
     * messages whose sender equals the configured uid.
     */
    static final int VIEW_TYPE_TXT_L = 0;
    static final int VIEW_TYPE_TXT_R = 1;
    static final int VIEW_TYPE_IMG_L = 2;
    static final int VIEW_TYPE_IMG_R = 3;
    static final int VIEW_TYPE_CALL_L = 4;
    static final int VIEW_TYPE_CALL_R = 5;
    static final int VIEW_TYPE_SOU_L = 6;
    static final int VIEW_TYPE_SOU_R = 7;
    static final int VIEW_TYPE_SYSTEM = 8;
    static final int VIEW_TYPE_GIF_L = 9;
    static final int VIEW_TYPE_GIF_R = 10;
    static final int VIEW_TYPE_SEC_PUSH_L = 11;
    static final int VIEW_TYPE_UNKNOWN = 12;
    static final int VIEW_TYPE_SEC_SETTING_L = 13;
    static final int VIEW_TYPE_VIDEO_L = 14;
    static final int VIEW_TYPE_VIDEO_R = 15;
    static final int VIEW_TYPE_PRAISE = 16;
    static final int VIEW_TYPE_VIDEO_BACK_L = 17;//远程视频通话，切后台关掉视频
    static final int VIEW_TYPE_VIDEO_BACK_R = 18;//当前用户，远程视频通话，切后台关掉视频

    /**
     * Set by onPause and cleared by onResume; while set, getNextUnreadMessage returns -1 and
     * starts no playback.
     */
    protected boolean isPause=false;

    protected ChatListEventListener chatListEventListener;
    protected RecyclerView recyclerView;
    MainApp app;
    IConfig config;
    IMessage messageHandler;
    IDBHandler dbHandler;
    protected ChatEntity chatEntity;

    protected BaseChatListAdapter(Context context) {
        this.context = context;
        init_();
    }
    /**
     * Static factory that only calls the constructor, so the handlers are fetched but
     * init(RecyclerView) is still required.
     */
    public static BaseChatListAdapter getInstance_(Context context) {
        return new BaseChatListAdapter(context);
    }

    private void init_() {
        app = MainApp.getInstance();
        initAfter();
    }

    /**
     * Fetches the config, message and database handler singletons for this context;
     * getItemViewType needs config for the sender comparison, and deleteOneData needs dbHandler.
     */
    void initAfter() {
        config = ConfigHandler.getInstance_(context);
        messageHandler = MessageHandler.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);
    }

    /**
     * call this method before using it.
     */
    public void init(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        layoutInflater = LayoutInflater.from(context);
        datas = new ArrayList<DuduMessage>();
    }

    /**
     * 获取一条消息数据
     *
     * @param position
     * @return
     */
    public synchronized DuduMessage getOneData(int position) {
        return datas.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View itemView = null;
        if(viewType>100) {
            ChatViewHolderHandler handler = CGSDKClientImpl.getInternalInstance().getChatViewHolderHandler();
            if (handler != null) {
                vh = handler.createViewHolder(parent, viewType);
            }
        }else {
            switch (viewType) {
                case VIEW_TYPE_SYSTEM:
                    itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_system, null);
                    vh = new SystemViewHolder(itemView);
                    break;
                case VIEW_TYPE_UNKNOWN:
                    itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_txt_l, null);
                    vh = new UnknownViewHolder(itemView);
                    break;
                default:
                    itemView = layoutInflater.inflate(R.layout.solrofen_item_chat_system, null);
                    vh = new SystemViewHolder(itemView);
                    break;
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only audio, video and SDK holders receive data here; system and unknown holders are left
        // as inflated.
        DuduMessage data = getOneData(position);
        if (holder instanceof AudioViewHolder) {
            AudioViewHolder viewHolder = (AudioViewHolder) holder;
            viewHolder.bind(data, chatListEventListener);

        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            viewHolder.bind(data, this, chatListEventListener);

        }else if (holder instanceof ChatViewHolderHandler.ChatViewHolder) {
            ChatViewHolderHandler.ChatViewHolder viewHolder = (ChatViewHolderHandler.ChatViewHolder)holder;
            viewHolder.bind(data);
        }

    }

    @Override
    public int getItemCount() {
        if (null == datas) {
            return 0;
        }
        return datas.size();
    }

    /**
     * Recomputes the show-time flag of every message, from the oldest to the newest.
     */
    private void resetShowTime() {
        long lastMsgSendTime = 0l;
        // Walks from the last index down to 0, which is from the oldest message to the newest. The
        // first step compares against 0, so the oldest message shows its time whenever its send
        // time is above one minute.
        for (int i = datas.size() - 1; i >= 0; i--) {
            DuduMessage message = getOneData(i);

            message.setShowTime(calTimeInternal(lastMsgSendTime, message.getSendTime()));
            lastMsgSendTime = message.getSendTime();

        }
    }

    /**
     * True only when the gap is strictly greater than 60000 ms: with lastTime 1000, a sendTime of
     * 62000 gives 61000 and shows the time, but 61000 gives exactly 60000 and does not.
     */
    private boolean calTimeInternal(long lastTime, long sendTime) {
        return sendTime - lastTime > 60 * 1000l;
    }


    /**
     * just remove from the adapter.
     */
    public void removeAll() {
        datas.clear();
        // update UI.
        notifyDataSetChanged();
    }


    public boolean addOne(DuduMessage data) {
        return addOne(data,true);
    }

    /**
     * Adds a message at position zero, or replaces an existing one with the same id or uuid.
     */
    public boolean addOne(DuduMessage data,boolean notify) {
        // Drops a message that equals one already held, as decided by DuduMessage.equals.
        if (datas.contains(data)) {
            Utils.debug("debug:addOne duduMessage exist");
            return false;
        }

        // A message with the same msgId or the same uuid as a held one replaces it at its index
        // and keeps the old show-time flag. The method then returns false, so true means only that
        // a new row was inserted at index 0.
        for (int i = 0; i < datas.size(); i++) {

            DuduMessage duduMessage = getOneData(i);
            if (duduMessage.getMsgId() == data.getMsgId() || TextUtils.equals(duduMessage.getMsgUUID(), data.getMsgUUID())) {
                data.setShowTime(duduMessage.isShowTime());
                datas.set(i, data);
                if(notify)notifyItemChanged(i);
                return false;
            }
        }

        Utils.debug("debug:addOne uuid = "+data.getMsgUUID());
        // Computed before the insert, so the comparison is against the previous newest message.
        setOneShowTime(data);
        datas.add(0, data);
        // update UI.
        if(notify)notifyItemInserted(0);
        return true;
    }

    private void setOneShowTime(DuduMessage message) {
        // A message added to an empty list always shows its time.
        if (datas.size() == 0) {
            message.setShowTime(true);
            return;
        }
        long lastTime = getOneData(0).getSendTime();
        message.setShowTime(calTimeInternal(lastTime, message.getSendTime()));
    }


    /**
     * Removes one item from the adapter only; the database is not touched.
     *
     * @param position
     */
    public void removeOne(final int position) {

        // Measured before removal, while the removed row's view is still laid out.
        boolean allVisable = isListItemViewsAllInOnePage();
        // Removing a message that showed its time can change the flag of its newer neighbour.
        // After removal, that neighbour sits at position - 1, and its older neighbour is now the
        // one at position, so the flags are recomputed and that row is redrawn.
        if (datas.remove(position).isShowTime()) {
            if (position > 0) {
                resetShowTime();
                if(!allVisable) {
                    notifyItemChanged(position - 1);
                }
            }
        }
        // When every item fits on one page, the whole list is redrawn instead of animating a
        // single removal.
        if(allVisable){
            notifyDataSetChanged();
        }else {
            notifyItemRemoved(position);
        }

        // Sends a local broadcast with this action once the list holds no messages.
        if (datas.size() == 0){
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.torrenor.open_show_empty_tip_in_chat"));
        }
    }

    /**
     * True only when each item has a child view and their summed heights are less than the
     * RecyclerView's height. For example, three children of 100 px in a 400 px list holding three
     * items give true, but a fourth item not laid out gives false.
     */
    private boolean isListItemViewsAllInOnePage() {
        int viewsHeight = 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        for(int i = 0 ; i <layoutManager.getChildCount(); i++){
            viewsHeight += layoutManager.getChildAt(i).getHeight();
        }
        return recyclerView.getHeight()>viewsHeight&&layoutManager.getChildCount() == getItemCount();
    }

    /**
     * change MsgStatus by msg_uuid.
     *
     * @param msg_uuid
     * @param msg_id
     * @param message
     */
    public void changeMessageStatus(String msg_uuid, final long msg_id, DuduMessage message, boolean notify) {
        // An unknown uuid only triggers a full refresh when notify is set; the new message is not
        // inserted.
        final int p = getItemPositionByMsgUUID(msg_uuid);
        if (p < 0) {
            if(notify)notifyDataSetChanged();
            return;
        }
        if (null == message) return;

        if (null == datas)  return;
        final DuduMessage data = getOneData(p);
        if (null == data) return;
        // Carries display-only fields from the old message into the new one before the new one
        // takes its slot.
        updateFieldToNewMsg(data, message);
        // update memory.
        datas.set(p, message);
        if (null == context) return;
        // A visible video row is rebound in place; notifyItemChanged is used only when no such row
        // matches.
        if ((!notify)||changeItemDirectly(message)){
            return;
        }
        changeItemView(p);
    }

    private void updateFieldToNewMsg(DuduMessage oldMsg, DuduMessage newMsg) {
        // Copies nothing unless both messages exist and share a message type. For audio_sm, the
        // playback animation state and source file survive from the old extra; the whole old extra
        // is kept when the new one has none.
        if(oldMsg==null||newMsg==null|| !TextUtils.equals(oldMsg.getMsgType(),newMsg.getMsgType())){
            return;
        }
        newMsg.setShowTime(oldMsg.isShowTime());
        newMsg.setAvatarUrl(oldMsg.getAvatarUrl());
        newMsg.setNickname(oldMsg.getNickname());
        String msgType = newMsg.getMsgType();
        if(TextUtils.equals(msgType,"audio_sm")){
            DuduMessageExtra oldExtra = oldMsg.getExtra();
            DuduMessageExtra newExtra = newMsg.getExtra();
            if(oldExtra==null){
                return;
            }
            if(newExtra==null){
                newMsg.setExtra(oldExtra);
                return;
            }

            newExtra.setAnimation(oldExtra.getAnimation());
            newExtra.setSrcFile(oldExtra.getSrcFile());
        }
    }

    /**
     * Looks only at views currently attached to the RecyclerView. A failure on one child is
     * ignored and the scan moves on, so this returns false unless a visible VideoViewHolder
     * accepts the message through matchData.
     */
    private boolean changeItemDirectly(DuduMessage message) {
        for(int i = 0 ; i < recyclerView.getChildCount(); i++){
            View child = recyclerView.getChildAt(i);
            try{
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                if(viewHolder==null||!(viewHolder instanceof VideoViewHolder))continue;

                VideoViewHolder holder = (VideoViewHolder) viewHolder;
                if(!holder.matchData(message)){
                    continue;
                }
                holder.bind(message,this,chatListEventListener);
                return true;
            }catch(Exception e){
            }
        }
        return false;
    }

    /**
     * Any exception thrown by notifyItemChanged is printed rather than passed to the caller.
     */
    private void changeItemView(int position) {
        try {
            notifyItemChanged(position);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * when imgUrl upload refresh current item.
     *
     * @param message
     */
    public void imageUploading(DuduMessage message,boolean notify) {
        int p = getItemPositionByMsgUUID(message.getMsgUUID());
        if(p<0)return;
        // Mutates the held message in place through chained setters, copying progress, raw body
        // and status from the update, so the list slot is not replaced.
        getOneData(p)
                .setProgress(message.getProgress())
                .setMsgRaw(message.getMsgRaw())
                .setMsgStatus(message.getMsgStatus());

        if(notify)changeItemView(p);
    }

    /**
     * Linear scan that returns the first index whose uuid equals the argument, or -1. The argument
     * must not be null, because equals is called on it.
     */
    public int getItemPositionByMsgUUID(String uuid) {
        int position = -1;
        if (null == datas) return position;

        for (int i = 0; i < datas.size(); i++) {
            DuduMessage data = getOneData(i);
            if (null != data) {
                if (uuid.equals(data.getMsgUUID())) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    public List<DuduMessage> getDatas() {
        return datas;
    }

    /**
     * Appended messages go to the end, which is the older side, so every show-time flag is
     * recomputed before the full refresh.
     */
    public void addAll(List<DuduMessage> temps) {
        datas.addAll(temps);
        resetShowTime();
        notifyDataSetChanged();
    }

    /**
     * Replaces the message holding the same uuid and redraws its row through the UI thread;
     * unknown uuids are ignored.
     */
    public void setDataAndRefresh(DuduMessage data){
        int position = getItemPositionByMsgUUID(data.getMsgUUID());
        if(position<0)return;
        if(!data.getMsgUUID().equals(getOneData(position).getMsgUUID())){
            int i = 0;
            for(; i < datas.size(); i++){
                if(data.getMsgUUID().equals(getOneData(i).getMsgUUID())){
                    datas.set(i,data);
                    notifyItemChangedUi(i);
                    break;
                }
            }
            return;
        }
        datas.set(position,data);
        notifyItemChangedUi(position);
    }

    /**
     * Posts the change through UiThreadExecutor, so callers on background threads can use it;
     * notifyItemChangedUi_ notifies directly.
     */
    public void notifyItemChangedUi(final int  pos){
        UiThreadExecutor.runTask(()->notifyItemChangedUi_(pos));
    }

    public void notifyItemChangedUi_(int  pos){
        notifyItemChanged(pos);
    }

    /**
     * get one audio message need to stop playing audio.
     */
    public void stopPlayAudio(String msg_uuid) {
        // Resetting progress to 0 marks the audio as stopped; the redraw is posted to the UI
        // thread.
        int location = getItemPositionByMsgUUID(msg_uuid);
        if (location < 0) {
            return;
        }
        final DuduMessage message = getOneData(location);
        message.setProgress(0);
        datas.set(location, message);

        notifyItemChangedUi(location);
    }

    /**
     * Finds the next voice message to auto-play after the one with this uuid. It scans toward
     * index 0, the newer messages, for the first incoming audio_sm whose extra is missing or not
     * marked "read". A listener must be set for a match to count. Playback starts unless the
     * status is -1 or 4, but the index is returned either way. A uuid at index 0 or not found
     * yields -1.
     */
    public int getNextUnreadMessage(String msg_uuid){
        int location = getItemPositionByMsgUUID(msg_uuid);
        if(isPause){
            return -1;
        }
        if(location > 0 && location < datas.size()){
            for(int i = location - 1;i >= 0;i--){
                DuduMessage nextMessage = getOneData(i);
                boolean isMine = nextMessage.getSender().equals(config.getUid());
                if(!isMine && nextMessage.getMsgType().equals("audio_sm")){
                    DuduMessageExtra extra = nextMessage.getExtra();
                    if((extra==null||extra.getUnreadStaus()==null||
                            !extra.getUnreadStaus().equals("read"))&&chatListEventListener!=null){
                        if(nextMessage.getMsgStatus()!=-1&&nextMessage.getMsgStatus()!=4){
                            chatListEventListener.onVoiceClick(nextMessage,false);
                        }
                        return i;
                    }
                }
            }
        }
       return -1;
    }

    public void setAudioAnimation(String uuid,boolean isStart,boolean needAnim){
        int location = getItemPositionByMsgUUID(uuid);
        Utils.debug("debug:setAudioAnimation location = "+location+",uuid = "+uuid);
        if(location<0||location>=datas.size())return;

        DuduMessage message = getOneData(location);
        Utils.debug("debug:message uuid = "+message.getMsgUUID());
        DuduMessageExtra extra = message.getExtra();
        if(extra==null){
            extra = new DuduMessageExtra();
        }
        // Packs two flags into one number: bit 0 for isStart, bit 1 for needAnim. For example,
        // start with animation gives 1 + 2 = 3, and stop with animation gives 0 + 2 = 2.
        int animation = (isStart?1:0) + (needAnim?2:0);

        extra.setAnimation(animation);
        message.setExtra(extra);
        datas.set(location,message);

        // Notifies directly, so this must be called on the UI thread, unlike notifyItemChangedUi.
        notifyItemChanged(location);

    }

    public void setChatListEventListener(ChatListEventListener chatListEventListener) {
        this.chatListEventListener = chatListEventListener;
    }

    public void onPause(){
        isPause=true;
    }

    /**
     * Leaving the paused state redraws every row.
     */
    public void onResume(){
        isPause=false;
        notifyDataSetChanged();
    }

    public void deleteDataByUUID(String msgUUID){
        final int pos = getItemPositionByMsgUUID(msgUUID);
        if(pos>=0){
            deleteOneData(pos);
        }
    }

    private void deleteOneData(int position) {
        // The database row is matched by message id and send time; a result of -1 shows a failure
        // toast and leaves the list untouched.
        int deleteId = dbHandler.deleteOneMessage(getOneData(position).getMsgId(), getOneData(position).getSendTime());
        if(deleteId==-1){
            app.toast(R.string.solrofen_tips_msg_delete_fail);
            return;
        }
        //如果删除的是最新的一条，需要更新会话列表
        if(position==0){
            String cid = getConversationId();
            DuduMessage data = dbHandler.getDuduMessageLatest(cid);
            if(!TextUtils.isEmpty(cid)) {
                dbHandler.updateDuduConversation(cid, data);
            }
            if(getItemCount()==1){
                dbHandler.deleteConversation(cid);
            }
        }
        // Re-checks the bound before removeOne, since the database calls above do not change the
        // list.
        if(position>=getItemCount()){
            return;
        }
        removeOne(position);
    }


    /**
     * Reloads the message from the database by uuid, keeping the held copy's show-time flag and
     * avatar; a blank uuid, an unknown uuid or a missing database row changes nothing.
     */
    public void refreshOneItemByUUID(String uuid,boolean notify) {
        if (Utils.isNull(uuid)) {
            return;
        }
        int p = getItemPositionByMsgUUID(uuid);
        if(p<0||p>=getItemCount())return;

        DuduMessage data = dbHandler.getDuduMessageByMsgUUID(uuid);
        if(null==data)return;

        DuduMessage dataOld = getOneData(p);
        if(null!=dataOld){
            data.setShowTime(dataOld.isShowTime());
            data.setAvatarUrl(dataOld.getAvatarUrl());
        }
        datas.set(p, data);
        if(notify) changeItemView(p);
    }


    /**
     * Maps a message to its view type; paired types hold the own (right) and the other side's (left) layout.
     * @param position
     * @return
     */
    public int getItemViewType(int position) {
        // Returns -1 for a position past the end or a null slot, which onCreateViewHolder sends to
        // the system layout.
        if(position >= datas.size()){
            return -1;
        }
        DuduMessage data = getOneData(position);
        if (null == data) {
            return -1;
        }

        String type = data.getMsgType();
        boolean isMine = TextUtils.equals(data.getSender(), config.getUid());

        // Group membership and system notices all share the centred system layout regardless of
        // sender.
        if (type.equals("group_add")
                ||type.equals("group_del")
                || type.equals("system_notify")
                ||type.equals("group_mem_add")
                ||type.equals("group_mem_exit")) {
            return VIEW_TYPE_SYSTEM;
        } else if (type.equals("text")) {
            return isMine ? VIEW_TYPE_TXT_R : VIEW_TYPE_TXT_L;
        } else if (type.equals("picurl")) {
            return isMine ? VIEW_TYPE_IMG_R : VIEW_TYPE_IMG_L;
        } else if (type.equals("video_call") || type.equals("audio_call")) {
            return VIEW_TYPE_CALL_L;
        } else if (type.equals("video_call_out") || type.equals("audio_call_out")) {
            return VIEW_TYPE_CALL_R;
        } else if (type.equals("audio_sm")) {
            return isMine ? VIEW_TYPE_SOU_R : VIEW_TYPE_SOU_L;
        }else if(type.equals("video_sm")){
            // The video subtype comes from the raw JSON body. Type 1 splits on isFront into the
            // normal and "back" layouts; type 2 always uses the normal one. Any other subtype, or
            // a body that cannot be parsed, falls through to UNKNOWN.
            VideoMessageData videoData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
            if(null!=videoData&&null!=videoData.getExtra()){
                int videoType = videoData.getExtra().getType();
                boolean isFront = videoData.getExtra().isFront();
                if(videoType==1){
                    if(isMine){
                        return isFront?VIEW_TYPE_VIDEO_R:VIEW_TYPE_VIDEO_BACK_R;
                    }else {
                        return isFront?VIEW_TYPE_VIDEO_L:VIEW_TYPE_VIDEO_BACK_L;
                    }
                }else if(videoType==2){
                    return isMine?VIEW_TYPE_VIDEO_R:VIEW_TYPE_VIDEO_L;
                }
            }
        }else if(type.equals("group_video_praise")){
            return VIEW_TYPE_PRAISE;
        }else if(type.equals("unknown")){
            return VIEW_TYPE_UNKNOWN;
        }else if(TextUtils.equals(type, "user_defined")){
            // Custom messages delegate to the SDK handler with the integer "msgType" from the raw
            // JSON. A missing handler or a JSON failure falls through to UNKNOWN.
            ChatViewHolderHandler handler = CGSDKClientImpl.getInternalInstance().getChatViewHolderHandler();
            if(handler !=null){
                String msgRaw = data.getMsgRaw();
                try{
                    JSONObject object = new JSONObject(msgRaw);
                    return handler.getViewType(data,object.getInt("msgType"),isMine);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(TextUtils.equals(type,"gif")){
            return isMine?VIEW_TYPE_GIF_R:VIEW_TYPE_GIF_L;
        }

        return VIEW_TYPE_UNKNOWN;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {

        // Null observers are ignored instead of being passed on to the superclass.
        if(observer!=null){
            super.unregisterAdapterDataObserver(observer);
        }
    }
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Holders that implement ViewHolderAttachStateListener receive attach and detach events,
        // so they can react when their rows enter or leave the window.
        if(holder instanceof ViewHolderAttachStateListener){
            ((ViewHolderAttachStateListener) holder).onDetachedFromWindow();
        }
    }
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if(holder instanceof ViewHolderAttachStateListener){
            ((ViewHolderAttachStateListener) holder).onAttachedToWindow();
        }
    }

    /**
     * Returns null when no chat entity has been set; deleteOneData then skips the conversation
     * update.
     */
    protected String getConversationId(){
        return chatEntity!=null? chatEntity.getBaseId():null;
    }

    public void setChatEntity(ChatEntity chatEntity) {
        this.chatEntity = chatEntity;
    }

    public ChatEntity getChatEntity() {
        return this.chatEntity;
    }
}
