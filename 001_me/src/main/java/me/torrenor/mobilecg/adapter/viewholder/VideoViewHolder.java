/*
 * Shows a chat message that carries a short video in a list row and plays its sound when the user
 * taps it. bind parses the message's raw JSON into VideoMessageData. It then uses a local video
 * file if one exists, or downloads it over Wi-Fi, and plays the picture silently through
 * ShortVideoView. A tap runs doPlayAudio, which plays the sound through videoMessagePlayUtils, or
 * first downloads the file and then plays it. Per-row state lives in data, videoFileName, videoUrl
 * and the two download listeners, which each bind resets. The static lastClickVideoUrl is shared
 * by every row, so the latest tap in any row decides which finished download gets its sound
 * played.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvanix.proxy.JsonProxy;

import java.io.File;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.view.ShortVideoView;
import me.torrenor.mobilecg.adapter.BaseChatListAdapter;
import me.torrenor.mobilecg.adapter.OnVideoPlayCallbackAdapter;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.AudioHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.handler.interfaces.IVideoMessagePlayUtils;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.listener.ChatListEventListener;
import me.torrenor.mobilecg.listener.VideoPlayCallback;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.tug.DownloadListener;
import me.torrenor.mobilecg.tug.Tug;
import me.torrenor.mobilecg.tug.TugDownloadListenerAdapter;
import me.torrenor.mobilecg.tug.TugTask;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.VideoMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.voip.VoipAndroid;

/**
 * Row holder for a video message, built on AvatarViewHolder. The constructor must run initialize
 * before any click, because the click handlers use the singletons it stores.
 */
public class VideoViewHolder extends AvatarViewHolder {

	ImageView viewPlay;
	TextView txtTime;
	RelativeLayout rlVoicePlay;
	TextView txtFlagForward;

	ImageView imgFail;
	ProgressBar imgLoading; //加载中动画
	TextView txtDuring;
	ShortVideoView glViewVideo;
	View imgUnread;
	RelativeLayout relativeVideoItem;
	ImageView switchHeadPhone;

	IDBHandler dbHandler;
	IVoipAndroidManager voipAndroidManager;
	INetwork networkUtils;
	IFileHandler fileHandler;
	IFile fileUtils;
	IImageUtils imageUtils;
	IAnimUtils animUtils;
	ISpeakerHandler speakerHandler;
	IAudioHandler audioHandler;
	IVideoMessagePlayUtils videoMessagePlayUtils;

	/**
	 * Local copy of config.isLoudSpeaker(). setSpeakerSwitcher and btnSwitchSpeaker keep it in
	 * sync and use it to pick the speaker icon.
	 */
	private boolean isLoudSpeaker = true;
	protected boolean isBurned = false;
	private boolean isFrontCamera = true;

	protected boolean isMine = false;

	protected DuduMessage data;
	protected VideoMessageData videoData;
	/**
	 * Changed only by stopOldvideoAndSetVideoFileName. autoPlay and the end() callback compare
	 * against it to tell whether playback still belongs to this row.
	 */
	private String videoFileName = null; // 视频文件名

	/**
	 * Set on each bind from the message JSON. A non-empty value tells bind to drop old listeners
	 * and tells onAttachedToWindow to register a pending download again.
	 */
	private String videoUrl;
	/**
	 * Last icon set on switchHeadPhone. The value 0 means none has been set yet, so the first call
	 * always sets one.
	 */
	private int resourceId = 0;


	public VideoViewHolder(View itemView) {
		super(itemView);
		// Because rows are reused, every bind must reset the views, the file name and the
		// listeners left over from the previous message.
		setIsRecyclable(true); //可复用，需要处理复用之后的相关逻辑
		initialize(itemView.getContext());
		init_(itemView);
	}


