package com.quabevan.util;

import android.os.Handler;
import android.os.Looper;

import com.quabevan.Logger;
import com.quabevan.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**<p>A utility for all thread processing within the SDK.</p>
 * <p>It holds a {@link Handler} for the Android main thread, a single-threaded
 *     {@link #bleExecutor} for Bluetooth work and a shared {@link #scheduledExecutor} pool for
 *     background work. Background tasks are tracked so that they can be cancelled later.
 * </p>
 */
public class ThreadUtil {
    //---------------------------------------------------------------------------------------------
    // Variables/Members/Constants/Enumerations
    //---------------------------------------------------------------------------------------------
    public static final Logger logger = LoggerFactory.getLogger(ThreadUtil.class);

    /** Number of processors available to the runtime. */
    public static final int processorCount = Runtime.getRuntime().availableProcessors();
    /** Pool size of the {@link #scheduledExecutor}: one less than the processor count, kept
     * between 2 and 4.
     */
    public static final int poolSize = Math.max(2, Math.min(processorCount-1, 4));

    /** Posts work to the Android main (UI) thread. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Single-threaded executor used for Bluetooth operations. */
    public static final ScheduledExecutorService bleExecutor = Executors.newSingleThreadScheduledExecutor();
    /** Shared background pool, created lazily by {@link #getScheduledExecutor()}. */
    public static ScheduledExecutorService scheduledExecutor = null;

    /** Tracked background tasks and their futures, so that they can be cancelled. */
    public static final Map<Runnable, Future<?>> futures = new ConcurrentHashMap<>();

    //---------------------------------------------------------------------------------------------
    // Properties/Accessors
    //---------------------------------------------------------------------------------------------
    public static synchronized ScheduledExecutorService getScheduledExecutor() {
        if (null == scheduledExecutor) {
            // For example, 8 processors give min(7, 4) = 4 threads, and 2 processors give max(2,
            // 1) = 2.
            scheduledExecutor = Executors.newScheduledThreadPool(poolSize);
        }
        return scheduledExecutor;
    }

    //---------------------------------------------------------------------------------------------
    // Helper Methods
    //---------------------------------------------------------------------------------------------
    /**
     * Removes pending main-thread posts of the runnable and cancels its tracked background task.
     * @param runnable the task to cancel; ignored when null
     */
    public static void cancel(Runnable runnable) {
        if (null == runnable) {
            return;
        }
        mainHandler.removeCallbacks(runnable);
        Future<?> future = futures.remove(runnable);
        if (null != future) {
            // Passing true interrupts the task's thread if the task is already running.
            future.cancel(true);
        }
    }

    public static void runAndUntrack(Runnable runnable) {
        synchronized (futures) {
            futures.remove(runnable);
        }
        runnable.run();
    }
    /**
     * This is executed on the BLE executor's thread only.
     * @param methodName name used in the debug log
     * @param runnable the task to run
     * @param latch counted down once the task has finished
     */
    public static void runLogged(String methodName, Runnable runnable, CountDownLatch latch) {
        try {
            logger.debug("test debug runNowOnBleExecutorBlocking " + methodName + " before");
            runnable.run();
            logger.debug("test debug runNowOnBleExecutorBlocking " + methodName + " after");
        } finally {
            // Counting down in finally releases the blocked caller even when the task throws.
            latch.countDown();
        }
    }

    public static boolean isThisTheMainThread() {
        // Threads without a looper get null here, so they count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static ScheduledFuture<?> runLaterAtFixedRate(Runnable runnable, long initialDelayMillis, long fixedRateMillis) {
        ScheduledFuture<?> future = getScheduledExecutor().scheduleAtFixedRate(runnable, initialDelayMillis, fixedRateMillis, TimeUnit.MILLISECONDS);
        // A repeating task is never wrapped, so its entry stays in futures until cancel() removes
        // it.
        futures.put(runnable, future);
        return future;
    }

    public static ScheduledFuture<?> runLaterInBackground(final Runnable runnable, long delayMillis) {
        // The wrapper drops the tracking entry just before the task runs, so a finished one-shot
        // task leaves nothing behind in futures. A cancel() after that point finds no entry and
        // cannot interrupt the running task.
        synchronized (futures) {
            ScheduledFuture<?> future = getScheduledExecutor().schedule(() -> runAndUntrack(runnable), delayMillis, TimeUnit.MILLISECONDS);
            futures.put(runnable, future);
            return future;
        }
    }

    public static void runLaterOnMainThread(Runnable runnable, long delayMillis) {
        // postDelayed returns false when the main looper is quitting, so the task will never run.
        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            logger.warn("Could not schedule {} on main thread", runnable);
        }
    }

    public static void runLaterOnMainThread(Runnable runnable) {
        if (!mainHandler.post(runnable)) {
            logger.warn("Could not schedule {} on main thread", runnable);
        }
    }

    public static Future runNowInBackground(Runnable runnable) {
        synchronized (futures) {
            Future<?> future = getScheduledExecutor().submit(() -> runAndUntrack(runnable));
            futures.put(runnable, future);
            return future;
        }
    }

    /**
     * This method blocks the calling thread. The Runnable is executed on the BLE Executor's
     * thread after a delay of 50 ms.
     * @see #bleExecutor
     * @param runnable the task to run
     * @param methodName name used in the debug log
     */
    public static void runNowOnBleExecutorBlocking(final Runnable runnable, String methodName) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Do not call this from the BLE executor's own thread. The scheduled task could only run
        // after this call returns, so the wait would never end.
        bleExecutor.schedule(() -> runLogged(methodName, runnable, latch), 50, TimeUnit.MILLISECONDS);

        try {
            // If this thread is interrupted, the error is logged and the method returns early. The
            // task may still run later on the BLE thread.
            latch.await();
        } catch (InterruptedException e) {
            logger.error("runNowOnBleExecutorBlocking failed", e);
        }
    }

    public static void runNowOnMainThread(Runnable runnable) {
        // On the main thread the task runs before this returns. On any other thread it is only
        // queued.
        if (isThisTheMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
