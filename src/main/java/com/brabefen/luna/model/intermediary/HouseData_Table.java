/*
 * Maps each HouseData object to one row of the `HouseData` table and back, storing its six fields
 * as TEXT columns keyed by houseID. The bind methods fill the placeholders of the INSERT, UPDATE
 * and DELETE strings in their column order. loadFromCursor reads the columns back by name into an
 * instance from newInstance.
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
 * Maps HouseData to the `HouseData` table, one row per houseID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class HouseData_Table extends ModelAdapter<HouseData> {

    public static final Property<String> houseID = new Property<>(HouseData.class, "houseID");
    public static final Property<String> name = new Property<>(HouseData.class, "name");
    public static final Property<String> imageUrl = new Property<>(HouseData.class, "imageUrl");
    public static final Property<String> imageEtag = new Property<>(HouseData.class, "imageEtag");
    public static final Property<String> favoriteLockId = new Property<>(HouseData.class, "favoriteLockId");
    public static final Property<String> ownerIDs = new Property<>(HouseData.class, "ownerIDs");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = { houseID, name, imageUrl, imageEtag, favoriteLockId, ownerIDs };

    public HouseData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<HouseData> getModelClass() {
        return HouseData.class;
    }

    @Override
    public final String getTableName() {
        return "`HouseData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * With n = 0, the six fields fill placeholders 1 to 6 of getCompiledStatementQuery. A nonzero
     * n shifts all six by the same amount.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, HouseData houseData, int n) {
        statement.bindStringOrNull(1 + n, houseData.houseID);
        statement.bindStringOrNull(2 + n, houseData.name);
        statement.bindStringOrNull(3 + n, houseData.imageUrl);
        statement.bindStringOrNull(4 + n, houseData.imageEtag);
        statement.bindStringOrNull(5 + n, houseData.favoriteLockId);
        // ownerIDs is the comma-joined owner id string built by HouseData, or null when the house
        // had no owners. It is stored as a single TEXT value.
        statement.bindStringOrNull(6 + n, houseData.ownerIDs);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, HouseData houseData) {
        statement.bindStringOrNull(1, houseData.houseID);
        statement.bindStringOrNull(2, houseData.name);
        statement.bindStringOrNull(3, houseData.imageUrl);
        statement.bindStringOrNull(4, houseData.imageEtag);
        statement.bindStringOrNull(5, houseData.favoriteLockId);
        statement.bindStringOrNull(6, houseData.ownerIDs);
        // Index 7 is the WHERE key, so the row written is the one whose houseID equals the
        // object's current id.
        statement.bindStringOrNull(7, houseData.houseID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, HouseData houseData) {
        statement.bindStringOrNull(1, houseData.houseID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(HouseData houseData) {
        OperatorGroup clause = OperatorGroup.clause();
        // Uses the same key as the WHERE clauses of the UPDATE and DELETE strings, so a lookup
        // finds the row those statements would change.
        clause.and(houseID.eq(houseData.houseID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table as it is, so a column added here does not appear
        // in a table that already exists.
        return "CREATE TABLE IF NOT EXISTS `HouseData`(`houseID` TEXT, `name` TEXT, `imageUrl` TEXT, `imageEtag` TEXT, `favoriteLockId` TEXT, `ownerIDs` TEXT, PRIMARY KEY(`houseID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `HouseData`(`houseID`,`name`,`imageUrl`,`imageEtag`,`favoriteLockId`,`ownerIDs`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `HouseData` SET `houseID`=?,`name`=?,`imageUrl`=?,`imageEtag`=?,`favoriteLockId`=?,`ownerIDs`=? WHERE `houseID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `HouseData` WHERE `houseID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, HouseData houseData) {
        houseData.houseID = cursor.getStringOrDefault("houseID");
        houseData.name = cursor.getStringOrDefault("name");
        houseData.imageUrl = cursor.getStringOrDefault("imageUrl");
        houseData.imageEtag = cursor.getStringOrDefault("imageEtag");
        houseData.favoriteLockId = cursor.getStringOrDefault("favoriteLockId");
        // The column is read by name. A cursor that lacks this column or holds NULL in it leaves
        // ownerIDs null, which HouseData.getOwnerIDs turns into an empty list.
        houseData.ownerIDs = cursor.getStringOrDefault("ownerIDs");
    }

    @Override
    public final HouseData newInstance() {
        return new HouseData();
    }
}

