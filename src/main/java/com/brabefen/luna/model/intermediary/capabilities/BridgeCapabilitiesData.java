/*
 * Holds one bridge's capabilities text, keyed by serial number, for BridgeCapabilitiesData_Table
 * to write and read back.
 */
package com.brabefen.luna.model.intermediary.capabilities;

import com.brabefen.luna.database.ModelDatabase;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/** A bridge's capabilities as the database keeps them: the JSON the server gave, by serial number. */
@Table(database = ModelDatabase.class)
public class BridgeCapabilitiesData extends BaseModel {

    /**
     * The primary key; saving a second object with the same serial number targets the same row.
     */
    @Column
    @PrimaryKey
    String serialNumber;

    @Column
    String capabilities;

    /**
     * No-argument constructor, used by the table adapter's newInstance before loadFromCursor sets
     * the fields.
     */
    public BridgeCapabilitiesData() {
    }

    public BridgeCapabilitiesData(String serialNumber, String capabilities) {
        this.serialNumber = serialNumber;
        this.capabilities = capabilities;
    }

    public String getCapabilities() {
        return capabilities;
    }
}
