/*
 * Stand-in for a video lock on the vendor's MQTT broker (a device, not rebuilt): it connects to the broker (with the
 * served Paho client) as the lock with its serial number, hears the requests the apps publish on their topics
 * (CloudApiServer.XM_TOPIC_ROOT, as the cloud stand-in gives them out), and takes those addressed to it
 * (expands.sn): a quick reply is played (kept, by its reply id) and answered on the app's own topic with the
 * request's seq and the lock's serial. Every request it takes is kept as heard; the others (the wake-up that starts the
 * video stream) go unanswered: the video stream is not rebuilt.
 */
package com.brabefen.luna.standin;

import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.XmMqttKeys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public final class VideoLockStandIn {

    private final String serial;
    private final MqttClient client;
    /** The reply ids of the quick replies played, in order. */
    private final List<Integer> played = new CopyOnWriteArrayList<>();
    /** The requests addressed to this lock, as received. */
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();

    /** Connects the lock [serial] to the broker at [brokerUri] (e.g. ssl://127.0.0.1:PORT). */
    public VideoLockStandIn(String serial, String brokerUri) throws MqttException {
        this.serial = serial;
        client = new MqttClient(brokerUri, "lock-" + serial, new MemoryPersistence());
        client.connect();
        client.subscribe(CloudApiServer.XM_TOPIC_ROOT + "+/request", (topic, message) -> take(topic, message));
    }

    public List<Integer> playedQuickReplies() {
        return played;
    }

    public List<JSONObject> heardRequests() {
        return heard;
    }

    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }

    private void take(String topic, MqttMessage message) throws Exception {
        JSONObject request = new JSONObject(new String(message.getPayload(), "UTF-8"));
        JSONObject expands = request.optJSONObject(MqttConstants.ExpandsKey);
        if (expands == null || !serial.equals(expands.optString(MqttConstants.SnKey))) return;
        heard.add(request);
        if (!MqttConstants.ActionKeys.QUICK_REPLY.equals(request.optString(MqttConstants.DeviceKeys.COMMAND))) return;
        played.add(request.getJSONObject(MqttConstants.PayloadKey).getInt(MqttConstants.DeviceKeys.QUICK_REPLY));

        JSONObject reply = new JSONObject();
        reply.put(MqttConstants.DeviceKeys.SEQ, request.optString(MqttConstants.DeviceKeys.SEQ));
        reply.put(XmMqttKeys.DeviceKeys.Result, true);
        reply.put(MqttConstants.DeviceKeys.CODE, 0);
        reply.put(MqttConstants.DeviceKeys.COMMAND, request.optString(MqttConstants.DeviceKeys.COMMAND));
        reply.put(MqttConstants.ExpandsKey, new JSONObject().put(MqttConstants.SnKey, serial)
                .put(MqttConstants.ProductIdKey, expands.optString(MqttConstants.ProductIdKey)));
        reply.put(MqttConstants.PayloadKey, new JSONObject());
        String replyTopic = topic.substring(0, topic.length() - "request".length()) + "response";
        client.publish(replyTopic, new MqttMessage(reply.toString().getBytes("UTF-8")));
    }
}
