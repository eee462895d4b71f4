/*
 * Keeps one database row of client feature flags and numeric settings, fills it from a JSON config
 * and reads it back through static getters. create() builds a fresh model from the config with a
 * default for each key, then saves it under the fixed PRIMARY_KEY, so every save lands on that
 * same row instead of adding one. The getters read through queryFromDB(), which selects that row
 * by key. When no row exists yet, queryFromDB() falls back to a new, unsaved instance that holds
 * the field initializer values. The private JSON helpers turn a null object or absent key into a
 * default or null, so a partial config still produces a complete row. The nested IntDef
 * annotations name the int values meant for the mode and version columns.
 */
package com.brabefen.luna.model.intermediary;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.brabefen.luna.model.Lock;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.cache.ModelCache;
import com.raizlabs.android.dbflow.structure.cache.SparseArrayBasedCache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides "feature toggles" on this client, read from a JSON config and stored in the database
 */
@SuppressWarnings("Duplicates")
@Table(database = IntermediaryDatabase.class, cachingEnabled = true, cacheSize = 1)
public class AppFeaturesModel extends BaseModel {
    private static final Logger LOG = LoggerFactory.getLogger(AppFeaturesModel.class);

    /**
     * The primary key is always PRIMARY_KEY because this model holds a single row of global settings for the app
     */
    @Column
    @PrimaryKey
    int feature = PRIMARY_KEY;

    /**
     * isLockFastBridgeEnabled reads this only as a fallback, when the lock itself does not
     * qualify. create fills it from the fastbridge-helios key and stores false when that key is
     * absent.
     */
    @Column
    boolean fastBridgeHeliosEnabled = false;

    @Column
    boolean nsScanning = false;

    /**
     * Holds the text of the group key, or null when the key is absent; getGroupName returns it
     * unchanged.
     */
    @Column
    String group;

    /**
     * Has no initializer, so before the first create the getter returns 0. Once create has run, a
     * config without the key stores 3.
     */
    @Column
    int vulcanReconnectAttempts;

    /**
     * Stored in seconds; getVulcanReconnectTimeoutMillis multiplies it by 1000. A fresh instance
     * holds 0, while create falls back to 35, which reads back as 35000 ms.
     */
    @Column
    int vulcanReconnectTimeout;

    /**
     * Null or empty means there is no sale. isSaleEnabled tests it with TextUtils.isEmpty, and
     * getSaleText returns it unchanged.
     */
    @Column
    String storesale;

    /**
     * Starts at OLD, which is 0 for this annotation, so the no-row fallback agrees with the
     * default that create uses.
     */
    @Column
    int calibrationVersion = LockCalibrationVersion.OLD;

    @Column
    boolean integratedWifiSupport5GHz = false;

    /**
     * The fixed key of the one row: new instances carry it through the feature initializer and
     * queryFromDB selects by it. If it changes, a row stored under the old value is no longer
     * found and the getters report defaults.
     */
    public static final int PRIMARY_KEY = 702757713;
    /**
     * Built with a size argument of 1, matching the single-row table and the cacheSize in the
     * Table annotation.
     */
    public static final ModelCache<AppFeaturesModel, SparseArray<AppFeaturesModel>> CACHE = new SparseArrayBasedCache<>(1);

    /**
     * Holds a LockSetupSyncMode value. create reads it with default 0, which equals
     * SYNC_AFTER_FIRMWARE_UPDATE and so matches this initializer. The annotation is source-only,
     * so an out-of-range config value such as 5 is stored unchecked.
     */
    @Column
    @LockSetupSyncMode
    int lockSetupSyncMode = LockSetupSyncMode.SYNC_AFTER_FIRMWARE_UPDATE;

    @Column
    boolean enforceOTA = false;

    @Column
    boolean isOrchestraEnabled = false; // Support for Orchestra

    @Column
    boolean spike = false; // Readiness for Spike tracking

    @Column
    boolean isDebugModeEnabled = false; // Debug mode switch

    /**
     * Null unless the config supplies debugWebViewUrl.
     */
    @Column
    String debugWebViewUrl; // URL for the debug WebView

    /**
     * Holds the inverse of disable-remote-aa, so a config without that key makes create store
     * true. With no row at all, however, the fallback instance reports false from this
     * initializer.
     */
    @Column
    boolean isRemoteLockingUnlockingUsed = false;

    @Column
    boolean use3dots = false;

