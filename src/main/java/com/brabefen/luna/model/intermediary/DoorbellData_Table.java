/*
 * Maps each DoorbellData object to one row of the `DoorbellData` table and back, storing every
 * field as a TEXT column keyed by doorbellID. The static Property fields name the columns for
 * building queries, and ALL_COLUMN_PROPERTIES lists them in the same order as the SQL strings
 * below. The bind methods fill the placeholders of the INSERT, UPDATE and DELETE strings, so their
 * index order must track those strings exactly. loadFromCursor reads the columns back by name into
 * an instance from newInstance. getPrimaryConditionClause and the UPDATE and DELETE WHERE clauses
 * all identify a row by doorbellID alone.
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
 * Maps DoorbellData to the `DoorbellData` table, one row per doorbellID, as DBFlow's processor would generate it
 * from the model's columns.
 */
public final class DoorbellData_Table extends ModelAdapter<DoorbellData> {

    /**
     * Typed column references for building queries against this table. Each name must equal the
     * column name used in the SQL strings and in loadFromCursor, or a query built from it names a
     * column that does not exist.
     */
    public static final Property<String> doorbellID = new Property<>(DoorbellData.class, "doorbellID");
    public static final Property<String> houseID = new Property<>(DoorbellData.class, "houseID");
    public static final Property<String> houseName = new Property<>(DoorbellData.class, "houseName");
    public static final Property<String> locationName = new Property<>(DoorbellData.class, "locationName");
    public static final Property<String> serialNumber = new Property<>(DoorbellData.class, "serialNumber");
    public static final Property<String> firmwareVersion = new Property<>(DoorbellData.class, "firmwareVersion");
    public static final Property<String> bridgeID = new Property<>(DoorbellData.class, "bridgeID");
    public static final Property<String> name = new Property<>(DoorbellData.class, "name");
    public static final Property<String> lockID = new Property<>(DoorbellData.class, "lockID");
    public static final Property<String> pubsubChannel = new Property<>(DoorbellData.class, "pubsubChannel");
    public static final Property<String> pubsubProtocol = new Property<>(DoorbellData.class, "pubsubProtocol");
    public static final Property<String> pubsubURL = new Property<>(DoorbellData.class, "pubsubURL");
    public static final Property<String> userIDs = new Property<>(DoorbellData.class, "userIDs");
    public static final Property<String> inviteIDs = new Property<>(DoorbellData.class, "inviteIDs");
    public static final Property<String> settings = new Property<>(DoorbellData.class, "settings");
    public static final Property<String> unsupportedSettings = new Property<>(DoorbellData.class, "unsupportedSettings");
    public static final Property<String> telemetry = new Property<>(DoorbellData.class, "telemetry");
    public static final Property<String> recentImageURL = new Property<>(DoorbellData.class, "recentImageURL");
    public static final Property<String> recentImageTimestamp = new Property<>(DoorbellData.class, "recentImageTimestamp");
    public static final Property<String> kinesisChannelARN = new Property<>(DoorbellData.class, "kinesisChannelARN");
    public static final Property<String> status = new Property<>(DoorbellData.class, "status");
    public static final Property<String> contentToken = new Property<>(DoorbellData.class, "contentToken");

