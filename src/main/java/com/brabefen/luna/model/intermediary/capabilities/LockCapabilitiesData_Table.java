/*
 * Maps LockCapabilitiesData objects to a SQLite table of four text columns, with id as the primary
 * key, through DBFlow's ModelAdapter. The insert, update and delete bind methods fill the
 * placeholders of the SQL strings returned by the query getters, in the column order of
 * ALL_COLUMN_PROPERTIES. loadFromCursor copies a row into a model created by newInstance. The
 * update binding reuses the insert binding for its SET values, then binds the id once more for the
 * WHERE clause.
 */
package com.brabefen.luna.model.intermediary.capabilities;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/** Maps LockCapabilitiesData to the `LockCapabilitiesData` table, one row per lock id. */
public final class LockCapabilitiesData_Table extends ModelAdapter<LockCapabilitiesData> {

    /**
     * The primary key column; LockID_LockID below is this same Property object, so a condition
     * built on either name compares this column.
     */
    public static final Property<String> id = new Property<>(LockCapabilitiesData.class, "id");
    /** The lock's id, under the name the queries by lock use. */
    public static final Property<String> LockID_LockID = id;
    public static final Property<String> udID = new Property<>(LockCapabilitiesData.class, "udID");
    public static final Property<String> serialID = new Property<>(LockCapabilitiesData.class, "serialID");
    public static final Property<String> capabilities = new Property<>(LockCapabilitiesData.class, "capabilities");

    /**
     * The order is id, udID, serialID, capabilities, the same as in the create, insert and update
     * statements, whose placeholder positions the bind methods rely on.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, udID, serialID, capabilities};

    public LockCapabilitiesData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<LockCapabilitiesData> getModelClass() {
        return LockCapabilitiesData.class;
    }

    @Override
    public final String getTableName() {
        return "`LockCapabilitiesData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, LockCapabilitiesData model, int n) {
        // n shifts every index, so the four values can follow n earlier placeholders; with n = 0
        // they fill positions 1 to 4 of the insert statement.
        statement.bindStringOrNull(1 + n, model.id);
        statement.bindStringOrNull(2 + n, model.udID);
        statement.bindStringOrNull(3 + n, model.serialID);
        statement.bindStringOrNull(4 + n, model.capabilities);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, LockCapabilitiesData model) {
        bindToInsertStatement(statement, model, 0);
        // Position 5 is the WHERE `id`=? that follows the four SET placeholders, so the row is
        // matched by the same id that is also written into it.
        statement.bindStringOrNull(5, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, LockCapabilitiesData model) {
        // The only placeholder of the delete query.
        statement.bindStringOrNull(1, model.id);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(LockCapabilitiesData model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }

    @Override
    public final Property getProperty(String s) {
        // Names are compared in backtick-quoted form, so "id" and "`id`" reach the same case; any
        // name outside the four columns throws.
        switch (QueryBuilder.quoteIfNeeded(s)) {
            case "`id`":
                return id;
            case "`udID`":
                return udID;
            case "`serialID`":
                return serialID;
            case "`capabilities`":
                return capabilities;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes a repeated creation leave an existing table as it is.
        return "CREATE TABLE IF NOT EXISTS `LockCapabilitiesData`(`id` TEXT, `udID` TEXT, `serialID` TEXT, `capabilities` TEXT, PRIMARY KEY(`id`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `LockCapabilitiesData`(`id`,`udID`,`serialID`,`capabilities`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `LockCapabilitiesData` SET `id`=?,`udID`=?,`serialID`=?,`capabilities`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `LockCapabilitiesData` WHERE `id`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, LockCapabilitiesData model) {
        // Columns are read by name, so the order of the cursor's columns does not matter.
        model.id = cursor.getStringOrDefault("id");
        model.udID = cursor.getStringOrDefault("udID");
        model.serialID = cursor.getStringOrDefault("serialID");
        model.capabilities = cursor.getStringOrDefault("capabilities");
    }

    @Override
    public final LockCapabilitiesData newInstance() {
        return new LockCapabilitiesData();
    }
}
