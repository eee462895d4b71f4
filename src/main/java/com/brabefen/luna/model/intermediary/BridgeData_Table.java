/*
 * Lets DBFlow save, update, delete and load BridgeData rows. The Property fields name each column
 * for queries. The bind methods fill the question marks of the SQL strings below in column order,
 * and loadFromCursor copies a row back into the model's package-private fields by column name.
 * bridgeID is the key in the update's WHERE clause, in the delete and in the primary condition, so
 * all three find a row the same way.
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
 * Maps BridgeData to the `BridgeData` table, one row per bridgeID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class BridgeData_Table extends ModelAdapter<BridgeData> {

    /**
     * Typed column references for building conditions, as getPrimaryConditionClause does with
     * bridgeID.eq(...).
     */
    public static final Property<String> bridgeID = new Property<>(BridgeData.class, "bridgeID");
    public static final Property<String> name = new Property<>(BridgeData.class, "name");
    public static final Property<String> serialNumber = new Property<>(BridgeData.class, "serialNumber");
    public static final Property<String> model = new Property<>(BridgeData.class, "model");
    public static final Property<Boolean> online = new Property<>(BridgeData.class, "online");
    public static final Property<Boolean> hyperbridgeEnabled = new Property<>(BridgeData.class, "hyperbridgeEnabled");
    public static final Property<String> host = new Property<>(BridgeData.class, "host");
    public static final Property<String> lockIDs = new Property<>(BridgeData.class, "lockIDs");

    /**
     * The order here is the order of the columns in the INSERT and UPDATE queries.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { bridgeID, name, serialNumber, model, online, hyperbridgeEnabled, host, lockIDs };

    public BridgeData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<BridgeData> getModelClass() {
        return BridgeData.class;
    }

    @Override
    public final String getTableName() {
        return "`BridgeData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * n moves every index when the statement holds values ahead of this row's. With n = 0,
     * bridgeID fills placeholder 1 and lockIDs fills placeholder 8.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, BridgeData bridgeData, int n) {
        statement.bindStringOrNull(1 + n, bridgeData.bridgeID);
        statement.bindStringOrNull(2 + n, bridgeData.name);
        statement.bindStringOrNull(3 + n, bridgeData.serialNumber);
        statement.bindStringOrNull(4 + n, bridgeData.model);
        // The two booleans go in as 1 or 0 to suit their INTEGER columns.
        statement.bindLong(5 + n, bridgeData.online ? 1 : 0);
        statement.bindLong(6 + n, bridgeData.hyperbridgeEnabled ? 1 : 0);
        statement.bindStringOrNull(7 + n, bridgeData.host);
        statement.bindStringOrNull(8 + n, bridgeData.lockIDs);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, BridgeData bridgeData) {
        // Placeholders 1 to 8 fill the SET list in the same column order as the insert.
        statement.bindStringOrNull(1, bridgeData.bridgeID);
        statement.bindStringOrNull(2, bridgeData.name);
        statement.bindStringOrNull(3, bridgeData.serialNumber);
        statement.bindStringOrNull(4, bridgeData.model);
        statement.bindLong(5, bridgeData.online ? 1 : 0);
        statement.bindLong(6, bridgeData.hyperbridgeEnabled ? 1 : 0);
        statement.bindStringOrNull(7, bridgeData.host);
        statement.bindStringOrNull(8, bridgeData.lockIDs);
        // Placeholder 9 is the WHERE clause. Binding bridgeID again here makes the update match
        // the row that has this model's own key.
        statement.bindStringOrNull(9, bridgeData.bridgeID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, BridgeData bridgeData) {
        statement.bindStringOrNull(1, bridgeData.bridgeID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(BridgeData bridgeData) {
        // This is the condition DBFlow uses to find this model's own row: one equality on the
        // primary key.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(bridgeID.eq(bridgeData.bridgeID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table and its rows alone. The flags are INTEGER columns
        // because SQLite has no boolean type.
        return "CREATE TABLE IF NOT EXISTS `BridgeData`(`bridgeID` TEXT, `name` TEXT, `serialNumber` TEXT, `model` TEXT, `online` INTEGER, `hyperbridgeEnabled` INTEGER, `host` TEXT, `lockIDs` TEXT, PRIMARY KEY(`bridgeID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `BridgeData`(`bridgeID`,`name`,`serialNumber`,`model`,`online`,`hyperbridgeEnabled`,`host`,`lockIDs`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `BridgeData` SET `bridgeID`=?,`name`=?,`serialNumber`=?,`model`=?,`online`=?,`hyperbridgeEnabled`=?,`host`=?,`lockIDs`=? WHERE `bridgeID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `BridgeData` WHERE `bridgeID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, BridgeData bridgeData) {
        // Columns are read by name, so their position in the cursor doesn't matter. A missing or
        // null column reads as null for a string and false for a boolean.
        bridgeData.bridgeID = cursor.getStringOrDefault("bridgeID");
        bridgeData.name = cursor.getStringOrDefault("name");
        bridgeData.serialNumber = cursor.getStringOrDefault("serialNumber");
        bridgeData.model = cursor.getStringOrDefault("model");
        bridgeData.online = cursor.getBooleanOrDefault("online");
        bridgeData.hyperbridgeEnabled = cursor.getBooleanOrDefault("hyperbridgeEnabled");
        bridgeData.host = cursor.getStringOrDefault("host");
        bridgeData.lockIDs = cursor.getStringOrDefault("lockIDs");
    }

    @Override
    public final BridgeData newInstance() {
        // Returns a blank row for loadFromCursor to fill.
        return new BridgeData();
    }
}