    @Column
    boolean displayAllPartners = false;

    @Column
    boolean supportDarkTheme = false;

    @Column
    boolean toggleBluetooth = false;

    @Column
    boolean autoUnlockWithRemoteOp = false;

    /**
     * Config whether Pandora setup is enabled or not.
     */
    @Column
    boolean pandoraSetupEnabled = false;

    @Column
    boolean enableSettingEntryCodeFromLockSetup = false;

    @Column
    boolean enablePandoraFingerprint = false;

    @Column
    boolean pandoraShortTermSettingEnabled = false;

    @Column
    boolean pandoraSettingEnabled = false;

    @Column
    boolean pandoraOtaEnabled = false;

    /**
     * Null unless the config supplies mockHubId; getMockHubId passes it through.
     */
    @Column
    String mockHubId;

    /**
     * Has no initializer, so the no-row fallback reports 0, which is neither OLD (1) nor V2 (2). A
     * saved config without the key stores OLD.
     */
    @Column
    @KeypadSettingVersion
    int keypadSettingVersion;

    @Column
    boolean enableCheckForBridgeIsOnline = false;

    @Column
    boolean enabledMarketingOptIn = false;

    @Column
    boolean enable400SeriesFingerprint = false;

    @Column
    boolean enableInviteFingerprintOnly = false;

    @Column
    boolean inAppReview = false;

    /**
     * Like keypadSettingVersion, this reads 0 before any row exists and OLD (1) after a create
     * whose config lacks the key.
     */
    @Column
    @DatabaseSyncVersion
    int databaseSyncVersion;

    @Column
    boolean enableCompleteCredential = false;

    @Column
    boolean enableGatemanPrecaution = false;

    @Column
    boolean enableDeleteEmptyHouse = false;

    // Palm Scan
    @Column
    boolean enablePalmScan = false;

    // Will enable XM device wifi setup flow after this is enabled.
    @Column
    boolean enableXMWiFiSetup = false;

    @Column
    boolean enableMultiFingerprint = false;

    @Column
    boolean enableVideoStreaming = false;

    @Column
    boolean enableLockSetupEntireFlow = false;

    // Enable Alarm Schedules
    @Column
    boolean enableAlarmSchedules = false;

    // Enable Camera Schedules
    @Column
    boolean enableCameraSchedules = false;

    // Enable requesting permissions in whole-flow style
    @Column
    boolean enablePermissionOrder = false;

    /**
     * Enable AppFeatures for WiFi OTA setting.
     */
    @Column
    boolean enableWiFiOTA = false;

    /**
     * Enable or disable the new Bridge setup features.
     */
    @Column
    boolean enableBridgeSetup = false;

    @Column
    boolean enableInAppMarketing = false;

    @Column
    boolean enableLockSubscription = false;

    // Enable the new Email Update Page
    @Column
    boolean enableNewEmailUpdate = false;

    // Enable the new Create Password page
    @Column
    boolean enableNewCreatePassword = false;


    // Enable the new Keypad setup flow
    @Column
    boolean enableKeypadSetupFlow = false;

    @Column
    boolean enableNewLockAnimation = false;

    @Column
    boolean enableNewDashboard = false;

    @Column
    boolean enableNewBLEManager = false;

    // Enable/disable the Inside Button Unlock feature
    @Column
    boolean enableInsideButtonUnlock = false;

    // Enable New Calibrate Flow in Lock Settings.
    @Column
    boolean enableLockSettingsNewCalibrate = false;

    // Enable New Calibrate Flow in Lock Unlock Page.
    @Column
    boolean enableLockUnlockPageNewCalibrate = false;

    // Enable New Doorsense Flow in Lock Settings.
    @Column
    boolean enableLockSettingsNewDoorsense = false;

    // Enable New WiFi Flow in Lock Settings.
    @Column
    boolean enableLockSettingsNewWiFi = false;

    /**
     * Only enable fingerprint option when lock has external device.
     */
    @Column
    boolean enableExternalFingerprintOnly = false;

    /**
     * If it is true, trigger pair with EagleFirmware mode.
     */
    @Column
    boolean enableEagleFirmwareWifiScan = false;


    /**
     * QUERIES
     */
    public static boolean isDebugModeEnabled() {
        // Each getter runs a new select through queryFromDB, so it reflects the latest save that
        // has finished, not one still queued.
        return queryFromDB().isDebugModeEnabled;
    }

