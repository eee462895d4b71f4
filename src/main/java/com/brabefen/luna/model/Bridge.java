package com.brabefen.luna.model;

import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.model.intermediary.BridgeData;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
        CORONADO
    }

    private String id;
    private String name;
    private String serial;
    private Model model = Model.LOCK;
    private boolean online;
    private boolean hyperbridgeEnabled;
    private String host;
    private List<String> lockIds = new ArrayList<>();

    public Bridge() {
    }

    public Bridge(String id, String serial) {
        this.id = id;
        this.serial = serial;
    }

    /** The bridge as the database kept it. */
    public Bridge(BridgeData data) {
        this.id = data.getBridgeID();
        this.name = data.getName();
        this.serial = data.getSerialNumber();
        this.model = data.getModel() == null ? Model.LOCK : data.getModel();
        this.online = data.isOnline();
        this.hyperbridgeEnabled = data.isHyperbridgeEnabled();
        this.host = data.getHost();
        this.lockIds = data.getLockIDs();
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
        return lockIds;
    }

    /** The ids of the locks this bridge serves (same as {@link #getLockIds()}). */
    public List<String> getLockId() {
        return lockIds;
    }

    public void setLockIds(List<String> lockIds) {
        this.lockIds = lockIds == null ? new ArrayList<>() : lockIds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bridge && Objects.equals(id, ((Bridge) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
