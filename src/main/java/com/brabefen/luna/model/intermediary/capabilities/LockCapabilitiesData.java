/*
 * Builds, stores and reads one lock's capabilities row, keyed by the lock id, with the
 * capabilities turned into JSON text. toDB fills only the id and the JSON; udID and serialID stay
 * null until their setters are called, which must happen before saveSync for them to be stored.
 */
package com.brabefen.luna.model.intermediary.capabilities;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.structure.BaseModel;

/** The stored capabilities of one lock, keyed by the lock's id; the capabilities are kept as JSON. */
@Table(database = ModelDatabase.class)
public class LockCapabilitiesData extends BaseModel {

    @Column
    @PrimaryKey
    String id;

    @Column
    String udID;

    @Column
    String serialID;

    @Column
    String capabilities;

    /**
     * Serializes the capabilities through toJson, so what is stored is that JSON text.
     */
    public static LockCapabilitiesData toDB(String lockID, LockCapabilities lockCapabilities) {
        LockCapabilitiesData data = new LockCapabilitiesData();
        data.id = lockID;
        data.capabilities = lockCapabilities.toJson();
        return data;
    }

    /** Saves this row in the given database, on this thread. */
    public boolean saveSync(DatabaseDefinition database) {
        // Runs the model adapter's save against the database's writable handle on the calling
        // thread and returns the adapter's result.
        return getModelAdapter().save(this, database.getWritableDatabase());
    }

    public String getId() {
        return id;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setUdID(String udID) {
        this.udID = udID;
    }

    public void setSerialID(String serialID) {
        this.serialID = serialID;
    }
}
