/*
 * For any broadcast it receives, it logs the action and has FileUtils reset its cached file
 * directory.
 */
package me.torrenor.mobilecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.Utils;

/**
 * SD卡挂载状态变化时重置缓存的文件目录。
 */
@Keep
public class SdcardMountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.debugFormat("[SdcardMountReceiver] action: %s",
				intent.getAction());
		FileUtils.getInstance_(context).resetCachedFileDir();
	}
}
