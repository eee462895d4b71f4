package com.brabefen.luna.database;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One thing the app did at a place, kept as a row of its own: where the phone was, what was done
 * (such as an auto-unlock) and to which device. The row id is given by the database on save.
 */
@Table(database = ModelDatabase.class)
public class UserLocation extends BaseModel {

    @PrimaryKey(autoincrement = true)
    Long id;

    @Column
    public LocationData location;

    @Column
    public EventString actionTaken;

    @Column
    public String deviceID;

    /** A point as latitude and longitude. */
    public static class LocationData {
        public final double latitude;
        public final double longitude;

        public LocationData(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** What was done, and the name of what it was done to. */
    public static class EventString {
        public enum Action {
            AUTOUNLOCKED,
            ENABLED_AUTOUNLOCK
        }

        public final Action action;
        public final String target;

        public EventString(Action action, String target) {
            this.action = action;
            this.target = target;
        }
    }
}
