/*
 * Carries a tip message and two flags as extras on the "live.tip" action. Senders chain the
 * setters and call getIntent_, and receivers rebuild the values with build.
 */
package me.torrenor.mobilecg.intent;

import android.content.Intent;

public class TipInfo {

  boolean fixed;

  boolean clearTip;

  String tip;

  public Intent getIntent_() {
    Intent intent = new Intent("live.tip");
    putIntent_(intent);
    return intent;
  }

  public void putIntent_(Intent intent) {
    intent.putExtra("fixed", fixed);
    intent.putExtra("clearTip", clearTip);
    intent.putExtra("tip", tip);
  }

  public static TipInfo build(Intent intent) {
    TipInfo instance = new TipInfo();
    instance.parseIntent_(intent);
    return instance;
  }

  private void parseIntent_(Intent intent) {
    fixed = intent.getBooleanExtra("fixed", false);
    clearTip = intent.getBooleanExtra("clearTip", false);
    // getStringExtra returns null when the tip extra is absent, while both flags default to false,
    // so callers reading getTip should handle null.
    tip = intent.getStringExtra("tip");
  }

  public TipInfo setFixed(boolean value) {
    fixed = value;
    return this;
  }

  public boolean isFixed() {
    return fixed;
  }

  public TipInfo setClearTip(boolean value) {
    clearTip = value;
    return this;
  }

  public boolean isClearTip() {
    return clearTip;
  }

  public TipInfo setTip(String value) {
    tip = value;
    return this;
  }

  public String getTip() {
    return tip;
  }

}