    public static boolean isNsScanning() {
        return queryFromDB().nsScanning;
    }

    /**
     * Replaces the stored row with values from config. Every column comes from a new instance, so
     * a key missing from config resets its column to the default given here, not to the value
     * stored before. A null config returns early and leaves the row as it was.
     */
    @SuppressWarnings("squid:S1192")
    public static void create(JsonObject config) {
        if (config == null) {
            return;
        }
        // The new instance already carries feature = PRIMARY_KEY, which is what makes the later
        // save target the existing row.
        AppFeaturesModel model = new AppFeaturesModel();
        model.fastBridgeHeliosEnabled = getBoolean(config, "fastbridge-helios");
        model.nsScanning = getBoolean(config, "nsScanning", false);
        model.group = getString(config, "group");
        model.storesale = getString(config, "storesale");
        // The defaults of 3 attempts and 35 seconds apply when a key is absent or cannot be read
        // as an int.
        model.vulcanReconnectAttempts = getInteger(config, "vulcanReconnectAttempts", 3);
        model.vulcanReconnectTimeout = getInteger(config, "vulcanReconnectTimeout", 35);
        model.isOrchestraEnabled = getBoolean(config, "orchestra", false);
        model.spike = getBoolean(config, "spike", false);
        model.isDebugModeEnabled = getBoolean(config, "debugmode", false);
        model.debugWebViewUrl = getString(config, "debugWebViewUrl");
        // disable-remote-aa turns remote locking/unlocking off when true
        // The boolean is flipped here to match the "isRemoteLockingUnlockingUsed" column name
        model.isRemoteLockingUnlockingUsed = !getBoolean(config, "disable-remote-aa");
        model.use3dots = getBoolean(config, "use3dots", false);
        // The two-argument getBoolean calls here also default to false, so they behave like the
        // three-argument calls with false.
        model.displayAllPartners = getBoolean(config, "displayAllPartners");
        model.supportDarkTheme = getBoolean(config, "supportDarkTheme");
        model.enforceOTA = getBoolean(config, "enforceOTA", false);
        model.toggleBluetooth = getBoolean(config, "toggleBluetooth", false);
        model.autoUnlockWithRemoteOp = getBoolean(config, "autoUnlockWithRemoteOp", false);
        // The literal 0 has the same value as SYNC_AFTER_FIRMWARE_UPDATE.
        model.lockSetupSyncMode = getInteger(config, "lockSetupSyncMode", 0);
        model.integratedWifiSupport5GHz = getBoolean(config, "integratedWifiSupport5GHz", false);
        // The config-absent default is OLD (1), which differs from the field's 0 when no row
        // exists at all.
        model.keypadSettingVersion = getInteger(config, "keypadSettingVersion", KeypadSettingVersion.OLD);
        model.calibrationVersion = getInteger(config, "calibrationVersion", LockCalibrationVersion.OLD);
        model.mockHubId = getString(config, "mockHubId");
        model.pandoraSetupEnabled = getBoolean(config, "pandoraSetup", false);
        model.pandoraShortTermSettingEnabled = getBoolean(config, "pandoraShortTermSettingEnabled", false);
        model.pandoraSettingEnabled = getBoolean(config, "pandoraSettingEnabled", false);
        model.pandoraOtaEnabled = getBoolean(config, "pandoraOtaEnabled", false);
        model.enableSettingEntryCodeFromLockSetup = getBoolean(config, "enableSettingEntryCodeFromLockSetup", false);
        model.enablePandoraFingerprint = getBoolean(config, "enablePandoraFingerprint", false);
        model.enableCheckForBridgeIsOnline = getBoolean(config, "enableCheckForBridgeIsOnline", false);
        model.enabledMarketingOptIn = getBoolean(config, "enabledMarketingOptIn", false);
        model.enable400SeriesFingerprint = getBoolean(config, "enable400SeriesFingerprint", false);
        model.enableInviteFingerprintOnly = getBoolean(config, "enableInviteFingerprintOnly", false);
        model.inAppReview = getBoolean(config, "inAppReview", false);
        model.databaseSyncVersion = getInteger(config, "databaseSyncVersion", DatabaseSyncVersion.OLD);
        model.enableCompleteCredential = getBoolean(config, "enableCompleteCredential", false);
        model.enableGatemanPrecaution = getBoolean(config, "enableGatemanPrecaution", false);
        model.enableDeleteEmptyHouse = getBoolean(config, "enableDeleteEmptyHouse", false);
        model.enablePalmScan = getBoolean(config, "enablePalmScan", false);
        model.enableXMWiFiSetup = getBoolean(config, "enableXMWiFiSetup", false);
        model.enableMultiFingerprint = getBoolean(config, "enableMultiFingerprint", false);
        model.enableVideoStreaming = getBoolean(config, "enableVideoStreaming", false);
        model.enableLockSetupEntireFlow = getBoolean(config, "enableLockSetupEntireFlow", false);
        model.enableAlarmSchedules = getBoolean(config, "enableAlarmSchedules", false);
        model.enableCameraSchedules = getBoolean(config, "enableCameraSchedules", false);
        model.enablePermissionOrder = getBoolean(config, "enablePermissionOrder", false);
        model.enableWiFiOTA = getBoolean(config, "enableWiFiOTA", false);
        model.enableBridgeSetup = getBoolean(config, "enableBridgeSetup", false);
        model.enableInAppMarketing = getBoolean(config, "enableInAppMarketing", false);
        model.enableLockSubscription = getBoolean(config, "enableLockSubscription", false);
        model.enableNewEmailUpdate = getBoolean(config, "enableNewEmailUpdate", false);
        model.enableNewCreatePassword = getBoolean(config, "enableNewCreatePassword", false);
        model.enableKeypadSetupFlow = getBoolean(config, "enableKeypadSetupFlow", false);
        model.enableNewLockAnimation = getBoolean(config, "enableNewLockAnimation", false);
        model.enableNewDashboard = getBoolean(config, "enableNewDashboard", false);
        model.enableNewBLEManager = getBoolean(config, "enableNewBLEManager", false);
        model.enableInsideButtonUnlock = getBoolean(config, "enableInsideButtonUnlock", false);
        model.enableLockSettingsNewCalibrate = getBoolean(config, "enableLockSettingsNewCalibrate", false);
        model.enableLockUnlockPageNewCalibrate = getBoolean(config, "enableLockUnlockPageNewCalibrate", false);
        model.enableLockSettingsNewDoorsense = getBoolean(config, "enableLockSettingsNewDoorsense", false);
        model.enableLockSettingsNewWiFi = getBoolean(config, "enableLockSettingsNewWiFi", false);
        model.enableExternalFingerprintOnly = getBoolean(config, "enableExternalFingerprintOnly", false);
        model.enableEagleFirmwareWifiScan = getBoolean(config, "enableEagleFirmwareWifiScan", false);

        LOG.debug("updating AppFeatures");
        // save() is overridden below to queue the write asynchronously. create therefore returns
        // before the row is stored, and a getter called right after may still see the previous
        // values.
        model.save();
    }

