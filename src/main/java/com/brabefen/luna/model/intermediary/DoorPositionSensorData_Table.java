/*
 * Lets DBFlow save, update, delete and load DoorPositionSensorData rows. The Property fields name
 * each column for queries. The bind methods fill the SQL strings' question marks in column order,
 * and loadFromCursor copies a stored row back into the model by column name. doorPositionSensorID
 * is the key in the update's WHERE clause, in the delete and in the primary condition. All seven
 * columns are text, so every value binds as a string or null.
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
 * Maps DoorPositionSensorData to the `DoorPositionSensorData` table, one row per doorPositionSensorID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class DoorPositionSensorData_Table extends ModelAdapter<DoorPositionSensorData> {

    /**
     * Typed column references for building conditions, as getPrimaryConditionClause does with
     * doorPositionSensorID.eq(...).
     */
    public static final Property<String> doorPositionSensorID = new Property<>(DoorPositionSensorData.class, "doorPositionSensorID");
    public static final Property<String> serialNumber = new Property<>(DoorPositionSensorData.class, "serialNumber");
    public static final Property<String> lockID = new Property<>(DoorPositionSensorData.class, "lockID");
    public static final Property<String> houseID = new Property<>(DoorPositionSensorData.class, "houseID");
    public static final Property<String> location = new Property<>(DoorPositionSensorData.class, "location");
    public static final Property<String> firmwareVersion = new Property<>(DoorPositionSensorData.class, "firmwareVersion");
    public static final Property<String> batteryLevel = new Property<>(DoorPositionSensorData.class, "batteryLevel");

    /**
     * The order here matches the columns in the INSERT and UPDATE queries, seven in all.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { doorPositionSensorID, serialNumber, lockID, houseID, location, firmwareVersion, batteryLevel };

    public DoorPositionSensorData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DoorPositionSensorData> getModelClass() {
        return DoorPositionSensorData.class;
    }

    @Override
    public final String getTableName() {
        return "`DoorPositionSensorData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * n moves every index when the statement holds values ahead of this row's. With n = 0, the
     * sensor id fills placeholder 1 and batteryLevel fills placeholder 7.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DoorPositionSensorData doorPositionSensorData, int n) {
        statement.bindStringOrNull(1 + n, doorPositionSensorData.doorPositionSensorID);
        statement.bindStringOrNull(2 + n, doorPositionSensorData.serialNumber);
        statement.bindStringOrNull(3 + n, doorPositionSensorData.lockID);
        statement.bindStringOrNull(4 + n, doorPositionSensorData.houseID);
        statement.bindStringOrNull(5 + n, doorPositionSensorData.location);
        statement.bindStringOrNull(6 + n, doorPositionSensorData.firmwareVersion);
        statement.bindStringOrNull(7 + n, doorPositionSensorData.batteryLevel);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, DoorPositionSensorData doorPositionSensorData) {
        // Placeholders 1 to 7 fill the SET list in column order.
        statement.bindStringOrNull(1, doorPositionSensorData.doorPositionSensorID);
        statement.bindStringOrNull(2, doorPositionSensorData.serialNumber);
        statement.bindStringOrNull(3, doorPositionSensorData.lockID);
        statement.bindStringOrNull(4, doorPositionSensorData.houseID);
        statement.bindStringOrNull(5, doorPositionSensorData.location);
        statement.bindStringOrNull(6, doorPositionSensorData.firmwareVersion);
        statement.bindStringOrNull(7, doorPositionSensorData.batteryLevel);
        // Placeholder 8 is the WHERE clause. Binding the id again here makes the update match the
        // row that has this model's own key.
        statement.bindStringOrNull(8, doorPositionSensorData.doorPositionSensorID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, DoorPositionSensorData doorPositionSensorData) {
        // The delete's only placeholder is the key.
        statement.bindStringOrNull(1, doorPositionSensorData.doorPositionSensorID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(DoorPositionSensorData doorPositionSensorData) {
        OperatorGroup clause = OperatorGroup.clause();
        // This is the condition DBFlow uses to find this model's own row: one equality on the
        // primary key.
        clause.and(doorPositionSensorID.eq(doorPositionSensorData.doorPositionSensorID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table and its rows alone. Every column is TEXT,
        // including the battery level.
        return "CREATE TABLE IF NOT EXISTS `DoorPositionSensorData`(`doorPositionSensorID` TEXT, `serialNumber` TEXT, `lockID` TEXT, `houseID` TEXT, `location` TEXT, `firmwareVersion` TEXT, `batteryLevel` TEXT, PRIMARY KEY(`doorPositionSensorID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The insert's seven placeholders match the seven values that bindToInsertStatement binds.
        return "INSERT INTO `DoorPositionSensorData`(`doorPositionSensorID`,`serialNumber`,`lockID`,`houseID`,`location`,`firmwareVersion`,`batteryLevel`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // The update's eight placeholders are the seven columns followed by the key in the WHERE
        // clause.
        return "UPDATE `DoorPositionSensorData` SET `doorPositionSensorID`=?,`serialNumber`=?,`lockID`=?,`houseID`=?,`location`=?,`firmwareVersion`=?,`batteryLevel`=? WHERE `doorPositionSensorID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DoorPositionSensorData` WHERE `doorPositionSensorID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, DoorPositionSensorData doorPositionSensorData) {
        // Columns are read by name, so their position in the cursor doesn't matter. A missing or
        // null column reads as null.
        doorPositionSensorData.doorPositionSensorID = cursor.getStringOrDefault("doorPositionSensorID");
        doorPositionSensorData.serialNumber = cursor.getStringOrDefault("serialNumber");
        doorPositionSensorData.lockID = cursor.getStringOrDefault("lockID");
        doorPositionSensorData.houseID = cursor.getStringOrDefault("houseID");
        doorPositionSensorData.location = cursor.getStringOrDefault("location");
        doorPositionSensorData.firmwareVersion = cursor.getStringOrDefault("firmwareVersion");
        doorPositionSensorData.batteryLevel = cursor.getStringOrDefault("batteryLevel");
    }

    @Override
    public final DoorPositionSensorData newInstance() {
        // Returns a blank row for loadFromCursor to fill.
        return new DoorPositionSensorData();
    }
}
