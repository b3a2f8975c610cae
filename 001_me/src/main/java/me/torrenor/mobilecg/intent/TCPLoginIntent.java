/*
 * Sends a TCP login outcome as Intent extras, built with chained setters or by writing the public
 * fields. The receiving side rebuilds it with build.
 */
package me.torrenor.mobilecg.intent;

import android.content.Intent;

/**
 * Carries a TCP login outcome as extras on the "me.torrenor.open_login_tcp" action. The keys here
 * must match those in parseIntent_.
 */
public class TCPLoginIntent {

  public int errorCode;

  public boolean success;

  public Intent getIntent_() {
    Intent intent = new Intent("me.torrenor.open_login_tcp");
    putIntent_(intent);
    return intent;
  }

  public void putIntent_(Intent intent) {
    intent.putExtra("errorCode", errorCode);
    intent.putExtra("success", success);
  }

  public static TCPLoginIntent build(Intent intent) {
    TCPLoginIntent instance = new TCPLoginIntent();
    instance.parseIntent_(intent);
    return instance;
  }

  private void parseIntent_(Intent intent) {
    // An absent extra yields errorCode 0 and success false, the same values as an unset instance,
    // so a missing extra cannot be told apart from those values.
    errorCode = intent.getIntExtra("errorCode", 0);
    success = intent.getBooleanExtra("success", false);
  }

  public TCPLoginIntent setErrorCode(int value) {
    errorCode = value;
    return this;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public TCPLoginIntent setSuccess(boolean value) {
    success = value;
    return this;
  }

  public boolean isSuccess() {
    return success;
  }

}
