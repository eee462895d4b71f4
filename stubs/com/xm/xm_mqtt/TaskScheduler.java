/*
 * Stand-in for the XM MQTT SDK's task scheduler (absent from the tree): runs the client's connect
 * task off the main thread, one at a time; cancel drops a scheduled run that has not started.
 */
package com.xm.xm_mqtt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class TaskScheduler {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xm-mqtt-task");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Runnable, Future<?>> PENDING = new ConcurrentHashMap<>();

    private TaskScheduler() {
    }

    static void schedule(Runnable task) {
        PENDING.put(task, EXECUTOR.submit(() -> {
            PENDING.remove(task);
            task.run();
        }));
    }

    static void cancel(Runnable task) {
        Future<?> pending = PENDING.remove(task);
        if (pending != null) {
            pending.cancel(false);
        }
    }
}
