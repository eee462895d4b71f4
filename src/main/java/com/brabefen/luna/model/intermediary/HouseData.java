package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.House;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A house as the database keeps it between syncs: its id, name, photo and favorite lock. Its
 * devices and users are kept in their own tables, its owners by id.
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

    /** The ids of the house's owners, joined by commas. */
    @Column
    String ownerIDs;

    public HouseData() {
    }

    public HouseData(House house) {
        houseID = house.getHouseID();
        name = house.getName();
        imageUrl = house.getImageUrl();
        imageEtag = house.getImageEtag();
        favoriteLockId = house.getFavoriteLockId();
        ownerIDs = house.getOwners().isEmpty() ? null : String.join(",", house.getOwners().keySet());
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

    public List<String> getOwnerIDs() {
        return ownerIDs == null || ownerIDs.isEmpty() ? new ArrayList<>() : Arrays.asList(ownerIDs.split(","));
    }
}
