/*
 * Idle-like state that onUserReject in the incoming-wait handler switches to. On entry it only
 * sets CallState to WaitingClose and ignores leave, live ready, pause and resume. It stays until
 * the call UI closes, which sets the status to Idle and hands over to the idle handler.
 */
package me.torrenor.mobilecg.call.call;

import android.content.Context;

import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.call.StateIdleHandler;

public class StateWaitingCloseHandler extends StateIdleHandler {

	public StateWaitingCloseHandler(Context context) {
		super(context);

	}

	public static StateWaitingCloseHandler getInstance_(Context context) {
		return new StateWaitingCloseHandler(context);
	}

	@Override
	public void onEnter(AbstractStateHandler prev) {
		CallState.getInstance().setStatus(CallState.Status.WaitingClose);
	}

	@Override
	public void uiClosed() {
		super.uiClosed();
		CallState.getInstance().setStatus(CallState.Status.Idle);
		// Status becomes Idle before the idle handler takes over.
		callService.setState(callService.getIdleStateHandler());
	}

	/**
	 * These empty overrides make leave, live ready, resume and pause do nothing while waiting for
	 * the UI to close.
	 */
	@Override
	public void onLeave(AbstractStateHandler next) {

	}

	@Override
	public void onLiveReady() {

	}

	@Override
	public void onActivityResume() {
	}

	@Override
	public void onActivityPause() {
	}

	@Override
	public String toString() {
		return "-SateWaitingClose";
	}
}
