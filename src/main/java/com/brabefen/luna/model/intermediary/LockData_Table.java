/*
 * Maps LockData objects to rows of the `LockData` table and back for DBFlow. The static Property
 * fields name the columns for queries built elsewhere, and ALL_COLUMN_PROPERTIES lists them in the
 * same order as the CREATE, INSERT and UPDATE texts below. The bind methods fill the '?'
 * placeholders of those query strings by position, and loadFromCursor reads a row back by column
 * name into an object made by newInstance. Column order, placeholder count and bind indexes must
 * change together, or values land in the wrong columns.
 */
package com.brabefen.luna.model.intermediary;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps LockData to the `LockData` table, one row per LockID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class LockData_Table extends ModelAdapter<LockData> {

    /**
     * The primary-key column; getPrimaryConditionClause, the UPDATE's WHERE and the DELETE all
     * match rows on this property.
     */
    public static final Property<String> LockID = new Property<>(LockData.class, "LockID");
    public static final Property<String> LockName = new Property<>(LockData.class, "LockName");
    public static final Property<String> HouseID = new Property<>(LockData.class, "HouseID");
    public static final Property<String> HouseName = new Property<>(LockData.class, "HouseName");
    public static final Property<String> serialNumber = new Property<>(LockData.class, "serialNumber");
    public static final Property<String> type = new Property<>(LockData.class, "type");
    public static final Property<String> sku = new Property<>(LockData.class, "sku");
    public static final Property<String> hostHardwareID = new Property<>(LockData.class, "hostHardwareID");
    public static final Property<String> firmware = new Property<>(LockData.class, "firmware");
    public static final Property<String> macAddress = new Property<>(LockData.class, "macAddress");
    public static final Property<String> keypadID = new Property<>(LockData.class, "keypadID");
    public static final Property<String> doorPositionSensorID = new Property<>(LockData.class, "doorPositionSensorID");
    public static final Property<String> ownerIDs = new Property<>(LockData.class, "ownerIDs");
    public static final Property<String> moduleSerialNumber = new Property<>(LockData.class, "moduleSerialNumber");
    public static final Property<String> associatedDots = new Property<>(LockData.class, "associatedDots");
    /**
     * Typed Integer rather than int because the column may hold NULL, which bindNumberOrNull
     * writes and loadFromCursor reads back as null.
     */
    public static final Property<Integer> doorAjarTiming = new Property<>(LockData.class, "doorAjarTiming");
    /**
     * Typed Boolean for queries, but the table stores it as an INTEGER 0 or 1, as the bind methods
     * show.
     */
    public static final Property<Boolean> zwaveEnabled = new Property<>(LockData.class, "zwaveEnabled");
    public static final Property<String> remoteDevice = new Property<>(LockData.class, "remoteDevice");
    public static final Property<String> p2pInfo = new Property<>(LockData.class, "p2pInfo");

    /**
     * Same order as the columns in getCreationQuery and getCompiledStatementQuery, 19 entries in
     * all.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { LockID, LockName, HouseID, HouseName, serialNumber, type, sku, hostHardwareID, firmware, macAddress, keypadID, doorPositionSensorID, ownerIDs, moduleSerialNumber, associatedDots, doorAjarTiming, zwaveEnabled, remoteDevice, p2pInfo };

    /**
     * The definition is handed to the base adapter, which ties this table to that database.
     */
    public LockData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<LockData> getModelClass() {
        return LockData.class;
    }

    @Override
    public final String getTableName() {
        // Backtick-quoted so the name can be pasted straight into SQL text.
        return "`LockData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Binds the 19 values in INSERT column order; every index is shifted by n, so with n = 0
     * LockID goes to placeholder 1 and p2pInfo to 19.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, LockData lockData, int n) {
        statement.bindStringOrNull(1 + n, lockData.LockID);
        statement.bindStringOrNull(2 + n, lockData.LockName);
        statement.bindStringOrNull(3 + n, lockData.HouseID);
        statement.bindStringOrNull(4 + n, lockData.HouseName);
        statement.bindStringOrNull(5 + n, lockData.serialNumber);
        statement.bindStringOrNull(6 + n, lockData.type);
        statement.bindStringOrNull(7 + n, lockData.sku);
        statement.bindStringOrNull(8 + n, lockData.hostHardwareID);
        statement.bindStringOrNull(9 + n, lockData.firmware);
        statement.bindStringOrNull(10 + n, lockData.macAddress);
        statement.bindStringOrNull(11 + n, lockData.keypadID);
        statement.bindStringOrNull(12 + n, lockData.doorPositionSensorID);
        statement.bindStringOrNull(13 + n, lockData.ownerIDs);
        statement.bindStringOrNull(14 + n, lockData.moduleSerialNumber);
        statement.bindStringOrNull(15 + n, lockData.associatedDots);
        // Writes SQL NULL when doorAjarTiming is null, otherwise its integer value, e.g. 30 binds
        // as 30.
        statement.bindNumberOrNull(16 + n, lockData.doorAjarTiming);
        // A boolean has no SQLite column type, so true is stored as 1 and false as 0.
        statement.bindLong(17 + n, lockData.zwaveEnabled ? 1 : 0);
        statement.bindStringOrNull(18 + n, lockData.remoteDevice);
        statement.bindStringOrNull(19 + n, lockData.p2pInfo);
    }

    /**
     * Binds 20 values for getUpdateStatementQuery: placeholders 1 to 19 are the SET values in
     * column order, and 20 is the WHERE key.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, LockData lockData) {
        statement.bindStringOrNull(1, lockData.LockID);
        statement.bindStringOrNull(2, lockData.LockName);
        statement.bindStringOrNull(3, lockData.HouseID);
        statement.bindStringOrNull(4, lockData.HouseName);
        statement.bindStringOrNull(5, lockData.serialNumber);
        statement.bindStringOrNull(6, lockData.type);
        statement.bindStringOrNull(7, lockData.sku);
        statement.bindStringOrNull(8, lockData.hostHardwareID);
        statement.bindStringOrNull(9, lockData.firmware);
        statement.bindStringOrNull(10, lockData.macAddress);
        statement.bindStringOrNull(11, lockData.keypadID);
        statement.bindStringOrNull(12, lockData.doorPositionSensorID);
        statement.bindStringOrNull(13, lockData.ownerIDs);
        statement.bindStringOrNull(14, lockData.moduleSerialNumber);
        statement.bindStringOrNull(15, lockData.associatedDots);
        statement.bindNumberOrNull(16, lockData.doorAjarTiming);
        statement.bindLong(17, lockData.zwaveEnabled ? 1 : 0);
        statement.bindStringOrNull(18, lockData.remoteDevice);
        statement.bindStringOrNull(19, lockData.p2pInfo);
        // LockID again, for `WHERE LockID=?`; since SET also writes this same value, an update
        // rewrites the row in place and never changes its key.
        statement.bindStringOrNull(20, lockData.LockID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, LockData lockData) {
        // The only placeholder in getDeleteStatementQuery is the key, so one row per LockID is
        // removed.
        statement.bindStringOrNull(1, lockData.LockID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(LockData lockData) {
        // Builds the condition `LockID = <this object's LockID>`, which picks out this model's row
        // by its primary key.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(LockID.eq(lockData.LockID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes this harmless on a database that already has the table, but it also
        // leaves an existing table's columns as they are.
        return "CREATE TABLE IF NOT EXISTS `LockData`(`LockID` TEXT, `LockName` TEXT, `HouseID` TEXT, `HouseName` TEXT, `serialNumber` TEXT, `type` TEXT, `sku` TEXT, `hostHardwareID` TEXT, `firmware` TEXT, `macAddress` TEXT, `keypadID` TEXT, `doorPositionSensorID` TEXT, `ownerIDs` TEXT, `moduleSerialNumber` TEXT, `associatedDots` TEXT, `doorAjarTiming` INTEGER, `zwaveEnabled` INTEGER, `remoteDevice` TEXT, `p2pInfo` TEXT, PRIMARY KEY(`LockID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Nineteen placeholders, one per column, filled by bindToInsertStatement in the same
        // order.
        return "INSERT INTO `LockData`(`LockID`,`LockName`,`HouseID`,`HouseName`,`serialNumber`,`type`,`sku`,`hostHardwareID`,`firmware`,`macAddress`,`keypadID`,`doorPositionSensorID`,`ownerIDs`,`moduleSerialNumber`,`associatedDots`,`doorAjarTiming`,`zwaveEnabled`,`remoteDevice`,`p2pInfo`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Nineteen SET placeholders plus the key in WHERE, matching the 20 binds of
        // bindToUpdateStatement.
        return "UPDATE `LockData` SET `LockID`=?,`LockName`=?,`HouseID`=?,`HouseName`=?,`serialNumber`=?,`type`=?,`sku`=?,`hostHardwareID`=?,`firmware`=?,`macAddress`=?,`keypadID`=?,`doorPositionSensorID`=?,`ownerIDs`=?,`moduleSerialNumber`=?,`associatedDots`=?,`doorAjarTiming`=?,`zwaveEnabled`=?,`remoteDevice`=?,`p2pInfo`=? WHERE `LockID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `LockData` WHERE `LockID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, LockData lockData) {
        // Reads by column name rather than position, so a query with fewer or reordered columns
        // still loads; absent or NULL text columns fall back to the cursor's default.
        lockData.LockID = cursor.getStringOrDefault("LockID");
        lockData.LockName = cursor.getStringOrDefault("LockName");
        lockData.HouseID = cursor.getStringOrDefault("HouseID");
        lockData.HouseName = cursor.getStringOrDefault("HouseName");
        lockData.serialNumber = cursor.getStringOrDefault("serialNumber");
        lockData.type = cursor.getStringOrDefault("type");
        lockData.sku = cursor.getStringOrDefault("sku");
        lockData.hostHardwareID = cursor.getStringOrDefault("hostHardwareID");
        lockData.firmware = cursor.getStringOrDefault("firmware");
        lockData.macAddress = cursor.getStringOrDefault("macAddress");
        lockData.keypadID = cursor.getStringOrDefault("keypadID");
        lockData.doorPositionSensorID = cursor.getStringOrDefault("doorPositionSensorID");
        lockData.ownerIDs = cursor.getStringOrDefault("ownerIDs");
        lockData.moduleSerialNumber = cursor.getStringOrDefault("moduleSerialNumber");
        lockData.associatedDots = cursor.getStringOrDefault("associatedDots");
        // Handled by hand to keep null distinct from 0: a column missing from the cursor (index
        // -1) or holding NULL gives null, and only a real value is read with getInt.
        int doorAjarTimingIndex = cursor.getColumnIndex("doorAjarTiming");
        lockData.doorAjarTiming = doorAjarTimingIndex == -1 || cursor.isNull(doorAjarTimingIndex) ? null : cursor.getInt(doorAjarTimingIndex);
        // Turns the stored 0/1 integer back into the boolean field.
        lockData.zwaveEnabled = cursor.getBooleanOrDefault("zwaveEnabled");
        lockData.remoteDevice = cursor.getStringOrDefault("remoteDevice");
        lockData.p2pInfo = cursor.getStringOrDefault("p2pInfo");
    }

    @Override
    public final LockData newInstance() {
        // Gives the empty object that loadFromCursor then fills from a row.
        return new LockData();
    }
}

