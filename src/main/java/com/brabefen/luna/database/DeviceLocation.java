package com.brabefen.luna.database;

import com.brabefen.luna.model.Lock;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a lock stands, one row per lock: the home point that Auto-Unlock draws its geofences
 * around, whether Auto-Unlock and its status notifications are on, and what the phone last did
 * there ("leftHome" / "cameHome").
 */
@Table(database = ModelDatabase.class)
public class DeviceLocation extends BaseModel {

    @Column
    @PrimaryKey
    String deviceID;

    @Column
    String houseID;

    @Column
    double latitude;

    @Column
    double longitude;

    @Column
    boolean autoUnlockEnabled;

    @Column
    boolean statusNotificationsEnabled;

    @Column
    String previousAction;

    public DeviceLocation() {
    }

    public DeviceLocation(Lock lock) {
        deviceID = lock.getID();
        houseID = lock.getHouseID();
    }

    /** The stored location of the device, or null when none was saved. */
    public static DeviceLocation ofDevice(String deviceID) {
        return SQLite.select().from(DeviceLocation.class)
                .where(DeviceLocation_Table.deviceID.eq(deviceID))
                .querySingle();
    }

    /** The locations with Auto-Unlock on that also meet every given condition. */
    public static List<DeviceLocation> getAllAutoUnlockEnabled(SQLOperator... conditions) {
        Where<DeviceLocation> where = SQLite.select().from(DeviceLocation.class)
                .where(DeviceLocation_Table.autoUnlockEnabled.eq(true));
        for (SQLOperator condition : conditions) {
            where = where.and(condition);
        }
        return new ArrayList<>(where.queryList());
    }

    public String getDeviceID() {
        return deviceID;
    }

    /** The locations are kept per lock, so the device is the lock. */
    public String getLockId() {
        return deviceID;
    }

    public void setHouseID(String houseID) {
        this.houseID = houseID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean hasAutoUnlockEnabled() {
        return autoUnlockEnabled;
    }

    public void enableAutoUnlock(boolean enabled) {
        autoUnlockEnabled = enabled;
    }

    public void setStatusNotificationsEnabled(boolean enabled) {
        statusNotificationsEnabled = enabled;
    }

    public void setPreviousAction(String previousAction) {
        this.previousAction = previousAction;
    }
}
