/*
 * Hands the SlideSceneResource to BaseEvent through setData(). Readers therefore get it from the
 * base class; this class keeps no field of its own.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.bean.SlideSceneResource;

/**
 * A slide finished uploading (data; its url is empty when the upload failed).
 */
public class SlideResourceUploadEvent extends BaseEvent<SlideSceneResource> {
    public SlideResourceUploadEvent(SlideSceneResource data) {
        setData(data);
    }
}
