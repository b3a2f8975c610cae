/*
 * Gives every call preview the same construction order: the context is set first, then the init
 * hook runs, then the subclass's own constructor body.
 */
package me.torrenor.mobilecg.activity.view;

import android.content.Context;

import me.torrenor.mobilecg.activity.view.interfaces.IAbstractLivePreview;

/**
 * Base of the call previews (LivePreview, ChatPreview): keeps the context and runs init() from
 * the constructor, which subclasses extend to fetch their helpers.
 */
public abstract class AbstractLivePreview implements IAbstractLivePreview {

    protected Context context;

    protected AbstractLivePreview(Context context) {
        // This is assigned before init() so that overrides of init can already use context.
        this.context = context;
        init();
    }

    /**
     * Runs inside this constructor, before the subclass's field initializers: subclasses assign
     * only fields declared without an initializer here.
     */
    void init() {
    }
}
