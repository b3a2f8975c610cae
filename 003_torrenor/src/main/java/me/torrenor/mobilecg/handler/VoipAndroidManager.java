/*
 * Wraps one VoipAndroid engine for the whole app and forwards to it camera preview, background
 * music and sound effects, voice and video message recording and playback, and one-to-one, group
 * and live calls. A lazily built singleton gathers its collaborating handlers in init_. initVoip
 * must then run once to create the engine, attach a 1x1 overlay window as the preview surface and
 * build the video capture; until then most methods do nothing because they check voip for null.
 * Raw audio resources are copied once into the cache folder as .dat files and played from there.
 * Video messages played with audio are tracked by a counter, a remembered callback and a
 * remembered url, so starting a voice message or stopping all playback can send the UI a synthetic
 * finish notification.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.AudioMessagePlayUtils;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAudioMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipConfig;
import me.torrenor.voip.VoipImage;
import me.torrenor.voip.VoipStatistics;
import me.torrenor.voip.VoipVideoCapture;

/**
 * Every caller shares the fields below through the single INSTANCE_, so a callback or flag set by
 * one screen is seen by all others.
 */
public class VoipAndroidManager implements IVoipAndroidManager{

	ICamera cameraHandler;

	IFileHandler fileHandler;

	IFile fileUtils;

	IAudioMessagePlayUtils audioMessagePlayUtils;

	INetHandler netHandler;

	IEventSender eventSender;

	SpeakerHandler speakerHandler;

	IConfig mConfigHandler;

    MainApp app;
	/*
	 * 预览需要一个窗口，这里用WindowManager来添加
	 */
	WindowManager windowManager;

	private static final int RECORD_AUDIO_WITH_OLD_VERSION = 0;
	/**
	 * Format mode passed to startRecordingAudioMessage for every voice message recorded here.
	 */
	private static final int RECORD_AUDIO_WITH_AAC = 2;
    
    /**
     * The default of 2 is replaced by the config handler's CPU capacity whenever a config JSON is
     * parsed in initVoip or updateVoipConfig, and that value is written into the JSON as
     * cpu_level.
     */
    private int cpuLevel = 2;


	/**
	 * Stays null until initVoip and is never reset in this class, so it also works as the
	 * "initialised" flag that nearly every method checks.
	 */
	private VoipAndroid voip = null;
	/**
	 * Set by holdVideoPipeline and not cleared in this class, so after the first hold every later
	 * resumeVideoPipeline call is forwarded.
	 */
	private boolean isNeedResume = false;

	/**
	 * Created by the thread that first builds the singleton, which therefore needs a Looper; it is
	 * handed to the engine constructor.
	 */
	private Handler handler = new Handler();

	/**
	 * Built once in setUpVoip; resume and pause use it without a null check, so they need initVoip
	 * to have run first.
	 */
	private VoipVideoCapture voipVideoCapture = null;

	/**
	 * Last voice message callback; stopPlayingAudioMessage uses it to send status 0 when asked to
	 * refresh.
	 */
	private VoipAndroid.AudioMsgPlayerCallback audioCallback ;
	
	/**
	 * Callback of the video message that is playing with audio; it is cleared when the counter
	 * drops to zero or after a synthetic finish in stopAllPlayingVideoMessage.
	 */
	private VoipAndroid.VideoMsgPlayerCallback videoMsgPlayerCallback;

	/**
	 * Number of video messages started with audio and not yet stopped; it changes only through the
	 * synchronized helpers at the bottom and never goes below 0.
	 */
	private int audioPlayInVideoMessageCount = 0;

	/**
	 * True from startRecordingVideoMessage until stopRecordingVideoMessage; it is only changed
	 * when the engine exists.
	 */
	private boolean isRecordingShrotVideo = false;

	/**
	 * Url of the last video started with audio; it is used for synthetic finish notifications and
	 * by the no-argument stopPlayingVideoMessage.
	 */
	private String playingVideoFile;
	
	/**
	 * Screen height over width scaled by 1024, computed once in setUpVoip; setLocalVideo falls
	 * back to it when given a negative aspect.
	 */
	private int aspect;
	
	/*called once when the singleton is created*/
	private void init_(){
	    // Collaborators are fetched here rather than in the constructor, so mContext_ is already
	    // set when their factories need it.
	    app = MainApp.getInstance();
        mConfigHandler =
                ConfigHandler.getInstance_(app);
	    windowManager = (WindowManager) mContext_.getSystemService(Context.WINDOW_SERVICE);
		cameraHandler = CameraHandler.getInstance_(mContext_);
		fileHandler = FileHandler.getInstance_(mContext_);
		fileUtils = FileUtils.getInstance_(mContext_);
		speakerHandler = SpeakerHandler.getInstance_(mContext_);
		netHandler = NetHandler.getInstance_(mContext_);

		// Replaces the plain net handler with the object built by
		// NetHandlerRetryInvocationHandler.newInstance, so every later use of netHandler goes
		// through that object.
		netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        audioMessagePlayUtils = AudioMessagePlayUtils.getInstance_(mContext_);
        eventSender = EventSender.getInstance_();
    }

    private Context mContext_;
    private static VoipAndroidManager INSTANCE_;

    private VoipAndroidManager(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no reference to an activity.
        mContext_ = context.getApplicationContext();
    }

    /**
     * The first call falls through to the synchronized newInstance_, which checks INSTANCE_ again
     * so that only one instance is built and init_ runs once; later calls return the stored
     * instance without locking.
     */
    public static VoipAndroidManager getInstance_(Context context) {
        if (INSTANCE_ == null) {
            return newInstance_(context);
        }
        return INSTANCE_;
    }

