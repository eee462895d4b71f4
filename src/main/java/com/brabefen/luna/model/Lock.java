package com.brabefen.luna.model;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.ble2.LockAction;
import com.brabefen.ble2.LockActionResult;
import com.brabefen.ble2.LockInfo;
import com.brabefen.ble2.PeripheralInfoCache;
import com.brabefen.ble2.proto.DoorState;
import com.brabefen.ble2.proto.LockState;
import com.brabefen.luna.utils.LockFactoryResetUtil;
import androidx.annotation.Nullable;
import io.reactivex.Observable;
import androidx.core.util.Pair;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensor;
import com.brabefen.luna.model.capability.AutoCloseCapability;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.quabevan.model.data.capabilities.AutoLockCapability;
import com.brabefen.luna.model.capability.LockCapabilitiesExtensionKt;
import com.brabefen.luna.model.capability.SupportedHostLockProtocol;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBluetoothResult;
import com.brabefen.luna.model.intermediary.KeypadData;
import com.brabefen.luna.model.intermediary.KeypadData_Table;
import com.brabefen.luna.model.intermediary.LockData;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.brabefen.luna.model.p2pinfo.P2PInfoResponse;
import com.brabefen.luna.model.remoteDevice.RemoteDevice;
import com.brabefen.luna.model.schedule.Rule;
import com.brabefen.luna.model.schedule.RuleResponse;
import com.august.ble2.exceptions.BluetoothException;
import com.brabefen.luna.ble2.SyncOfflineKeyUseCase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.quabevan.ble.connection.TimeZoneOffsets;
import org.slf4j.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import com.brabefen.luna.network.dataStream.DataStreamChannel;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.brabefen.ble2.proto.UnityHostLockInfo;
import com.brabefen.luna.Injector;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.quabevan.ble2.proto.UnitySettings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/** A smart lock of a house, as the app knows it from the cloud and over Bluetooth. */
public class Lock implements AAEDevice, DataStreamChannel {

    /** Result of an operation the lock runs for the app. */
    public interface Callback {
        void onSuccess();

        void onFail(Throwable throwable);
    }

    /** An offline key: the slot it is stored in on the lock, and the key itself. */
    public static class Key {
        /** The user the key belongs to, when the cloud names one. */
        public final String UserID;
        private final int slot;
        private final String key;

        public Key(int slot, String key) {
            this(null, slot, key);
        }

        public Key(String userID, int slot, String key) {
            this.UserID = userID;
            this.slot = slot;
            this.key = key;
        }

        public int getSlot() {
            return slot;
        }

        public String getKey() {
            return key;
        }

        /** Whether the key is the signed-in user's own, the one this phone opens the lock with offline. */
        public boolean isUserKey() {
            User me = User.currentUser();
            return me != null && UserID != null && UserID.equals(me.getUserID());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).slot == slot && Objects.equals(((Key) o).key, key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(slot, key);
        }
    }

    /** What the cloud asks the app to show about the batteries. */
    public static class BatteryWarningPopup {
        private final BatteryState state;
        public final String title;
        public final String message;

        public BatteryWarningPopup(BatteryState state, String title, String message) {
            this.state = state;
            this.title = title;
            this.message = message;
        }

        public BatteryState getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /** The lock parameter that holds Shabbat mode (1 on, 0 off). */
    private static final String SHABBAT_MODE_PARAMETER = "SHABBAT_MODE_ENABLED";
    /** The lock parameter that holds whether the lock plays its sounds (1 on, 0 off). */
    private static final String AUDIO_PARAMETER = "AUDIO_ENABLED";

    /** The lock's id; Kotlin callers read it as {@code ID} too. */
    public String ID;
    private String name;
    private String serial;
    private String houseID;
    private String houseName;
    private LockInfo.LockType type = LockInfo.LockType.Unknown;
    private String sku;
    private String hostHardwareID;
    private String firmware;
    private String timeZone;
    private Bridge bridge;
    private LockCapabilities capabilities;
    private Integer pinLength;
    private Integer pinLengthMin;
    private Integer pinLengthMax;
    private LockStatus lockStatus = LockStatus.UNKNOWN;
    /** Shabbat mode as last read from or written to the lock over Bluetooth; null until then. */
    private transient Boolean lastShabbatModeEnabled;
    /** The auto-lock setting as last read from or written to the lock: (locks at once, delay in seconds); null until then. */
    private transient Pair<Boolean, Integer> autoLockSetting;
    /** The window actuator system whose hub links this lock, when the cloud names one. */
    private String systemId;
    private float battery = -1f;
    private BatteryWarningPopup batteryWarningPopup;
    private final Set<Key> createdKeys = new HashSet<>();
    private final Set<Key> deletedKeys = new HashSet<>();
    private final Set<Key> loadedKeys = new HashSet<>();
    private Integer doorAjarTiming;
    private boolean calibrated;
    private boolean galileo;
    private boolean homekitEnabled;
    private boolean zwaveEnabled;
    private String protocolURL;
    private String protocol;
    private UnityHostLockInfo unityHostLockInfo;
    private String channel;
    private String remoteOperateSecret;
    private final Map<String, Long> parametersToSet = new HashMap<>();
    private boolean integrationMode;
    private boolean accessScheduleAllowed = true;
    private String moduleSerialNumber;
    private String macAddress;
    private String keypadID;
    private Keypad keypad;
    private String doorPositionSensorID;
    private DoorPositionSensor doorPositionSensor;
    private RemoteDevice remoteDevice;
    private P2PInfoResponse p2PInfoResponse;
    private ModuleEnrollmentStatus moduleEnrollmentStatus;
    private final List<String> ownerIDs = new ArrayList<>();
    private final List<String> associatedDots = new ArrayList<>();
    /** Users with an account, by user id, and the access each has. */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Role> roles = new HashMap<>();
    private final List<User> invitedUsers = new ArrayList<>();
    private final List<User> credentialsOnlyUsers = new ArrayList<>();
    /** Access rules by rule id, and the rule ids each user (id, or identifier when invited) holds. */
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final Map<String, List<String>> userRuleIDs = new HashMap<>();

    public Lock() {
    }

    public Lock(String id) {
        this.ID = id;
    }

    /**
     * The lock as the database kept it: no users or rules, only the ids of its owners and Dots, its module's serial,
     * door-ajar time, Z-Wave flag, remote device and camera's P2P details.
     */
    public Lock(LockData data) {
        ID = data.getLockID();
        name = data.getLockName();
        houseID = data.getHouseID();
        houseName = data.getHouseName();
        serial = data.getSerialNumber();
        setType(typeNamed(data.getType()));
        sku = data.getSku();
        hostHardwareID = data.getHostHardwareID();
        firmware = data.getFirmware();
        macAddress = data.getMacAddress();
        keypadID = data.getKeypadID();
        // The keypad as the sync saved it beside the lock (its id, serial and lock).
        KeypadData savedKeypad = keypadID == null ? null : SQLite.select().from(KeypadData.class)
                .where(KeypadData_Table.keypadID.eq(keypadID)).querySingle();
        if (savedKeypad != null) {
            keypad = new Keypad(keypadID);
            keypad.setSerial(savedKeypad.getSerialNumber());
            keypad.setLockID(savedKeypad.getLockID());
        }
        doorPositionSensorID = data.getDoorPositionSensorID();
        moduleSerialNumber = data.getModuleSerialNumber();
        ownerIDs.addAll(data.getOwnerIDs());
        associatedDots.addAll(data.getAssociatedDots());
        doorAjarTiming = data.getDoorAjarTiming();
        zwaveEnabled = data.getZwaveEnabled();
        remoteDevice = RemoteDevice.fromJson(data.getRemoteDevice());
        p2PInfoResponse = data.getP2pInfo() == null ? null : new Gson().fromJson(data.getP2pInfo(), P2PInfoResponse.class);
    }