    /**
     * Holds the same 22 columns in the same order as the CREATE and INSERT column lists. A column
     * added to the table must also be added here, in the bind methods and in loadFromCursor.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { doorbellID, houseID, houseName, locationName, serialNumber, firmwareVersion, bridgeID, name, lockID, pubsubChannel, pubsubProtocol, pubsubURL, userIDs, inviteIDs, settings, unsupportedSettings, telemetry, recentImageURL, recentImageTimestamp, kinesisChannelARN, status, contentToken };

    public DoorbellData_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DoorbellData> getModelClass() {
        return DoorbellData.class;
    }

    @Override
    public final String getTableName() {
        // The back quotes make the name an exact SQL identifier.
        return "`DoorbellData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Binds the 22 fields in the column order of getCompiledStatementQuery, and n shifts every
     * index. With n = 0, doorbellID goes to placeholder 1 and contentToken to 22; with n = 3 they
     * land on 4 and 25. A null field is bound as SQL NULL rather than skipped, so the count of
     * bound placeholders never changes.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DoorbellData doorbellData, int n) {
        statement.bindStringOrNull(1 + n, doorbellData.doorbellID);
        statement.bindStringOrNull(2 + n, doorbellData.houseID);
        statement.bindStringOrNull(3 + n, doorbellData.houseName);
        statement.bindStringOrNull(4 + n, doorbellData.locationName);
        statement.bindStringOrNull(5 + n, doorbellData.serialNumber);
        statement.bindStringOrNull(6 + n, doorbellData.firmwareVersion);
        statement.bindStringOrNull(7 + n, doorbellData.bridgeID);
        statement.bindStringOrNull(8 + n, doorbellData.name);
        statement.bindStringOrNull(9 + n, doorbellData.lockID);
        statement.bindStringOrNull(10 + n, doorbellData.pubsubChannel);
        statement.bindStringOrNull(11 + n, doorbellData.pubsubProtocol);
        statement.bindStringOrNull(12 + n, doorbellData.pubsubURL);
        statement.bindStringOrNull(13 + n, doorbellData.userIDs);
        statement.bindStringOrNull(14 + n, doorbellData.inviteIDs);
        statement.bindStringOrNull(15 + n, doorbellData.settings);
        statement.bindStringOrNull(16 + n, doorbellData.unsupportedSettings);
        statement.bindStringOrNull(17 + n, doorbellData.telemetry);
        statement.bindStringOrNull(18 + n, doorbellData.recentImageURL);
        statement.bindStringOrNull(19 + n, doorbellData.recentImageTimestamp);
        statement.bindStringOrNull(20 + n, doorbellData.kinesisChannelARN);
        statement.bindStringOrNull(21 + n, doorbellData.status);
        statement.bindStringOrNull(22 + n, doorbellData.contentToken);
    }

    /**
     * Fills the 23 placeholders of getUpdateStatementQuery. Indexes 1 to 22 are the SET values in
     * column order and index 23 is the WHERE key. Unlike the insert binding, there is no offset.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, DoorbellData doorbellData) {
        statement.bindStringOrNull(1, doorbellData.doorbellID);
        statement.bindStringOrNull(2, doorbellData.houseID);
        statement.bindStringOrNull(3, doorbellData.houseName);
        statement.bindStringOrNull(4, doorbellData.locationName);
        statement.bindStringOrNull(5, doorbellData.serialNumber);
        statement.bindStringOrNull(6, doorbellData.firmwareVersion);
        statement.bindStringOrNull(7, doorbellData.bridgeID);
        statement.bindStringOrNull(8, doorbellData.name);
        statement.bindStringOrNull(9, doorbellData.lockID);
        statement.bindStringOrNull(10, doorbellData.pubsubChannel);
        statement.bindStringOrNull(11, doorbellData.pubsubProtocol);
        statement.bindStringOrNull(12, doorbellData.pubsubURL);
        statement.bindStringOrNull(13, doorbellData.userIDs);
        statement.bindStringOrNull(14, doorbellData.inviteIDs);
        statement.bindStringOrNull(15, doorbellData.settings);
        statement.bindStringOrNull(16, doorbellData.unsupportedSettings);
        statement.bindStringOrNull(17, doorbellData.telemetry);
        statement.bindStringOrNull(18, doorbellData.recentImageURL);
        statement.bindStringOrNull(19, doorbellData.recentImageTimestamp);
        statement.bindStringOrNull(20, doorbellData.kinesisChannelARN);
        statement.bindStringOrNull(21, doorbellData.status);
        statement.bindStringOrNull(22, doorbellData.contentToken);
        // doorbellID is bound a second time for the WHERE clause, so the row updated is the one
        // whose key equals the object's current id. An object whose doorbellID was changed after
        // loading updates the row under the new id, if there is one, not the old one.
        statement.bindStringOrNull(23, doorbellData.doorbellID);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, DoorbellData doorbellData) {
        // This is the only placeholder of getDeleteStatementQuery, so deletion matches by
        // doorbellID alone and ignores every other field.
        statement.bindStringOrNull(1, doorbellData.doorbellID);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(DoorbellData doorbellData) {
        // Builds the single condition `doorbellID` = the object's id. It is the same key the
        // UPDATE and DELETE strings use in their WHERE clauses, so lookups and writes agree on
        // which row belongs to an object.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(doorbellID.eq(doorbellData.doorbellID));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // Every column is TEXT and doorbellID is the primary key, so inserting a second object
        // with the same id conflicts with the existing row. IF NOT EXISTS makes the statement do
        // nothing on an existing table, so a column added here does not reach a table that was
        // already created.
        return "CREATE TABLE IF NOT EXISTS `DoorbellData`(`doorbellID` TEXT, `houseID` TEXT, `houseName` TEXT, `locationName` TEXT, `serialNumber` TEXT, `firmwareVersion` TEXT, `bridgeID` TEXT, `name` TEXT, `lockID` TEXT, `pubsubChannel` TEXT, `pubsubProtocol` TEXT, `pubsubURL` TEXT, `userIDs` TEXT, `inviteIDs` TEXT, `settings` TEXT, `unsupportedSettings` TEXT, `telemetry` TEXT, `recentImageURL` TEXT, `recentImageTimestamp` TEXT, `kinesisChannelARN` TEXT, `status` TEXT, `contentToken` TEXT, PRIMARY KEY(`doorbellID`))";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The column and placeholder order here is the index order bindToInsertStatement relies
        // on. The 22 question marks must stay in step with the 22 bind calls.
        return "INSERT INTO `DoorbellData`(`doorbellID`,`houseID`,`houseName`,`locationName`,`serialNumber`,`firmwareVersion`,`bridgeID`,`name`,`lockID`,`pubsubChannel`,`pubsubProtocol`,`pubsubURL`,`userIDs`,`inviteIDs`,`settings`,`unsupportedSettings`,`telemetry`,`recentImageURL`,`recentImageTimestamp`,`kinesisChannelARN`,`status`,`contentToken`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // SET also rewrites doorbellID with its own value. This leaves the key unchanged, because
        // the WHERE clause already requires that same value.
        return "UPDATE `DoorbellData` SET `doorbellID`=?,`houseID`=?,`houseName`=?,`locationName`=?,`serialNumber`=?,`firmwareVersion`=?,`bridgeID`=?,`name`=?,`lockID`=?,`pubsubChannel`=?,`pubsubProtocol`=?,`pubsubURL`=?,`userIDs`=?,`inviteIDs`=?,`settings`=?,`unsupportedSettings`=?,`telemetry`=?,`recentImageURL`=?,`recentImageTimestamp`=?,`kinesisChannelARN`=?,`status`=?,`contentToken`=? WHERE `doorbellID`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `DoorbellData` WHERE `doorbellID`=?";
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, DoorbellData doorbellData) {
        // Columns are read by name, not position, so the column order of the query that produced
        // the cursor does not matter. A column that is absent from the cursor or holds NULL yields
        // null, and every field is overwritten, so values set on the object before the call are
        // lost there.
        doorbellData.doorbellID = cursor.getStringOrDefault("doorbellID");
        doorbellData.houseID = cursor.getStringOrDefault("houseID");
        doorbellData.houseName = cursor.getStringOrDefault("houseName");
        doorbellData.locationName = cursor.getStringOrDefault("locationName");
        doorbellData.serialNumber = cursor.getStringOrDefault("serialNumber");
        doorbellData.firmwareVersion = cursor.getStringOrDefault("firmwareVersion");
        doorbellData.bridgeID = cursor.getStringOrDefault("bridgeID");
        doorbellData.name = cursor.getStringOrDefault("name");
        doorbellData.lockID = cursor.getStringOrDefault("lockID");
        doorbellData.pubsubChannel = cursor.getStringOrDefault("pubsubChannel");
        doorbellData.pubsubProtocol = cursor.getStringOrDefault("pubsubProtocol");
        doorbellData.pubsubURL = cursor.getStringOrDefault("pubsubURL");
        doorbellData.userIDs = cursor.getStringOrDefault("userIDs");
        doorbellData.inviteIDs = cursor.getStringOrDefault("inviteIDs");
        doorbellData.settings = cursor.getStringOrDefault("settings");
        doorbellData.unsupportedSettings = cursor.getStringOrDefault("unsupportedSettings");
        doorbellData.telemetry = cursor.getStringOrDefault("telemetry");
        doorbellData.recentImageURL = cursor.getStringOrDefault("recentImageURL");
        doorbellData.recentImageTimestamp = cursor.getStringOrDefault("recentImageTimestamp");
        doorbellData.kinesisChannelARN = cursor.getStringOrDefault("kinesisChannelARN");
        doorbellData.status = cursor.getStringOrDefault("status");
        doorbellData.contentToken = cursor.getStringOrDefault("contentToken");
    }

    @Override
    public final DoorbellData newInstance() {
        // Supplies the empty object that loadFromCursor then fills. It calls the no-argument
        // constructor, so DoorbellData must keep one.
        return new DoorbellData();
    }
}
