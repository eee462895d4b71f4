/*
 * Maps RuleData objects to rows of the `RuleData` table for DBFlow, keyed by ruleID. The Property
 * fields and ALL_COLUMN_PROPERTIES name the six columns in the order used by the CREATE, INSERT
 * and UPDATE texts, and the bind methods fill those texts' placeholders by that same position.
 * loadFromCursor reads a row back by column name into an object from newInstance.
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
 * Maps RuleData to the `RuleData` table, one row per ruleID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class RuleData_Table extends ModelAdapter<RuleData> {

    /**
     * The primary-key column; the UPDATE, DELETE and primary condition all match on it.
     */
    public static final Property<String> ruleID = new Property<>(RuleData.class, "ruleID");
    public static final Property<String> type = new Property<>(RuleData.class, "type");
    /**
     * Epoch milliseconds, as RuleData takes from the rule's start time with getMillis; stored as
     * an INTEGER.
     */
    public static final Property<Long> startTime = new Property<>(RuleData.class, "startTime");
    public static final Property<Long> endTime = new Property<>(RuleData.class, "endTime");
    /**
     * A comma-joined list of day names, e.g. "MONDAY,FRIDAY"; this adapter stores it as plain text
     * and never splits it.
     */
    public static final Property<String> recurrenceDays = new Property<>(RuleData.class, "recurrenceDays");
    public static final Property<String> timezone = new Property<>(RuleData.class, "timezone");

    /**
     * Six entries, in the same order as the table's columns and the insert placeholders.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { ruleID, type, startTime, endTime, recurrenceDays, timezone };

    public RuleData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<RuleData> getModelClass() {
        return RuleData.class;
    }

    @Override
    public final String getTableName() {
        return "`RuleData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * With n = 0, ruleID binds to placeholder 1 and timezone to 6; every index moves by n.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, RuleData ruleData, int n) {
        statement.bindStringOrNull(1 + n, ruleData.ruleID);
        statement.bindStringOrNull(2 + n, ruleData.type);
        // startTime and endTime are primitive longs, so they are always bound as numbers and never
        // as NULL.
        statement.bindLong(3 + n, ruleData.startTime);
        statement.bindLong(4 + n, ruleData.endTime);
        statement.bindStringOrNull(5 + n, ruleData.recurrenceDays);
        statement.bindStringOrNull(6 + n, ruleData.timezone);
    }

    /**
     * Placeholders 1 to 6 are the SET values and 7 is ruleID for the WHERE, so the key value
     * written equals the key matched.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, RuleData ruleData) {
        statement.bindStringOrNull(1, ruleData.ruleID);
        statement.bindStringOrNull(2, ruleData.type);
        statement.bindLong(3, ruleData.startTime);
        statement.bindLong(4, ruleData.endTime);
        statement.bindStringOrNull(5, ruleData.recurrenceDays);
        statement.bindStringOrNull(6, ruleData.timezone);
        statement.bindStringOrNull(7, ruleData.ruleID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, RuleData ruleData) {
        statement.bindStringOrNull(1, ruleData.ruleID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(RuleData ruleData) {
        // The condition `ruleID = <this object's ruleID>`, which picks this model's row.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(ruleID.eq(ruleData.ruleID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table, and its columns, untouched.
        return "CREATE TABLE IF NOT EXISTS `RuleData`(`ruleID` TEXT, `type` TEXT, `startTime` INTEGER, `endTime` INTEGER, `recurrenceDays` TEXT, `timezone` TEXT, PRIMARY KEY(`ruleID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `RuleData`(`ruleID`,`type`,`startTime`,`endTime`,`recurrenceDays`,`timezone`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `RuleData` SET `ruleID`=?,`type`=?,`startTime`=?,`endTime`=?,`recurrenceDays`=?,`timezone`=? WHERE `ruleID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `RuleData` WHERE `ruleID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, RuleData ruleData) {
        ruleData.ruleID = cursor.getStringOrDefault("ruleID");
        ruleData.type = cursor.getStringOrDefault("type");
        // The fields are primitive longs, so a missing or NULL column cannot come back as null and
        // gets the cursor's numeric default instead.
        ruleData.startTime = cursor.getLongOrDefault("startTime");
        ruleData.endTime = cursor.getLongOrDefault("endTime");
        ruleData.recurrenceDays = cursor.getStringOrDefault("recurrenceDays");
        ruleData.timezone = cursor.getStringOrDefault("timezone");
    }

    @Override
    public final RuleData newInstance() {
        // The empty object that loadFromCursor then fills.
        return new RuleData();
    }
}

