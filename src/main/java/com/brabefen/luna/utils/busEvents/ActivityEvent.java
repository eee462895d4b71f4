package com.brabefen.luna.utils.busEvents;

/** Posted on the app's bus when a screen went through a step of its life. */
public class ActivityEvent {

    public enum Transition {
        STARTED
    }

    public final Class<?> activity;
    public final Transition transition;

    public ActivityEvent(Class<?> activity, Transition transition) {
        this.activity = activity;
        this.transition = transition;
    }
}