    public static boolean isBridgeSetupEnabled() {
        return queryFromDB().enableBridgeSetup;
    }

    public static boolean isMarketingOptIn() {
        return queryFromDB().enabledMarketingOptIn;
    }

    public static boolean isEnable400SeriesFingerprint() {
        return queryFromDB().enable400SeriesFingerprint;
    }

    public static boolean isEnableInviteFingerprintOnly() {
        return queryFromDB().enableInviteFingerprintOnly;
    }

    public static boolean readyForTrackingSpike() {
        return queryFromDB().spike;
    }

    /**
     * Returns true if this lock should be treated as a "Fast Bridge" candidate: either the lock
     * has capabilities and is not a first-generation lock, or the global fastbridge-helios flag is on.
     * @param lock - the lock to be checked
     * @return True If the lock should be treated as a "Fast Bridge" model
     */
    public static boolean isLockFastBridgeEnabled(Lock lock) {
        // Short-circuits: if the lock has capabilities and is not a first lock, the database is
        // not queried. lock must be non-null because getCapabilities is called on it directly.
        // Null capabilities fall through to the global flag.
        return (lock.getCapabilities() != null && !lock.getCapabilities().isFirstAugustLock()) || queryFromDB().fastBridgeHeliosEnabled;
    }

    /**
     * The number of reconnect attempts, sent via the API
     */
    public static int getVulcanReconnectAttempts() {
        return queryFromDB().vulcanReconnectAttempts;
    }

