/*
 * Moves a bind outcome between components as Intent extras. The sender chains the setters and
 * calls getIntent_, or calls putIntent_ to add the same extras to an existing Intent. The receiver
 * calls build to get a new instance filled from those extras.
 */
package me.torrenor.mobilecg.intent;

import android.content.Intent;

import com.solrofen.im.UserInfo;

/**
 * Carries a bind result as extras on the "me.torrenor.open_bind_result" action. build reads back
 * the keys that putIntent_ writes, so the two key sets must stay identical.
 */
public class BindResult {

  int status;

  UserInfo userInfo;

  boolean success;

  public Intent getIntent_() {
    Intent intent = new Intent("me.torrenor.open_bind_result");
    putIntent_(intent);
    return intent;
  }

  public void putIntent_(Intent intent) {
    intent.putExtra("status", status);
    intent.putExtra("userInfo", userInfo);
    intent.putExtra("success", success);
  }

  public static BindResult build(Intent intent) {
    BindResult instance = new BindResult();
    instance.parseIntent_(intent);
    return instance;
  }

  private void parseIntent_(Intent intent) {
    // Missing extras fall back to status 0 and success false, so an Intent without them reads as a
    // failed result.
    status = intent.getIntExtra("status", 0);
    userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
    success = intent.getBooleanExtra("success", false);
  }

  public BindResult setStatus(int value) {
    status = value;
    return this;
  }

  public int getStatus() {
    return status;
  }

  public BindResult setUserInfo(UserInfo value) {
    userInfo = value;
    return this;
  }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  public BindResult setSuccess(boolean value) {
    success = value;
    return this;
  }

  public boolean isSuccess() {
    return success;
  }

}
