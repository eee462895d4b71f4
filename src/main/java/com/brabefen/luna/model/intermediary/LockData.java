package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.Lock;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A lock as the database keeps it between syncs, one row per lock id. The ids of the lock's owners
 * and of its Dots are kept comma-separated in a column each, its remote device and its camera's P2P details as JSON.
 */
@Table(database = ModelDatabase.class)
public class LockData extends BaseModel {

    @Column
    @PrimaryKey
    String LockID;

    @Column
    String LockName;

    @Column
    String HouseID;

    @Column
    String HouseName;

    @Column
    String serialNumber;

    @Column
    String type;

    @Column
    String sku;

    @Column
    String hostHardwareID;

    @Column
    String firmware;

    @Column
    String macAddress;

    @Column
    String keypadID;

    @Column
    String doorPositionSensorID;

    @Column
    String ownerIDs;

    @Column
    String moduleSerialNumber;

    @Column
    String associatedDots;

    @Column
    Integer doorAjarTiming;

    @Column
    boolean zwaveEnabled;

    @Column
    String remoteDevice;

    @Column
    String p2pInfo;

    public LockData() {
    }

    public LockData(Lock lock) {
        LockID = lock.getID();
        LockName = lock.getName();
        HouseID = lock.getHouseID();
        HouseName = lock.getHouseName();
        serialNumber = lock.getSerial();
        type = lock.getType().name();
        sku = lock.getSku();
        hostHardwareID = lock.getHostHardwareID();
        firmware = lock.getFirmware();
        macAddress = lock.getMacAddress();
        keypadID = lock.getKeypadID();
        doorPositionSensorID = lock.getDoorPositionSensorID();
        ownerIDs = lock.getOwnerIDs().isEmpty() ? null : String.join(",", lock.getOwnerIDs());
        moduleSerialNumber = lock.getModuleSerialNumber();
        associatedDots = lock.getAssociatedDots().isEmpty() ? null : String.join(",", lock.getAssociatedDots());
        doorAjarTiming = lock.getDoorAjarTiming();
        zwaveEnabled = lock.getZwaveEnabled();
        remoteDevice = lock.hasRemoteDevice() ? lock.getRemoteDevice().toJsonString() : null;
        p2pInfo = lock.getP2PInfoResponse() == null ? null : new Gson().toJson(lock.getP2PInfoResponse());
    }

    public String getLockID() {
        return LockID;
    }

    public String getLockName() {
        return LockName;
    }

    public String getHouseID() {
        return HouseID;
    }

    public String getHouseName() {
        return HouseName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getHostHardwareID() {
        return hostHardwareID;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getKeypadID() {
        return keypadID;
    }

    public String getDoorPositionSensorID() {
        return doorPositionSensorID;
    }

    /** The serial number of the lock's mobile (video) module; null without one. */
    public String getModuleSerialNumber() {
        return moduleSerialNumber;
    }

    /** The ids of the Dots paired with the lock; empty when none are stored. */
    public List<String> getAssociatedDots() {
        return associatedDots == null || associatedDots.isEmpty()
                ? new ArrayList<>() : new ArrayList<>(Arrays.asList(associatedDots.split(",")));
    }

    /** Seconds the door may stay open before the lock reports it ajar; null when the cloud set none. */
    public Integer getDoorAjarTiming() {
        return doorAjarTiming;
    }

    public boolean getZwaveEnabled() {
        return zwaveEnabled;
    }

    /** The lock's remote device (bridge, hub...) as JSON; null without one. */
    public String getRemoteDevice() {
        return remoteDevice;
    }

    /** The P2P details of the lock's camera as JSON; null without them. */
    public String getP2pInfo() {
        return p2pInfo;
    }

    /** The ids of the lock's owners; empty when none are stored. */
    public List<String> getOwnerIDs() {
        return ownerIDs == null || ownerIDs.isEmpty()
                ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ownerIDs.split(",")));
    }
}
