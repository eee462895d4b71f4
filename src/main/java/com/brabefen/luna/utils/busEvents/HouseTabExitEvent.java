package com.brabefen.luna.utils.busEvents;

/** Posted on the app's bus when the user leaves the lock's tab of a house for another tab. */
public class HouseTabExitEvent {

    /** The simple class name of the tab's screen the user went to. */
    private final String destination;

    public HouseTabExitEvent(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
