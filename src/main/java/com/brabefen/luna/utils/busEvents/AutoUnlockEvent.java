package com.brabefen.luna.utils.busEvents;

import com.brabefen.luna.model.Lock;

/** Posted on the app's bus when an auto-unlock operation is about to use a lock (null: any lock). */
public class AutoUnlockEvent {

    private final Lock lock;

    public AutoUnlockEvent(Lock lock) {
        this.lock = lock;
    }

    public Lock getLock() {
        return lock;
    }
}
