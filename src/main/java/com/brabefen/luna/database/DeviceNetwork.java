package com.brabefen.luna.database;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/** The home Wi-Fi network chosen for a device's Auto-Unlock: its name and access point. */
@Table(database = ModelDatabase.class)
public class DeviceNetwork extends BaseModel {

    @Column
    @PrimaryKey
    String deviceID;

    @Column
    String bssid;

    @Column
    String ssid;

    public DeviceNetwork() {
    }

    public void setNetwork(String bssid, String ssid, String deviceID) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.deviceID = deviceID;
    }
}
