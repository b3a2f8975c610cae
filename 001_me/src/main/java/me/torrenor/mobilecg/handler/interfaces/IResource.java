/*
 * Declares one lookup that turns an int string resource id into its text.
 */
package me.torrenor.mobilecg.handler.interfaces;

public interface IResource {
    String getString(int resId);
}
