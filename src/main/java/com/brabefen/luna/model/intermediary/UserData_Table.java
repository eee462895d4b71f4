/*
 * Maps UserData objects to rows of the `UserData` table for DBFlow, keyed by userID. The Property
 * fields name the nine columns for queries built elsewhere, as UserData.fromDB does with userID,
 * and ALL_COLUMN_PROPERTIES keeps them in table order. The bind methods fill the placeholders of
 * the INSERT, UPDATE and DELETE texts by that order, and loadFromCursor reads a row back by column
 * name into an object from newInstance.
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
 * Maps UserData to the `UserData` table, one row per userID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class UserData_Table extends ModelAdapter<UserData> {

    /**
     * The primary-key column, and the property UserData.fromDB compares against to fetch a single
     * row.
     */
    public static final Property<String> userID = new Property<>(UserData.class, "userID");
    public static final Property<String> firstName = new Property<>(UserData.class, "firstName");
    public static final Property<String> lastName = new Property<>(UserData.class, "lastName");
    public static final Property<String> email = new Property<>(UserData.class, "email");
    public static final Property<String> phone = new Property<>(UserData.class, "phone");
    /**
     * Holds entries of the form lockID=access joined by commas, built by UserData; the adapter
     * treats it as opaque text.
     */
    public static final Property<String> lockAccess = new Property<>(UserData.class, "lockAccess");
    /**
     * Holds lockID=ruleIDs entries, where the rule ids are joined by ';', e.g. "L1=r1;r2,L2=r3"
     * after rules r1 and r2 are set on L1 and r3 on L2.
     */
    public static final Property<String> lockRules = new Property<>(UserData.class, "lockRules");
    /**
     * Same id=ruleIDs format as lockRules, keyed by window actuator system id.
     */
    public static final Property<String> windowActuatorRules = new Property<>(UserData.class, "windowActuatorRules");
    public static final Property<String> region = new Property<>(UserData.class, "region");

    /**
     * Nine entries, in the same order as the table's columns and the insert placeholders.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { userID, firstName, lastName, email, phone, lockAccess, lockRules, windowActuatorRules, region };

    public UserData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<UserData> getModelClass() {
        return UserData.class;
    }

    @Override
    public final String getTableName() {
        return "`UserData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Binds all nine fields at positions 1 + n to 9 + n; a null field, such as lockAccess on a
     * UserData built without locks, is written as SQL NULL.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserData userData, int n) {
        statement.bindStringOrNull(1 + n, userData.userID);
        statement.bindStringOrNull(2 + n, userData.firstName);
        statement.bindStringOrNull(3 + n, userData.lastName);
        statement.bindStringOrNull(4 + n, userData.email);
        statement.bindStringOrNull(5 + n, userData.phone);
        statement.bindStringOrNull(6 + n, userData.lockAccess);
        statement.bindStringOrNull(7 + n, userData.lockRules);
        statement.bindStringOrNull(8 + n, userData.windowActuatorRules);
        statement.bindStringOrNull(9 + n, userData.region);
    }

    /**
     * Placeholders 1 to 9 are the SET values and 10 is userID for the WHERE, so an update rewrites
     * the row found by the same key.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, UserData userData) {
        statement.bindStringOrNull(1, userData.userID);
        statement.bindStringOrNull(2, userData.firstName);
        statement.bindStringOrNull(3, userData.lastName);
        statement.bindStringOrNull(4, userData.email);
        statement.bindStringOrNull(5, userData.phone);
        statement.bindStringOrNull(6, userData.lockAccess);
        statement.bindStringOrNull(7, userData.lockRules);
        statement.bindStringOrNull(8, userData.windowActuatorRules);
        statement.bindStringOrNull(9, userData.region);
        statement.bindStringOrNull(10, userData.userID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, UserData userData) {
        statement.bindStringOrNull(1, userData.userID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(UserData userData) {
        // The condition `userID = <this object's userID>`, which selects this model's single row.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(userID.eq(userData.userID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // Every column is TEXT, including the encoded access and rule columns; IF NOT EXISTS
        // leaves an existing table unchanged.
        return "CREATE TABLE IF NOT EXISTS `UserData`(`userID` TEXT, `firstName` TEXT, `lastName` TEXT, `email` TEXT, `phone` TEXT, `lockAccess` TEXT, `lockRules` TEXT, `windowActuatorRules` TEXT, `region` TEXT, PRIMARY KEY(`userID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `UserData`(`userID`,`firstName`,`lastName`,`email`,`phone`,`lockAccess`,`lockRules`,`windowActuatorRules`,`region`) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `UserData` SET `userID`=?,`firstName`=?,`lastName`=?,`email`=?,`phone`=?,`lockAccess`=?,`lockRules`=?,`windowActuatorRules`=?,`region`=? WHERE `userID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `UserData` WHERE `userID`=?";
    }

    /**
     * Reads each column by name; the encoded strings come back exactly as they were stored, and
     * absent or NULL columns take the cursor's default.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, UserData userData) {
        userData.userID = cursor.getStringOrDefault("userID");
        userData.firstName = cursor.getStringOrDefault("firstName");
        userData.lastName = cursor.getStringOrDefault("lastName");
        userData.email = cursor.getStringOrDefault("email");
        userData.phone = cursor.getStringOrDefault("phone");
        userData.lockAccess = cursor.getStringOrDefault("lockAccess");
        userData.lockRules = cursor.getStringOrDefault("lockRules");
        userData.windowActuatorRules = cursor.getStringOrDefault("windowActuatorRules");
        userData.region = cursor.getStringOrDefault("region");
    }

    @Override
    public final UserData newInstance() {
        // The empty object that loadFromCursor fills, and what fromDB's single-row query hands
        // back once it has been loaded.
        return new UserData();
    }
}

