/*
 * Turns telephony call-state changes into a systemCalling flag in ConfigHandler plus a local
 * broadcast. Ringing and off-hook set the flag true, idle sets it false, and each state sends its
 * own action.
 */
package me.torrenor.mobilecg.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.util.Utils;

public class EndCallListener extends PhoneStateListener {

  /**
   * Fetched once, at construction, from MainApp.getInstance(); every state change reuses this
   * handler.
   */
  ConfigHandler configHandler = ConfigHandler.getInstance_(MainApp.getInstance());
  @Override
  public void onCallStateChanged(int state, String incomingNumber) {
    switch (state) {
      case TelephonyManager.CALL_STATE_RINGING: {
        configHandler.setSystemCalling(true);
        // LocalBroadcastManager delivers this only to receivers registered within this app's
        // process, not to other apps.
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(new Intent("me.torrenor.open_system_incomming"));
        Utils.debug("debug:call start...");
        break;
      }
      case TelephonyManager.CALL_STATE_OFFHOOK: {
        configHandler.setSystemCalling(true);
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(new Intent("system_living"));
        Utils.debug("debug:call now chatting...");
        break;
      }
      case TelephonyManager.CALL_STATE_IDLE: {
        Utils.debug("debug:call end...");
        configHandler.setSystemCalling(false);
        LocalBroadcastManager.getInstance(MainApp.getInstance()).sendBroadcast(new Intent("me.torrenor.open_system_call_end"));
        break;
      }
      default:
        break;
    }
  }
}
