/*
 * A single-method supplier, so callers get the Typeface without knowing where it is loaded from.
 */
package me.torrenor.mobilecg.handler.interfaces;

import android.graphics.Typeface;

public interface IIconFont {
    Typeface getIconFont();
}
