/*
 * Checked exception whose message is built from the parameter name, so "width" gives "width is
 * null".
 */
package me.torrenor.mobilecg.gameengine.opengl;

/**
 * Thrown when a value that a GL view or board needs before it can be built is still null; the
 * message names the missing parameter.
 */
public class ParamIsNullException extends Exception {

    public ParamIsNullException(String paramName) {
        super(paramName + " is null");
    }
}
