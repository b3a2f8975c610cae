/*
 * Switches the speaker by posting a SpeakerCommand through EventSender: the handler registers
 * itself with the sender when it is created, so its subscriber method receives the command and
 * executes it. It also reports whether a wired headset is plugged in, using AudioManager.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.media.AudioManager;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.command.SpeakerCommand;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeakerHandler implements ISpeakerHandler {

	AudioManager audioManager;

	IEventSender eventSender;

	Context context;
	private static SpeakerHandler instance_;

	private SpeakerHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SpeakerHandler getInstance_(Context context) {
		if (instance_ == null) {
			return newInstance_(context.getApplicationContext());
		}
		return instance_;
	}

	public static synchronized SpeakerHandler newInstance_(Context context) {
		if (instance_ == null) {
			instance_ = new SpeakerHandler(context.getApplicationContext());
			instance_.init_();
		}
		return instance_;
	}

	private void init_() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		afterInject();
	}

	void afterInject() {
		eventSender = EventSender.getInstance_();
		// Registration must come after eventSender is set. Without it, the subscriber below would
		// never receive the posted command.
		eventSender.register(this);
	}

	@Override
	public void changeSpeaker(boolean isPickup) {
		// The shared command gets the pickup flag, and the value setIsPickup returns is posted.
		eventSender.sendSpeaker(me.torrenor.mobilecg.command.SpeakerCommand.getInstance_(MainApp.getInstance()).setIsPickup(isPickup));
	}

	/**
	 * BACKGROUND delivery keeps command execution off the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void changeSpeaker(SpeakerCommand speakerCommand) {
		speakerCommand.execute();
	}

	@Override
	public boolean isEarphoneOn() {
		return audioManager.isWiredHeadsetOn();
	}

}
