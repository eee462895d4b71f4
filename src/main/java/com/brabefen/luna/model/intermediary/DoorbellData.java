/*
 * Flattens a Doorbell into one row that DBFlow can store. Lists of people become comma-joined
 * strings, and JSON values become their text. The getters turn that text back each time they are
 * called: split returns a fresh list and parse returns a fresh JsonObject, so changing what a
 * getter returns leaves the row as it is. asyncSave hands the row to DBFlow to write off the
 * calling thread.
 */
package com.brabefen.luna.model.intermediary;

import android.text.TextUtils;
import com.brabefen.luna.constants.GsonSingleton;
import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.doorbell.Doorbell;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A doorbell (camera) as the database keeps it between syncs, one row per doorbell id. Its users
 * and invitees are kept as comma-separated ids, its settings, unsupported settings and telemetry as
 * the JSON text the server sent.
 */
@Table(database = ModelDatabase.class)
public class DoorbellData extends BaseModel {

    /**
     * The row's key. Saving a doorbell whose id is already stored updates that row rather than
     * adding a second one.
     */
    @Column
    @PrimaryKey
    String doorbellID;

    @Column
    String houseID;

    @Column
    String houseName;

    @Column
    String locationName;

    @Column
    String serialNumber;

    @Column
    String firmwareVersion;

    @Column
    String bridgeID;

    @Column
    String name;

    @Column
    String lockID;

    @Column
    String pubsubChannel;

    @Column
    String pubsubProtocol;

    @Column
    String pubsubURL;

    /**
     * Holds the owners' user ids, joined by commas.
     */
    @Column
    String userIDs;

    /**
     * Holds the invitees joined by commas, each by its best identifier, which need not be a user
     * id.
     */
    @Column
    String inviteIDs;

    /**
     * Holds the settings JSON as text, or null when none was given.
     */
    @Column
    String settings;

    @Column
    String unsupportedSettings;

    @Column
    String telemetry;

    @Column
    String recentImageURL;

    @Column
    String recentImageTimestamp;

    @Column
    String kinesisChannelARN;

    @Column
    String status;

    @Column
    String contentToken;

    public DoorbellData() {
    }

    /** The doorbell as it stands; it keeps no settings JSON, so none is stored. */
    public DoorbellData(Doorbell doorbell) {
        // Because this passes no settings, saving a row built this way writes null to the settings
        // column.
        this(doorbell, null);
    }

    /** The doorbell with the given settings JSON. */
    public DoorbellData(Doorbell doorbell, JsonObject settings) {
        doorbellID = doorbell.getID();
        houseID = doorbell.getHouseID();
        houseName = doorbell.getHouseName();
        locationName = doorbell.getLocationName();
        serialNumber = doorbell.getSerial();
        firmwareVersion = doorbell.getFirmwareVersion();
        bridgeID = doorbell.getBridgeId();
        name = doorbell.getName();
        lockID = doorbell.getLockId();
        try {
            pubsubChannel = doorbell.getChannel();
        } catch (NullPointerException noChannel) {
            // A doorbell made from a serial number alone has no channel yet.
            pubsubChannel = null;
        }
        // The protocol is stored by its enum constant's name.
        pubsubProtocol = doorbell.getProtocol().name();
        pubsubURL = doorbell.getProtocolURL();
        List<String> owners = new ArrayList<>();
        for (User user : doorbell.getAllOwners()) {
            owners.add(user.getUserID());
        }
        // For example, owners "u1" and "u2" give "u1,u2". No owners give "", which split reads
        // back as an empty list.
        userIDs = TextUtils.join(",", owners);
        List<String> invites = new ArrayList<>();
        for (User user : doorbell.getAllInvites()) {
            invites.add(user.getBestIdentifier());
        }
        inviteIDs = TextUtils.join(",", invites);
        // toString gives the JSON text that parse reads back into an object.
        this.settings = settings == null ? null : settings.toString();
        // Gson writes the unsupported settings as a JSON array string, and getUnsupportedSettings
        // returns that text as it is.
        unsupportedSettings = doorbell.getUnsupportedSettings() == null
                ? null : GsonSingleton.get().toJson(doorbell.getUnsupportedSettings());
        // The recent image's URL and timestamp are kept as two separate columns.
        recentImageURL = doorbell.getRecentImage().getUrl();
        recentImageTimestamp = doorbell.getRecentImage().getTimestamp();
        kinesisChannelARN = doorbell.getKinesisChannelARN();
        status = doorbell.getStatus();
        contentToken = doorbell.getContentToken();
    }

    /** Saves this row on the database's background thread. */
    public void asyncSave() {
        // DBFlow queues the save, so this returns before the row is written.
        async().save();
    }

    private static List<String> split(String ids) {
        // Null or "" gives an empty mutable list, and "a,b" gives ["a", "b"]. String.split drops
        // trailing empty pieces, so "a," also gives ["a"].
        return ids == null || ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    private static JsonObject parse(String json) {
        // Null text gives null. Text that parses to anything but a JSON object makes
        // getAsJsonObject throw.
        return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
    }

    public String getDoorbellID() {
        return doorbellID;
    }

    public String getHouseID() {
        return houseID;
    }

    public String getHouseName() {
        return houseName;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBridgeID() {
        return bridgeID;
    }

    public String getName() {
        return name;
    }

    public String getLockID() {
        return lockID;
    }

    public String getPubsubChannel() {
        return pubsubChannel;
    }

    public String getPubsubProtocol() {
        return pubsubProtocol;
    }

    public String getPubsubURL() {
        return pubsubURL;
    }

    public List<String> getUserIDs() {
        // Each call splits the stored string again.
        return split(userIDs);
    }

    public List<String> getInviteIDs() {
        return split(inviteIDs);
    }

    public JsonObject getSettings() {
        // Each call parses the stored text into a new JsonObject. Changes made to that object are
        // not saved.
        return parse(settings);
    }

    public String getUnsupportedSettings() {
        return unsupportedSettings;
    }

    public JsonObject getTelemetry() {
        // The telemetry text is parsed the same way as the settings, and a null column gives null.
        return parse(telemetry);
    }

    public String getRecentImageURL() {
        return recentImageURL;
    }

    public String getRecentImageTimestamp() {
        return recentImageTimestamp;
    }

    public String getKinesisChannelARN() {
        return kinesisChannelARN;
    }

    public String getStatus() {
        return status;
    }

    public String getContentToken() {
        return contentToken;
    }
}
