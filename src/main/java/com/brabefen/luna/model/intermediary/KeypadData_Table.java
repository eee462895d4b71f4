/*
 * Maps each KeypadData object to one row of the `KeypadData` table and back, with the keypad id as
 * primary key plus its serial number and the id of its lock, all stored as TEXT. The three-column
 * order of the INSERT string sets the index order of bindToInsertStatement, and UPDATE and DELETE
 * find the row by keypadID.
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
 * Maps KeypadData to the `KeypadData` table, one row per keypadID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class KeypadData_Table extends ModelAdapter<KeypadData> {

    public static final Property<String> keypadID = new Property<>(KeypadData.class, "keypadID");
    public static final Property<String> serialNumber = new Property<>(KeypadData.class, "serialNumber");
    /**
     * Holds the lock id that KeypadData copies from Keypad.getLockID.
     */
    public static final Property<String> lockID = new Property<>(KeypadData.class, "lockID");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = { keypadID, serialNumber, lockID };

    public KeypadData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<KeypadData> getModelClass() {
        return KeypadData.class;
    }

    @Override
    public final String getTableName() {
        return "`KeypadData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * n offsets all three indexes. With n = 0, keypadID, serialNumber and lockID fill placeholders
     * 1, 2 and 3.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, KeypadData keypadData, int n) {
        statement.bindStringOrNull(1 + n, keypadData.keypadID);
        statement.bindStringOrNull(2 + n, keypadData.serialNumber);
        statement.bindStringOrNull(3 + n, keypadData.lockID);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, KeypadData keypadData) {
        statement.bindStringOrNull(1, keypadData.keypadID);
        statement.bindStringOrNull(2, keypadData.serialNumber);
        statement.bindStringOrNull(3, keypadData.lockID);
        // The fourth placeholder is the WHERE key of getUpdateStatementQuery; the first three are
        // the SET values in column order.
        statement.bindStringOrNull(4, keypadData.keypadID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, KeypadData keypadData) {
        statement.bindStringOrNull(1, keypadData.keypadID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(KeypadData keypadData) {
        OperatorGroup clause = OperatorGroup.clause();
        // Identifies the row by keypadID alone, matching the WHERE clauses of the UPDATE and
        // DELETE strings.
        clause.and(keypadID.eq(keypadData.keypadID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // lockID is a plain TEXT column with no REFERENCES clause, so the database does not
        // require a keypad row to name a lock that has a LockData row.
        return "CREATE TABLE IF NOT EXISTS `KeypadData`(`keypadID` TEXT, `serialNumber` TEXT, `lockID` TEXT, PRIMARY KEY(`keypadID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `KeypadData`(`keypadID`,`serialNumber`,`lockID`) VALUES (?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `KeypadData` SET `keypadID`=?,`serialNumber`=?,`lockID`=? WHERE `keypadID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `KeypadData` WHERE `keypadID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, KeypadData keypadData) {
        // Each field is read by column name and overwritten. It becomes null when the cursor lacks
        // the column or holds NULL.
        keypadData.keypadID = cursor.getStringOrDefault("keypadID");
        keypadData.serialNumber = cursor.getStringOrDefault("serialNumber");
        keypadData.lockID = cursor.getStringOrDefault("lockID");
    }

    @Override
    public final KeypadData newInstance() {
        // Supplies the empty object for loadFromCursor to fill, which needs KeypadData's
        // no-argument constructor.
        return new KeypadData();
    }
}
