/*
 * Listener base that keeps onMessageArrived empty, so only overriding subclasses handle arriving
 * messages.
 */
package com.xm.xm_mqtt.callback;

import org.json.JSONObject;

public abstract class XmMqttResolverListener extends XmMqttListener {
    @Override
    public void onMessageArrived(int level, boolean retain, String topic, JSONObject message) {
    }
}
