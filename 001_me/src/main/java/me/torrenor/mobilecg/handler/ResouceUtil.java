/*
 * Lazily created singleton that looks up string resources by id, always through the context stored
 * when it was created.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;

import me.torrenor.mobilecg.handler.interfaces.IResource;

/**
 * Reads resources through the application context.
 */
public class ResouceUtil implements IResource {

    private static ResouceUtil instance_;

    private final Context context;

    private ResouceUtil(Context context) {
        // Keeping the application context stops the instance from holding a short-lived Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ResouceUtil getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new ResouceUtil(context);
        }
        return instance_;
    }

    @Override
    public String getString(int resId) {
        return context.getString(resId);
    }
}
