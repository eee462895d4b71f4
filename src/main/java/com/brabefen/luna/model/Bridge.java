/*
 * Models a bridge's identity, hardware model, connection state and the ids of the locks it serves.
 * A bridge is built empty, from an id and serial, or from a stored `BridgeData` record.
 * `readDetails` then fills in the model, firmware, creation time and status from a cloud JSON
 * object. Equality and hashing use only `ID`.
 */
package com.brabefen.luna.model;

import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.model.intermediary.BridgeData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.joda.time.DateTime;

/** A bridge (hub) that connects locks to the cloud. */
public class Bridge implements AAEDevice {

    /** Operations the cloud runs on a lock through its bridge. */
    public enum BridgeOperation {
        STATUS,
        TELEMETRY,
        LOCK,
        UNLOCK,
        UNLATCH
    }

    /** Bridge hardware models. */
    public enum Model {
        LOCK,
        CANCRI,
        CORONADO;

        /** Whether the bridge is a device of its own, not the Wi-Fi built into a lock. */
        public boolean isAStandaloneBridge() {
            // `LOCK` stands for the Wi-Fi built into a lock, so every other model counts as a
            // standalone bridge.
            return this != LOCK;
        }
    }

    /**
     * `ID` is public and is the only field `equals` and `hashCode` use, so changing it while the
     * bridge sits in a hash set or map key loses it there.
     */
    public String ID;
    private String name;
    private String serial;
    /**
     * This default stays when a stored record has no model, and when `readDetails` finds no
     * matching model name.
     */
    private Model model = Model.LOCK;
    private boolean online;
    private boolean hyperbridgeEnabled;
    private String host;
    /**
     * Starts empty, and `setLockIds` turns null into an empty list, but the `BridgeData`
     * constructor copies whatever list the record returns.
     */
    private List<String> lockIds = new ArrayList<>();
    private String deviceModel;
    private String firmwareVersion;
    private DateTime createdAtDateTime;
    private Status bridgeStatus;

    /** Whether the bridge is online as the cloud last heard, with the times it went on and off line. */
    public static class Status {
        private final String currentStatus;
        private final DateTime updated;
        private final DateTime lastOnline;
        private final DateTime lastOffline;

        public Status(String currentStatus, DateTime updated, DateTime lastOnline, DateTime lastOffline) {
            this.currentStatus = currentStatus;
            this.updated = updated;
            this.lastOnline = lastOnline;
            this.lastOffline = lastOffline;
        }

        public String getCurrentStatus() {
            return currentStatus;
        }

        public DateTime getUpdated() {
            return updated;
        }

        public DateTime getLastOnline() {
            return lastOnline;
        }

        public DateTime getLastOffline() {
            return lastOffline;
        }
    }

    public Bridge() {
    }

    public Bridge(String id, String serial) {
        this.ID = id;
        this.serial = serial;
    }

    /** The bridge as the database kept it. */
    public Bridge(BridgeData data) {
        this.ID = data.getBridgeID();
        this.name = data.getName();
        this.serial = data.getSerialNumber();
        this.model = data.getModel() == null ? Model.LOCK : data.getModel();
        this.online = data.isOnline();
        this.hyperbridgeEnabled = data.isHyperbridgeEnabled();
        this.host = data.getHost();
        // The record's list is taken as is, with no null check like the one in `setLockIds`.
        this.lockIds = data.getLockIDs();
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public void setID(String id) {
        this.ID = id;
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
        return AAEDeviceType.BRIDGE;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isHyperbridgeEnabled() {
        return hyperbridgeEnabled;
    }

    public void setHyperbridgeEnabled(boolean hyperbridgeEnabled) {
        this.hyperbridgeEnabled = hyperbridgeEnabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<String> getLockIds() {
        // Returns the live list, so changes made through it change this bridge.
        return lockIds;
    }

    /** The ids of the locks this bridge serves (same as {@link #getLockIds()}). */
    public List<String> getLockId() {
        return lockIds;
    }

    public void setLockIds(List<String> lockIds) {
        this.lockIds = lockIds == null ? new ArrayList<>() : lockIds;
    }

    /** Reads the model, firmware, creation time and status from the cloud's description of the bridge. */
    public void readDetails(JsonObject json) {
        // Compares each enum name, ignoring case, with the JSON "model" text: "cancri" picks
        // `CANCRI`, while a missing or unknown value leaves the current model.
        for (Model candidate : Model.values()) {
            if (candidate.name().equalsIgnoreCase(text(json, "model"))) {
                model = candidate;
            }
        }
        // Unlike the model, these fields are overwritten with null when their keys are missing.
        deviceModel = text(json, "deviceModel");
        firmwareVersion = text(json, "firmwareVersion");
        // `time` uses Joda `DateTime.parse`, so a present but malformed timestamp throws
        // `IllegalArgumentException` and stops the rest of the read.
        createdAtDateTime = time(text(json, "createdAt"));
        JsonElement status = json.get("status");
        // The status is replaced only when "status" is a JSON object; otherwise the previous
        // status stays.
        if (status != null && status.isJsonObject()) {
            JsonObject s = status.getAsJsonObject();
            bridgeStatus = new Status(text(s, "current"), time(text(s, "updated")), time(text(s, "lastOnline")),
                    time(text(s, "lastOffline")));
        }
    }

    private static String text(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // An absent key, a JSON null, an object or an array all give null; a number primitive
        // gives its text.
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static DateTime time(String value) {
        // A missing value yields null instead of a parse.
        return value == null ? null : DateTime.parse(value);
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DateTime getCreatedAtDateTime() {
        return createdAtDateTime;
    }

    public Status getBridgeStatus() {
        return bridgeStatus;
    }

    /** The manufacturer's id of the bridge: its serial number. */
    public String getMfgBridgeId() {
        return serial;
    }

    @Override
    public boolean equals(Object o) {
        // Two bridges with equal IDs are equal whatever their other fields, including when both
        // IDs are null.
        return o instanceof Bridge && Objects.equals(ID, ((Bridge) o).ID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ID);
    }
}
