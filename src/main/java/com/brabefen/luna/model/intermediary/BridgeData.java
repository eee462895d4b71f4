package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.Bridge;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bridge as the database keeps it, one row per bridge id. The ids of the locks it serves are
 * kept comma-separated in one column.
 */
@Table(database = ModelDatabase.class)
public class BridgeData extends BaseModel {

    @Column
    @PrimaryKey
    String bridgeID;

    @Column
    String name;

    @Column
    String serialNumber;

    @Column
    String model;

    @Column
    boolean online;

    @Column
    boolean hyperbridgeEnabled;

    @Column
    String host;

    @Column
    String lockIDs;

    public BridgeData() {
    }

    public BridgeData(Bridge bridge) {
        bridgeID = bridge.getID();
        name = bridge.getName();
        serialNumber = bridge.getSerial();
        model = bridge.getModel() == null ? null : bridge.getModel().name();
        online = bridge.isOnline();
        hyperbridgeEnabled = bridge.isHyperbridgeEnabled();
        host = bridge.getHost();
        lockIDs = String.join(",", bridge.getLockIds());
    }

    public String getBridgeID() {
        return bridgeID;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The bridge's model, or null when none is stored. */
    public Bridge.Model getModel() {
        return model == null ? null : Bridge.Model.valueOf(model);
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isHyperbridgeEnabled() {
        return hyperbridgeEnabled;
    }

    public String getHost() {
        return host;
    }

    /** The ids of the locks the bridge serves; empty when none are stored. */
    public List<String> getLockIDs() {
        return lockIDs == null || lockIDs.isEmpty()
                ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lockIDs.split(",")));
    }
}
