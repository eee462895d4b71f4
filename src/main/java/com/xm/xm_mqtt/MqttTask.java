/*
 * Runnable base carrying a tag and an integer priority, both set through their setters by the
 * constructor; subclasses supply run(), and only the priority can be read back.
 */
package com.xm.xm_mqtt;

public abstract class MqttTask implements Runnable {

    private int priority;
    private String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public MqttTask(String tag, int priority) {
        setTag(tag);
        setPriority(priority);
    }
}
