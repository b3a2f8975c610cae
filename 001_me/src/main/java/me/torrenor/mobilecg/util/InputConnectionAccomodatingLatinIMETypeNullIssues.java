/*
 * Supplies the input method with a one-character editable and turns single backspaces into delete
 * key presses for the target view. getEditable creates or refills that editable whenever it is
 * asked for, and deleteSurroundingText sends key events instead of editing it.
 */
package me.torrenor.mobilecg.util;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * InputConnection for a TYPE_NULL input: keeps the one-character sentinel of
 * EditableAccomodatingLatinIMETypeNullIssues before the cursor so the keyboard keeps sending
 * deletes, and hands each one-character delete to the view as a KEYCODE_DEL key press.
 */
public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {
    /**
     * Created on the first getEditable call and reused for the life of this connection.
     */
    private Editable editable;

    public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public Editable getEditable() {
        if (editable == null) {
            editable = new EditableAccomodatingLatinIMETypeNullIssues(
                    EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
            // The cursor goes after the one character, so a one-character delete always has
            // something before it.
            Selection.setSelection(editable, 1);
        } else if (editable.length() == 0) {
            // Emptied after its text was sent on as key events.
            editable.append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
            Selection.setSelection(editable, 1);
        }
        return editable;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength == 1 && afterLength == 0) {
            // Down then up makes a full key press; the up event is sent only if the down was
            // accepted, and true means both were.
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