    public static synchronized VoipAndroidManager newInstance_(Context context) {
        if (INSTANCE_ == null) {
            INSTANCE_ = new VoipAndroidManager(context.getApplicationContext());
            // init_ runs inside the lock, right after construction, because it reads mContext_ set
            // by the constructor.
            INSTANCE_.init_();
        }
        return INSTANCE_;
    }




	
	/**
	 * Creates the engine only once: later calls return at once even with a different JSON, so
	 * later configuration goes through updateVoipConfig. A null or empty string gives the engine a
	 * null config; otherwise the JSON is parsed, given cpu_level from the config handler and
	 * passed in. It then adds a 1x1 overlay window for the preview and builds the capture through
	 * setUpVoip.
	 */
	public void initVoip(String voipConfigJson) {
		if (voip != null) {
			return;
		}

		if (TextUtils.isEmpty(voipConfigJson)) {
			voip = new VoipAndroid(handler, app.getApplicationContext(), null);
		} else {
			if (TextUtils.isEmpty(voipConfigJson)) {
				voip = new VoipAndroid(handler, app.getApplicationContext(), null);
			} else {
				// If the string is not valid JSON, parseObject throws before voip is assigned, so
				// voip stays null and a later call tries again.
				JSONObject jsonObject = JSONObject.parseObject(voipConfigJson);
				cpuLevel = mConfigHandler.getCpuCapacity();
				jsonObject.put("cpu_level", cpuLevel);
				voip = new VoipAndroid(handler, app.getApplicationContext(), jsonObject);
			}
		}

		/*将日志级别设为3*/
	    if (Utils.BUILD_CONFIG_DEBUG_MODE) {
	    	voip.setLogLevel(3);
		} else {
			voip.setLogLevel(3);
		}

		/*创建一个1x1的预览窗口*/
		previewView = new RelativeLayout(app.getApplicationContext());
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// 设置window type
		wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		// 设置图片格式，效果为背景透明
		wmParams.format = PixelFormat.RGBA_8888;
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | wmParams.flags;
		// A 1x1 window keeps the preview view attached to the window manager while hardly visible;
		// previewView is handed to the capture on every start and switch.
		wmParams.width = 1;
		wmParams.height = 1;
		windowManager.addView(previewView, wmParams);
        // Must come after voip is assigned, because setUpVoip reads the engine config and calls
        // voip.init.
        setUpVoip(previewView);
	}


    private RelativeLayout previewView;

	/**
	 * Runs its body only while no capture exists. It sizes the capture from the engine config,
	 * raising a zero width or height to 1, initialises the engine with the config's cpu level, the
	 * capture and the screen aspect, then sets the audio message max duration to 60.
	 */
	private void setUpVoip(RelativeLayout view) {
		if (voipVideoCapture == null) {
			int width = voip.getConfig().videoWidth;
			int height = voip.getConfig().videoHeight;
			if (width == 0) {
				width = 1;
			}
			if (height == 0) {
				height = 1;
			}
			voipVideoCapture = new VoipVideoCapture(voip,
					new VoipVideoCapture.CaptureParam(width, height));

			// Integer math: a 1920-high, 1080-wide screen gives 1024*1920/1080 = 1820. A reported
			// width of 0 would throw ArithmeticException here.
			aspect = 1024 * mConfigHandler.getScreenHeight() / mConfigHandler.getScreenWidth();
			
			voip.init(voip.getConfig().cpuLevel, voipVideoCapture, aspect);
			voip.setAudioMessageMaxDuration(60);
		}

	}
	
	/********************************Camera******************************************/
	public int startPreview(boolean front) {
		Utils.debug("VoipAndroidManager startPreview");
		// Before initVoip there is no capture and the caller gets -1; otherwise it gets the
		// capture's start result for the camera chosen by front.
		if (voipVideoCapture != null) {
			Utils.debug("Camera startPreview " + front);
			return voipVideoCapture.start(front, voip.getConfig(), previewView);
		}

		return -1;
	}

