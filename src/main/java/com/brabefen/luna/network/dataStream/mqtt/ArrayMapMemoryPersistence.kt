/*
 * Keeps MQTT client persistence entirely in memory. open creates a fresh concurrent map, and put,
 * get, remove, containsKey and keys act on it directly, so nothing survives once the map is
 * replaced or cleared.
 */
package com.brabefen.luna.network.dataStream.mqtt

import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.paho.client.mqttv3.MqttClientPersistence
import org.eclipse.paho.client.mqttv3.MqttPersistable

class ArrayMapMemoryPersistence : MqttClientPersistence {

    /**
     * Assigned only in open, so calling any other method before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var map: ConcurrentHashMap<String, MqttPersistable>

    override fun open(clientId: String, serverURI: String) {
        map = ConcurrentHashMap()
    }

    override fun close() {
        map.clear()
    }

    override fun put(key: String, value: MqttPersistable) {
        map[key] = value
    }

    override fun get(key: String): MqttPersistable? {
        return map[key]
    }

    override fun remove(key: String) {
        map.remove(key)
    }

    override fun keys(): Enumeration<*> {
        return object : Enumeration<Any> {
            /**
             * The key-set iterator of ConcurrentHashMap is weakly consistent, so puts or removes
             * during enumeration do not throw.
             */
            private val iterator: Iterator<String> = map.keys.iterator()
            override fun hasMoreElements(): Boolean {
                return iterator.hasNext()
            }

            override fun nextElement(): Any {
                return iterator.next()
            }
        }
    }

    override fun containsKey(key: String): Boolean {
        return map.containsKey(key)
    }

    /**
     * Same effect as close: the map is emptied but stays usable.
     */
    override fun clear() {
        close()
    }

}
