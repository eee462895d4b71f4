// Stand-in for the lock BLE protocol library's constants (package com.august.ble2, not served by
// any registry): the GATT service of a lock and its four characteristics. The UUIDs are this
// stand-in's own; the stand-in lock peer offers the same ones.
package com.august.ble2.proto;

import java.util.UUID;

public final class AugustLockCommConstants {

    private AugustLockCommConstants() {
    }

    /** Variants of the lock service, oldest first. */
    public enum ServiceUuids {
        V1("6c0d1000-7f3a-4b8e-9d52-3a1f0e8b2c01");

        public final UUID service;
        public final UUID readCharacteristic;
        public final UUID writeCharacteristic;
        public final UUID securityReadCharacteristic;
        public final UUID securityWriteCharacteristic;

        ServiceUuids(String base) {
            service = UUID.fromString(base);
            readCharacteristic = UUID.fromString(base.replaceFirst("^6c0d1000", "6c0d1001"));
            writeCharacteristic = UUID.fromString(base.replaceFirst("^6c0d1000", "6c0d1002"));
            securityReadCharacteristic = UUID.fromString(base.replaceFirst("^6c0d1000", "6c0d1003"));
            securityWriteCharacteristic = UUID.fromString(base.replaceFirst("^6c0d1000", "6c0d1004"));
        }
    }
}
