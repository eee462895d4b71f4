package com.brabefen.luna.utils.busEvents;

/** Posted on the app's bus when the signed-in user changes: available, data to refresh, or signed out. */
public class UserEvent {

    public enum Type {
        AVAILABLE,
        REFRESH_DATA,
        LOGOUT
    }

    private final Type type;

    public UserEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