    /**
     * The waiting time between reconnect attempts, stored in seconds and returned in milliseconds
     */
    public static int getVulcanReconnectTimeoutMillis() {
        // Example: a stored 35 gives 35000. The product is an int, so it is correct only for
        // stored values up to 2,147,483 seconds; larger values wrap around.
        return queryFromDB().vulcanReconnectTimeout * 1000;
    }
    /**
     * The SALE text to display, if any
     */
    public static String getSaleText() {
        return queryFromDB().storesale;
    }

    /**
     * @return true if there is SALE text available
     */
    public static boolean isSaleEnabled() {
        // TextUtils.isEmpty treats both null and "" as empty, so either gives false. A string of
        // spaces still counts as sale text.
        return !TextUtils.isEmpty(queryFromDB().storesale);
    }

    public static String getGroupName() {
        return queryFromDB().group;
    }

    public static boolean isOrchestraEnabled() {
        return queryFromDB().isOrchestraEnabled;
    }

    public static String getDebugWebViewUrl() {
        return queryFromDB().debugWebViewUrl;
    }

    public static boolean isRemoteLockingUnlockingUsed() {
        return queryFromDB().isRemoteLockingUnlockingUsed;
    }

    public static boolean use3dots() {
        return queryFromDB().use3dots;
    }

    public static boolean isDisplayAllPartnersEnabled() {
        return queryFromDB().displayAllPartners;
    }

    public static boolean isDayNightEnabled() {
        return queryFromDB().supportDarkTheme;
    }

    public static @LockSetupSyncMode
    int getLockSetupSyncMode() {
        // Returns whatever int was stored. The IntDef on the return type is a lint hint, not a
        // runtime check.
        return queryFromDB().lockSetupSyncMode;
    }

    public static boolean isIntegratedWifiSupport5GHz() {
        return queryFromDB().integratedWifiSupport5GHz;
    }

    public static boolean enforceOTA() {
        return queryFromDB().enforceOTA;
    }

    public static boolean toggleBluetooth() {
        return queryFromDB().toggleBluetooth;
    }

    public static boolean isAutoUnlockWithRemoteOpEnabled() {
        return queryFromDB().autoUnlockWithRemoteOp;
    }

    public static boolean isPandoraSetupEnabled() {
        return queryFromDB().pandoraSetupEnabled;
    }

    public static boolean enableSettingEntryCodeFromLockSetup() {
        return queryFromDB().enableSettingEntryCodeFromLockSetup;
    }

    public static boolean isEnableExternalFingerprintOnly() {
        return queryFromDB().enableExternalFingerprintOnly;
    }

    public static boolean isEnableEagleFirmwareWifiScan() {
        return queryFromDB().enableEagleFirmwareWifiScan;
    }

    public static boolean isEnableKeypadSetupFlow() {
        return queryFromDB().enableKeypadSetupFlow;
    }

    /**
     * @return The mocked hub for testing purposes
     */
    public static String getMockHubId() {
        return queryFromDB().mockHubId;
    }

    /**
     * @return Pandora OTA enable flag.
     */
    public static boolean isPandoraOtaEnabled() {
        return queryFromDB().pandoraOtaEnabled;
    }

    /**
     * @return Pandora short term setting enable flag.
     */
    public static boolean isPandoraShortTermSettingEnabled() {
        return queryFromDB().pandoraShortTermSettingEnabled;
    }

    /**
     * @return Pandora setting enable flag.
     */
    public static boolean isPandoraSettingEnabled() {
        return queryFromDB().pandoraSettingEnabled;
    }

    public static boolean isPandoraFingerprintEnabled() {
        return queryFromDB().enablePandoraFingerprint;
    }

    public static boolean enableCheckForBridgeIsOnline() {
        return queryFromDB().enableCheckForBridgeIsOnline;
    }

    @KeypadSettingVersion
    public static int keypadSettingVersion() {
        // Returns 0 when no row exists, because the field has no initializer.
        return queryFromDB().keypadSettingVersion;
    }

    public static boolean useInAppReview() {
        return queryFromDB().inAppReview;
    }

    public static boolean isGatemanPrecaution() {
        return queryFromDB().enableGatemanPrecaution;
    }

    public static boolean isPalmScanEnabled() {
        return queryFromDB().enablePalmScan;
    }

    @Override
    public boolean save() {
        // Every save of this model, including the one in create, goes through DBFlow's
        // asynchronous wrapper, so the write runs off the calling thread.
        return async().save();
    }

    @LockCalibrationVersion
    public static int getLockCalibrationVersion() {
        return queryFromDB().calibrationVersion;
    }