    /**
     * The lock as the cloud describes it (the lock info JSON): its identity, bridge, keypad, door
     * sensor, users with their access and rules, invitations, access rules and offline keys.
     */
    public Lock(JsonObject json) {
        ID = string(json, "LockID");
        name = string(json, "LockName");
        houseID = string(json, "HouseID");
        houseName = string(json, "HouseName");
        serial = string(json, "SerialNumber");
        macAddress = string(json, "macAddress");
        timeZone = string(json, "timeZone");
        sku = string(json, "skuNumber");
        hostHardwareID = string(json, "hostHardwareID");
        firmware = string(json, "currentFirmwareVersion");
        if (json.has("battery") && json.get("battery").isJsonPrimitive()) {
            battery = json.get("battery").getAsFloat();
        }
        JsonObject status = object(json, "LockStatus");
        if (status != null) {
            lockStatus = statusNamed(string(status, "status"));
        }
        JsonObject popup = object(json, "batteryWarningPopup");
        if (popup != null) {
            batteryWarningPopup = new BatteryWarningPopup(BatteryState.getState(string(popup, "state")),
                    string(popup, "title"), string(popup, "message"));
        }
        JsonObject bridgeJson = object(json, "Bridge");
        if (bridgeJson != null) {
            bridge = new Bridge(string(bridgeJson, "_id"), string(bridgeJson, "mfgBridgeID"));
            bridge.setOnline(bridgeJson.has("operative") && bridgeJson.get("operative").getAsBoolean());
            bridge.setHyperbridgeEnabled(bridgeJson.has("hyperBridge") && bridgeJson.get("hyperBridge").getAsBoolean());
            List<String> ids = new ArrayList<>();
            ids.add(ID);
            bridge.setLockIds(ids);
            bridge.readDetails(bridgeJson);
        }
        systemId = string(json, "systemID");
        JsonObject keypadJson = object(json, "keypad");
        if (keypadJson != null) {
            keypad = Keypad.fromJson(keypadJson);
            keypadID = keypad.getID();
        }
        JsonObject dps = object(json, "dps");
        if (dps != null) {
            doorPositionSensorID = string(dps, "_id");
            doorPositionSensor = DoorPositionSensor.Companion.fromJson(dps);
        }
        JsonObject module = object(json, "module");
        if (module != null) {
            String moduleStatus = string(module, "status");
            moduleSerialNumber = string(module, "serialNumber");
            for (ModuleEnrollmentStatus candidate : ModuleEnrollmentStatus.values()) {
                if (candidate.name().equalsIgnoreCase(moduleStatus)) {
                    moduleEnrollmentStatus = candidate;
                }
            }
        }
        JsonObject remote = object(json, "remoteDevice");
        if (remote != null) {
            remoteDevice = RemoteDevice.fromJson(remote.toString());
        }
        JsonObject p2pInfo = object(json, "p2pInfo");
        if (p2pInfo != null) {
            p2PInfoResponse = new Gson().fromJson(p2pInfo, P2PInfoResponse.class);
        }
        if (json.has("associatedDots") && json.get("associatedDots").isJsonArray()) {
            for (JsonElement dot : json.getAsJsonArray("associatedDots")) {
                associatedDots.add(dot.getAsString());
            }
        }
        readRules(object(json, "ruleHash"));
        readUsers(object(json, "users"));
        if (json.has("invitations") && json.get("invitations").isJsonArray()) {
            readInvitations(json.getAsJsonArray("invitations"));
        }
        JsonObject offlineKeys = object(json, "OfflineKeys");
        if (offlineKeys != null) {
            readKeys(offlineKeys, "created", createdKeys);
            readKeys(offlineKeys, "deleted", deletedKeys);
            readKeys(offlineKeys, "loaded", loadedKeys);
        }
        if (json.has("doorStateOpenTimeout") && json.get("doorStateOpenTimeout").isJsonPrimitive()) {
            doorAjarTiming = json.get("doorStateOpenTimeout").getAsInt();
        }
        calibrated = flag(json, "Calibrated", false);
        galileo = flag(json, "isGalileo", false);
        homekitEnabled = flag(json, "homeKitEnabled", false);
        zwaveEnabled = flag(json, "zWaveEnabled", false);
        integrationMode = flag(json, "integrationMode", false);
        accessScheduleAllowed = flag(json, "accessScheduleAllowed", true);
        protocolURL = string(json, "messagingURL");
        protocol = string(json, "messagingProtocol");
        channel = string(json, "pubsubChannel");
        remoteOperateSecret = string(json, "remoteOperateSecret");
        JsonObject parameters = object(json, "parametersToSet");
        if (parameters != null) {
            for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    parametersToSet.put(entry.getKey(), entry.getValue().getAsLong());
                }
            }
        }
    }

    private void readRules(JsonObject ruleHash) {
        if (ruleHash == null) {
            return;
        }
        DateTimeZone zone = DateTimeZone.forTimeZone(getLockTimezone());
        for (Map.Entry<String, JsonElement> entry : ruleHash.entrySet()) {
            JsonObject r = entry.getValue().getAsJsonObject();
            long duration = r.has("duration") && !r.get("duration").isJsonNull() ? r.get("duration").getAsLong() : 0L;
            Rule rule = Rule.parse(new RuleResponse(null, String.valueOf(string(r, "accessType")), string(r, "startTime"),
                    duration, null, string(r, "recurrence"), null), zone, "Lock");
            if (rule != null) {
                rule.setIdentifier(entry.getKey());
                rules.put(entry.getKey(), rule);
            }
        }
    }

    private void readUsers(JsonObject usersJson) {
        if (usersJson == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : usersJson.entrySet()) {
            JsonObject u = entry.getValue().getAsJsonObject();
            User user = new User(entry.getKey());
            user.setFirstName(string(u, "FirstName"));
            user.setLastName(string(u, "LastName"));
            if (u.has("identifiers") && u.get("identifiers").isJsonArray()) {
                for (JsonElement identifier : u.getAsJsonArray("identifiers")) {
                    setIdentifier(user, identifier.getAsString());
                }
            }
            List<String> ids = new ArrayList<>();
            if (u.has("rules") && u.get("rules").isJsonArray()) {
                for (JsonElement rule : u.getAsJsonArray("rules")) {
                    ids.add(rule.getAsString());
                }
            }
            String type = string(u, "UserType");
            if (User.ACCESS_CREDENTIALS_ONLY.equalsIgnoreCase(type)) {
                user.setLockAccess(ID, User.ACCESS_CREDENTIALS_ONLY);
                credentialsOnlyUsers.add(user);
            } else {
                addUser(user, User.ACCESS_OWNER.equalsIgnoreCase(type) ? Role.OWNER : Role.GUEST);
            }
            setUserRules(user, entry.getKey(), ids);
        }
    }

    private void readInvitations(JsonArray invitations) {
        for (JsonElement element : invitations) {
            JsonObject invitation = element.getAsJsonObject();
            User user = new User();
            user.setInvitation(true);
            String identifier = string(invitation, "identifier");
            setIdentifier(user, identifier);
            boolean owner = User.ACCESS_OWNER.equalsIgnoreCase(string(invitation, "Type"));
            user.setLockAccess(ID, owner ? User.ACCESS_OWNER : User.ACCESS_GUEST);
            invitedUsers.add(user);
            List<String> ids = new ArrayList<>();
            String rule = string(invitation, "rule");
            if (rule != null) {
                ids.add(rule);
            }
            setUserRules(user, user.getBestIdentifier(), ids);
        }
    }

    private static boolean flag(JsonObject json, String name, boolean absent) {
        return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsBoolean() : absent;
    }

    private static void readKeys(JsonObject offlineKeys, String name, Set<Key> into) {
        if (!offlineKeys.has(name) || !offlineKeys.get(name).isJsonArray()) {
            return;
        }
        for (JsonElement element : offlineKeys.getAsJsonArray(name)) {
            JsonObject key = element.getAsJsonObject();
            into.add(new Key(string(key, "UserID"), key.get("slot").getAsInt(), string(key, "key")));
        }
    }

    /** Identifiers come as {@code email:...} or {@code phone:...}. */
    private static void setIdentifier(User user, String identifier) {
        if (identifier == null) {
            return;
        }
        if (identifier.startsWith("email:")) {
            user.setEmail(identifier.substring("email:".length()));
        } else if (identifier.startsWith("phone:")) {
            user.setPhoneNumber(identifier.substring("phone:".length()));
        }
    }

    private void setUserRules(User user, String key, List<String> ids) {
        userRuleIDs.put(key, ids);
        List<Rule> userRules = new ArrayList<>();
        for (String id : ids) {
            Rule rule = rules.get(id);
            if (rule != null) {
                userRules.add(rule);
            }
        }
        user.addRules(userRules);
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static JsonObject object(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static LockInfo.LockType typeNamed(String name) {
        for (LockInfo.LockType type : LockInfo.LockType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return LockInfo.LockType.Unknown;
    }

    private static LockStatus statusNamed(String name) {
        for (LockStatus status : LockStatus.values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return LockStatus.UNKNOWN;
    }

    /**
     * Takes over what a newer read of the same lock holds. Capabilities stay when the newer copy
     * has none; the Bluetooth link is kept.
     */
    public void update(Lock other) {
        ID = other.ID;
        name = other.name;
        serial = other.serial;
        houseID = other.houseID;
        houseName = other.houseName;
        type = other.type;
        sku = other.sku;
        hostHardwareID = other.hostHardwareID;
        firmware = other.firmware;
        timeZone = other.timeZone;
        bridge = other.bridge;
        if (other.capabilities != null) {
            capabilities = other.capabilities;
        }
        lockStatus = other.lockStatus;
        battery = other.battery;
        batteryWarningPopup = other.batteryWarningPopup;
        macAddress = other.macAddress;
        keypadID = other.keypadID;
        keypad = other.keypad;
        doorPositionSensorID = other.doorPositionSensorID;
        doorPositionSensor = other.doorPositionSensor;
        remoteDevice = other.remoteDevice;
        doorAjarTiming = other.doorAjarTiming;
        zwaveEnabled = other.zwaveEnabled;
        calibrated = other.calibrated;
        systemId = other.systemId;
        channel = other.channel;
        remoteOperateSecret = other.remoteOperateSecret;
        parametersToSet.clear();
        parametersToSet.putAll(other.parametersToSet);
        p2PInfoResponse = other.p2PInfoResponse;
        moduleEnrollmentStatus = other.moduleEnrollmentStatus;
        moduleSerialNumber = other.moduleSerialNumber;
        replace(createdKeys, other.createdKeys);
        replace(deletedKeys, other.deletedKeys);
        replace(loadedKeys, other.loadedKeys);
        replace(ownerIDs, other.ownerIDs);
        replace(associatedDots, other.associatedDots);
        replace(invitedUsers, other.invitedUsers);
        replace(credentialsOnlyUsers, other.credentialsOnlyUsers);
        users.clear();
        users.putAll(other.users);
        roles.clear();
        roles.putAll(other.roles);
        rules.clear();
        rules.putAll(other.rules);
        userRuleIDs.clear();
        userRuleIDs.putAll(other.userRuleIDs);
    }

    private static <T> void replace(java.util.Collection<T> into, java.util.Collection<T> from) {
        into.clear();
        into.addAll(from);
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public void setID(String id) {
        this.ID = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public AAEDeviceType getDeviceType() {
        return AAEDeviceType.LOCK;
    }

    public String getHouseID() {
        return houseID;
    }

    public void setHouseID(String houseID) {
        this.houseID = houseID;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    /** The kind of lock, as the Bluetooth side and the metrics name it; Unknown until known. */
    public LockInfo.LockType getType() {
        return type;
    }

    public void setType(LockInfo.LockType type) {
        this.type = type == null ? LockInfo.LockType.Unknown : type;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getHostHardwareID() {
        return hostHardwareID;
    }

    public void setHostHardwareID(String hostHardwareID) {
        this.hostHardwareID = hostHardwareID;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /** The lock's time zone; the phone's when the cloud gave none. */
    public TimeZone getLockTimezone() {
        return timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    public void setLockTimezone(String timeZone) {
        this.timeZone = timeZone;
    }

    /** What the lock can do, once read from the cloud or the database; null before. */
    public LockCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(LockCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    /** The length of the lock's entry codes, as the cloud gives it; null when it gives none. */
    public Integer getPinLength() {
        return pinLength;
    }

    public void setPinLength(Integer pinLength) {
        this.pinLength = pinLength;
    }

    public Integer getPinLengthMin() {
        return pinLengthMin;
    }

    public void setPinLengthMin(Integer pinLengthMin) {
        this.pinLengthMin = pinLengthMin;
    }

    public Integer getPinLengthMax() {
        return pinLengthMax;
    }

    public void setPinLengthMax(Integer pinLengthMax) {
        this.pinLengthMax = pinLengthMax;
    }

    /** Whether {@code user} owns this lock. */
    public boolean hasOwner(User user) {
        return user != null && (ownerIDs.contains(user.getUserID()) || user.isOwnerForLock(this));
    }

    public boolean supportsSchedulePerUser() {
        return capabilities != null && capabilities.getSupportsSchedulePerUser();
    }

    public boolean supportsRTC() {
        return capabilities != null && capabilities.getRtc();
    }

    public boolean supportsEntryCodes() {
        return capabilities != null && capabilities.getSupportsPinCodes();
    }

    public boolean supportsInsideDoorPinCredentials() {
        return capabilities != null && capabilities.getSupportsInsideDoorPinCredential();
    }

    public boolean supportsFingerPrint() {
        return capabilities != null && capabilities.getSupportsFingerprintCredential();
    }

    /** Whether the lock takes a PIN associated with a fingerprint of its external (keypad) reader. */
    public boolean supportsAssociatedEntryCode() {
        return supportsExternalFingerprintCredential();
    }

    public boolean supportsExternalFingerprintCredential() {
        return capabilities != null && capabilities.getSupportsExternalFingerprintCredential();
    }

    /** The keypad's own fingerprint reader, by the name the access page uses. */
    public boolean supportsPandoraExternalFingerprintCredential() {
        return keypadSupportsFingerprintCredential();
    }

    /** Whether the lock's keypad reads fingerprints: a keypad on a lock that takes external fingerprints. */
    public boolean keypadSupportsFingerprintCredential() {
        return keypad != null && supportsExternalFingerprintCredential();
    }

    /** Whether entry codes on this lock keep no schedule of their own (the lock has no per-user schedules). */
    public boolean isNoEntryCodeSchedule() {
        return !supportsSchedulePerUser();
    }

    public boolean supportsFace() {
        return capabilities != null && capabilities.getSupportsFaceCredential();
    }

    public boolean supportsPalm() {
        return capabilities != null && capabilities.getSupportsPalmCredential();
    }

    public boolean supportsRFID() {
        return capabilities != null && capabilities.getSupportsRFIDCredential();
    }

    public boolean supportsFingerprintOnlyAccess() {
        return capabilities != null && capabilities.getSupportsFingerprintOnlyAccess();
    }

    public boolean supportsExternalFingerprintOnlyAccess() {
        return capabilities != null && capabilities.getSupportsExternalFingerprintOnlyAccess();
    }

    public boolean supportsFaceOnlyAccess() {
        return capabilities != null && capabilities.getSupportsFaceOnlyAccess();
    }

    public boolean supportsPalmOnlyAccess() {
        return capabilities != null && capabilities.getSupportsPalmOnlyAccess();
    }

    public boolean supportsRFIDOnlyAccess() {
        return capabilities != null && capabilities.getSupportsRFIDOnlyAccess();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public boolean hasBridge() {
        return bridge != null;
    }

    /** Whether the lock is connected to a window actuator system's hub. */
    public boolean hasHub() {
        return systemId != null;
    }

    /** Whether the lock is reached through its own built-in Wi-Fi bridge. */
    public boolean isIntegratedBridgeInUse() {
        return bridge != null && bridge.getModel() == Bridge.Model.LOCK;
    }

    /** Whether the lock is reached through a separate bridge (one that serves other devices too). */
    public boolean isMultiDeviceBridgeInUse() {
        return bridge != null && bridge.getModel() != Bridge.Model.LOCK;
    }

    /** Whether the lock has built-in Wi-Fi but is reached through another bridge. */
    public boolean hasIntegratedBridgeButOtherIsUsed() {
        return capabilities != null && capabilities.getHasIntegratedWiFi() && isMultiDeviceBridgeInUse();
    }

    /** The window actuator system whose hub links this lock, when the cloud names one. */
    public String getSystemId() {
        return systemId;
    }

    /** Whether the lock speaks the GNP protocol with its host lock. */
    public boolean isSupportsGnp() {
        return capabilities != null && capabilities.getSupportedProtocols().contains(SupportedHostLockProtocol.GNP);
    }

    /** Whether the lock must be told which way its door opens (the handing), as its capabilities ask. */
    public boolean requiresHanding() {
        return capabilities != null && capabilities.getRequiresHanding();
    }

    /** Whether the lock's hub (bridge) was online when the cloud last described the lock. */
    public boolean isHubOnline() {
        return bridge != null && bridge.isOnline();
    }

    /** Whether the lock takes an add-on module (the 400 series), as its capabilities list the modules it supports. */
    public boolean is400SeriesLock() {
        return capabilities != null && !capabilities.getSupportedModules().isEmpty();
    }

    /** Whether the lock is reached from afar, through its bridge or hub. */
    public boolean hasRemoteConnect() {
        return hasBridge() || hasHub();
    }

    /** Whether the lock's host hardware pulls the latch, as its capabilities say. */
    public boolean isUnlatchEnabled() {
        return capabilities != null && capabilities.getHostHardwareLockInfo() != null
                && capabilities.getHostHardwareLockInfo().getUnlatchEnabled();
    }

    /** A lock that only pulls the latch operates the door, not a bolt. */
    public boolean operatesDoorOnly() {
        return capabilities != null && LockCapabilitiesExtensionKt.supportsUnlatchOnly(capabilities);
    }

    /** A lock with its own camera streams video. */
    public boolean isSupportsVideoStream() {
        return capabilities != null && capabilities.getHasDoorbell();
    }

    /** A lock with its own camera may take a cloud-video subscription. */
    public boolean isSupportLockSubscription() {
        return isSupportsVideoStream();
    }

    /** A lock's camera module joins Wi-Fi through the camera module's own setup. */
    public boolean isSupportsXMWiFiSetup() {
        return isSupportsVideoStream();
    }

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(LockStatus lockStatus) {
        this.lockStatus = lockStatus == null ? LockStatus.UNKNOWN : lockStatus;
    }

    /** Battery level from 0 to 1, or -1 when unknown. */
    public float getBattery() {
        return battery;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public BatteryWarningPopup getBatteryWarningPopup() {
        return batteryWarningPopup;
    }

    public void setBatteryWarningPopup(BatteryWarningPopup batteryWarningPopup) {
        this.batteryWarningPopup = batteryWarningPopup;
    }

    public Set<Key> getCreatedKeys() {
        return createdKeys;
    }

    public Set<Key> getLoadedKeys() {
        return loadedKeys;
    }

    /** Seconds the door may stay open before the lock reports it ajar, when the cloud sets it. */
    public Integer getDoorAjarTiming() {
        return doorAjarTiming;
    }

    /** Whether the lock has not been calibrated yet. */
    public boolean requiresCalibration() {
        return !calibrated;
    }

    public boolean isGalileoBundle() {
        return galileo;
    }

    public boolean getIsHomekitEnabled() {
        return homekitEnabled;
    }

    public boolean getZwaveEnabled() {
        return zwaveEnabled;
    }

    /** The address of the lock's live messaging service. */
    public String getProtocolURL() {
        return protocolURL;
    }

    /** The protocol of the lock's live messages (PubNub unless the server names another). */
    @Override
    public Protocol getProtocol() {
        return Protocol.fromString(protocol);
    }

    /** The channel the lock's live messages come on. */
    public String getChannel() {
        return channel;
    }

    public String getRemoteOperateSecret() {
        return remoteOperateSecret;
    }

    /** Lock parameters the cloud wants written to the lock, by name. */
    public Map<String, Long> getParametersToSet() {
        return parametersToSet;
    }

    public boolean isIntegrationModeEnabled() {
        return integrationMode;
    }

    public boolean isAccessScheduleAllowed() {
        return accessScheduleAllowed;
    }

    /** The serial number of the lock's mobile module, or null when it has none. */
    public String getModuleSerialNumber() {
        return moduleSerialNumber;
    }

    public void setModuleSerialNumber(String moduleSerialNumber) {
        this.moduleSerialNumber = moduleSerialNumber;
    }

    /** Whether the lock carries a mobile module. */
    public boolean hasAzureDragonModule() {
        return moduleSerialNumber != null;
    }

    public Set<Key> getDeletedKeys() {
        return deletedKeys;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /** The id of the keypad paired with this lock, or null. */
    public String getKeypadID() {
        return keypadID;
    }

    public boolean hasKeypad() {
        return keypad != null;
    }

    public Keypad getKeypad() {
        return keypad;
    }

    /** Whether this lock's keypad updates its firmware by the second protocol. */
    public boolean keypadSupportsOtaV2() {
        return keypad != null && keypad.isOtaV2();
    }

    /** The id of the door position sensor of this lock, or null. */
    public String getDoorPositionSensorID() {
        return doorPositionSensorID;
    }

    /** Whether a keypad can go on this lock: the signed-in user owns it and it has no keypad yet. */
    public boolean isCompatibleLockForKeypad() {
        return keypadID == null && hasOwner(User.currentUser());
    }

    public boolean hasDoorPositionSensor() {
        return doorPositionSensor != null;
    }

    /** The door position sensor as the lock info describes it, or null. */
    public DoorPositionSensor getDoorPositionSensor() {
        return doorPositionSensor;
    }

    /** The enrollment state of the lock's mobile module the cloud holds, or null when none. */
    public ModuleEnrollmentStatus getModuleEnrollmentStatus() {
        return moduleEnrollmentStatus;
    }

    public boolean hasRemoteDevice() {
        return remoteDevice != null;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /** The P2P details of the lock's camera, if it has one. */
    public P2PInfoResponse getP2PInfoResponse() {
        return p2PInfoResponse;
    }

    /** The ids of the dots (door sensors of the lock's own kind) paired with this lock. */
    public List<String> getAssociatedDots() {
        return new ArrayList<>(associatedDots);
    }

    /** Pairs the Dot {@code dotId} with this lock (once). */
    public void addAssociatedDot(String dotId) {
        if (!associatedDots.contains(dotId)) {
            associatedDots.add(dotId);
        }
    }

    /** Unpairs the Dot {@code dotId} from this lock. */
    public void removeAssociatedDot(String dotId) {
        associatedDots.remove(dotId);
    }

    /** The ids of the lock's owners. */
    public List<String> getOwnerIDs() {
        return new ArrayList<>(ownerIDs);
    }

    /** Gives {@code user} the access of {@code role} on this lock. */
    public void addUser(User user, Role role) {
        String key = user.getUserID();
        users.put(key, user);
        roles.put(key, role);
        user.setLockAccess(ID, role == Role.OWNER ? User.ACCESS_OWNER : User.ACCESS_GUEST);
        ownerIDs.remove(key);
        if (role == Role.OWNER) {
            ownerIDs.add(key);
        }
    }

    private List<User> usersWith(Role role) {
        List<User> out = new ArrayList<>();
        for (Map.Entry<String, User> entry : users.entrySet()) {
            if (roles.get(entry.getKey()) == role) {
                out.add(entry.getValue());
            }
        }
        return out;
    }

    public List<User> getOwners() {
        return usersWith(Role.OWNER);
    }

    /** The guests, in a new list the caller may change. */
    public List<User> getGuests() {
        return usersWith(Role.GUEST);
    }

    public boolean isGuest(User user) {
        return user != null && users.containsKey(user.getUserID()) && roles.get(user.getUserID()) == Role.GUEST;
    }

    /** The people invited to the lock who have no account yet, as owners or guests. */
    public List<User> getInvitedOwnersAndGuests() {
        return new ArrayList<>(invitedUsers);
    }

    /** The invitation {@code user} (by phone number or email) holds to this lock, or null. */
    public Invitation getInvitation(User user) {
        for (User invited : invitedUsers) {
            if (Objects.equals(invited.getBestIdentifier(), user.getBestIdentifier())) {
                Invitation invitation = new Invitation();
                invitation.phoneNumber = invited.getPhoneNumber();
                invitation.Name = invited.fullName();
                invitation.type = invited.isGuestForLock(this) ? User.ACCESS_GUEST : User.ACCESS_OWNER;
                return invitation;
            }
        }
        return null;
    }

    /** The holders of {@code credentials} of {@code type} who are neither owners nor guests of this lock, once each. */
    public List<com.brabefen.luna.model.entrycode.EntryCodeUser> getEntryCodeOnlyEntryCodeUsersByType(
            com.brabefen.luna.model.credential.CredentialType type, List<com.brabefen.luna.model.credential.Credential> credentials) {
        List<com.brabefen.luna.model.entrycode.EntryCodeUser> holders = new ArrayList<>();
        for (com.brabefen.luna.model.credential.Credential credential : credentials) {
            com.brabefen.luna.model.entrycode.EntryCodeUser holder = credential.getUser();
            if (credential.getType() == type && !users.containsKey(holder.getUserId()) && !holders.contains(holder)) {
                holders.add(holder);
            }
        }
        return holders;
    }

    /** Owners, guests and invited people. */
    public List<User> getAllUsers() {
        List<User> all = new ArrayList<>(users.values());
        all.addAll(invitedUsers);
        return all;
    }

    /** The users that hold only credentials (codes, fingerprints...) on the lock, no app access. */
    public Single<List<User>> getAllCredentialsOnlyUsers() {
        return Single.fromCallable(() -> new ArrayList<>(credentialsOnlyUsers));
    }

    /** The access rules of every user of the lock. */
    public List<Rule> getAllRules() {
        return new ArrayList<>(rules.values());
    }

    public List<String> getRuleIDs() {
        return new ArrayList<>(rules.keySet());
    }

    /** The rules {@code user} holds on this lock (by its id, or an invitation by its identifier). */
    public List<Rule> getRulesForUser(User user) {
        List<String> ids = userRuleIDs.get(user.getUserID());
        if (ids == null) {
            ids = userRuleIDs.get(user.getBestIdentifier());
        }
        List<Rule> out = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Rule rule = rules.get(id);
                if (rule != null) {
                    out.add(rule);
                }
            }
        }
        return out;
    }

    /** What the Bluetooth side keeps about this lock (address, handshake key), or null. */
    public LockInfo getLockInfo() {
        return ID == null ? null : PeripheralInfoCache.getInstance().getLockInfo(ID);
    }

    public LockInfo createLockInfo() {
        LockInfo info = new LockInfo(ID);
        info.setBluetoothAddress(macAddress);
        return info;
    }

    /**
     * The handshake key the Bluetooth side holds is in step with the cloud when the cloud lists no
     * offline key to load or delete; records that in the kept lock info.
     */
    public void checkAndSaveHandshakeKeySynced() {
        LockInfo info = getLockInfo();
        if (info != null) {
            info.setHandshakeKeySynced(createdKeys.isEmpty() && deletedKeys.isEmpty());
            PeripheralInfoCache.getInstance().putPeripheralInfo(info);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Lock && Objects.equals(ID, ((Lock) o).ID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ID);
    }

    @Override
    public String toString() {
        return "Lock(" + ID + ", " + name + ")";
    }

    private BrabeFenBluetoothManager.GenericBluetoothConnection bluetoothConnection;
    private DoorState doorState = DoorState.UNKNOWN;
    private BrabeFenBluetoothManager.GetConnectionError bluetoothConnectionError;
    private BrabeFenBluetoothManager.GetConnectionCallback bluetoothCallback;

    /**
     * Opens this lock's Bluetooth link, or joins the one already open, and emits the lock once the
     * attempt ends: with an open connection, or with {@link #getBluetoothConnectionError()} set.
     * The link is kept until {@link #closeBLConnection()}; the lock holds it once, however often it
     * is opened.
     */
    public Flowable<Lock> openBLConnection(Object requester) {
        return Flowable.create(emitter -> {
            BrabeFenBluetoothManager.GetConnectionCallback callback = (connection, error) -> {
                bluetoothConnection = connection;
                bluetoothConnectionError = error;
                emitter.onNext(this);
            };
            if (bluetoothCallback != null) BrabeFenBluetoothManager.getInstance().releaseConnection(ID, bluetoothCallback, 0);
            bluetoothCallback = callback;
            BrabeFenBluetoothManager.getInstance().getConnection(ID,
                    new BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK), callback);
        }, BackpressureStrategy.LATEST);
    }

    /**
     * Has the lock perform {@code action} over its open Bluetooth link. Without an open link the
     * answer is an error.
     */
    public Single<LockActionResult> sendLockActionRx(LockAction action) {
        return withConnection(connection -> connection.sendLockAction(action));
    }

    /** Reads the lock parameter {@code name} (e.g. LATCH_PULL_TIME) over the open Bluetooth link. */
    public Single<JSONObject> getParameterOverBLE(String name) {
        return withConnection(connection -> connection.getParameter(name));
    }

    /** The door position last read from the lock's door sensor. */
    public DoorState getDoorState() {
        return doorState;
    }

    /** Whether the door sensor is not set up: the lock reports no door position. */
    public boolean isDoorSenseDisabled() {
        return doorState == DoorState.INIT || doorState == DoorState.UNKNOWN;
    }

    /** Whether the lock's only auto-lock is locking at once. */
    public boolean autoLockIsInstantOnly() {
        return capabilities != null && java.util.Collections.singleton(AutoLockCapability.INSTANT).equals(capabilities.getAutoLock());
    }

    /** Whether the lock's only auto-lock is locking after a delay. */
    public boolean autoLockIsTimedOnly() {
        return capabilities != null && java.util.Collections.singleton(AutoLockCapability.TIMED).equals(capabilities.getAutoLock());
    }

    /** Whether the lock's only auto-close is closing at once. */
    public boolean autoCloseIsInstantOnly() {
        return capabilities != null && java.util.Collections.singleton(AutoCloseCapability.INSTANT).equals(capabilities.getAutoClose());
    }

    /** Whether the lock's only auto-close is closing after a delay. */
    public boolean autoCloseIsTimedOnly() {
        return capabilities != null && java.util.Collections.singleton(AutoCloseCapability.TIMED).equals(capabilities.getAutoClose());
    }

    /** Reads the door position over the open Bluetooth link; it is kept as {@link #getDoorState()}. */
    public Single<DoorState> sendGetDoorStatusRx() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getDoorState)
                .doOnSuccess(state -> doorState = state);
    }

    /** The auto-lock setting read over the open Bluetooth link: (locks at once, delay in seconds). */
    public Single<Pair<Boolean, Integer>> getAutoLockDurationRx() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getAutoLockDuration)
                .doOnSuccess(setting -> autoLockSetting = setting);
    }

    /** Writes the auto-lock delay ({@code seconds}, 0 turns it off) over the open Bluetooth link. */
    public Single<Pair<Boolean, Integer>> setAutoLockDurationRx(int seconds, boolean instant) {
        return withConnection(connection -> connection.setAutoLockDuration(seconds, instant))
                .doOnSuccess(setting -> autoLockSetting = setting);
    }

    /** Reads over the open Bluetooth link the scheduled operation the lock holds. */
    public Single<ScheduledOperationBluetoothResult> sendGetScheduledActionState() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getScheduledAction);
    }

    /** Writes a lock-at-a-time schedule to the lock (or removes it), over the open Bluetooth link. */
    public Single<ScheduledOperationBluetoothResult> sendSetScheduledActionState(
            ScheduledOperationBluetoothResult.ScheduledOperationBluetooth schedule) {
        return withConnection(connection -> connection.setScheduledAction(schedule));
    }

    /** Puts the lock into Matter commissioning mode over the open Bluetooth link. */
    public Single<Boolean> sendSetMatterCommissioningMode() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::setMatterCommissioningMode);
    }

    /** Takes the lock out of its Matter networks over the open Bluetooth link. */
    public Single<Boolean> sendDisconnectMatterOnBle() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::disconnectMatter);
    }

    /** The auto-lock setting as last read from or written to the lock: (locks at once, delay in seconds); null until then. */
    @Nullable
    public Pair<Boolean, Integer> getAutoLockSetting() {
        return autoLockSetting;
    }

    /** Reads over the open Bluetooth link whether the lock plays its sounds. */
    public Single<Boolean> getAudioEnabled() {
        return getParameterOverBLE(AUDIO_PARAMETER).map(answer -> answer.optInt("value") != 0);
    }

    /** Turns the lock's sounds on or off over the open Bluetooth link; the answer is the setting the lock took. */
    public Single<Boolean> setAudioEnabled(boolean enabled) {
        return setParameterOverBLE(AUDIO_PARAMETER, enabled ? 1 : 0).map(answer -> answer.optInt("value") != 0);
    }

    /**
     * This lock each time it reports a new bolt state over the open Bluetooth link, with
     * {@link #getLockStatus()} set from it. Without an open link the stream ends with an error.
     */
    public Observable<Lock> lockStateUpdates() {
        return Observable.defer(() -> {
            BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
            return connection == null ? Observable.<Lock>error(new IllegalStateException("No Bluetooth connection to " + ID))
                    : connection.lockStates().map(state -> {
                        setLockStatus(lockStatusOf(state));
                        return this;
                    });
        });
    }

    /** The shown status for a bolt state the lock reports. */
    public static LockStatus lockStatusOf(LockState state) {
        switch (state) {
            case Locked: return LockStatus.LOCKED;
            case Locking: return LockStatus.LOCKING;
            case Unlocked: return LockStatus.UNLOCKED;
            case Unlocking: return LockStatus.UNLOCKING;
            case Unlatched: return LockStatus.UNLATCHED;
            case Unlatching: return LockStatus.UNLATCHING;
            case Calibrating: return LockStatus.NEEDS_CALIBRATION;
            case NoMasterCode: return LockStatus.NO_MASTER_CODE;
            default: return LockStatus.UNKNOWN;
        }
    }

    /** Wipes what {@code flags} names on the lock over the open Bluetooth link (0: back to factory defaults). */
    public Single<Boolean> factoryReset(int flags) {
        return withConnection(connection -> connection.factoryReset(flags));
    }

    /** Resets the host lock the lock's module is fitted to, over the open Bluetooth link. */
    public Single<Boolean> sendUnityHostFactoryReset() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::hostFactoryReset);
    }

    /** Runs the factory reset of {@code lockResetType} fitting this lock; see {@link LockFactoryResetUtil}. */
    public Single<Boolean> sendBleFactoryReset(boolean activeBleConnection, LockFactoryResetUtil.LockResetType lockResetType) {
        return LockFactoryResetUtil.Companion.factoryReset(this, activeBleConnection, lockResetType);
    }

    /**
     * Has the lock enrol a credential of {@code type} (1 fingerprint, 6 palm) in {@code slot} over the
     * open Bluetooth link; {@code data} is the credential's own data when the app has it.
     */
    public Single<JSONObject> sendRegisterCredential(int slot, int type, int index, @Nullable byte[] data) {
        return withConnection(connection -> connection.registerCredential(slot, type, index, data));
    }

    /** Has the lock forget the credential of {@code type} in {@code slot} over the open Bluetooth link. */
    public Single<JSONObject> sendUnregisterCredential(int type, int slot) {
        return withConnection(connection -> connection.unregisterCredential(type, slot));
    }

    /**
     * Opens this lock's Bluetooth link once: the lock when it is open, else the connection error.
     */
    public Single<Lock> getBluetoothConnectionOnce(Object requester) {
        return openBLConnection(requester).firstOrError().flatMap(lock -> bluetoothConnection != null ? Single.just(lock)
                : Single.error(new IllegalStateException("No Bluetooth connection to " + ID + ": " + bluetoothConnectionError)));
    }

    private <T> Single<T> withConnection(io.reactivex.functions.Function<BrabeFenBluetoothManager.GenericBluetoothConnection, Single<T>> command) {
        return Single.defer(() -> {
            BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
            return connection == null ? Single.error(new IllegalStateException("No Bluetooth connection to " + ID))
                    : command.apply(connection);
        });
    }

    /** The bolt state the lock reports over the open Bluetooth link (NoMasterCode: no master code set yet). */
    public Single<LockState> sendGetLockStatusRx() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getLockState);
    }

    /** The master code kept in {@code slot} of the lock, with the slot, over the open Bluetooth link. */
    public Single<kotlin.Pair<String, Integer>> sendGetUnityMasterKeyCode(int slot) {
        return withConnection(connection -> connection.getMasterKeyCode(slot));
    }

    /** The master code kept in the lock's own master slot, with the slot. */
    public Single<kotlin.Pair<String, Integer>> sendGetUnityMasterKeyCode() {
        return withConnection(connection -> connection.getMasterKeyCode(null));
    }

    /** Writes {@code pin} as the master code of {@code slot}; it takes effect once committed. */
    public void setMasterCode(String pin, int slot, Callback callback) {
        answer(withConnection(connection -> connection.setMasterCode(pin, slot)), callback);
    }

    /** Makes the master code of {@code slot} valid at all times. */
    public void setMasterCodeSchedule(int slot, Callback callback) {
        answer(withConnection(connection -> connection.setMasterCodeSchedule(slot)), callback);
    }

    /** Commits the master code {@code pin} written to {@code slot}. */
    public void commitMasterCode(String pin, int slot, Callback callback) {
        answer(withConnection(connection -> connection.commitMasterCode(pin, slot)), callback);
    }

    /** Erases the lock's entry codes over the open Bluetooth link ({@code all}: the master code too). */
    public Single<Boolean> clearPinCodesRx(boolean all) {
        return withConnection(connection -> connection.clearPinCodes(all));
    }

    /** Reads over the open Bluetooth link whether the lock's Shabbat mode is on. */
    public Single<Boolean> getShabbatModeEnabled() {
        return getParameterOverBLE(SHABBAT_MODE_PARAMETER).map(answer -> answer.optInt("value") != 0)
                .doOnSuccess(enabled -> lastShabbatModeEnabled = enabled);
    }

    /** Turns the lock's Shabbat mode on or off over the open Bluetooth link; the answer is the mode the lock took. */
    public Single<Boolean> setShabbatModeEnabled(boolean enabled) {
        return setParameterOverBLE(SHABBAT_MODE_PARAMETER, enabled ? 1 : 0).map(answer -> answer.optInt("value") != 0)
                .doOnSuccess(value -> lastShabbatModeEnabled = value);
    }

    /** Shabbat mode as last read from or written to the lock; null while not known. */
    @Nullable
    public Boolean getLastShabbatModeEnabled() {
        return lastShabbatModeEnabled;
    }

    /** Writes {@code value} to the lock parameter {@code name} over the open Bluetooth link; the answer holds its "value". */
    public Single<JSONObject> setParameterOverBLE(String name, int value) {
        return withConnection(connection -> connection.setParameter(name, value));
    }

    /** The angle the bolt stands at now, read over the open Bluetooth link. */
    public Single<Integer> getCurrentAngleRx() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getCurrentAngle);
    }

    /** Tells the door sensor's calibration the door is in {@code doorState} with the bolt {@code lockState}. */
    public Single<Boolean> sendMagnetometerCalibrationUpdate(DoorState doorState, LockState lockState, boolean manual) {
        return withConnection(connection -> connection.magnetometerCalibrationUpdate(doorState, lockState, manual));
    }

    /** Forgets the door sensor's calibration. */
    public Single<Boolean> sendMagnetometerCalibrationReset() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::magnetometerCalibrationReset);
    }

    /** Keeps the door sensor's calibration made so far. */
    public Single<Boolean> sendMagnetometerCalibrationComplete() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::magnetometerCalibrationComplete);
    }

    /** Records the handle position the handle sensor reads now ({@code state} 1 closed, 0 opened). */
    public Single<Boolean> sendCalibrateHPSAndWait(int state) {
        return withConnection(connection -> connection.calibrateHandlePosition(state));
    }

    /**
     * Sets the lock's clock to the phone's time over the open Bluetooth link, waiting for the answer;
     * answers whether the lock took it.
     */
    public boolean updateClock() {
        try {
            return Boolean.TRUE.equals(withConnection(connection -> connection.setClock(System.currentTimeMillis() / 1000)).blockingGet());
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(Lock.class).warn("Could not set the clock of lock {}", ID, e);
            return false;
        }
    }

    /**
     * Sends the lock the time zone offsets the cloud answered for its time zone ({@link TimeZoneOffsets}
     * as JSON) over the open Bluetooth link, waiting for the lock's answer.
     */
    public void sendSetTimeZoneOffsetAndWait(JsonObject offsetsJson) throws BluetoothException {
        TimeZoneOffsets offsets = new Gson().fromJson(offsetsJson, TimeZoneOffsets.class);
        Boolean taken;
        try {
            taken = withConnection(connection -> connection.setTimeZoneOffsets(offsets.getTimeZoneOffsetInitial(),
                    offsets.getTimeZoneOffsetTransition1(), offsets.getTimeZoneOffsetTransition2(),
                    offsets.getTransitionTime1(), offsets.getTransitionTime2())).blockingGet();
        } catch (RuntimeException e) {
            throw new BluetoothException("Could not set the time zone of lock " + ID + ": " + e.getMessage());
        }
        if (!Boolean.TRUE.equals(taken)) {
            throw new BluetoothException("Lock " + ID + " refused the time zone");
        }
    }

    /**
     * Brings the offline keys on the lock in step with the cloud over the open Bluetooth link, waiting
     * until done; answers whether it succeeded.
     */
    public boolean syncLockNow() {
        try {
            new SyncOfflineKeyUseCase(Injector.getAppEntryPoint().lockRepository()).invokeRx(this, false).blockingAwait();
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(Lock.class).warn("Could not sync lock {}", ID, e);
            return false;
        }
    }

    /** Keeps the Bluetooth link open for {@code millis} without traffic; answers the time set. */
    public Single<Integer> setBleInactivityTimeout(int millis) {
        return withConnection(connection -> connection.setInactivityTimeout(millis));
    }

    /** Tells {@code callback} how a lock command that answers done or not ended. */
    private static void answer(Single<Boolean> command, Callback callback) {
        command.subscribe(done -> {
            if (Boolean.TRUE.equals(done)) {
                callback.onSuccess();
            } else {
                callback.onFail(new IllegalStateException("The lock refused the command"));
            }
        }, callback::onFail);
    }

    /** The serial number of the Wi-Fi module fitted to the lock, read over the open Bluetooth link. */
    public Single<String> getExternalModuleSerialNumber() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getExternalModuleSerialNumber);
    }

    /** How many events of the lock's log have not been read yet, over the open Bluetooth link. */
    public Single<Integer> sendGetNumUnreadLockEvents() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getNumUnreadLockEvents);
    }

    /** The next unread event of the lock's log, over the open Bluetooth link. */
    public Single<JsonObject> sendGetLockLog() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getLockLog);
    }

    /** Writes {@code credential}'s PIN into its slot, as an entry code of kind {@code type}, over the open Bluetooth link. */
    public io.reactivex.Completable sendSetKeyCode(com.brabefen.luna.model.credential.Credential credential, byte type) {
        return withConnection(connection -> connection.setKeyCode(credential.getPin(), credential.getSlot(), type)).ignoreElement();
    }

    /** Makes {@code credential}'s entry code valid only within its schedule, over the open Bluetooth link. */
    public Single<Boolean> sendSetKeyCodeSchedule(com.brabefen.luna.model.credential.Credential credential) {
        return withConnection(connection -> connection.setKeyCodeSchedule(credential.getSlot(), credential.getSchedule()));
    }

    /** Erases the entry code of kind {@code type} in {@code credential}'s slot, over the open Bluetooth link. */
    public io.reactivex.Completable removeKeyCode(com.brabefen.luna.model.credential.Credential credential, byte type) {
        return withConnection(connection -> connection.removeKeyCode(credential.getSlot(), type)).ignoreElement();
    }

    /** The lock's entry codes (PINs) as the cloud lists them, by state. */
    public Single<biweekly.util.ListMultimap<com.brabefen.luna.model.entrycode.EntryCodeState, com.brabefen.luna.model.credential.Credential>> getAllEntryCodesRx() {
        return BrabeFenAPIClient.getLockCredentials(ID, com.brabefen.luna.model.credential.CredentialType.PIN)
                .map(biweekly.util.ListMultimap::new);
    }

    /**
     * The people who hold codes of {@code type} on this lock and have no app access to it (no owner or
     * guest of it), each once, as the cloud lists the codes.
     */
    public Single<List<com.brabefen.luna.model.entrycode.EntryCodeUser>> getOnlyKeyCodeUsers(com.brabefen.luna.model.credential.CredentialType type) {
        return BrabeFenAPIClient.getLockCredentials(ID, type).map(byState -> {
            List<com.brabefen.luna.model.entrycode.EntryCodeUser> out = new ArrayList<>();
            for (List<com.brabefen.luna.model.credential.Credential> list : byState.values()) {
                for (com.brabefen.luna.model.credential.Credential credential : list) {
                    com.brabefen.luna.model.entrycode.EntryCodeUser holder = credential.getUser();
                    if (credential.getType() == type && holder.getUserId() != null
                            && !users.containsKey(holder.getUserId()) && !out.contains(holder)) {
                        out.add(holder);
                    }
                }
            }
            return out;
        });
    }

    /** Every credential of this lock (all kinds, all states), as the cloud lists them. */
    public Single<java.util.List<com.brabefen.luna.model.credential.Credential>> getAllKeyCodes() {
        return BrabeFenAPIClient.getLockCredentials(ID, null).map(byState -> {
            java.util.List<com.brabefen.luna.model.credential.Credential> all = new java.util.ArrayList<>();
            for (java.util.List<com.brabefen.luna.model.credential.Credential> list : byState.values()) all.addAll(list);
            return all;
        });
    }

    /** {@code user}'s credential of {@code type} on this lock, as the cloud lists it; empty when the user has none. */
    public io.reactivex.Maybe<com.brabefen.luna.model.credential.Credential> getEntryCode(User user, com.brabefen.luna.model.credential.CredentialType type) {
        return BrabeFenAPIClient.getLockCredentials(ID, type).flatMapMaybe(byState -> {
            for (java.util.List<com.brabefen.luna.model.credential.Credential> list : byState.values()) {
                for (com.brabefen.luna.model.credential.Credential credential : list) {
                    if (credential.getType() == type && user.getUserID() != null
                            && user.getUserID().equals(credential.getUser().getUserId())) {
                        return io.reactivex.Maybe.just(credential);
                    }
                }
            }
            return io.reactivex.Maybe.empty();
        });
    }

    /** Every credential of this lock (all kinds, all states), as the cloud lists them. */
    public Single<java.util.List<com.brabefen.luna.model.credential.Credential>> getAllCredentials() {
        return getAllKeyCodes();
    }

    /** {@code user}'s credentials of {@code type} on this lock, as the cloud lists them. */
    private Single<java.util.List<com.brabefen.luna.model.credential.Credential>> getCredentialsByUser(User user, com.brabefen.luna.model.credential.CredentialType type) {
        return BrabeFenAPIClient.getLockCredentials(ID, type).map(byState -> {
            java.util.List<com.brabefen.luna.model.credential.Credential> out = new java.util.ArrayList<>();
            for (java.util.List<com.brabefen.luna.model.credential.Credential> list : byState.values()) {
                for (com.brabefen.luna.model.credential.Credential credential : list) {
                    if (credential.getType() == type && user.getUserID() != null
                            && user.getUserID().equals(credential.getUser().getUserId())) {
                        out.add(credential);
                    }
                }
            }
            return out;
        });
    }

    public Single<java.util.List<com.brabefen.luna.model.credential.Credential>> getFingerPrintListByUser(User user) {
        return getCredentialsByUser(user, com.brabefen.luna.model.credential.CredentialType.FINGER);
    }

    public Single<java.util.List<com.brabefen.luna.model.credential.Credential>> getPalmListByUser(User user) {
        return getCredentialsByUser(user, com.brabefen.luna.model.credential.CredentialType.PALM);
    }

    public io.reactivex.Maybe<com.brabefen.luna.model.credential.Credential> getFaceByUser(User user) {
        return getEntryCode(user, com.brabefen.luna.model.credential.CredentialType.FACE);
    }

    public io.reactivex.Maybe<com.brabefen.luna.model.credential.Credential> getRFIDByUser(User user) {
        return getEntryCode(user, com.brabefen.luna.model.credential.CredentialType.RF);
    }

    /** Takes {@code user}'s access to this lock away in the cloud. */
    public Single<Boolean> removeUserFromLock(User user) {
        return BrabeFenAPIClient.removeUserFromLock(user, this);
    }

    /** The kind of add-on module fitted to the lock, read over the open Bluetooth link. */
    public Single<com.brabefen.ble2.ModuleAndModuleState> getModuleAndModuleState() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getModuleAndModuleState);
    }

    /** Puts the lock in the mode that unenrolls its module, over the open Bluetooth link; answers whether it did. */
    public Single<Boolean> putLockIntoUnenrollmentMode() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::putIntoUnenrollmentMode);
    }

    /** Has the lock's Wi-Fi module forget its network, over the open Bluetooth link; answers whether it did. */
    /** Hands the home network's {@code ssid} and {@code password} to the lock's Wi-Fi module over the open Bluetooth link; answers the lock's reply. */
    public Single<String> sendNetworkCredentialToLock(String ssid, String password) {
        return withConnection(connection -> connection.setNetworkCredential(ssid, password, false));
    }

    /** As {@link #sendNetworkCredentialToLock}, in the form a 400-series lock takes. */
    public Single<String> sendNetworkCredentialTo400SeriesLock(String ssid, String password) {
        return withConnection(connection -> connection.setNetworkCredential(ssid, password, true));
    }

    public Single<Boolean> resetWifi() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::resetWifi);
    }

    /** Puts the lock's Wi-Fi module in setup mode {@code type} for {@code time} seconds; answers whether it did. */
    public Single<Boolean> sendWiFiSetupMode(int type, int time) {
        return withConnection(connection -> connection.setWiFiSetupMode(type, time));
    }

    /** Reads the lock's settings named by {@code indexes} over the open Bluetooth link. */
    public Single<UnitySettings> getUnitySettings(EnumSet<UnityParameterIndex> indexes) {
        return withConnection(connection -> connection.getUnitySettings(indexes));
    }

    /** Writes the lock's settings named by {@code indexes}; answers the settings the lock sent back. */
    public Single<UnitySettings> sendSetUnitySettings(EnumSet<UnityParameterIndex> indexes, UnitySettings settings) {
        return withConnection(connection -> connection.setUnitySettings(indexes, settings));
    }

    public Single<Boolean> disableHomeKitAdvertising() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::disableHomeKitAdvertising);
    }

    public Single<Boolean> sendCompleteFactoryResetToLockStepOne() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::completeFactoryResetStepOne);
    }

    public Single<Boolean> sendCompleteFactoryResetToLockStepTwo() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::completeFactoryResetStepTwo);
    }

    public Single<Boolean> clearIoConfig(int outputs, int type) {
        return withConnection(connection -> connection.clearIoConfig(outputs, type));
    }

    /** The product ids of the host lock the module is fitted to, read over the open Bluetooth link. */
    public Single<UnityHostLockInfo> sendGetUnityHostLockInfo() {
        return withConnection(BrabeFenBluetoothManager.GenericBluetoothConnection::getUnityHostLockInfo);
    }

    /** Sends the host lock's product ids to the cloud; once taken, this lock keeps them. */
    public Single<Boolean> updateHostLockInfo(UnityHostLockInfo info) {
        return Injector.getAppEntryPoint().lockRepository().updateHostLockInfo(this, info)
                .doOnSuccess(done -> unityHostLockInfo = info);
    }

    /** The host lock's product ids, once read from the lock (null before). */
    @Nullable
    public UnityHostLockInfo getUnityHostLockInfo() {
        return unityHostLockInfo;
    }

    /** Sets relay {@code relayId} to {@code behaviorType} with a pulse of {@code pulseLength} seconds. */
    public Single<Boolean> setOutputConfig(int relayId, int behaviorType, float pulseLength) {
        return withConnection(connection -> connection.setOutputConfig(relayId, behaviorType, pulseLength));
    }

    public boolean hasOpenBLConnection() {
        return bluetoothConnection != null;
    }

    /** The link is handed out only once the lock accepted the app's keys. */
    public boolean hasAuthorizedConnection() {
        return bluetoothConnection != null;
    }

    public void closeBLConnection() {
        closeBLConnection(0);
    }

    /** Gives up this lock's link; it closes after {@code delayMillis} once nobody else holds it. */
    public void closeBLConnection(long delayMillis) {
        if (bluetoothCallback != null) {
            BrabeFenBluetoothManager.getInstance().releaseConnection(ID, bluetoothCallback, delayMillis);
        }
        bluetoothCallback = null;
        bluetoothConnection = null;
    }

    public BrabeFenBluetoothManager.GetConnectionError getBluetoothConnectionError() {
        return bluetoothConnectionError;
    }

    public void clearBluetoothConnectionError() {
        bluetoothConnectionError = null;
    }
}
