package com.brabefen.luna.utils.busEvents;

/** Posted on the app's bus when an auto-unlock operation is about to use a lock (null: any lock). */
public class AutoUnlockEvent {

    private final String lockId;

    public AutoUnlockEvent(String lockId) {
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }
}
