/*
 * Moves UserLocation rows between SQLite and the model by spreading its two nested objects over
 * plain columns. LocationData goes into latitude and longitude, and EventString into action (the
 * enum constant's name) and actionTarget. bindColumns writes those five columns after the id for
 * both INSERT and UPDATE. loadFromCursor rebuilds the nested objects, leaving either one null when
 * its lead column is NULL.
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
 * Maps UserLocation to the `UserLocation` table, one row per saved event with an id the database
 * gives, as DBFlow's processor would generate it; the place and the event are kept in plain
 * columns.
 */
public final class UserLocation_Table extends ModelAdapter<UserLocation> {

    /**
     * latitude, longitude, action and actionTarget are columns with no field of the same name on
     * UserLocation, so queries on them go through these properties.
     */
    public static final Property<Long> id = new Property<>(UserLocation.class, "id");
    public static final Property<Double> latitude = new Property<>(UserLocation.class, "latitude");
    public static final Property<Double> longitude = new Property<>(UserLocation.class, "longitude");
    public static final Property<String> action = new Property<>(UserLocation.class, "action");
    public static final Property<String> actionTarget = new Property<>(UserLocation.class, "actionTarget");
    public static final Property<String> deviceID = new Property<>(UserLocation.class, "deviceID");

    public static final IProperty[] ALL_COLUMN_PROPERTIES = { id, latitude, longitude, action, actionTarget, deviceID };

    public UserLocation_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<UserLocation> getModelClass() {
        return UserLocation.class;
    }

    @Override
    public final String getTableName() {
        return "`UserLocation`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Fills five slots starting at 1 + n: latitude, longitude, action, actionTarget and deviceID.
     * Callers pass the slot before latitude, so with n = 1 the values land in slots 2 to 6, after
     * the id. A null location binds NULL to both coordinates, and a null event or action binds
     * NULL to action.
     */
    private static void bindColumns(DatabaseStatement statement, UserLocation userLocation, int n) {
        if (userLocation.location == null) {
            statement.bindNull(1 + n);
            statement.bindNull(2 + n);
        } else {
            statement.bindDouble(1 + n, userLocation.location.latitude);
            statement.bindDouble(2 + n, userLocation.location.longitude);
        }
        UserLocation.EventString event = userLocation.actionTaken;
        statement.bindStringOrNull(3 + n, event == null || event.action == null ? null : event.action.name());
        statement.bindStringOrNull(4 + n, event == null ? null : event.target);
        statement.bindStringOrNull(5 + n, userLocation.deviceID);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserLocation userLocation, int n) {
        // A null id lets the database give the next one.
        statement.bindNumberOrNull(1 + n, userLocation.id);
        // Passing 1 + n puts latitude right after the id slot, so with n = 0 the six values fill
        // the INSERT's slots 1 to 6.
        bindColumns(statement, userLocation, 1 + n);
    }

    /**
     * Slots 1 to 6 set every column, id included, and slot 7 is the WHERE id, so the row is found
     * by the id the model already holds.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, UserLocation userLocation) {
        statement.bindNumberOrNull(1, userLocation.id);
        bindColumns(statement, userLocation, 1);
        statement.bindNumberOrNull(7, userLocation.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, UserLocation userLocation) {
        statement.bindNumberOrNull(1, userLocation.id);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(UserLocation userLocation) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(userLocation.id));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the highest
        // row is deleted.
        return "CREATE TABLE IF NOT EXISTS `UserLocation`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `latitude` REAL, `longitude` REAL, `action` TEXT, `actionTarget` TEXT, `deviceID` TEXT)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `UserLocation`(`id`,`latitude`,`longitude`,`action`,`actionTarget`,`deviceID`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `UserLocation` SET `id`=?,`latitude`=?,`longitude`=?,`action`=?,`actionTarget`=?,`deviceID`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `UserLocation` WHERE `id`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, UserLocation userLocation) {
        int idIndex = cursor.getColumnIndex("id");
        // A missing or NULL id column leaves the id null, as for an unsaved row.
        userLocation.id = idIndex < 0 || cursor.isNull(idIndex) ? null : cursor.getLong(idIndex);
        int latitudeIndex = cursor.getColumnIndex("latitude");
        // Only latitude decides whether a place exists; when it is present, a NULL longitude reads
        // as 0.0.
        userLocation.location = latitudeIndex < 0 || cursor.isNull(latitudeIndex) ? null
                : new UserLocation.LocationData(cursor.getDoubleOrDefault("latitude"), cursor.getDoubleOrDefault("longitude"));
        String action = cursor.getStringOrDefault("action");
        // The action is turned back into the enum by name. Renaming or removing a constant makes
        // rows saved with the old name throw IllegalArgumentException here.
        userLocation.actionTaken = action == null ? null
                : new UserLocation.EventString(UserLocation.EventString.Action.valueOf(action), cursor.getStringOrDefault("actionTarget"));
        userLocation.deviceID = cursor.getStringOrDefault("deviceID");
    }

    @Override
    public final UserLocation newInstance() {
        return new UserLocation();
    }
}
