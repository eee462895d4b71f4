// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the queue XMBleManager's write tasks run on (here the main looper).
package com.xm.ble;

import android.os.Handler;
import android.os.Looper;

public final class TaskQueue {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private TaskQueue() {
    }

    /** Queues the task. */
    public static void a(Runnable task) {
        HANDLER.post(task);
    }

    /** Drops the task if it has not run yet. */
    public static void b(Runnable task) {
        HANDLER.removeCallbacks(task);
    }
}
