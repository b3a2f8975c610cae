/*
 * Receives a dialog's OK and cancel click events.
 */
package me.torrenor.mobilecg.listener;

public interface DialogCallback {
  void onOkClick();

  void onCancelClick();
}
