/*
 * Extends EditText to report cut, copy and paste menu actions, selection changes and key events to
 * optional listeners, each held in a single field and checked for null before use. Key events
 * carrying a marker character from EditableAccomodatingLatinIMETypeNullIssues are swallowed before
 * any listener sees them. When the device's default input method is LatinIME, the view asks for
 * TYPE_NULL input and gives the keyboard a custom InputConnection instead of the standard one.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import me.torrenor.mobilecg.util.EditableAccomodatingLatinIMETypeNullIssues;
import me.torrenor.mobilecg.util.InputConnectionAccomodatingLatinIMETypeNullIssues;

/**
 * 输入框，该输入框可以用来监听复制粘贴剪切操作
 */
public class MonitoringEditText extends EditText {

    private final Context context;
    private CopyPasteListener copyPasteListener;

    private OnSelectionChangeListener selectionChangeListener;

    /**
     * 监听按键事件
     */
    private OnKeyPreImeListener keyPreImeListener;

    /**
     * 接口用于监听复制粘贴剪切操作
     */
    public interface CopyPasteListener {
        void onTextPaste();

        void onTextCopy();

        void onTextCut();
    }

    /**
     * 监听选择项改变
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    /**
     * 监听按键事件
     */
    public interface OnKeyPreImeListener {
        boolean onEditTextKeyPreIme(int keyCode, KeyEvent event);
    }

    public MonitoringEditText(Context context) {
        super(context);
        this.context = context;
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The base action runs first, so the listener is notified after the cut, copy or paste has
        // been applied. The base result is returned unchanged, and other menu ids notify nobody.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }

        return consumed;
    }

    /**
     * Public, so it can also be called directly; like the other two notifiers, it does nothing
     * without a listener.
     */
    public void onTextCut() {
        if (copyPasteListener != null)
            copyPasteListener.onTextCut();
    }

    public void onTextCopy() {
        if (copyPasteListener != null)
            copyPasteListener.onTextCopy();
    }

    public void onTextPaste() {
        if (copyPasteListener != null)
            copyPasteListener.onTextPaste();
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off.
     */
    public void setCopyPasteListener(CopyPasteListener copyPasteListener) {
        this.copyPasteListener = copyPasteListener;
    }

    public void setSelectionChangeListener(OnSelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    public void setKeyPreImeListener(OnKeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The base class runs first; the listener then gets the new bounds.
        super.onSelectionChanged(selStart, selEnd);

        if (this.selectionChangeListener != null)
            this.selectionChangeListener.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Such events are consumed before either the key listener or the base dispatch is reached.
        if (TextUtils.equals(event.getCharacters(), EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER))
            return true; // Consume and dismiss this event

        boolean keyConsumed = false;
        // The listener is called from dispatchKeyEvent for every event, down and up alike;
        // returning true skips the base dispatch entirely.
        if (this.keyPreImeListener != null) {
            keyConsumed = this.keyPreImeListener.onEditTextKeyPreIme(event.getKeyCode(), event);
        }
        if (!keyConsumed) {
            return super.dispatchKeyEvent(event);
        } else {
            return keyConsumed;
        }
    }

    /**
     * 默认输入法为 LatinIME 时，设置 input type 为 TYPE_NULL，并使用自定义的 InputConnection 处理删除
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Read on each connection request, so a change of default keyboard applies the next time
        // an input connection is created.
        String defaultInputMethod = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.equals(defaultInputMethod, "com.android.inputmethod.latin/.LatinIME")) {
            InputConnection baseInputConnection = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
            // These edits to outAttrs happen only in the LatinIME branch; every other input method
            // gets the base class's connection and attributes.
            outAttrs.actionLabel = null;
            outAttrs.inputType = InputType.TYPE_NULL;

            return baseInputConnection;
        }
        return super.onCreateInputConnection(outAttrs);
    }
}
