/*
 * Queues tasks under an id; calling lastSyncTaskOver with that id releases a queue that a task
 * holds.
 */
package me.torrenor.mobilecg.util.interfaces;

/**
 * Runs call events one after another. An async task (isSync false) holds the queue until
 * lastSyncTaskOver is called with its id.
 */
public interface ICallEventQueue {
    void addTask(Runnable task, String id, boolean isSync);

    void lastSyncTaskOver(String id);
}
