/*
 * Every edit the connection makes goes through replace, which sorts it into insert, delete or
 * neither and rewrites the whole buffer for the first two. So after any insert or delete the
 * buffer holds only the new text or only the sentinel.
 */
package me.torrenor.mobilecg.util;

import android.text.SpannableStringBuilder;

/**
 * The Editable behind InputConnectionAccomodatingLatinIMETypeNullIssues. A keyboard talking to a
 * TYPE_NULL input only sends a delete while it sees text before the cursor, so this Editable is
 * never empty: a delete that would empty it leaves ONE_UNPROCESSED_CHARACTER in it, and typed
 * text replaces everything (the connection sends the content on as key events and empties it).
 * The view drops the key event that carries the sentinel.
 */
public class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
    /**
     * One character, so a single delete from the keyboard always has something to remove.
     */
    public static final String ONE_UNPROCESSED_CHARACTER = "/";

    public EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
        super(source);
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (tbend > tbstart) {
            // New text: it alone is sent on, without the sentinel before it.
            super.replace(0, length(), "", 0, 0);
            return super.replace(0, 0, tb, tbstart, tbend);
        } else if (end > start) {
            // A deletion: put the sentinel back so the next delete is seen too.
            super.replace(0, length(), "", 0, 0);
            return super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
        }
        // Neither adds nor removes text, for example an empty range replaced by empty text, so the
        // edit is passed on unchanged.
        return super.replace(start, end, tb, tbstart, tbend);
    }
}
