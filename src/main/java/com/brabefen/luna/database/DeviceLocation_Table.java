/*
 * Moves DeviceLocation rows between the model's package-private fields and SQLite for DBFlow. The
 * static properties name the columns for queries, such as the deviceID and autoUnlockEnabled
 * filters in DeviceLocation and the houseID delete in DatabaseSyncUtility. The bind methods fill
 * the `?` slots of the SQL strings below in column order, and loadFromCursor reads a row back into
 * an instance from newInstance. The column order in ALL_COLUMN_PROPERTIES, the queries and the
 * bind methods must stay in step.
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
 * Maps DeviceLocation to the `DeviceLocation` table, one row per deviceID, as DBFlow's processor
 * would generate it from the model's columns; flags are stored as INTEGER 1 or 0.
 */
public final class DeviceLocation_Table extends ModelAdapter<DeviceLocation> {

    /**
     * Each property's name must equal its column name in the SQL below, because conditions such as
     * deviceID.eq(id) are written with it.
     */
    public static final Property<String> deviceID = new Property<>(DeviceLocation.class, "deviceID");
    public static final Property<String> houseID = new Property<>(DeviceLocation.class, "houseID");
    public static final Property<Double> latitude = new Property<>(DeviceLocation.class, "latitude");
    public static final Property<Double> longitude = new Property<>(DeviceLocation.class, "longitude");
    public static final Property<Boolean> autoUnlockEnabled = new Property<>(DeviceLocation.class, "autoUnlockEnabled");
    public static final Property<Boolean> statusNotificationsEnabled = new Property<>(DeviceLocation.class, "statusNotificationsEnabled");
    public static final Property<String> previousAction = new Property<>(DeviceLocation.class, "previousAction");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = {
            deviceID, houseID, latitude, longitude, autoUnlockEnabled, statusNotificationsEnabled, previousAction
    };

    public DeviceLocation_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DeviceLocation> getModelClass() {
        return DeviceLocation.class;
    }

    @Override
    public final String getTableName() {
        return "`DeviceLocation`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * The offset n shifts every slot, so these seven values can follow other arguments in one
     * statement. With n = 0 they take slots 1 to 7 of the INSERT, in the order its column list
     * names them.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DeviceLocation location, int n) {
        statement.bindStringOrNull(1 + n, location.deviceID);
        statement.bindStringOrNull(2 + n, location.houseID);
        statement.bindDouble(3 + n, location.latitude);
        statement.bindDouble(4 + n, location.longitude);
        statement.bindLong(5 + n, location.autoUnlockEnabled ? 1 : 0);
        statement.bindLong(6 + n, location.statusNotificationsEnabled ? 1 : 0);
        statement.bindStringOrNull(7 + n, location.previousAction);
    }

    /**
     * The UPDATE sets all seven columns, deviceID included, in slots 1 to 7, and its WHERE takes
     * slot 8. The row is therefore found by the deviceID the model holds now, and a changed
     * deviceID in the model matches no row.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, DeviceLocation location) {
        bindToInsertStatement(statement, location, 0);
        statement.bindStringOrNull(8, location.deviceID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, DeviceLocation location) {
        statement.bindStringOrNull(1, location.deviceID);
    }

    /**
     * A row is told apart by deviceID alone, matching the table's primary key.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(DeviceLocation location) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(deviceID.eq(location.deviceID));
        return clause;
    }

    /**
     * IF NOT EXISTS lets the statement run on a database that already has the table. PRIMARY
     * KEY(`deviceID`) keeps one row per device.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `DeviceLocation`(`deviceID` TEXT, `houseID` TEXT, `latitude` REAL, "
                + "`longitude` REAL, `autoUnlockEnabled` INTEGER, `statusNotificationsEnabled` INTEGER, "
                + "`previousAction` TEXT, PRIMARY KEY(`deviceID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `DeviceLocation`(`deviceID`,`houseID`,`latitude`,`longitude`,`autoUnlockEnabled`,"
                + "`statusNotificationsEnabled`,`previousAction`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `DeviceLocation` SET `deviceID`=?,`houseID`=?,`latitude`=?,`longitude`=?,`autoUnlockEnabled`=?,"
                + "`statusNotificationsEnabled`=?,`previousAction`=? WHERE `deviceID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DeviceLocation` WHERE `deviceID`=?";
    }

    /**
     * Columns are read by name, so their order in the cursor does not matter. A missing or NULL
     * column gives DBFlow's default: null for text, 0.0 for the coordinates and false for the
     * flags.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, DeviceLocation location) {
        location.deviceID = cursor.getStringOrDefault("deviceID");
        location.houseID = cursor.getStringOrDefault("houseID");
        location.latitude = cursor.getDoubleOrDefault("latitude");
        location.longitude = cursor.getDoubleOrDefault("longitude");
        location.autoUnlockEnabled = cursor.getBooleanOrDefault("autoUnlockEnabled");
        location.statusNotificationsEnabled = cursor.getBooleanOrDefault("statusNotificationsEnabled");
        location.previousAction = cursor.getStringOrDefault("previousAction");
    }

    @Override
    public final DeviceLocation newInstance() {
        return new DeviceLocation();
    }
}
