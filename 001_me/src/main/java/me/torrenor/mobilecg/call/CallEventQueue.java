/*
 * Runs call operations one at a time on a single background thread, which the singleton starts
 * when it is first created. Callers enqueue tasks with addTask. The worker runs the head task
 * while holding the queue's lock. A synchronous task is removed as soon as it returns; any other
 * task stays at the head and the worker sleeps until lastSyncTaskOver reports its id. The task
 * list and the running flag are shared between callers and the worker, and they change only under
 * that lock.
 */
package me.torrenor.mobilecg.call;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.util.Utils;

/**
 * 调用的事件队列，在单独线程中按顺序执行任务：
 * 同步任务执行完即出队；非同步任务执行后会等待lastSyncTaskOver通知再继续下一个任务
 */
public class CallEventQueue implements ICallEventQueue, Runnable {

    /**
     * Unit of work held in the queue: id() is what lastSyncTaskOver compares against the head
     * task, and isSync() decides whether the worker dequeues it itself.
     */
    public interface CallTask {
        void run();

        boolean isSync();

        String id();
    }

    /**
     * FIFO list whose element 0 is the task being run or awaited; it is only read or changed
     * inside synchronized(this).
     */
    private List<CallTask> tasks = new ArrayList<CallTask>();
    /**
     * True while a non-synchronous head task has run and is still waiting for its completion
     * report.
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
        new Thread(this).start();
    }

    private void addTask(CallTask task) {
        Utils.debugFormat("CallTask add task,id:%s,sync:%s",
            task.id(), task.isSync());
        synchronized (this) {
            tasks.add(task);
            // While running is true the worker is parked waiting for a completion report, so
            // waking it here would make it loop back and run the same head task again.
            if (!running) {
                this.notify();
            }
        }
    }

    /**
     * @param isSync 是否为同步操作，非同步操作会等待lastSyncTaskOver通知结束
     */
    @Override
    public void addTask(final Runnable task, final String id, final boolean isSync) {
        this.addTask(new CallTask() {
            @Override
            public void run() {
                Utils.debug("CallTask run:" + id);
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
        });
    }

    @Override
    public void lastSyncTaskOver(String id) {
        Utils.debugFormat("CallTask over:%s", id);
        synchronized (this) {
            // A completion whose id does not match the head task, or that arrives when the queue
            // is empty, is ignored.
            if (tasks.size() > 0 && tasks.get(0).id().equals(id)) {
                tasks.remove(0);
                running = false;
                this.notify();
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                if (tasks.size() == 0) {
                    try {
                        // The size is checked again below because the wait can return on interrupt
                        // while the list is still empty.
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (tasks.size() == 0) {
                    continue;
                }

                CallTask task = tasks.get(0);
                if (!task.isSync()) {
                    // Set before run() so that a task which calls lastSyncTaskOver from its own
                    // body can reset it and skip the wait; that call re-enters this monitor on the
                    // same thread.
                    running = true;
                }
                // Runs while holding the lock, so addTask calls from other threads block until the
                // task returns.
                task.run();
                if (task.isSync()) {
                    tasks.remove(0);
                    continue;
                } else {
                    // The task stays at the head; wait releases the lock until lastSyncTaskOver
                    // removes it, unless it was already reported over during run().
                    if (running) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }
}
