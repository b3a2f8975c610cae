/*
 * For example, a caller can override only end(path) and leave start and progress empty.
 */
package me.torrenor.mobilecg.adapter;

import me.torrenor.mobilecg.listener.OnVideoPlayCallback;

/**
 * An OnVideoPlayCallback whose callbacks do nothing, so a caller overrides only the ones it needs.
 */
public class OnVideoPlayCallbackAdapter implements OnVideoPlayCallback {

    @Override
    public void start() {
    }

    @Override
    public void progress(int progress) {
    }

    @Override
    public void end(String path) {
    }
}
