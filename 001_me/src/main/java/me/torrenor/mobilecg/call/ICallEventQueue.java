/*
 * Contract for queuing tagged Runnable tasks, each flagged sync or not.
 */
package me.torrenor.mobilecg.call;

public interface ICallEventQueue {

    void addTask(Runnable task, String tag, boolean needSync);

    void lastSyncTaskOver(String tag);
}
