/*
 * Copies a door position sensor's fields so that DBFlow can store them. The constructor that takes
 * a DoorPositionSensor records its values at that moment, and the getters return what was stored
 * or loaded. The empty constructor serves the table adapter, which fills the package-private
 * fields from a cursor.
 */
package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensor;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A door position sensor as the database keeps it between syncs, one row per sensor id. The lock
 * it is fitted to is kept by id.
 */
@Table(database = ModelDatabase.class)
public class DoorPositionSensorData extends BaseModel {

    /**
     * The row's key comes from the sensor's device id. Saving another sensor with the same id
     * updates that row rather than adding a second one.
     */
    @Column
    @PrimaryKey
    String doorPositionSensorID;

    @Column
    String serialNumber;

    @Column
    String lockID;

    @Column
    String houseID;

    @Column
    String location;

    @Column
    String firmwareVersion;

    /**
     * The battery level is kept as text, in the form the sensor model reports it.
     */
    @Column
    String batteryLevel;

    public DoorPositionSensorData() {
    }

    public DoorPositionSensorData(DoorPositionSensor sensor) {
        doorPositionSensorID = sensor.getDeviceID();
        serialNumber = sensor.getSerialNumber();
        lockID = sensor.getLockID();
        houseID = sensor.getHouseID();
        location = sensor.getLocation();
        // The sensor's current firmware version is stored here.
        firmwareVersion = sensor.getCurrentFirmwareVersion();
        batteryLevel = sensor.getBatteryLevel();
    }

    public String getDoorPositionSensorID() {
        return doorPositionSensorID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLockID() {
        return lockID;
    }

    public String getHouseID() {
        return houseID;
    }

    public String getLocation() {
        return location;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }
}
