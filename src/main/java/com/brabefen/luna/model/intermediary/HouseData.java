package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.House;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A house as the database keeps it between syncs: its id, name, photo and favorite lock. Its
 * devices and users are kept in their own tables.
 */
@Table(database = ModelDatabase.class)
public class HouseData extends BaseModel {

    @Column
    @PrimaryKey
    String houseID;

    @Column
    String name;

    @Column
    String imageUrl;

    @Column
    String imageEtag;

    @Column
    String favoriteLockId;

    public HouseData() {
    }

    public HouseData(House house) {
        houseID = house.getHouseID();
        name = house.getName();
        imageUrl = house.getImageUrl();
        imageEtag = house.getImageEtag();
        favoriteLockId = house.getFavoriteLockId();
    }

    public String getHouseID() {
        return houseID;
    }

    public String getHouseName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageEtag() {
        return imageEtag;
    }

    public String getFavoriteLockId() {
        return favoriteLockId;
    }
}
