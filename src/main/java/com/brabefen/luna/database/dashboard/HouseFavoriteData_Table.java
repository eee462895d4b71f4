/*
 * Maps HouseFavoriteData objects to and from the HouseFavoriteData SQLite table for DBFlow. The
 * two static properties build the where clauses that FavoriteRepository queries and deletes with.
 * The SQL strings define the table and its insert, update and delete statements, and the bind
 * methods fill those placeholders from a model's two fields in the same column order. Together
 * houseID and favoriteID form the primary key, so a house holds each favourite id once.
 */
package com.brabefen.luna.database.dashboard;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps HouseFavoriteData to the `HouseFavoriteData` table, one row per favourite of a house, as
 * DBFlow's processor would generate it from the model's columns.
 */
public final class HouseFavoriteData_Table extends ModelAdapter<HouseFavoriteData> {

    /**
     * Used in conditions such as houseID.eq(id); the names must match the column names in the SQL
     * strings below.
     */
    public static final Property<String> houseID = new Property<>(HouseFavoriteData.class, "houseID");
    public static final Property<String> favoriteID = new Property<>(HouseFavoriteData.class, "favoriteID");

    /**
     * Same order as the columns of the insert statement.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { houseID, favoriteID };

    public HouseFavoriteData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<HouseFavoriteData> getModelClass() {
        return HouseFavoriteData.class;
    }

    @Override
    public final String getTableName() {
        return "`HouseFavoriteData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * The offset n shifts both placeholders: with n = 0, houseID fills the first ? and favoriteID
     * the second.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, HouseFavoriteData houseFavoriteData, int n) {
        statement.bindStringOrNull(1 + n, houseFavoriteData.houseID);
        statement.bindStringOrNull(2 + n, houseFavoriteData.favoriteID);
    }

    /**
     * Placeholders 1 and 2 are the SET values and 3 and 4 the WHERE key; both pairs come from the
     * same object, so an update rewrites the row under its own key.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, HouseFavoriteData houseFavoriteData) {
        statement.bindStringOrNull(1, houseFavoriteData.houseID);
        statement.bindStringOrNull(2, houseFavoriteData.favoriteID);
        statement.bindStringOrNull(3, houseFavoriteData.houseID);
        statement.bindStringOrNull(4, houseFavoriteData.favoriteID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, HouseFavoriteData houseFavoriteData) {
        statement.bindStringOrNull(1, houseFavoriteData.houseID);
        statement.bindStringOrNull(2, houseFavoriteData.favoriteID);
    }

    /**
     * Both key columns are required, so a row matches only when the house and the favourite id are
     * both equal.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(HouseFavoriteData houseFavoriteData) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(houseID.eq(houseFavoriteData.houseID));
        clause.and(favoriteID.eq(houseFavoriteData.favoriteID));
        return clause;
    }

    /**
     * Both columns are TEXT and form the key together, so one house can have many favourites and
     * one favourite id can appear under many houses.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `HouseFavoriteData`(`houseID` TEXT, `favoriteID` TEXT, PRIMARY KEY(`houseID`, `favoriteID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `HouseFavoriteData`(`houseID`,`favoriteID`) VALUES (?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `HouseFavoriteData` SET `houseID`=?,`favoriteID`=? WHERE `houseID`=? AND `favoriteID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `HouseFavoriteData` WHERE `houseID`=? AND `favoriteID`=?";
    }

    /**
     * Columns are read by name, each through the cursor's default when it has no value.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, HouseFavoriteData houseFavoriteData) {
        houseFavoriteData.houseID = cursor.getStringOrDefault("houseID");
        houseFavoriteData.favoriteID = cursor.getStringOrDefault("favoriteID");
    }

    /**
     * The empty instance that loadFromCursor then fills.
     */
    @Override
    public final HouseFavoriteData newInstance() {
        return new HouseFavoriteData();
    }
}
