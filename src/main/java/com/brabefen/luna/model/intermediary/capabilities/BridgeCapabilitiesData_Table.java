/*
 * Maps BridgeCapabilitiesData objects to rows of the two-column `BridgeCapabilitiesData` table for
 * DBFlow, keyed by serialNumber. Both Property fields appear in ALL_COLUMN_PROPERTIES in table
 * order, and the bind methods fill the INSERT, UPDATE and DELETE placeholders by that order.
 * loadFromCursor reads a row back by column name into an object from newInstance.
 */
package com.brabefen.luna.model.intermediary.capabilities;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps BridgeCapabilitiesData to the `BridgeCapabilitiesData` table, one row per serialNumber, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class BridgeCapabilitiesData_Table extends ModelAdapter<BridgeCapabilitiesData> {

    /**
     * The primary-key column matched by the UPDATE, the DELETE and the primary condition.
     */
    public static final Property<String> serialNumber = new Property<>(BridgeCapabilitiesData.class, "serialNumber");
    /**
     * The capabilities text is stored whole in one TEXT column; this adapter never parses it.
     */
    public static final Property<String> capabilities = new Property<>(BridgeCapabilitiesData.class, "capabilities");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = { serialNumber, capabilities };

    public BridgeCapabilitiesData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<BridgeCapabilitiesData> getModelClass() {
        return BridgeCapabilitiesData.class;
    }

    @Override
    public final String getTableName() {
        return "`BridgeCapabilitiesData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * With n = 0, serialNumber goes to placeholder 1 and capabilities to 2.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, BridgeCapabilitiesData bridgeCapabilitiesData, int n) {
        statement.bindStringOrNull(1 + n, bridgeCapabilitiesData.serialNumber);
        statement.bindStringOrNull(2 + n, bridgeCapabilitiesData.capabilities);
    }

    /**
     * Placeholder 3 repeats serialNumber for the WHERE, so the row matched is the one whose key is
     * also written in SET.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, BridgeCapabilitiesData bridgeCapabilitiesData) {
        statement.bindStringOrNull(1, bridgeCapabilitiesData.serialNumber);
        statement.bindStringOrNull(2, bridgeCapabilitiesData.capabilities);
        statement.bindStringOrNull(3, bridgeCapabilitiesData.serialNumber);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, BridgeCapabilitiesData bridgeCapabilitiesData) {
        statement.bindStringOrNull(1, bridgeCapabilitiesData.serialNumber);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(BridgeCapabilitiesData bridgeCapabilitiesData) {
        // The condition `serialNumber = <this object's serialNumber>`.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(serialNumber.eq(bridgeCapabilitiesData.serialNumber));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table as it is.
        return "CREATE TABLE IF NOT EXISTS `BridgeCapabilitiesData`(`serialNumber` TEXT, `capabilities` TEXT, PRIMARY KEY(`serialNumber`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `BridgeCapabilitiesData`(`serialNumber`,`capabilities`) VALUES (?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `BridgeCapabilitiesData` SET `serialNumber`=?,`capabilities`=? WHERE `serialNumber`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `BridgeCapabilitiesData` WHERE `serialNumber`=?";
    }

    /**
     * A missing or NULL column falls back to the cursor's default rather than failing.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, BridgeCapabilitiesData bridgeCapabilitiesData) {
        bridgeCapabilitiesData.serialNumber = cursor.getStringOrDefault("serialNumber");
        bridgeCapabilitiesData.capabilities = cursor.getStringOrDefault("capabilities");
    }

    @Override
    public final BridgeCapabilitiesData newInstance() {
        return new BridgeCapabilitiesData();
    }
}
