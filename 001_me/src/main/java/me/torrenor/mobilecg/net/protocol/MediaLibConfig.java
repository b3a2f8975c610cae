/*
 * Answer whose settings object is kept as a JSON map, so it can be amended and passed on as JSON
 * text.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.JSONObject;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of /api/attach/model/setting: the media engine settings for this device model.
 * SystemActions adds the CPU level and stores the settings, as JSON, for the media engine.
 */
@KeepAll
public class MediaLibConfig extends BaseResult {
    private Setting setting;

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    /**
     * The settings are kept whole, whatever keys the server sends, so that they reach the media
     * engine unchanged.
     */
    public static class Setting extends JSONObject {
        public void setCpuLevel(int cpuLevel) {
            // Adds or overwrites the cpu_level key, so any value the server sent under that key is
            // replaced.
            put("cpu_level", cpuLevel);
        }
    }
}
