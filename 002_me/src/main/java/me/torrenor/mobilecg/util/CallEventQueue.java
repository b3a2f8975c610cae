/*
 * Runs queued tasks one at a time in arrival order on a dedicated worker thread started by the
 * singleton's constructor. A sync task leaves the queue as soon as its run returns. An async task
 * stays at the head: the worker sets running and waits until lastSyncTaskOver is called with that
 * task's id, which removes it and wakes the worker. Calls from the main thread are handed to
 * BackgroundExecutor, so the main thread never blocks on the queue's monitor, which guards all
 * shared state.
 */
package me.torrenor.mobilecg.util;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.util.interfaces.ICallEventQueue;

public class CallEventQueue implements ICallEventQueue, Runnable {

    private List<CallTask> tasks = new ArrayList<>();

    /**
     * True while an async head task has finished its run but is still waiting for
     * lastSyncTaskOver; the next task must not start then.
     */
    private boolean running = false;

    static CallEventQueue instance = null;

    public static CallEventQueue getInstance() {
        if (instance == null) {
            instance = new CallEventQueue();
        }
        return instance;
    }


    private CallEventQueue() {
        // The worker loops forever, so this thread lives as long as the process.
        new Thread(this).start();
    }

    public interface CallTask {
        void run();
        boolean isSync();
        String id();
    }

    private void addTask(CallTask task) {
        Utils.debugFormat("CallTask add task id: %s, sync: %s", task.id(), task.isSync());
        synchronized (this) {
            tasks.add(task);
            if (!running) {
                // Wakes the worker only when it is not held by an async task; while running is
                // true a new task waits in the list.
                notify();
            }
        }
    }

    public void addTask(Runnable task, String id, boolean isSync) {
        CallTask callTask = new CallTask() {
            @Override
            public void run() {
                Utils.debug("CallTask run: " + id);
                task.run();
            }

            @Override
            public boolean isSync() {
                return isSync;
            }

            @Override
            public String id() {
                return id;
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            BackgroundExecutor.execute(() -> addTask(callTask), "addTask", "addTask", BackgroundExecutor.ThreadType.CALCULATION);
        } else {
            addTask(callTask);
        }
    }

    public void lastSyncTaskOver(String id) {

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            BackgroundExecutor.execute(() -> lastSyncTaskOver_(id), "lastSyncTaskOver", "lastSyncTaskOver", BackgroundExecutor.ThreadType.CALCULATION);
        } else {
            lastSyncTaskOver_(id);
        }
    }

    void lastSyncTaskOver_(String id) {
        Utils.debugFormat("CallTask over: %s", id);
        synchronized (this) {
            // Only the head task's id is matched; an id of a later task, a repeated call after
            // removal, or a head with a null id changes nothing.
            if (tasks.size() > 0 && tasks.get(0).id() != null && tasks.get(0).id().equals(id)) {
                CallTask task = tasks.remove(0);
                Utils.debugFormat("CallTask over - remove id: %s", task.id());
                running = false;
                notify();
            }
        }
    }


    @Override
    public void run() {
        while (true) {
            synchronized (this) {

                if (running) {
                    Utils.debug("CallTask async running");
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Rechecking running after every wakeup keeps an unrelated notify from
                    // starting the next task early.
                    continue;
                }

                if (tasks.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Rechecked because wait can return with the list still empty.
                if (tasks.size() == 0) continue;

                CallTask task = tasks.get(0);
                // The task runs while the monitor is held, so addTask and lastSyncTaskOver from
                // other threads block until it returns.
                task.run();
                if (task.isSync()) {
                    tasks.remove(0);
                } else {
                    // The head check covers a task that calls lastSyncTaskOver itself: on this
                    // non-main thread that call removes the task at once, and waiting then would
                    // never end.
                    if (tasks.size() > 0  && task == tasks.get(0)) {
                        running = true;

                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
