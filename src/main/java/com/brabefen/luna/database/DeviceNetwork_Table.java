/*
 * Moves DeviceNetwork rows between the model's three package-private fields and SQLite for DBFlow.
 * The bind methods fill the `?` slots of the INSERT, UPDATE and DELETE strings in the column order
 * deviceID, bssid, ssid. loadFromCursor fills an instance made by newInstance. That order is
 * shared by ALL_COLUMN_PROPERTIES, the queries and the bind methods, and must change in all of
 * them at once.
 */
package com.brabefen.luna.database;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps DeviceNetwork to the `DeviceNetwork` table, one row per deviceID, as DBFlow's processor
 * would generate it from the model's columns.
 */
public final class DeviceNetwork_Table extends ModelAdapter<DeviceNetwork> {

    public static final Property<String> deviceID = new Property<>(DeviceNetwork.class, "deviceID");
    public static final Property<String> bssid = new Property<>(DeviceNetwork.class, "bssid");
    public static final Property<String> ssid = new Property<>(DeviceNetwork.class, "ssid");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = {deviceID, bssid, ssid};

    public DeviceNetwork_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DeviceNetwork> getModelClass() {
        return DeviceNetwork.class;
    }

    @Override
    public final String getTableName() {
        return "`DeviceNetwork`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * With n = 0, deviceID, bssid and ssid take slots 1, 2 and 3; a larger n shifts them past
     * earlier arguments.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DeviceNetwork network, int n) {
        statement.bindStringOrNull(1 + n, network.deviceID);
        statement.bindStringOrNull(2 + n, network.bssid);
        statement.bindStringOrNull(3 + n, network.ssid);
    }

    /**
     * Slots 1 to 3 set every column and slot 4 is the WHERE key, so the update finds the row by
     * the deviceID the model holds now.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, DeviceNetwork network) {
        bindToInsertStatement(statement, network, 0);
        statement.bindStringOrNull(4, network.deviceID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, DeviceNetwork network) {
        statement.bindStringOrNull(1, network.deviceID);
    }

    /**
     * deviceID alone names the row, as in the table's primary key.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(DeviceNetwork network) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(deviceID.eq(network.deviceID));
        return clause;
    }

    /**
     * This keeps one network per device: a second row with the same deviceID breaks the primary
     * key.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `DeviceNetwork`(`deviceID` TEXT, `bssid` TEXT, `ssid` TEXT, "
                + "PRIMARY KEY(`deviceID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `DeviceNetwork`(`deviceID`,`bssid`,`ssid`) VALUES (?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `DeviceNetwork` SET `deviceID`=?,`bssid`=?,`ssid`=? WHERE `deviceID`=?";
    }

    /**
     * Deletes by key only, so the row goes whatever bssid and ssid hold.
     */
    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DeviceNetwork` WHERE `deviceID`=?";
    }

    /**
     * A missing or NULL column leaves the field null.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, DeviceNetwork network) {
        network.deviceID = cursor.getStringOrDefault("deviceID");
        network.bssid = cursor.getStringOrDefault("bssid");
        network.ssid = cursor.getStringOrDefault("ssid");
    }

    @Override
    public final DeviceNetwork newInstance() {
        return new DeviceNetwork();
    }
}
