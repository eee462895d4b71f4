package com.brabefen.luna.network.dataStream;

import androidx.annotation.Nullable;

/**
 * A live channel a device or house publishes on, and the protocol and broker that carry it.
 */
public interface DataStreamChannel {

    String getChannel();

    Protocol getProtocol();

    /** The broker of the channel, or null for the protocol's default. */
    @Nullable
    String getProtocolURL();

    enum Protocol {
        PUBNUB,
        MQTT,
        ALIMQTT;

        /** The protocol the server names (case ignored); PubNub when it names none or an unknown one. */
        public static Protocol fromString(@Nullable String name) {
            if (name != null) {
                for (Protocol p : values()) {
                    if (p.name().equalsIgnoreCase(name)) return p;
                }
            }
            return PUBNUB;
        }
    }
}