    @DatabaseSyncVersion
    public static int databaseSyncVersion() {
        // Reads 0 before any create, and OLD (1) once a row was saved from a config lacking the
        // key.
        return queryFromDB().databaseSyncVersion;
    }

    public static boolean enableCompleteCredential() {
        return queryFromDB().enableCompleteCredential;
    }

    public static boolean isDeleteEmptyHouseEnabled() {
        return queryFromDB().enableDeleteEmptyHouse;
    }

    /**
     * @return true if xm device wifi setup feature is enabled.
     */
    public static boolean enableXMWiFiSetup() {
        return queryFromDB().enableXMWiFiSetup;
    }

    /**
     * @return true if Multi-Fingerprint feature is enabled.
     */
    public static boolean isMultipleFingerprintEnabled() {
        return queryFromDB().enableMultiFingerprint;
    }

    /**
     * @return true if Video Streaming feature is enabled.
     */
    public static boolean isVideoStreamingEnabled() {
        return queryFromDB().enableVideoStreaming;
    }

    /**
     * @return true if the entire Lock Setup flow is enabled.
     */
    public static boolean isLockSetupEntireFlowEnabled() {
        return queryFromDB().enableLockSetupEntireFlow;
    }

    /**
     * @return true if Alarm Schedules feature is enabled.
     */
    public static boolean isAlarmSchedulesEnabled() {
        return queryFromDB().enableAlarmSchedules;
    }

    /**
     * @return true if Camera Schedules feature is enabled.
     */
    public static boolean isCameraSchedulesEnabled() {
        return queryFromDB().enableCameraSchedules;
    }

    /**
     * @return true if permission order feature is enabled.
     */
    public static boolean isPermissionOrderEnabled() {
        return queryFromDB().enablePermissionOrder;
    }

    /**
     * @return true if WiFi OTA is enabled
     */
    public static boolean isWiFiOTAEnabled() {
        return queryFromDB().enableWiFiOTA;
    }

    /**
     * @return true if In-App-Marketing is enabled
     */
    public static boolean enableInAppMarketing() {
        return queryFromDB().enableInAppMarketing;
    }

    public static boolean isEnableLockSubscription() {
        return queryFromDB().enableLockSubscription;
    }

    /**
     * @return true if the new Email Update page is enabled
     */
    public static boolean isEnableNewEmailUpdate() {
        return queryFromDB().enableNewEmailUpdate;
    }

    public static boolean isEnableNewCreatePassword() {
        return queryFromDB().enableNewCreatePassword;
    }

    public static boolean isEnableNewLockAnimation() {
        return queryFromDB().enableNewLockAnimation;
    }

    public static boolean isEnableNewDashboard() {
        return queryFromDB().enableNewDashboard;
    }

    public static boolean isEnableNewBLEManager() {
        return queryFromDB().enableNewBLEManager;
    }

    public static boolean isEnableInsideButtonUnlock() {
        return queryFromDB().enableInsideButtonUnlock;
    }

    public static boolean isEnableLockSettingsNewCalibrate() {
        return queryFromDB().enableLockSettingsNewCalibrate;
    }

    public static boolean isEnableLockUnlockPageNewCalibrate() {
        return queryFromDB().enableLockUnlockPageNewCalibrate;
    }

    public static boolean isEnableLockSettingsNewDoorsense() {
        return queryFromDB().enableLockSettingsNewDoorsense;
    }

    public static boolean isEnableLockSettingsNewWiFi() {
        return queryFromDB().enableLockSettingsNewWiFi;
    }

    /**
     * Get the AppFeatureModel record from the DB and convert it into an AppFeaturesModel object
     *
     * @return AppFeaturesModel object
     */
    private static AppFeaturesModel queryFromDB() {
        // The select is by primary key, so at most one row matches; querySingle gives null when
        // the table has no such row.
        AppFeaturesModel appFeaturesModel =
                SQLite.select()
                        .from(AppFeaturesModel.class)
                        .where(AppFeaturesModel_Table.feature.eq(PRIMARY_KEY))
                        .querySingle();

        // The fallback lets every getter work before the first create. It returns the field
        // initializer values: false for the flags, null for the strings, 0 for the reconnect
        // settings and OLD for calibrationVersion.
        if (appFeaturesModel == null) {
            appFeaturesModel = new AppFeaturesModel();
        }
        return appFeaturesModel;
    }

