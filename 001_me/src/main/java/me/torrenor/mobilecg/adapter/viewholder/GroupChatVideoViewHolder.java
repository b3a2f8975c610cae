/*
 * Group-chat variant of the video message row. The constructor fills its helpers from singleton
 * getters. Each `bind` first lets the superclass bind, then attaches the same long-click popup
 * handling to both the video view and the voice-play layout, titled with the group name. The group
 * comes in through `setGroup`, and until that call the popup title is null.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.app.Service;
import android.os.Vibrator;
import android.view.View;

import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.GroupActions;
import me.torrenor.mobilecg.actions.MessageSendActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupActions;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.listener.ChatListEventListener;
import me.torrenor.mobilecg.util.LocalMessageUtils;
import me.torrenor.mobilecg.util.SequenceGenerator;
import me.torrenor.mobilecg.util.ToastUtils;
import me.torrenor.mobilecg.util.interfaces.ILocalMessageUtils;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;
import me.torrenor.mobilecg.util.interfaces.IToastUtils;

public class GroupChatVideoViewHolder extends VideoViewHolder implements
		IGroupSetter {
	IToastUtils toastUtils;

	ISequenceGenerator sequenceGenerator;

	IGroupActions groupActions;

	IDuduMessageActions duduMessageAction;

	IMessageSendActions messageSendActions;

	ILocalMessageUtils localMessageUtils;

	IEventSender eventSender;

	Vibrator vibrator;

	private DuduGroup group;
	
	private  BaseChatListAdapter adapter;

	public GroupChatVideoViewHolder(View viewItem) {
		super(viewItem);
		// The vibrator is taken from the row view's own context, so it is available as soon as the
		// holder is built, before any bind.
		vibrator = (Vibrator) viewItem.getContext().getSystemService(
				Service.VIBRATOR_SERVICE);
		eventSender = EventSender.getInstance_();
		toastUtils = ToastUtils.getInstance_(context);
		sequenceGenerator = SequenceGenerator.getInstance_();
		localMessageUtils = LocalMessageUtils.getInstance_(context);
		groupActions = GroupActions.getInstance_(app, this);
		duduMessageAction = DuduMessageActions.getInstance_(app, this);
		messageSendActions = MessageSendActions.getInstance_(app);
	}

	@Override
	public void bind(DuduMessage data, BaseChatListAdapter chatListAdapter, ChatListEventListener chatListEventListener) {
		// The superclass binds first because the long-click calls below read `glViewVideo`,
		// `rlVoicePlay` and `isBurned`, which the parent class supplies.
		super.bind(data, chatListAdapter,chatListEventListener);
		// Both calls pass `glViewVideo` as the second argument, so a long press on the video view
		// or on the voice-play layout opens the popup for the same video view.
		chatListAdapterUtils.audioVideoLongClick(glViewVideo, glViewVideo,
				data, getPopMenuTitle(data), isBurned, false);
		chatListAdapterUtils.audioVideoLongClick(rlVoicePlay, glViewVideo,
				data, getPopMenuTitle(data), isBurned, false);
		// The adapter is remembered only after the long-click handlers are attached, and each bind
		// replaces the previous one.
		adapter = chatListAdapter;
	}

	@Override
	public void setGroup(DuduGroup group) {
		this.group = group;
	}

	@Override
	protected String getPopMenuTitle(DuduMessage message) {
		// This is null until `setGroup` runs, so a row bound before its group is known shows an
		// untitled popup.
		if (group == null) {
			return null;
		} else {
			return group.getGroupName();
		}
	}

}