	public void stopPreview(VoipComplete callback) {
		Utils.debug("VoipAndroidManager stopPreview");
		// The callback, which may be null, is fired only when a capture exists, so callers must
		// not rely on it before initVoip.
		if (voipVideoCapture != null) {
			voipVideoCapture.stop();

			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	/*
	 * to switch front and back camera.
	 */
	public int switchCameraFrontBack(boolean front) {
		Utils.debug("VoipAndroidManager switchCameraFrontBack");
		// Switching is a full stop followed by a start with the other camera, on the same preview
		// view and engine config; -1 means initVoip has not run.
		if (voipVideoCapture != null) {
			voipVideoCapture.stop();
			return voipVideoCapture.start(front, voip.getConfig(), previewView);
		}

		return -1;
	}
	
	/********************************Audio******************************************/
	/*
	 * 播放一个背景音乐,on demand
	 * @param audioPath media file path
	 * @param cache cache flag
	 * @param repeat repeat play flag
	 * @param crescendo crescendo flag
	 */
	public void playMp3File(String audioPath, boolean cache, boolean repeat, boolean crescendo) {
		Utils.debugFormat("VoipAndroidManager playMp3File:%s", audioPath);
		// The path is passed both as a file Uri and as a plain string; stopMp3File(String) later
		// stops playback by that same string.
		if (voip != null) {
			voip.playMp3File(null, Uri.fromFile(new File(audioPath)),
					audioPath, cache, repeat, crescendo, false, false);
		}
	}

	/*
	 * 停止播放背景音乐
	 */
	public void stopAllMp3Files() {
		Utils.debug("VoipAndroidManager stopAllMp3Files");
		if (voip != null) {
			voip.stopAllMp3Files();
		}
	}

	public void stopMp3File(String audioPath) {
		Utils.debug("VoipAndroidManager stopMp3File");
		if(voip != null) {
		    voip.stopMp3File(audioPath);
		}
	}
	
	/*
	 * 播放一个背景音乐,on demand
	 * @param uri media资源id
	 * @param cache cache flag
	 * @param repeat repeat play flag
	 * @param crescendo crescendo flag
	 */
	public void playMp3File(int uri, boolean cache, boolean repeat, boolean crescendo, VoipAndroid.MP3_TYPE mp3Type) {
		// Returns without playing if the audio_play device reports it is unavailable; the
		// recording methods in this class lock that same device.
		if(!DeviceFactory.getDevice("audio_play").available()){
			return;
		}
		// The resource is copied to the cache before the voip check, so the cache file is written
		// even when the engine does not exist yet.
		String mp3Path = createTempFile(uri);
		Utils.debug("VoipAndroidManager playMp3File " + mp3Path);
		if (voip != null) {
			voip.playMp3File(null, Uri.fromFile(new File(mp3Path)),
					mp3Path, cache, repeat, crescendo, false, false, mp3Type);
		}
	}

	/*
	 * 播放一个音效,on demand
	 * @param uri media资源id
	 * @param cache cache flag
	 * @param repeat repeat play flag
	 * @param crescendo crescendo flag
	 * @param volume 音量
	 */
	public void playAudioEffect(int uri, boolean cache, boolean repeat, boolean crescendo, float volume) {
		// Unlike playMp3File(int, ...), this does not check the audio_play device, so effects can
		// play while that device is locked.
		String mp3Path = createTempFile(uri);
		Utils.debug("VoipAndroidManager playAudioEffect " + mp3Path);
		if (voip != null) {
			voip.playAudioEffect(mp3Path, cache, repeat, crescendo, volume);
		}
	}
	
	/*
	 * 释放一个音效
	 */
	public void relaseAudioEffect() {
		Utils.debug("VoipAndroidManager relaseAudioEffect ");
		if (voip != null) {
			voip.releaseAudioEffect();
		}
	}
	
	/*
	 * 停止播放音乐
	 * @param uri media资源id
	 */
	public void stopMp3File(int uri) {
		Utils.debug("VoipAndroidManager stopMp3File");
		if (voip != null) {
			// Uses the same path rule as createTempFile without writing anything, so it matches
			// the string that playMp3File(int, ...) started.
			String mp3Path = getFileInCacheFolder(uri);
			voip.stopMp3File(mp3Path);
		}
	}
	
	/*
	 * 暂停正在播放的背景音乐
	 */
	public void pauseMp3() {
		Utils.debug("VoipAndroidManager pauseMp3");
		if (voip != null) {
			voip.pauseMp3();
		}
	}
	
	/*
	 * @see pauseMp3，恢复正在播放的背景音乐
	 */
	public void resumeMp3() {
		Utils.debug("VoipAndroidManager resumeMp3");
		if (voip != null) {
			voip.resumeMp3();
		}
	}
	
	public void gaussBlurImage(VoipImage voipImage, int blurRadius) {
		Utils.debug("VoipAndroidManager gaussBlurImage");
		if (voip != null) {
			voip.gaussBlurImage(voipImage, blurRadius);
		}
	}

	/**
	 * Copies a raw resource to its cache path once and returns that path. If the file already
	 * exists it is reused without comparing contents. The copy reads 128-byte chunks until read
	 * returns 0 or less. If any step throws, the exception is dropped and the same path is still
	 * returned.
	 */
	private String createTempFile(int uri) {
		InputStream fis = null;
		FileOutputStream fos = null;

		File newTempMp3File = null;
		try {
			String targetFile = getFileInCacheFolder(uri);
			newTempMp3File = new File(targetFile);
			// Repeated plays of one resource skip the copy entirely after the first success.
			if (newTempMp3File.exists()) {
				return newTempMp3File.getAbsolutePath();
			}
			newTempMp3File.createNewFile();

	        fis = app.getResources().openRawResource(uri);
	        fos = new FileOutputStream(newTempMp3File);
	        byte[] buf = new byte[128];
	        while (true) {  
                int numread = fis.read(buf);  
                if (numread <= 0) {  
                    break;  
                } else {  
                    fos.write(buf, 0, numread);
                }
            } 
	    } catch(Exception e) {
	    	
	    } finally {
	    	// Each stream is closed in its own try, so a failure closing one still lets the other
	    	// be closed.
	    	if (fis != null) {
	    		try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
	    		fis = null;
            }
            
            if (fos != null) {  
                try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                fos = null;  
            }  
	    }

		return newTempMp3File.getAbsolutePath();
	}

	/**
	 * getResourceName gives "package:type/entry"; the substring keeps everything from the last
	 * slash, slash included. For example, "pkg:raw/ring" becomes cacheDir + separator + "/ring" +
	 * ".dat", and File treats the doubled separator as one.
	 */
	private String getFileInCacheFolder(int mp3Uri) {
		Context context = app.getApplicationContext();
		String uriString = context.getResources().getResourceName(mp3Uri);
		int index = uriString.lastIndexOf("/");
		uriString = uriString.substring(index);

		return app.getCacheDir().getAbsolutePath() + File.separator + uriString + ".dat";
	}

	public void disableAudioIO() {
		Utils.debug("VoipAndroidManager disableAudioIO");
		if (voip != null) {
			voip.disableAudioIO();
		}
	}

	/**
	 * With clearPase true, audio I/O is first disabled and then enabled again, which restarts it
	 * instead of only enabling it.
	 */
	public void enableAudioIO(boolean clearPase) {
		Utils.debug("VoipAndroidManager enableAudioIO");
		if (voip != null) {
			if (clearPase) {
				voip.disableAudioIO();
			}
			voip.enableAudioIO();
		}
	}
	
	/**
	 * Sends a start event and locks audio_play, audio_record and viberate before recording;
	 * stopRecordingAudioMessage unlocks the same three, so calls must be paired. Before initVoip
	 * nothing is locked or recorded.
	 */
	public void recordAudioMessage(String fileSavePath, VoipAndroid.AudioMsgRecorderCallback audioRecorderCback) {
		Utils.debug("VoipAndroidManager recordAudioMessage");
		if (voip != null) {
			eventSender.sendRecordAudioStart();
			DeviceFactory.getDevice("audio_play").lock();
			DeviceFactory.getDevice("audio_record").lock();
			DeviceFactory.getDevice("viberate").lock();

			voip.startRecordingAudioMessage(fileSavePath,
					RECORD_AUDIO_WITH_AAC, audioRecorderCback);
		}
	}
	
	/**
	 * Undoes exactly the locks taken by recordAudioMessage, then sends the stop event and stops
	 * the engine recorder.
	 */
	public void stopRecordingAudioMessage() {
		Utils.debug("VoipAndroidManager stopRecordingAudioMessage");
		if (voip != null) {
			eventSender.sendRecordAudioStop();
			DeviceFactory.getDevice("audio_play").unlock();
			DeviceFactory.getDevice("audio_record").unlock();
			DeviceFactory.getDevice("viberate").unlock();
			voip.stopRecordingAudioMessage();
		}
	}
	
	/**
	 * Stores the callback even before initVoip. If a video message is playing with audio, it is
	 * stopped first with restoreView and stopAudio true, which sends that video's callback a
	 * synthetic finish and lowers the counter. The earpiece is used unless the config says
	 * loudspeaker.
	 */
	public void startPlayingAudioMessage(final String fileToPlayPath, VoipAndroid.AudioMsgPlayerCallback audioMsgPlayCback) {
		Utils.debug("VoipAndroidManager1 startPlayingAudioMessage speaker: " + isUseEarpiece());

		audioCallback = audioMsgPlayCback;
		
		if (videoMsgPlayerCallback != null && !TextUtils.isEmpty(playingVideoFile)) {
			stopPlayingVideoMessage(playingVideoFile, true, true, videoMsgPlayerCallback);
		}
		if (voip != null) {
			eventSender.sendAudioPlayStart();
			voip.startPlayingAudioMessage(null, fileToPlayPath, audioMsgPlayCback, isUseEarpiece());
		}
	}
	
	/**
	 * With isRefresh, the remembered callback receives status 0 so the UI can reset. The callback
	 * is dropped either way, so a second call sends nothing.
	 */
	public void stopPlayingAudioMessage(boolean isRefresh) {
		Utils.debug("VoipAndroidManager stopPlayingAudioMessage");
		if (voip != null) {
			voip.stopPlayingAudioMessage();
		}
		if (isRefresh && audioCallback != null) {
			audioCallback.audioMsgPlayerNotify(0);
		}
		
		audioCallback = null;
	}
	
	/**
	 * Returns 0 before initVoip, the same value the engine may report for an empty file.
	 */
	public int getAudioMessageDuration(String fileToPlayPath) {
		Utils.debug("VoipAndroidManager getAudioMessageDuration");
		if (voip != null) {
			return voip.getAudioMessageDuration(fileToPlayPath);
		}
		
		return 0;
	}
	
	public int getVideoMessageDuration(String fileToPlayPath) {
		if (voip != null) {
			return voip.getVideoMessageDuration(fileToPlayPath);
		}
		
		return 0;
	}

	/**
	 * One-to-one call: empty remote and service id, inner id 0 and a trailing true. The audio
	 * pipeline gets game mode, and the video pipeline's second argument is true when video is
	 * disabled. The camera handler is told only after both pipelines start.
	 */
	public void startCall(boolean isGameMode, boolean enableVideo, int videoBiteRateKb, String audioSdp,
			String videoSdp) {
		Utils.debug("VoipAndroidManager startCall");
		if (voip != null) {
			voip.startCall("", audioSdp, videoSdp, 0, "", true);
			voip.startAudioPipeline(null, new VoipAndroid.AudioParameter(16000, isGameMode, false), false);
			voip.startVideoPipeline(new VoipAndroid.VideoParameter(videoBiteRateKb, !enableVideo));
			
			cameraHandler.startCall();
		}
	}
	
	/**
	 * Group call with remote "group" and the caller's inner id. The third AudioParameter argument
	 * is true unless the user only watches, and the video flag is true unless the user has the
	 * assistant role; remoteId is not used.
	 */
	public void startGroupVideoCall(boolean isGameMode, boolean isAssistnatRole, boolean isWatcherRole, int videoBiteRateKb,
			String remoteId, int innerId, String audioSdp, String videoSdp) {
		
		Utils.debug("VoipAndroidManager startGroupVideoCall");
		if (voip != null) {
			voip.startCall("group", audioSdp, videoSdp, innerId, "", true);
			voip.startAudioPipeline(null, new VoipAndroid.AudioParameter(16000, isGameMode, !isWatcherRole), false);
			voip.startVideoPipeline(new VoipAndroid.VideoParameter(videoBiteRateKb, !isAssistnatRole));
			
			cameraHandler.startCall();
		}
	}
	
	/**
	 * Live call: the remote name comes from the role, and the last startCall flag is whether the
	 * client pushes the stream, read from LiveState. Game mode is always off here.
	 */
	public void startLiveCall(int role, boolean isAssistant, boolean isWatcher,
			int videoBiteRateKb, String audSdp, String vdoSdp,
			int innerId, String serviceId) {
		
		Utils.debug("VoipAndroidManager startLiveCall");
		if (voip != null) {
			String remote = getLiveRemote(role);
			boolean isPushPlayLink = LiveState.getInstance().getLiveVideoInfo().isClientPush();
			voip.startCall(remote, audSdp, vdoSdp, innerId,
					serviceId, isPushPlayLink);
			voip.startAudioPipeline(null, new VoipAndroid.AudioParameter(16000, false, !isWatcher), false);
			voip.startVideoPipeline(new VoipAndroid.VideoParameter(videoBiteRateKb, !isAssistant));
			
			cameraHandler.startCall();
		}
		
	}

	/**
	 * Role 5 maps to "live_host" and 6 to "live_guest"; any other role gives null, which is passed
	 * on to startCall as the remote.
	 */
	private String getLiveRemote(int role) {
		switch (role) {
		case 5:
			return "live_host";

		case 6:
			return "live_guest";
		default:
			return null;
		}
	}

	/**
	 * Switches both directions to send and receive, turning a watcher into an active member.
	 */
	public void changeWatcherToActorInGroupVideo() {
		setVideoRecvOnly(false);
		setAudioRecvOnly(false);
	}

	public void setReceiveOnly(boolean isRecvOnly) {
		setVideoRecvOnly(isRecvOnly);
		setAudioRecvOnly(isRecvOnly);
	}

	private void setVideoRecvOnly(boolean isRecvOnly) {
		Utils.debug("CallService setVideoRecvOnly " + isRecvOnly);
		if (voip != null) {
			voip.setVideoRecvOnly(isRecvOnly);
		}
	}
	
	public void setAudioRecvOnly(boolean isRecvOnly) {
		Utils.debug("CallService setAudioRecvOnly " + isRecvOnly);
		if (voip != null) {
			voip.setAudioRecvOnly(isRecvOnly);
		}
	}
	
	/**
	 * Reads the string preference key_bitrate_low with default "32"; "64" gives 64, while a
	 * non-numeric value gives 32.
	 */
	private int getMinBitrate() {
        // 从系统配置中读取
        SharedPreferences sharePref = PreferenceManager
                .getDefaultSharedPreferences(app);
        String vi = sharePref.getString("key_bitrate_low", "32");
        try{
    		return Integer.parseInt(vi);
    	}
    	catch(Exception e){
    		return 32;
    	}
    }

	/**
	 * Reads key_bitrate_high with default "512"; if the stored text is not a number, it returns
	 * 32.
	 */
	private int getMaxBitrate() {
		SharedPreferences sharePref = PreferenceManager
				.getDefaultSharedPreferences(app);
		String vi = sharePref.getString("key_bitrate_high", "512");
		try{
			return Integer.parseInt(vi);
		}
		catch(Exception e){
			return 32;
		}
	}
	
	/**
	 * The camera handler is told only when the engine exists, matching the start methods.
	 */
	public void stopCall() {
		Utils.debug("VoipAndroidManager stopCall");
		if (voip != null) {
			voip.stopCall();

			cameraHandler.stopCall();
		}
	}
	
	public void setQosParamter(String paramter) {
		Utils.debug("VoipAndroidManager seqQosParamter:" + paramter);
		if (voip != null) {
			voip.setQosParam(paramter);
		}
	}
	
	public void holdVideoPipeline() {
		Utils.debug("VoipAndroidManager holdVideoPipeline");
		if (voip != null) {
			// The flag is set after the hold, so resumeVideoPipeline does nothing until a hold has
			// happened.
			voip.holdVideoPipeline();
			isNeedResume = true;
		}
	}
	
	public void resumeVideoPipeline() {
		Utils.debug("VoipAndroidManager resumeVideoPipeline");
		// Without a previous hold this call is ignored, even when the engine exists.
		if (voip != null && isNeedResume) {
			voip.resumeVideoPipeline();
		}
	}
	
	public void setUseEarpiece(boolean isUse) {
		Utils.debug("VoipAndroidManager setUseEarpiece");
		if (voip != null) {
			voip.setUseEarpiece(isUse);
		}
	}
	
	public void registerAudioCallback(VoipAndroid.AudioCallback audioCallback) {
		Utils.debug("VoipAndroidManager registerAudioCallback");
		if (voip != null) {
			voip.registerAudioCallback(audioCallback);
		}
	}
	
	public void registerVideoCallback(VoipAndroid.VideoCallback videoCallback) {
		Utils.debug("VoipAndroidManager registerVideoCallback");
		if (voip != null) {
			voip.registerVideoCallback(videoCallback);
		}
	}
	
	public void setFaceBeautyMode(int mode) {
		Utils.debug("VoipAndroidManager setFaceBeautyMode");
		if (voip != null) {
			voip.setFaceBeautyMode(mode);
		}
	}

	public void setFaceBeautyLightAndColor(int lightLevel, int colorLevel) {
		Utils.debug("VoipAndroidManager setFaceBeautyLightAndColor");
		if (voip != null) {
			voip.setFaceBeautyLightAndColor(lightLevel, colorLevel);
		}
	}
	
	public void setFaceBeautyTemplateStrength(int strength) {
		Utils.debug("VoipAndroidManager setFaceBeautyTemplateStrength");
		if (voip != null) {
			voip.setFaceBeautyTemplateStrength(strength);
		}
	}
	
	public void setFaceBeautyStrength(int typeid) {
		Utils.debug("VoipAndroidManager setFaceBeautyStrength");
		if (voip != null) {
			// Integer division: typeid 10 gives strength 2, and any typeid from 0 to 3 gives 0.
			int strength = typeid / 4;
			voip.setFaceBeautyStrength(strength);
		}
	}
	
	public void setGaussBlur(boolean isBlur, int blurRadius) {
		Utils.debug("VoipAndroidManager setGaussBlur");
		if (voip != null) {
			voip.setGaussBlur(isBlur, blurRadius);
		}
	}
	
	public void setBluetooth(boolean isOpenBluetooth) {
		Utils.debug("VoipAndroidManager setBluetooth");
		if (voip != null) {
			voip.setBluetooth(isOpenBluetooth);
		}
	}

	public VoipStatistics getStatistics() {
		Utils.debug("VoipAndroidManager getStatistics");
		if (voip != null) {
			return voip.getStatistics();
		}

		return null;
	}

    public void gaussBlurImagePart(VoipImage voipImage, int blurRadius, int x, int y, int w, int h) {
        if (voip != null) {
            voip.gaussBlurImagePart(voipImage, blurRadius, x, y, w, h);
        }
    }

    /**
     * Catches Throwable, including errors from bitmap allocation, and returns null; the debug line
     * is reached only when voip is null.
     */
    public Bitmap createBitmapWithVoipImage(VoipImage voipImage) {
        try {
            if (voip != null) {
                return voip.createBitmapWithVoipImage(voipImage);
            }
            Utils.debug("VoipAndroidManager createBitmapWithVoipImage");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setGameMode(boolean isGameMode) {
        Utils.debug("VoipAndroidManager setGameMode");
		if (voip != null) {
		    voip.setGameMode(isGameMode);
		}
    }


	/**
	 * With no engine, or a null or empty json, it only logs. Otherwise it writes cpu_level into
	 * the JSON just as initVoip does and applies it.
	 */
	public void updateVoipConfig(String json) {
		if (voip == null || TextUtils.isEmpty(json)) {
			Utils.debug("VoipAndroidManager updateVoipConfig but voip is null");

		} else {
			JSONObject jsonObject = JSONObject.parseObject(json);
			cpuLevel = mConfigHandler.getCpuCapacity();
			jsonObject.put("cpu_level", cpuLevel);

			updateVoipConfig(jsonObject);
		}
	}
	
	/**
	 * Applies the new config, then resizes a running capture to the config's width and height;
	 * these are passed as they are, without the zero-to-1 step that setUpVoip uses.
	 */
	private void updateVoipConfig(JSONObject json) {
		voip.updateConfig(json);
		if (voipVideoCapture != null) {
			Utils.debug("VoipAndroidManager updateVoipConfig " + json +"  videoAngle: " + voip.getConfig().videoAngle);
			voipVideoCapture.updateParams(new VoipVideoCapture.CaptureParam(voip.getConfig().videoWidth, voip.getConfig().videoHeight));
		}
	}

	/**
	 * No null check: calling this before initVoip throws NullPointerException.
	 */
	public VoipConfig getConfig() {
		return voip.getConfig();
	}

	public void gaussBlurARGB(byte[] buffer, int maxSide, int width, int height, int x, int y, int w, int h) {
		if (voip != null) {
			voip.gaussBlurARGB(buffer, maxSide, width, height, x, y, w, h);
		}
	}

	public void setQosParam(String qos) {
		if (voip != null) {
			voip.setQosParam(qos);
		}
	}

	public void resume() {
		// Needs the capture built by initVoip; before that this throws NullPointerException, and
		// so does pause.
		voipVideoCapture.resume();
	}

	public void pause() {
		voipVideoCapture.pause();
	}

	public void setAudioMessageMaxDuration(int duration) {
		if (voip != null) {
			voip.setAudioMessageMaxDuration(duration);
		}
	}

	public void muteMicrophone() {
		if (voip != null) {
			voip.muteMicrophone();
		}
	}

	public void unmuteMicrophone() {
		if (voip != null) {
			voip.unmuteMicrophone();
		}
	}

	public void unmuteSpeaker() {
		if (voip != null) {
			voip.unmuteSpeaker();
		}
	}

	public void muteSpeaker() {
		if (voip != null) {
			voip.muteSpeaker();
		}
	}

	public void muteVoice() {
		if (voip != null) {
			voip.muteVoice();
		}
	}

	public void unMuteVoice() {
		if (voip != null) {
			voip.unmuteVoice();
		}
	}

	/**
	 * Takes the same three device locks as voice recording and sets the short-video flag only once
	 * the engine exists; stopRecordingVideoMessage undoes both.
	 */
	public void startRecordingVideoMessage(String url,
			VoipAndroid.VideoMsgRecorderCallback videoMsgRecorderCallback) {
		if (voip != null) {
			eventSender.sendRecordVideoStart();
			DeviceFactory.getDevice("audio_play").lock();
			DeviceFactory.getDevice("audio_record").lock();
			DeviceFactory.getDevice("viberate").lock();
			voip.startRecordingVideoMessage(url, videoMsgRecorderCallback);
			isRecordingShrotVideo = true;
		}
	}

	/**
	 * The log line runs before the checks. A url that Utils.isNull treats as null makes the given
	 * callback receive -2, and nothing plays. With audio, the counter rises, the callback and url
	 * are remembered, voice playback through audioMessagePlayUtils stops and a start event is
	 * sent. Without audio, nothing is tracked.
	 */
	public void startPlayingVideoMessage(String url, boolean enableAudio,
			VoipAndroid.VideoMsgPlayerCallback videoMsgPlayerCallback) {
		Utils.debugFormat("##### VoipAndroidManager1 startPlayingVideoMessage audioPlayInVideoMessageCount %d, withAudio %d , speaker: %s filename: %s",
				audioPlayInVideoMessageCount, enableAudio ? 1 : 0 ,isUseEarpiece(), url);
		if (voip != null) {
			if (Utils.isNull(url)) {
				videoMsgPlayerCallback
						.videoMsgPlayerNotify(url, -2);
				return;
			}

			if (enableAudio) {
				increaseAudioPlayInVideoMessageCount();
				this.videoMsgPlayerCallback = videoMsgPlayerCallback;
				// 停止语音播放
				audioMessagePlayUtils.stopPlay();
				playingVideoFile = url;
			}

			if (enableAudio) {
				eventSender.sendVideoPlayStart();
			}
			voip.startPlayingVideoMessage(null, url, enableAudio,
					videoMsgPlayerCallback, isUseEarpiece());
		}
		
	}

	public void stopRecordingVideoMessage() {
		Utils.debug("voipandroidmanager - stopRecordingVideoMessage");
		if (voip != null) {
			eventSender.sendRecordVideoStop();
			DeviceFactory.getDevice("audio_play").unlock();
			DeviceFactory.getDevice("audio_record").unlock();
			DeviceFactory.getDevice("viberate").unlock();
			voip.stopRecordingVideoMessage();
			isRecordingShrotVideo = false;
		}
	}

	public void setVideoMessageMaxDuration(int videoMsgDurationTime) {
		if (voip != null) {
			voip.setVideoMessageMaxDuration(videoMsgDurationTime);
		}
	}

	/**
	 * After the engine stops, the remembered callback gets a synthetic status 0 when stopAudio is
	 * true, the counter is above 0 and a callback is stored. For example, with two videos playing
	 * with audio, the first stop notifies and leaves 1, and the second notifies and leaves 0.
	 */
	public void stopPlayingVideoMessage(String url, boolean restoreView,
			boolean stopAudio, VoipAndroid.VideoMsgPlayerCallback videoMsgPlayerCallback) {
		if (voip != null) {
			voip.stopPlayingVideoMessage(url, restoreView, stopAudio,
					videoMsgPlayerCallback);
			Utils.debugFormat("###### VoipAndroidManager stopPlayingVideoMessage audioPlayInVideoMessageCount %d, stopAudio: %s filename: %s", 
					getAudioPlayInVideoMessageCount(), stopAudio, url );
			
			// Notifies the remembered callback, not the argument, because the argument may be
			// null, as in the no-argument overload.
			if (needMockFinishNotify(stopAudio) && null != this.videoMsgPlayerCallback) {
				Utils.debugFormat("VoipAndroidManager stopPlayingVideoMessage also stop ui");
				this.videoMsgPlayerCallback
				.videoMsgPlayerNotify(url, 0);
			}

			if (stopAudio) {
				if (getAudioPlayInVideoMessageCount() > 0) {
					decreaseAudioPlayInVideoMessageCount();
				}
			}
			
			// if all play are stopped , reset it here, in case some callback errors
			if (getAudioPlayInVideoMessageCount() == 0) {
				this.videoMsgPlayerCallback = null;
			}
		}
	}

	/**
	 * stopAllPlayingVideoMessage passes true, so there only the counter and the stored callback
	 * decide.
	 */
	private boolean needMockFinishNotify(boolean stopAudio) {
		return stopAudio
				&& getAudioPlayInVideoMessageCount() > 0
				&& videoMsgPlayerCallback != null;
	}

	public void stopAllPlayingVideoMessage() {
		stopAllPlayingVideoMessage(false);
	}

	/**
	 * Stops all engine playback, sends at most one synthetic finish for the last url played with
	 * audio, and clears the callback so it is not notified again. It then sets the counter to zero
	 * whatever it was.
	 */
	public void stopAllPlayingVideoMessage(boolean removeAllCallbacks) {
		if (voip != null) {
			voip.stopAllPlayingVideoMessage(removeAllCallbacks);
			Utils.debugFormat("VoipAndroidManager stopAllPlayingVideoMessage audioPlayInVideoMessageCount %d" , getAudioPlayInVideoMessageCount());
			
			if (needMockFinishNotify(true) && null != videoMsgPlayerCallback) {
				videoMsgPlayerCallback
				.videoMsgPlayerNotify(playingVideoFile, 0);
				// after this mock notify, reset the callback explicitly,
				// so it is not notified again later.
				videoMsgPlayerCallback = null;
			}

			resetAudioPlayInVideoMessageCount();
		}
	}

	public void stopPlayingVideoMessage() {
		// Needs a url from an earlier play with audio, and passes a null callback to the engine;
		// the url is not cleared afterwards.
		if (voip != null && playingVideoFile !=  null) {
			stopPlayingVideoMessage(playingVideoFile, true, true, null);
		}
	}

	public VoipAndroid.VideoMsgPlayerCallback getVideoMsgPlayerCallback() {
		return videoMsgPlayerCallback;
	}

	public void restartAllPlayingVideoMessage() {
		if (voip != null) {
			voip.restartAllPlayingVideoMessage();
		}
	}
	
	public void updateAudioMessageListener(VoipAndroid.AudioMsgPlayerCallback audioMsgPlayerCallback) {
		// Swaps the listener without any notification, so a later stopPlayingAudioMessage(true)
		// reaches the new listener.
		audioCallback = audioMsgPlayerCallback;
	}

	public void updateVideoMessageListener(VoipAndroid.VideoMsgPlayerCallback vmpCallback) {
		// Lowers the counter before storing the new callback; if the count was 1 it becomes 0, so
		// the next stop sends this callback no synthetic finish.
		decreaseAudioPlayInVideoMessageCount();
		videoMsgPlayerCallback = vmpCallback;
	}
	
	private synchronized void increaseAudioPlayInVideoMessageCount() {
		++audioPlayInVideoMessageCount;
	}

	private synchronized void decreaseAudioPlayInVideoMessageCount() {
		// Keeps the count from going negative when stops outnumber starts.
		if (audioPlayInVideoMessageCount > 0) {
			--audioPlayInVideoMessageCount;
		} else {
			audioPlayInVideoMessageCount = 0;
		}
	}

	private synchronized int getAudioPlayInVideoMessageCount() {
		return audioPlayInVideoMessageCount;
	}

	private synchronized void resetAudioPlayInVideoMessageCount() {
		audioPlayInVideoMessageCount = 0;
	}
	
	public Bitmap createBitmapWithVoipImage(VoipImage image,byte[] argb, byte[] rgb565, Bitmap reuse) {
		if (voip != null) {
			return voip.createBitmapWithVoipImage(image, argb, rgb565, reuse);
		}
		
		return null;
	}

	public boolean isRecordingShortVideo() {
		return isRecordingShrotVideo;
	}

	/**
	 * Music and audio I/O are shut off only when no call is active; the result is true in every
	 * case.
	 */
	public boolean handleGoBackToDesktop() {
		if (CallState.getInstance().isIdle()) {
			stopAllMp3Files();
			disableAudioIO();
		}
		return true;
	}

	public void clearAllPlayingVideo() {
		stopAllPlayingVideoMessage(true);
	}

	/**
	 * The earpiece is used exactly when the config does not say loudspeaker.
	 */
	private boolean isUseEarpiece() {
		return !mConfigHandler.isLoudSpeaker();
	}

	public boolean createAvatarImageWithPicture(
			String templateFamilyPath, String templateName, String avatarPath, String avatarSavePath,
			String templateNameForSave) {
		// Static engine call, so it works before initVoip.
		return VoipAndroid.createAvatarImageWithPicture(
				templateFamilyPath,templateName,avatarPath,avatarSavePath,templateNameForSave); 
	}

	/**
	 * Returns -1 when the engine does not exist yet.
	 */
	public int prepareRecordingVideoMessage(boolean isFrontCamera, String avatarPath, String avatarSavePath) {
		if (voip != null) {
			return voip.prepareRecordingVideoMessage(isFrontCamera,
					avatarPath, avatarSavePath);
		}
		
		return -1;
	}

	public void changeAvatarTemplate(String templateFamilyPath) {
		if (voip != null) {
			voip.changeAvatarTemplate(templateFamilyPath);
		}
	}

	public void unprepareRecordingVideoMessage() {
		if (voip != null) {
			voip.unprepareRecordingVideoMessage();
		}
	}

	public void resetSpecialAudioDevice() {
		if (voip != null) {
			voip.resetSpecialAudioDevice(isUseEarpiece());
		}
	}

	public void setLocalVideo(VoipAndroid.WindowSizeLevel level, int aspect) {
		Utils.debugFormat("CallService setLocalVideo %s,%d",level.toString(),aspect);
		if (voip != null) {
			// A negative aspect means the screen aspect from setUpVoip, for example 1820 on a
			// 1920x1080 screen. The log line calls level.toString(), so a null level throws before
			// the engine is reached.
			voip.setLocalWindow(level, aspect<0?this.aspect:aspect);
		}
	}

	public void setRemoteVideo(VoipAndroid.WindowSizeLevel level) {
		Utils.debug("CallService setRemoteVideo " + level);
		if (voip != null) {
			voip.setRemoteWindow(level);
		}
	}

	public void performerJoinInGroupCall(int innerId) {
		Utils.debugFormat("CallService performerJoinInGroupCall %d", innerId);
		if (voip != null) {
			voip.performerJoinInGroupCall(innerId);
		}
	}

	public void performerQuitGroupCall(int innerId) {
		Utils.debugFormat("CallService performerQuitGroupCall %d", innerId);
		if (voip != null) {
			voip.performerQuitGroupCall(innerId);
		}
	}

	/**
	 * Plays the stream through the engine's video message player with audio, but outside the
	 * counter and stored callback, so the synthetic finish logic does not apply. It returns false
	 * before initVoip or for a null url.
	 */
	public boolean startLiveVideo(String rmtpUrl, VoipAndroid.VideoMsgPlayerCallback callback) {
		Utils.debugFormat("CallService createAndJoinChatRoom %s", rmtpUrl);
		if (voip != null) {
			if (Utils.isNull(rmtpUrl)) {
				return false;
			}

			voip.startPlayingVideoMessage(null, rmtpUrl, true, callback, isUseEarpiece());
			return true;
		}

		return false;
	}

	public boolean stopLiveVideo(String rmtpUrl, VoipAndroid.VideoMsgPlayerCallback callback) {
		Utils.debugFormat("CallService stopLiveVideo %s", rmtpUrl);
		if (voip != null) {
			if (Utils.isNull(rmtpUrl)) {
				return false;
			}

			// Stops the stream with restoreView false and stopAudio true straight on the engine;
			// the counter and stored callback are left unchanged.
			voip.stopPlayingVideoMessage(rmtpUrl, false, true, callback);
			return true;
		}
		return false;
	}

	public void setVideoCaptureRotationOffset(int offset) {
		// Before initVoip there is no capture, and the offset is dropped instead of being kept for
		// later.
		if(voipVideoCapture != null){
			voipVideoCapture.setRotationOffset(offset);
		}
	}
}
