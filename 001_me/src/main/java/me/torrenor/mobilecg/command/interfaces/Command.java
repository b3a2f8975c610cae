/*
 * Declares the one method, with no arguments and no result, that callers invoke to run the action.
 */
package me.torrenor.mobilecg.command.interfaces;

/**
 * An action packed as an object so it can be passed on and run later.
 */
public interface Command {
    void execute();
}
