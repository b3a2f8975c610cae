/*
 * Carries two flags decoded by fastjson, supportAudio and supportVideo, which say whether audio
 * and video are supported. It is Serializable, so a parsed result can be stored or passed on
 * whole.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class CGExclusiveFunctionResult extends BaseResult implements Serializable{
	/**
	 * A fixed serialVersionUID keeps stored instances readable after the class changes.
	 */
	private static final long serialVersionUID = -2405776973028090813L;
	
	/**
	 * Both flags default to true, so a response missing either key reports support.
	 */
	@JSONField(name = "supportAudio")
	private boolean isSupportAudio = true;
	@JSONField(name = "supportVideo")
	private boolean isSupportVideo = true;
	
	/** 
	 * @param  isSupportAudio 要设置的 isSupportAudio 
	 */
	public void setSupportAudio(boolean isSupportAudio) {
		this.isSupportAudio = isSupportAudio;
	}
	/** 
	 * @param  isSupportVideo 要设置的 isSupportVideo 
	 */
	public void setSupportVideo(boolean isSupportVideo) {
		this.isSupportVideo = isSupportVideo;
	}
	/** 
	 * @return isSupportAudio 
	 */
	public boolean isSupportAudio() {
		return isSupportAudio;
	}
	/** 
	 * @return isSupportVideo 
	 */
	public boolean isSupportVideo() {
		return isSupportVideo;
	}
	@Override
	public String toString() {
		return "CGExclusiveFunctionResult[support audio=" + (isSupportAudio?"true":"false") 
				+	" support video=" + (isSupportVideo?"true":"false") + "]";
	}
}
