package com.brabefen.luna.model;

import com.brabefen.luna.commons.model.AAEDeviceType;
import com.quabevan.network.model.KeyConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Objects;

/** A keypad paired with a lock: its identity and the firmware it runs or is offered. */
public class Keypad implements AAEDevice {

    private String id;
    private String name;
    private String serial;
    private String lockID;
    private String currentFirmwareVersion;
    private String pendingFirmwareVersion;
    private String battery;
    /** The keypad's firmware-update protocol version (1 or 2), or null when the cloud didn't say. */
    private Integer otaVersion;

    public Keypad(String id) {
        this.id = id;
    }

    /** The keypad as the cloud describes it (inside the lock info, or on its own). */
    public static Keypad fromJson(JsonObject json) {
        Keypad keypad = new Keypad(string(json, "_id"));
        keypad.serial = string(json, "serialNumber");
        keypad.lockID = string(json, "lockID");
        keypad.currentFirmwareVersion = string(json, "currentFirmwareVersion");
        keypad.pendingFirmwareVersion = string(json, "pendingFirmwareVersion");
        keypad.battery = string(json, "batteryLevel");
        String otaVersion = string(json, KeyConstants.KEY_OTA_VERSION);
        keypad.otaVersion = otaVersion == null ? null : Integer.valueOf(otaVersion);
        return keypad;
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public AAEDeviceType getDeviceType() {
        return AAEDeviceType.KEYPAD;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public String getFirmwareVersion() {
        return currentFirmwareVersion;
    }

    /** The battery level as the cloud words it, or null when unknown. */
    public String getBattery() {
        return battery;
    }

    public String getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public void setCurrentFirmwareVersion(String version) {
        this.currentFirmwareVersion = version;
    }

    /** The firmware the cloud offers for this keypad, or null when it is up to date. */
    public String getPendingFirmwareVersion() {
        return pendingFirmwareVersion;
    }

    public void setPendingFirmwareVersion(String version) {
        this.pendingFirmwareVersion = version;
    }

    /** Whether the keypad updates its firmware by the second protocol (over its own connection). */
    public boolean isOtaV2() {
        return otaVersion != null && otaVersion == 2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Keypad && Objects.equals(id, ((Keypad) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
