package com.brabefen.luna.database.dashboard;

import com.brabefen.luna.database.ModelDatabase;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/** One favourite of a house as the database keeps it: the house and the favourite's id. */
@Table(database = ModelDatabase.class)
public class HouseFavoriteData extends BaseModel {

    @Column
    @PrimaryKey
    String houseID;

    @Column
    @PrimaryKey
    String favoriteID;

    public HouseFavoriteData() {
    }

    public HouseFavoriteData(String houseID, String favoriteID) {
        this.houseID = houseID;
        this.favoriteID = favoriteID;
    }

    public String getFavoriteID() {
        return favoriteID;
    }
}
