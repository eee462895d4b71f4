package com.brabefen.luna.utils.busEvents;

/** Posted on the app's bus when the stored data changed; type 1: all data was reloaded after a sync. */
public class DatabaseEvent {

    private final int type;

    public DatabaseEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