    private static boolean getBoolean(JsonObject jsonObject, String key) {
        // Absent keys read as false.
        return getBoolean(jsonObject, key, false);
    }

    /**
     * Only a null object or a missing key yields defaultValue. A present element goes through
     * Gson's getAsBoolean, which parses string and number primitives as text: "true" gives true,
     * while "yes" or 1 give false.
     */
    private static boolean getBoolean(JsonObject jsonObject, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (jsonObject != null) {
            JsonElement jsonElement = jsonObject.get(key);
            if (jsonElement != null) {
                value = jsonElement.getAsBoolean();
            }
        }
        return value;
    }

    private static int getInteger(JsonObject jsonObject, String key, int defaultValue) {
        int value = defaultValue;

        // has() is checked first, and the null check below also guards get(); both paths leave the
        // default in place.
        if (jsonObject != null && jsonObject.has(key)) {
            JsonElement jsonElement = jsonObject.get(key);
            if (jsonElement != null) {
                try {
                    // If Gson throws ClassCastException, IllegalStateException or
                    // NumberFormatException, the error is logged and the default is returned, so a
                    // malformed entry never aborts create().
                    value = jsonElement.getAsInt();
                } catch (ClassCastException | IllegalStateException | NumberFormatException e) {
                    LOG.error(e.getLocalizedMessage());
                }
            }
        }
        return value;
    }

    /**
     * Reads the value as a string and then parses it, so both 2.5 and "2.5" give 2.5f.
     * Float.MIN_VALUE, the smallest positive float (about 1.4e-45), marks a value that is missing
     * or cannot be parsed; it is not a negative extreme.
     */
    private static float getFloat(JsonObject jsonObject, String key) {
        String value = getString(jsonObject, key);
        if (value == null) {
            return Float.MIN_VALUE;
        }
        float number = Float.MIN_VALUE;
        try {
            number = Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            LOG.error("Error parsing key {} with value {}", key, value);
        }

        return number;
    }

    /**
     * Returns null for a null object or a missing key. Otherwise it returns Gson's getAsString,
     * which renders numbers and booleans as text, so 35 becomes "35".
     */
    private static String getString(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }

        JsonElement jsonElement = jsonObject.get(key);
        if (jsonElement == null) {
            return null;
        }