	private void init_(View convertView) {
		switchHeadPhone = (ImageView) convertView.findViewById(R.id.iv_headphone_switcher);
		viewPlay = (ImageView) convertView.findViewById(R.id.view_play);
		txtTime = (TextView) convertView.findViewById(R.id.txt_time);
		rlVoicePlay = (RelativeLayout) convertView.findViewById(R.id.rl_voice_play);
		txtFlagForward = (TextView) convertView.findViewById(R.id.txt_flag_forward);
		imgFail = (ImageView) convertView.findViewById(R.id.img_fail);
		txtDuring = (TextView) convertView.findViewById(R.id.txt_during);
		glViewVideo = (ShortVideoView) convertView.findViewById(R.id.glview_video);
		imgLoading = (ProgressBar) convertView.findViewById(R.id.img_loading);
		imgUnread = convertView.findViewById(R.id.img_unread);
		relativeVideoItem = (RelativeLayout) convertView.findViewById(R.id.relative_video_item);
		// Not every row layout has the headphone switcher, so the click listener is only attached
		// when the view exists.
		if (switchHeadPhone!=null) {
			switchHeadPhone.setOnClickListener((view) -> VideoViewHolder.this.btnSwitchSpeaker());
		}
	}

	private void initialize(Context context) {
		voipAndroidManager = VoipAndroidManager.getInstance_(context);
		networkUtils = NetworkUtils.getInstance(context);
		fileUtils = FileUtils.getInstance_(context);
		fileHandler = FileHandler.getInstance_(context);
		imageUtils = ImageUtils.getInstance_(context);
		animUtils = AnimUtils.getInstance_(context);
		speakerHandler = SpeakerHandler.getInstance_(context);
		audioHandler = AudioHandler.getInstance_(context);
		dbHandler = DBHandler.getInstance_(context);
		videoMessagePlayUtils = VideoMessagePlayUtils.getInstance_(context);
	}

	/**
	 * Acts only when the path or the message UUID differs from what glViewVideo holds. For
	 * example, the same path with a different UUID stops playback, keeps the view's file name and
	 * clears its UUID. When both match, nothing changes and videoFileName keeps its old value.
	 */
	private void stopOldvideoAndSetVideoFileName(String newVideoFileName) {
		if(!TextUtils.equals(newVideoFileName,glViewVideo.getFileName()) //生成的临时文件地址不同，进行播放
				||!TextUtils.equals(data.getMsgUUID(),glViewVideo.getMsgUUID())//不同的消息
				){
			videoFileName = newVideoFileName;

			// While the view is playing with sound, only its decoder is reset, so the audio keeps
			// going and is not cut off by the row being reused.
			if(!glViewVideo.isWithAudio()) {
				glViewVideo.stopPlaying();
			} else {
				//在打电话就不要停止播放视频,仅仅释放解码器资源
				glViewVideo.resetShortVideoViewWithoutStopPlaying();
			}

			if(!TextUtils.equals(newVideoFileName,glViewVideo.getFileName())){
				glViewVideo.setFileName(null);
			}

			glViewVideo.setMsgUUID(null);

		}
	}

	/**
	 * Before starting a fresh silent playback, checks the global player callback kept by
	 * voipAndroidManager. If that callback is already playing the same file for the same message,
	 * it is handed to this view and marked visible. A reused row therefore reconnects to the
	 * running playback instead of restarting it.
	 */
	private void autoPlay(boolean isBurned, final String newViedeoFileName){
		boolean needStartPlay = true;
		VoipAndroid.VideoMsgPlayerCallback videoMsgPlayerCallback = voipAndroidManager.getVideoMsgPlayerCallback();
		if(videoMsgPlayerCallback != null && videoMsgPlayerCallback instanceof ShortVideoView.VideoMsgCallback){
			ShortVideoView.VideoMsgCallback oldVideoMsgPlayerCallback = (ShortVideoView.VideoMsgCallback) videoMsgPlayerCallback;
			//要播放的视频与正在播放的视频一致，且msgUUID也相同
			if(TextUtils.equals(newViedeoFileName, oldVideoMsgPlayerCallback.getVideoFilename())
					&& TextUtils.equals(data.getMsgUUID(), oldVideoMsgPlayerCallback.getMsgUUID())) {
				//替换callback
				glViewVideo.setVideoMsgPlayerCallback(oldVideoMsgPlayerCallback);
				glViewVideo.setWithAudio(true);
				glViewVideo.setIsVideoPlaying(true);
				oldVideoMsgPlayerCallback.setHide(false);
				needStartPlay = false;
			}
		}
		//播放视频，不播放音频
		if(needStartPlay && !isBurned) {
			glViewVideo.startPlayingVideoMessage(newViedeoFileName);
		}
	}


