/*
 * Describes a house device by its id, name, serial and type, and adds default type checks and
 * casts. Lock, bridge, alarm hub and window actuator system are checked with instanceof. Doorbell
 * and camera are checked by comparing getDeviceType. The casts are unchecked, so a caller should
 * test the matching check first, because a failed cast throws ClassCastException.
 */
package com.brabefen.luna.model;

import com.brabefen.luna.alarms.model.AlarmHub;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.model.doorbell.Doorbell;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub;

/**
 * A device of a house (lock, bridge, doorbell, alarm hub, window actuator system...). The type checks
 * and casts read the device type.
 */
public interface AAEDevice {

    String getID();

    void setID(String id);

    String getName();

    void setName(String name);

    String getSerial();

    void setSerial(String serial);

    AAEDeviceType getDeviceType();

    /** A number standing for the device's id, stable for the same id (list item ids). */
    default long getLongFromDeviceId() {
        // A null id maps to 0. Otherwise the String hash code is widened to long, so "a" gives 97,
        // and distinct ids can share a number.
        String id = getID();
        return id == null ? 0L : id.hashCode();
    }

    default boolean isLock() {
        return this instanceof Lock;
    }

    default Lock getAsLock() {
        return (Lock) this;
    }

    default boolean isBridge() {
        return this instanceof Bridge;
    }

    default Bridge getAsBridge() {
        return (Bridge) this;
    }

    default boolean isDoorbell() {
        return getDeviceType() == AAEDeviceType.DOORBELL;
    }

    /**
     * The cast succeeds only if the object implements Doorbell, whatever getDeviceType reports.
     */
    default Doorbell getAsDoorbell() {
        return (Doorbell) this;
    }

    default boolean isCamera() {
        return getDeviceType() == AAEDeviceType.CAMERA;
    }

    default boolean isAlarmHub() {
        return this instanceof AlarmHub;
    }

    default AlarmHub getAsAlarmHub() {
        return (AlarmHub) this;
    }

    default boolean isWindowActuatorSystem() {
        return this instanceof WindowActuatorSystem;
    }

    default WindowActuatorSystem getAsWindowActuatorSystem() {
        return (WindowActuatorSystem) this;
    }

    default WindowActuatorHub getAsWindowActuatorHub() {
        return (WindowActuatorHub) this;
    }

    /**
     * Gives the same answer as isWindowActuatorSystem, which it calls.
     */
    default boolean isWaSystem() {
        return isWindowActuatorSystem();
    }
}
