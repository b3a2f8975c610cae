/*
 * Static executor that sends work to one of three daemon pools by ThreadType, optionally after a
 * delay. Tasks with an id or serial go into the shared TASKS list under its lock, so a serial runs
 * one task at a time and cancelAll can find tasks by id. Each Task removes itself when done and
 * starts the next waiting task of its serial.
 */
package me.torrenor.mobilecg.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务执行器: 按线程类型分池执行, 可延时; 同一 serial 的任务依次执行, 同一 id 的任务可用 cancelAll 取消。
 */
public final class BackgroundExecutor {

    public enum ThreadType {
        IO, NETWORK, CALCULATION
    }

    private static final Map<ThreadType, ExecutorService> EXECUTORS = new EnumMap<>(ThreadType.class);
    /**
     * This single thread only waits out delays; the work itself then goes to the task's pool.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(daemon("cg-delay"));
    /**
     * Holds only tasks with an id or serial, started or waiting, in the order they were given;
     * every access holds its lock.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    static {
        int cores = Runtime.getRuntime().availableProcessors();
        EXECUTORS.put(ThreadType.IO, Executors.newFixedThreadPool(4, daemon("cg-io")));
        EXECUTORS.put(ThreadType.NETWORK, Executors.newFixedThreadPool(6, daemon("cg-network")));
        // For example, eight cores give eight threads, and one core still gives two.
        EXECUTORS.put(ThreadType.CALCULATION, Executors.newFixedThreadPool(Math.max(2, cores), daemon("cg-calculation")));
    }

    private BackgroundExecutor() {
    }

    public static void execute(Runnable runnable, ThreadType type) {
        execute(runnable, "", 0L, "", type);
    }

    public static void execute(Runnable runnable, long delay, ThreadType type) {
        execute(runnable, "", delay, "", type);
    }

    public static void execute(Runnable runnable, String id, String serial, ThreadType type) {
        execute(runnable, id, 0L, serial, type);
    }

    public static void execute(Runnable runnable, String id, long delay, String serial, ThreadType type) {
        Task task = new Task(runnable, id, delay, serial, type);
        synchronized (TASKS) {
            // A task waits when its serial already has a started task; for example, a second task
            // of serial s stays unstarted until the first one's run finishes and starts it.
            boolean waiting = !task.serial.isEmpty() && hasSerialRunning(task.serial);
            // Tasks with neither an id nor a serial are never listed, so cancelAll cannot reach
            // them.
            if (!task.id.isEmpty() || !task.serial.isEmpty()) {
                TASKS.add(task);
            }
            if (!waiting) {
                start(task);
            }
        }
    }

    /**
     * 取消 id 对应的所有任务: 未开始的直接移除, 已开始的在 mayInterruptIfRunning 时中断。
     */
    public static void cancelAll(String id, boolean mayInterruptIfRunning) {
        // id must not be null, since it is compared with equals. Starting the next serial task
        // inside the loop is allowed because start does not change the list.
        synchronized (TASKS) {
            for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (!id.equals(task.id)) {
                    continue;
                }
                if (task.future != null) {
                    task.future.cancel(mayInterruptIfRunning);
                    // A cancelled task that never ran will not reach its finally block, so its
                    // entry is removed and its serial moved on here; a running task does this
                    // itself when it returns.
                    if (!task.running) {
                        it.remove();
                        startNext(task.serial);
                    }
                } else {
                    // future is set in start, so a task without one is still waiting for its
                    // serial and only needs removing.
                    it.remove();
                }
            }
        }
    }

    private static boolean hasSerialRunning(String serial) {
        for (Task task : TASKS) {
            if (task.started && serial.equals(task.serial)) {
                return true;
            }
        }
        return false;
    }

    private static void start(Task task) {
        task.started = true;
        if (task.delay > 0) {
            // The lambda locks TASKS, and start is only called with that lock held, so the lambda
            // cannot run before task.future is assigned.
            task.future = SCHEDULER.schedule(() -> {
                synchronized (TASKS) {
                    // A task cancelled while waiting out its delay stops here. Otherwise future is
                    // replaced by the pool's future, so a later cancel reaches the work.
                    if (task.cancelled()) {
                        return;
                    }
                    task.future = EXECUTORS.get(task.type).submit(task);
                }
            }, task.delay, TimeUnit.MILLISECONDS);
        } else {
            task.future = EXECUTORS.get(task.type).submit(task);
        }
    }

    private static void startNext(String serial) {
        if (serial.isEmpty()) {
            return;
        }
        for (Task task : TASKS) {
            // Starts the earliest waiting task of the serial, keeping the order in which the tasks
            // were given.
            if (!task.started && serial.equals(task.serial)) {
                start(task);
                return;
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class Task implements Runnable {
        final Runnable runnable;
        final String id;
        final long delay;
        final String serial;
        final ThreadType type;
        /**
         * started is set once the task is handed to the scheduler or a pool; running covers only
         * the runnable's own execution.
         */
        volatile boolean started;
        volatile boolean running;
        volatile Future<?> future;

        Task(Runnable runnable, String id, long delay, String serial, ThreadType type) {
            this.runnable = runnable;
            this.id = id == null ? "" : id;
            this.delay = delay;
            this.serial = serial == null ? "" : serial;
            this.type = type == null ? ThreadType.CALCULATION : type;
        }

        boolean cancelled() {
            return future != null && future.isCancelled();
        }

        @Override
        public void run() {
            running = true;
            try {
                runnable.run();
            } catch (Throwable e) {
                Utils.debug("BackgroundExecutor task error: " + e);
                e.printStackTrace();
            } finally {
                synchronized (TASKS) {
                    running = false;
                    TASKS.remove(this);
                    startNext(serial);
                }
            }
        }
    }
}