        return jsonElement.getAsString();
    }

    /**
     * Returns the nested object only when the element is a JSON object; arrays, primitives and
     * absent keys all give null.
     */
    private static JsonObject getJSON(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }

        JsonElement jsonElement = jsonObject.get(key);
        if (jsonElement == null) {
            return null;
        }
        if (jsonElement.isJsonObject()) {
            return jsonElement.getAsJsonObject();
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // Each column is appended by hand, so a new column appears here only if it is added
        // explicitly. Not every column is listed; spike is one that is left out.
        return "AppFeaturesModel{'" +
                "feature=" + feature + "', " +
                "fastBridgeHeliosEnabled='" + fastBridgeHeliosEnabled + "', " + "nsScanning='" + nsScanning + "', " +
                "group='" + group + "', " +
                "vulcanReconnectAttempts='" + vulcanReconnectAttempts + "', " +
                "vulcanReconnectTimeout='" + vulcanReconnectTimeout + "', " +
                "storesale=" + storesale + "', " +
                "isOrchestraEnabled=" + isOrchestraEnabled + "', " +
                "isDebugModeEnabled=" + isDebugModeEnabled + "', " +
                "debugWebViewUrl=" + debugWebViewUrl + "', " +
                "remoteLockingUnlockingUsed=" + isRemoteLockingUnlockingUsed + "', " +
                "use3dots=" + use3dots + "', " +
                "displayAllPartners=" + displayAllPartners + "', " +
                "supportDarkTheme=" + supportDarkTheme + "', " +
                "enforceOTA=" + enforceOTA + "', " +
                "toggleBluetooth=" + toggleBluetooth + "', " +
                "lockSetupSyncMode=" + lockSetupSyncMode + "', " +
                "integratedWifiSupport5GHz=" + integratedWifiSupport5GHz + "', " +
                "keypadSettingVersion=" + keypadSettingVersion + "', " +
                "calibrationVersion=" + calibrationVersion + "', " +
                "autoUnlockWithRemoteOp=" + autoUnlockWithRemoteOp + "', " +
                "pandoraShortTermSettingEnabled=" + pandoraShortTermSettingEnabled + "', " +
                "pandoraSettingEnabled=" + pandoraSettingEnabled + "', " +
                "mockHubId=" + mockHubId + "', " +
                "enablePandoraFingerprint=" + enablePandoraFingerprint + "', " +
                "enableCheckForBridgeIsOnline=" + enableCheckForBridgeIsOnline + "', " +
                "enabledMarketingOptIn=" + enabledMarketingOptIn + "', " +
                "enable400SeriesFingerprint=" + enable400SeriesFingerprint + "', " +
                "enableInviteFingerprintOnly=" + enableInviteFingerprintOnly + "', " +
                "inAppReview=" + inAppReview + "', " +
                "databaseSyncVersion=" + databaseSyncVersion + "', " +
                "enableCompleteCredential=" + enableCompleteCredential + "', " +
                "enableGatemanPrecaution=" + enableGatemanPrecaution + "', " +
                "enableDeleteEmptyHouse=" + enableDeleteEmptyHouse + "', " +
                "enablePalmScan=" + enablePalmScan + "', " +
                "enableXMWiFiSetup=" + enableXMWiFiSetup + "', " +
                "enableMultiFingerprint=" + enableMultiFingerprint + "', " +
                "enableVideoStreaming=" + enableVideoStreaming + "', " +
                "enableLockSetupEntireFlow=" + enableLockSetupEntireFlow + "', " +
                "enablePermissionOrder=" + enablePermissionOrder + "', " +
                "enableWiFiOTA=" + enableWiFiOTA + "', " +
                "enableBridgeSetup=" + enableBridgeSetup + "', " +
                "enableInAppMarketing=" + enableInAppMarketing + "', " +
                "enableLockSubscription=" + enableLockSubscription + "', " +
                "enableNewEmailUpdate=" + enableNewEmailUpdate + "', " +
                "enableNewCreatePassword=" + enableNewCreatePassword + "', " +
                "enableKeypadSetupFlow=" + enableKeypadSetupFlow + "', " +
                "enableNewBLEManager=" + enableNewBLEManager + "', " +
                "enableNewLockAnimation=" + enableNewLockAnimation + "', " +
                "enableNewDashboard=" + enableNewDashboard + "', " +
                "enableNewBLEManager=" + enableNewBLEManager + "', " +
                "enableInsideButtonUnlock=" + enableInsideButtonUnlock + "', " +
                "enableLockSettingsNewCalibrate=" + enableLockSettingsNewCalibrate + "', " +
                "enableLockUnlockPageNewCalibrate=" + enableLockUnlockPageNewCalibrate + "', " +
                "enableLockSettingsNewDoorsense=" + enableLockSettingsNewDoorsense + "', " +
                "enableLockSettingsNewWiFi=" + enableLockSettingsNewWiFi + "', " +
                "enableExternalFingerprintOnly=" + enableExternalFingerprintOnly + "', " +
                "enableEagleFirmwareWifiScan=" + enableEagleFirmwareWifiScan + "'}";
    }

    /**
     * Allowed values for lockSetupSyncMode. Source retention means lint checks assignments, but
     * nothing is enforced at runtime.
     */
    @IntDef({LockSetupSyncMode.SYNC_AFTER_FIRMWARE_UPDATE, LockSetupSyncMode.SYNC_BEFORE_FIRMWARE_UPDATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LockSetupSyncMode {
        int SYNC_AFTER_FIRMWARE_UPDATE = 0;
        int SYNC_BEFORE_FIRMWARE_UPDATE = 1;
    }

    /**
     * OLD is 1 here, unlike LockCalibrationVersion where OLD is 0, so values cannot be compared
     * across these annotation types.
     */
    @IntDef({KeypadSettingVersion.OLD, KeypadSettingVersion.V2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeypadSettingVersion {
        int OLD = 1;
        int V2 = 2;
    }

    @IntDef({LockCalibrationVersion.OLD, LockCalibrationVersion.V2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LockCalibrationVersion {
        int OLD = 0;
        int V2 = 1;
    }

    /**
     * Uses the same 1 and 2 numbering as KeypadSettingVersion; create falls back to OLD when the
     * config lacks databaseSyncVersion.
     */
    @IntDef({DatabaseSyncVersion.OLD, DatabaseSyncVersion.V2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DatabaseSyncVersion {
        int OLD = 1;
        int V2 = 2;
    }
}