	/**
	 * Resets the row for the new message, reads the video JSON, chooses a local file or starts a
	 * download, then sets the duration, status and unread views and installs the end and click
	 * callbacks. If the JSON or its extra is missing, it returns early and skips every step after
	 * that point.
	 */
	public void bind(final DuduMessage data, final BaseChatListAdapter chatListAdapter,
					 final ChatListEventListener chatListEventListener) {

		if (imgFail!=null) {
			imgFail.setVisibility(View.GONE);
		}
		if (imgLoading!=null) {
			imgLoading.setVisibility(View.GONE);
		}

		// Dropping the old listeners means a download started for the previous message can no
		// longer clear these fields, and onAttachedToWindow will not re-add it.
		if (!TextUtils.isEmpty(videoUrl)) {
			videoUrl = null;
			downloadListener = null;
			playDownloadListener = null;
		}

		super.bind(data);

		isMine = data.getSender().equals(config.getUid());
		glViewVideo.setAcceptDecodeImage(true);
		glViewVideo.setSendByMe(isMine);
		//bindView
		chatListAdapterUtils.setTimeText(txtTime,data);
		if(!isMine) {
			chatListAdapterUtils.showSuccessUI(imgFail, imgLoading);
		}

		videoData = JsonProxy.fromJson(data.getMsgRaw(),VideoMessageData.class);
		if(null == videoData) {
			return;
		}

		this.data = data;

		String snapUrl = videoData.getSnapUrl();
		videoUrl = videoData.getVideoUrl();
		String localVideo = videoData.getLocalVideo();
		final VideoMessageExtra extra = videoData.getExtra();

		if(null == extra){
			return;
		}
		boolean isJumpVideo = extra.getType()==1;

		glViewVideo.setIsJumpVideo(isJumpVideo);

		// isFrontCamera, isBurned and isMine must all be set before setVoicePlayView, because it
		// picks colours and icons from them.
		isFrontCamera = extra.isFront();
		glViewVideo.setBack(!isFrontCamera);
		isBurned = extra.isBurned();
		setVoicePlayView();

		//设置视频缩略图
		glViewVideo.setThumbImage(null);
		glViewVideo.setThumbImageUrl(snapUrl);
		glViewVideo.setTexture2(isBurned);


		// The stored local path may be empty or the file may be gone. In that case the path
		// derived from the URL is tried, and its existence is then checked again below.
		if (TextUtils.isEmpty(localVideo) || !fileUtils.isFileExists(localVideo)) {
			localVideo = fileHandler.getLocalVideoFilePath(videoUrl);
		}
		Utils.debugFormat("VideoMessageBind id:%s localVideo: %s",data.getMsgUUID(),localVideo);
		if (!TextUtils.isEmpty(localVideo) && new File(localVideo).exists()) {
			stopOldvideoAndSetVideoFileName(localVideo);
			glViewVideo.setFileName(localVideo);
			glViewVideo.setMsgUUID(data.getMsgUUID());
			autoPlay(isBurned, videoFileName);
		} else if (!TextUtils.isEmpty(videoUrl)) { // 下载视频
			final String targetPath = fileHandler.getLocalVideoFilePath(videoUrl);
			stopOldvideoAndSetVideoFileName(targetPath);
			// 只在wifi的情况下下载视频
			if (networkUtils.isWifiAvailable()) {
				Utils.debugFormat("ShortVideo: >> download video begin %s",videoUrl);
				// message captures the message shown when the listener was made. The success
				// handler saves the path into that message even if the row has since been rebound.
				downloadListener = new TugDownloadListenerAdapter() {

					DuduMessage message = VideoViewHolder.this.data;

					@Override
					public void onDownloadSuccess(TugTask task) {
						setMessageVideoFile(message,task.getLocalPath());
						// Clears the field only if it still holds this listener, so a newer
						// listener from a later bind is kept.
						if(downloadListener == this){
							downloadListener = null;
						}

						// Plays only if the row still shows the same URL. A row rebound to another
						// video ignores the finished download apart from saving it.
						if(TextUtils.equals(videoUrl, task.getUrl())) {
							stopOldvideoAndSetVideoFileName(task.getLocalPath());
							glViewVideo.setFileName(task.getLocalPath());
							glViewVideo.setMsgUUID(VideoViewHolder.this.data.getMsgUUID());
							autoPlay(isBurned, videoFileName);
						}
					}

					@Override
					public void onDownloadFail(TugTask task) {
						if(downloadListener == this){
							downloadListener = null;
						}
						Utils.debug("##### ShortVideo: >> download video failed ");
					}

				};
				Tug.getInstance().addTask(videoUrl,
						2, targetPath, downloadListener);
			}
		}

		/**
		 * extra 字段：
		 *      type: 1 是 跳一跳视频
		 *      duration: 视频时长
		 *      readstatus: 未读为 0
		 */
		long duration = extra.getDuration();
		extra.getCostume();
		int readStatus = extra.getReadStatus();
		// The duration is shown only for front-camera videos, the only ones styled with the voice
		// bar. For example, 5 is shown as 5".
		if (isFrontCamera) {
			txtDuring.setText(duration + "\"");
		}


		// The sender sees the send status. A receiver sees the unread dot while readStatus is 0.
		if(isMine) {
			changeSendStatus();
		} else {
			if (imgUnread!=null) {
				imgUnread.setVisibility(readStatus == 0 ? View.VISIBLE : View.GONE);
			}
		}

		// Values frozen at bind time. Inside end(), videoFileName still reads the live field, so
		// the two can be compared.
		final boolean isVideoBurned = isBurned;
		final String tmpVideoFileName = videoFileName;
		glViewVideo.setCallback(new OnVideoPlayCallbackAdapter() {

			// Runs when the audio inside the video finishes. It tells CallService if audio was
			// marked playing, marks the play as ended and then, if the message is burned, stops
			// showing decoded frames.
			@Override
			public void end(final String fileName) {
				Utils.debugFormat("ShortVideo audioPlay over fileName %s, videoFileName %s", fileName, videoFileName);

						if (videoMessagePlayUtils.isAudioPlaying()){
							Utils.debugFormat("ShortVideo recover live speaker");
							CallService.getInstance().voiceMessagePlayOver();
						}
						videoMessagePlayUtils.audioPlayEnd();
						videoMessagePlayUtils.changePlayingStatus(glViewVideo.getFileName(),data.getMsgUUID());

						//确保视频消息还是burned，画面内容还是这个消息内容之后，抑制画面显示
						//因为视频播放结束时glViewVideo的fileName和data.getMsgUUID已经替换为下一条视频消息或者null，所以需要使用预设变量
						if (isVideoBurned
								&&
								(
										data.getMsgStatus() == 1
										|| data.getMsgStatus() == 3
										|| data.getMsgStatus() == 2
										|| data.getMsgStatus() == -2)
								&& fileName.equals(tmpVideoFileName)
								&&TextUtils.equals(tmpVideoFileName,videoFileName)) {
							glViewVideo.setAcceptDecodeImage(false);
						}

						// Resets the play icon only when the ended file is the one this row still
						// shows. This stops a recycled row from resetting another message's icon.
						if (fileName.equals(videoFileName)) {
							setPlayVoiceAnim(isMine, false, isBurned, false);
						} else {
							Utils.debug("ShortVideo audioPlay over file is not match");
						}

			}
		});

		// Front-camera videos are tapped through the voice bar, other videos through the picture
		// itself. Both use the same fast-double-click key.
		if (isFrontCamera) {
			rlVoicePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isFastDoubleClick("video.play.click")) {
						return;
					}

					doPlayAudio(data,chatListAdapter,chatListEventListener,videoData,extra);
				}
			});
		} else {
			glViewVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isFastDoubleClick("video.play.click")) {
						return;
					}
					doPlayAudio(data,chatListAdapter,chatListEventListener,videoData,extra);
				}
			});
		}

		// Restores the icon after a rebind without animation and without touching the speaker. The
		// five-argument overload runs on the calling thread.
		if (videoMessagePlayUtils.isAudioPlaying(data.getMsgUUID())) {
			setPlayVoiceAnim(isMine, true, isBurned, false, false);
		} else {
			setPlayVoiceAnim(isMine, false, isBurned, false, false);
		}
	}

	/**
	 * Posts doPlayAudio to the UI thread so the download success callback can call it.
	 */
	void doPlayAudioInUI(DuduMessage data, BaseChatListAdapter chatListAdapter,
						 ChatListEventListener chatListEventListener,
						 VideoMessageData videoData, VideoMessageExtra extra) {
		UiThreadExecutor.runTask(() ->doPlayAudioInUI_(data,chatListAdapter,chatListEventListener,videoData,extra));
	}

	void doPlayAudioInUI_(DuduMessage data, BaseChatListAdapter chatListAdapter,
						  ChatListEventListener chatListEventListener,
						  VideoMessageData videoData, VideoMessageExtra extra) {
		doPlayAudio(data,chatListAdapter,chatListEventListener,videoData,extra);
	}

	/**
	 * Plays the sound if the view's file exists locally. Otherwise it downloads the file and plays
	 * once the download finishes. It does nothing when there is no listener.
	 */
	void doPlayAudio(final DuduMessage data, BaseChatListAdapter chatListAdapter,
						  ChatListEventListener chatListEventListener,
						  VideoMessageData videoData, VideoMessageExtra extra) {
		Utils.debug("videoMsgDecodedImage doPlayAudio " + data.getMsgUUID());
		// 点击视频图标播放音频
		if (null == chatListEventListener) {
			return;
		}
		if(glViewVideo.getFileName()!=null && fileUtils.isFileExists(glViewVideo.getFileName())){
			// Sound from another message is stopped first, so only one video's sound plays at a
			// time.
			if (videoMessagePlayUtils.isAudioPlaying() && !videoMessagePlayUtils.isSame(data.getMsgUUID())) {
				//关闭当前播放的视频音频
				Utils.debug("##### ShortVideo audioPlaying stop");
				videoMessagePlayUtils.stopPlayCurrentVideoAudio();
			}
			//开始播放
			Utils.debugFormat("##### ShortVideo startPlay %s", glViewVideo.getFileName());
			videoMessagePlayUtils.playAudioInVideo(glViewVideo,data.getMsgUUID(), new VideoPlayCallback() {
				@Override
				public void onPlayStart() {

					// Tags the view's player callback with this message's UUID, burn flag and
					// status, so later callbacks can act on the right message.
					ShortVideoView.VideoMsgCallback videoMsgPlayerCallback = glViewVideo
							.getVideoMsgPlayerCallback();
					if(videoMsgPlayerCallback!=null) {
						videoMsgPlayerCallback.setMsgUUID(data.getMsgUUID());
						videoMsgPlayerCallback.setIsBurned(isBurned);
						videoMsgPlayerCallback.setMsgStatus(data.getMsgStatus());
					}

					// changeSpeaker is always given the inverse of the loudspeaker flag, here and
					// in setSpeakerSwitcher and btnSwitchSpeaker.
					speakerHandler.changeSpeaker(!config.isLoudSpeaker());
					Utils.debugFormat("##### ShortVideo start") ;
					setPlayVoiceAnim(isMine, true, isBurned, true, true);
					changeVideoMessageReadStatus(isMine,data,videoData,extra);
					// A message is only marked destroyed (status -2) when it is burned and
					// data.isSend() returns true.
					if(data.isSend()) {
						setMsgDestroy(isBurned, data, chatListAdapter);
					}
				}

				@Override
				public void onPlayStop() {
					Utils.debugFormat("##### ShortVideo stop");
					setPlayVoiceAnim(isMine, false, isBurned, false, true);
					CallService.getInstance().voiceMessagePlayOver();
				}
			});
		} else if (!TextUtils.isEmpty(videoUrl)) {//本地没找到视频文件，去网络下载
			// Static, so a later tap in any row replaces this value. An earlier download that
			// finishes afterwards then only autoplays silently.
			lastClickVideoUrl = videoUrl;
			chatListAdapterUtils.showLoadingUI(imgFail, imgLoading);
			Utils.debugFormat("ShortVideoDownload video downloading %d",data.getMsgId());
			playDownloadListener = new TugDownloadListenerAdapter() {

				DuduMessage message = VideoViewHolder.this.data;
				// Call state captured at tap time, so a call that starts during the download can
				// be detected.
				boolean clickInIdle = CallState.getInstance().isIdle();

				@Override
				public void onDownloadSuccess(TugTask task) {
					setMessageVideoFile(message,task.getLocalPath());
					Utils.debugFormat("ShortVideoDownload video success %d",message.getMsgId());
					// message is this.data when the listener was made; VideoViewHolder.this.data is
					// the message the holder shows now. They differ if it was rebound in between.
					if (message.getMsgId() == VideoViewHolder.this.data.getMsgId()) {
						chatListAdapterUtils.showSuccessUI(imgFail, imgLoading);
					}
					// While the app is in the background, the file is saved and the spinner
					// cleared, but nothing plays.
					if (MainApp.wasInBackground) {
						Utils.debugFormat("ShortVideoDownload appBackground %d",message.getMsgId());
						return;
					}

					// && binds tighter than ||, so this reads (call started during the download)
					// or (another video was tapped since). In either case only the silent video is
					// started and the audio is not played. The task's URL is compared, since the
					// holder may have been rebound to another message.
					if (clickInIdle && CallState.getInstance().isNotIdle()//下载中开启了通话
							|| !TextUtils.equals(task.getUrl(), lastClickVideoUrl)) {//不是最后点击的视频
						Utils.debugFormat("ShortVideoDownload living %d",message.getMsgId());
						autoPlay(isBurned, task.getLocalPath());
						return;
					}

					if(playDownloadListener == this){
						playDownloadListener = null;
					}
					// Only the row still showing the tapped message loads the file and plays its
					// sound. A rebound row just logs.
					if(message.getMsgId() == VideoViewHolder.this.data.getMsgId()){
						stopOldvideoAndSetVideoFileName(task.getLocalPath());
						glViewVideo.setFileName(task.getLocalPath());
						glViewVideo.setMsgUUID(data.getMsgUUID());
						doPlayAudioInUI(data, chatListAdapter, chatListEventListener, videoData, extra);
					}else{
						Utils.debugFormat("ShortVideoDownload rebind %d",message.getMsgId());
					}
				}

				@Override
				public void onDownloadFail(TugTask task) {
					Utils.debugFormat("ShortVideoDownload failed %d",message.getMsgId());
					if(message.getMsgId() == VideoViewHolder.this.data.getMsgId()){
						chatListAdapterUtils.showFailUI(imgFail, imgLoading);
					}else{
						Utils.debugFormat("ShortVideoDownload rebind %d",message.getMsgId());
					}
					// On failure the spinner becomes the fail icon only if the row still shows the
					// message, and the listener field is cleared if it still holds this listener.
					if(playDownloadListener == this){
						playDownloadListener = null;
					}
				}

			};
			// Uses the same target path as the automatic download in bind, so either download
			// fills the file that bind checks.
			Tug.getInstance().addTask(videoUrl,
					2, fileHandler.getLocalVideoFilePath(videoUrl),
					playDownloadListener);
		}
	}

	/**
	 * Saves on the IO thread. It parses the message's raw JSON again, sets localVideo, writes the
	 * JSON back and updates the database, so the next bind finds the file.
	 */
	void setMessageVideoFile(DuduMessage message,String fileLoc) {
		BackgroundExecutor.execute(() -> setMessageVideoFile_(message,fileLoc), BackgroundExecutor.ThreadType.IO);
	}

	void setMessageVideoFile_(DuduMessage message,String fileLoc) {
		Utils.debugFormat("ShortVideoDownload setVideoFile %d",message.getMsgId());
		VideoMessageData videoMessageData = JsonProxy.fromJson(message.getMsgRaw(),VideoMessageData.class);
		if (videoMessageData != null) {
			videoMessageData.setLocalVideo(fileLoc);
		}
		message.setMsgRaw(JsonProxy.toJson(videoMessageData));
		dbHandler.updateDuduMessage(message);
	}

	/**
	 * 显示消息状态（发送中，已发送，已读）
	 */
	private void changeSendStatus() {
		switch (data.getMsgStatus()) {
			case 1:
				// UI显示已发送状态
				chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 1);
				break;
			case -1:
				// UI显示发送中状态
				chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, -1);
				break;
			case 4: //点击重发
				chatListAdapterUtils.changeTxtMsgUI(imgFail, imgLoading, 4);
				chatListAdapterUtils.clickToReSend(imgFail, data);
				break;
		}
	}

	/**
	 * 将收到的视频消息标记为已读
	 */
	private void changeVideoMessageReadStatus(boolean isMine, DuduMessage data,VideoMessageData videoData,VideoMessageExtra extra) {
		if (isMine) {
			return;
		}
		if (imgUnread != null && imgUnread.getVisibility() != View.GONE) {
			extra.setReadStatus(1);
			videoData.setExtra(extra);
			data.setMsgRaw(videoData.toJsonString());
			updateDuduMessage(data);
			imgUnread.setVisibility(View.GONE);
		}
	}

	/**
	 * 消息最终销毁（阅后即焚消息） 阅后即焚消息，修改消息状态为-2
	 */
	private void setMsgDestroy(boolean isBurned, DuduMessage data, BaseChatListAdapter adapter) {
		if (!isBurned) {
			return;
		}
		data.setMsgStatus(-2);
		updateDuduMessage(data);
		adapter.notifyItemChanged(getAdapterPosition());
	}

	/**
	 * Writes on the IO thread, and the caller goes on without waiting.
	 */
	void updateDuduMessage(DuduMessage data){
		BackgroundExecutor.execute(() -> updateDuduMessage_(data), BackgroundExecutor.ThreadType.IO);
	}

	void updateDuduMessage_(DuduMessage data){
		dbHandler.updateDuduMessage(data);
	}

	/**
	 * 播放音频过程中显示的动画
	 */
	void setPlayVoiceAnim(boolean isMine, boolean start, boolean isBurned,
						  boolean doChangeSpeaker) {
		UiThreadExecutor.runTask(() -> setPlayVoiceAnim_(isMine,start,isBurned,doChangeSpeaker));
	}

	void setPlayVoiceAnim_(boolean isMine, boolean start, boolean isBurned,
						  boolean doChangeSpeaker) {
		setPlayVoiceAnim(isMine,start,isBurned,doChangeSpeaker,true);
	}

	/**
	 * The speaker button is updated for every video, but the play icon only for front-camera
	 * videos. isRight is true for your own message in a left-to-right layout or someone else's in
	 * a right-to-left one. For example, your own message in RTL takes the left-hand drawables.
	 */
	private void setPlayVoiceAnim(boolean isMine, boolean start, boolean isBurned,
								  boolean doChangeSpeaker,boolean doAnimation) {
		displaySwitchSpeakerButton(start, doChangeSpeaker, doAnimation);

		if(!isFrontCamera){ //非前置摄像头视频不显示语音播放图标
			return;
		}
		boolean isRTL = Utils.getLayoutDirectionisRTL(viewPlay);
		boolean isRight = isMine&&!isRTL||!isMine&&isRTL;
		if (start) {
			int resId;
			if (isRight) {
				resId = isBurned ? R.drawable.solrofen_anim_video_burn_r
						: R.drawable.solrofen_anim_chat_voice_r;
			} else {
				resId = isBurned ? R.drawable.solrofen_anim_video_burn
						: R.drawable.solrofen_anim_chat_voice;
			}
			viewPlay.setImageResource(resId);

			// The cast relies on the drawables chosen above being animation lists.
			AnimationDrawable animationDrawable = (AnimationDrawable) viewPlay.getDrawable();
			if (!animationDrawable.isRunning()) {
				animationDrawable.start();
			}
		} else {
			// When the icon is already static there is nothing to stop or restore.
			if(viewPlay.getDrawable() instanceof AnimationDrawable) {
				AnimationDrawable animationDrawable = (AnimationDrawable) viewPlay.getDrawable();
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
				}

				int resId;
				if(isRight) {
					resId = isBurned? R.drawable.solrofen_ic_action_video_white_r_full : R.drawable.solrofen_ic_action_audio_r_full;
				} else {
					resId = isBurned ? R.drawable.solrofen_ic_action_video_full_white : R.drawable.solrofen_ic_action_audio_full;
				}
				viewPlay.setImageResource(resId);
			}
		}
	}

	private void setVoicePlayView() {
		if(!isFrontCamera){ //非前置摄像头视频不显示语音播放图标
			return;
		}
		// Background precedence is burned first, then sent by you, then received.
		rlVoicePlay
				.setBackgroundResource(isBurned ? R.drawable.solrofen_selector_bg_video_voice_burn
						: isMine ? R.drawable.solrofen_selector_bg_video_voice
						: R.drawable.solrofen_selector_bg_video_voice_other);
		txtDuring.setTextColor(context.getResources().getColor(
				isBurned ? R.color.solrofen_bg_white : R.color.solrofen_bg_black));
		boolean isRTL = Utils.getLayoutDirectionisRTL(viewPlay);
		boolean isRight = isMine&&!isRTL||!isMine&&isRTL;
		int resId;
		if(isRight) {
			resId = isBurned? R.drawable.solrofen_ic_action_video_white_r_full
					: R.drawable.solrofen_ic_action_audio_r_full;
		} else {
			// Same static icon choice as the stop branch of setPlayVoiceAnim, so binding and the
			// end of playback look alike.
			resId = isBurned ? R.drawable.solrofen_ic_action_video_full_white
					: R.drawable.solrofen_ic_action_audio_full;
		}
		viewPlay.setImageResource(resId);
	}

	/**
	 * 获取弹出菜单的提示文字（不做处理，子类做，此类返回null）
	 */
	protected String getPopMenuTitle(DuduMessage data) {
		return null;
	}


	/**
	 * Syncs the cached flag with config, optionally applies it to the speaker, then picks the
	 * icon: loudspeaker or headphone, in red for burned, blue for your own and the default
	 * otherwise. The image is only set when the choice changes.
	 */
	private void setSpeakerSwitcher(boolean doChangeSpeaker) {
		boolean targetStatus = config.isLoudSpeaker();
		if (targetStatus != isLoudSpeaker) {
			isLoudSpeaker = targetStatus;
		}
		if (doChangeSpeaker) {
			speakerHandler.changeSpeaker(!isLoudSpeaker);
		}

		int targetResource;
		if (isLoudSpeaker) {
			targetResource = isBurned?R.drawable.solrofen_loudspeaker_red: isMine ? R.drawable.solrofen_loudspeaker_blue:R.drawable.solrofen_loudspeaker;
		} else {
			targetResource = isBurned?R.drawable.solrofen_headphone_red: isMine ? R.drawable.solrofen_headphone_blue:R.drawable.solrofen_headphone;
		}
		if (resourceId != targetResource) {
			switchHeadPhone.setImageResource(targetResource);
			resourceId = targetResource;
		}
	}

	/**
	 * With earphones connected it returns at once, leaving the button, the icon and the
	 * send-status views untouched.
	 */
	private void displaySwitchSpeakerButton(boolean show, boolean doChangeSpeaker, boolean doAnimation) {
		// 已连接耳机时不处理
		if(speakerHandler.isEarphoneOn())
				return;
		// For the sender, the fail and loading views are hidden while the button is shown, and the
		// send status is restored when it hides.
		if (isMine) {
			if (show) {
				imgFail.setVisibility(View.GONE);
				imgLoading.setVisibility(View.GONE);
			} else {
				changeSendStatus();
			}
		}
		setSpeakerSwitcher(doChangeSpeaker);
		animUtils.showEarImage(switchHeadPhone, show, doAnimation);
	}

	/**
	 * Flips the saved loudspeaker setting and applies it. displaySwitchSpeakerButton then applies
	 * the same value again and updates the icon. The toggle is skipped on a fast double click or
	 * when CallService reports a floating video.
	 */
	void btnSwitchSpeaker() {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		if(CallService.getInstance().isVideoFloat()){
			return;
		}
		isLoudSpeaker = !config.isLoudSpeaker();
		config.setIsLoudSpeaker(isLoudSpeaker);
		speakerHandler.changeSpeaker(!isLoudSpeaker);
		displaySwitchSpeakerButton(true, true, true);
	}

	public View getHeadPhoneSwitch() {
		return switchHeadPhone;
	}


	/**
	 * Matches on message UUID. The result is false if either message is null.
	 */
	public boolean matchData(DuduMessage msg) {
		if ((null == data) || (null == msg)) {
			return false;
		}
		return TextUtils.equals(data.getMsgUUID(),msg.getMsgUUID());
	}

	/**
	 * Detaching keeps any pending listener, so onAttachedToWindow can register it again.
	 */
	@Override
	public void onDetachedFromWindow() {
	}

	/**
	 * downloadListener comes from the automatic Wi-Fi download in bind, and playDownloadListener
	 * from a tap. Each clears itself only while the field still holds it.
	 */
	DownloadListener downloadListener;
	DownloadListener playDownloadListener;

	private static String lastClickVideoUrl;

	/**
	 * Registers the pending download again with the same URL and path when the row reappears,
	 * preferring the tap listener over the automatic one.
	 */
	@Override
	public void onAttachedToWindow() {
		if (!TextUtils.isEmpty(videoUrl)) {
			final String targetPath = fileHandler.getLocalVideoFilePath(videoUrl);
			if(playDownloadListener!=null) {
				Tug.getInstance().addTask(videoUrl, 2, targetPath,
						playDownloadListener);
			} else if(downloadListener!=null) {
				Tug.getInstance().addTask(videoUrl, 2, targetPath,
						downloadListener);
			}
		}
	}

}
