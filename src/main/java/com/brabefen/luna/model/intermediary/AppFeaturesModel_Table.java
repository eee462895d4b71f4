/*
 * Maps the AppFeaturesModel entity onto one SQLite table through DBFlow's ModelAdapter contract,
 * keyed by the integer feature column. Each column appears in four parallel forms that must stay
 * aligned: the Property constants and ALL_COLUMN_PROPERTIES array, the CREATE, INSERT and UPDATE
 * SQL strings, the positional binders, and the cursor reader. Writes flow from model to binder to
 * compiled statement, and reads flow from cursor through loadFromCursor into a model. Every
 * overridden insert, save, update, delete and load also updates AppFeaturesModel.CACHE, keyed by
 * the feature value. Adding or reordering a column means editing every one of these places in the
 * same order.
 */
package com.brabefen.luna.model.intermediary;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.queriable.ListModelLoader;
import com.raizlabs.android.dbflow.sql.queriable.SingleKeyCacheableListModelLoader;
import com.raizlabs.android.dbflow.sql.queriable.SingleKeyCacheableModelLoader;
import com.raizlabs.android.dbflow.sql.queriable.SingleModelLoader;
import com.raizlabs.android.dbflow.sql.saveable.CacheableListModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.cache.ModelCache;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * All column metadata here is static, so every adapter instance shares the same Property objects;
 * the only per-instance input is the DatabaseDefinition handed to ModelAdapter.
 */
public final class AppFeaturesModel_Table extends ModelAdapter<AppFeaturesModel>
{
    /**
     * Each Property carries the unquoted column name and is used to build typed query conditions,
     * as getPrimaryConditionClause does with feature.eq, and as the return value of getProperty.
     * feature is the table's key: it is the PRIMARY KEY in getCreationQuery, the WHERE column in
     * the UPDATE and DELETE SQL, and the cache key.
     */
    public static final Property<Integer> feature = new Property<>(AppFeaturesModel.class, "feature");
    /**
     * The column name group is also an SQL keyword; it works only because every SQL string in this
     * class wraps names in backticks, so any hand-written query against this table must quote it
     * the same way.
     */
    public static final Property<String> group = new Property<>(AppFeaturesModel.class, "group");
    public static final Property<Boolean> fastBridgeHeliosEnabled = new Property<>(AppFeaturesModel.class, "fastBridgeHeliosEnabled");
    public static final Property<Boolean> nsScanning = new Property<>(AppFeaturesModel.class, "nsScanning");
    /**
     * String columns such as this one are the only ones stored as NULL when empty; they are
     * written with bindStringOrNull and read back with getStringOrDefault, which gives null for a
     * missing or NULL column.
     */
    public static final Property<String> storesale = new Property<>(AppFeaturesModel.class, "storesale");
    /**
     * Integer columns are written with bindLong and read with getIntOrDefault, which falls back to
     * 0 when the column is missing from the cursor or NULL, so after loading a stored 0 and an
     * absent value look the same.
     */
    public static final Property<Integer> vulcanReconnectAttempts = new Property<>(AppFeaturesModel.class, "vulcanReconnectAttempts");
    public static final Property<Integer> vulcanReconnectTimeout = new Property<>(AppFeaturesModel.class, "vulcanReconnectTimeout");
    /**
     * Boolean properties map to INTEGER columns holding 1 for true and 0 for false, which is how
     * both bindToInsertStatement and bindToInsertValues encode them.
     */
    public static final Property<Boolean> spike = new Property<>(AppFeaturesModel.class, "spike");
    public static final Property<String> mockHubId = new Property<>(AppFeaturesModel.class, "mockHubId");
    public static final Property<Boolean> isOrchestraEnabled = new Property<>(AppFeaturesModel.class, "isOrchestraEnabled");
    public static final Property<Boolean> isDebugModeEnabled = new Property<>(AppFeaturesModel.class, "isDebugModeEnabled");
    public static final Property<String> debugWebViewUrl = new Property<>(AppFeaturesModel.class, "debugWebViewUrl");
    public static final Property<Boolean> use3dots = new Property<>(AppFeaturesModel.class, "use3dots");
    public static final Property<Boolean> isRemoteLockingUnlockingUsed = new Property<>(AppFeaturesModel.class, "isRemoteLockingUnlockingUsed");
    public static final Property<Boolean> displayAllPartners = new Property<>(AppFeaturesModel.class, "displayAllPartners");
    public static final Property<Boolean> supportDarkTheme = new Property<>(AppFeaturesModel.class, "supportDarkTheme");
    public static final Property<Boolean> enforceOTA = new Property<>(AppFeaturesModel.class, "enforceOTA");
    public static final Property<Boolean> toggleBluetooth = new Property<>(AppFeaturesModel.class, "toggleBluetooth");
    public static final Property<Integer> lockSetupSyncMode = new Property<>(AppFeaturesModel.class, "lockSetupSyncMode");
    public static final Property<Boolean> integratedWifiSupport5GHz = new Property<>(AppFeaturesModel.class, "integratedWifiSupport5GHz");
    public static final Property<Integer> keypadSettingVersion = new Property<>(AppFeaturesModel.class, "keypadSettingVersion");
    public static final Property<Integer> calibrationVersion = new Property<>(AppFeaturesModel.class, "calibrationVersion");
    public static final Property<Boolean> autoUnlockWithRemoteOp = new Property<>(AppFeaturesModel.class, "autoUnlockWithRemoteOp");
    public static final Property<Boolean> pandoraSetupEnabled = new Property<>(AppFeaturesModel.class, "pandoraSetupEnabled");
    public static final Property<Boolean> pandoraShortTermSettingEnabled = new Property<>(AppFeaturesModel.class, "pandoraShortTermSettingEnabled");
    public static final Property<Boolean> pandoraSettingEnabled = new Property<>(AppFeaturesModel.class, "pandoraSettingEnabled");
    public static final Property<Boolean> pandoraOtaEnabled = new Property<>(AppFeaturesModel.class, "pandoraOtaEnabled");
    public static final Property<Boolean> enableSettingEntryCodeFromLockSetup = new Property<>(AppFeaturesModel.class, "enableSettingEntryCodeFromLockSetup");
    public static final Property<Boolean> enablePandoraFingerprint = new Property<>(AppFeaturesModel.class, "enablePandoraFingerprint");
    public static final Property<Boolean> enableCheckForBridgeIsOnline = new Property<>(AppFeaturesModel.class, "enableCheckForBridgeIsOnline");
    public static final Property<Boolean> enabledMarketingOptIn = new Property<>(AppFeaturesModel.class, "enabledMarketingOptIn");
    public static final Property<Boolean> enable400SeriesFingerprint = new Property<>(AppFeaturesModel.class, "enable400SeriesFingerprint");
    public static final Property<Boolean> enableInviteFingerprintOnly = new Property<>(AppFeaturesModel.class, "enableInviteFingerprintOnly");
    public static final Property<Boolean> inAppReview = new Property<>(AppFeaturesModel.class, "inAppReview");
    public static final Property<Integer> databaseSyncVersion = new Property<>(AppFeaturesModel.class, "databaseSyncVersion");
    public static final Property<Boolean> enableCompleteCredential = new Property<>(AppFeaturesModel.class, "enableCompleteCredential");
    public static final Property<Boolean> enableGatemanPrecaution = new Property<>(AppFeaturesModel.class, "enableGatemanPrecaution");
    public static final Property<Boolean> enableDeleteEmptyHouse = new Property<>(AppFeaturesModel.class, "enableDeleteEmptyHouse");
    public static final Property<Boolean> enablePalmScan = new Property<>(AppFeaturesModel.class, "enablePalmScan");
    public static final Property<Boolean> enableXMWiFiSetup = new Property<>(AppFeaturesModel.class, "enableXMWiFiSetup");
    public static final Property<Boolean> enableMultiFingerprint = new Property<>(AppFeaturesModel.class, "enableMultiFingerprint");
    public static final Property<Boolean> enableVideoStreaming = new Property<>(AppFeaturesModel.class, "enableVideoStreaming");
    public static final Property<Boolean> enableLockSetupEntireFlow = new Property<>(AppFeaturesModel.class, "enableLockSetupEntireFlow");
    public static final Property<Boolean> enableAlarmSchedules = new Property<>(AppFeaturesModel.class, "enableAlarmSchedules");
    public static final Property<Boolean> enableCameraSchedules = new Property<>(AppFeaturesModel.class, "enableCameraSchedules");
    public static final Property<Boolean> enablePermissionOrder = new Property<>(AppFeaturesModel.class, "enablePermissionOrder");
    public static final Property<Boolean> enableWiFiOTA = new Property<>(AppFeaturesModel.class, "enableWiFiOTA");
    public static final Property<Boolean> enableBridgeSetup = new Property<>(AppFeaturesModel.class, "enableBridgeSetup");
    public static final Property<Boolean> enableInAppMarketing = new Property<>(AppFeaturesModel.class, "enableInAppMarketing");
    public static final Property<Boolean> enableLockSubscription = new Property<>(AppFeaturesModel.class, "enableLockSubscription");
    public static final Property<Boolean> enableNewEmailUpdate = new Property<>(AppFeaturesModel.class, "enableNewEmailUpdate");
    public static final Property<Boolean> enableNewCreatePassword = new Property<>(AppFeaturesModel.class, "enableNewCreatePassword");
    public static final Property<Boolean> enableKeypadSetupFlow = new Property<>(AppFeaturesModel.class, "enableKeypadSetupFlow");
    public static final Property<Boolean> enableNewLockAnimation = new Property<>(AppFeaturesModel.class, "enableNewLockAnimation");
    public static final Property<Boolean> enableNewDashboard = new Property<>(AppFeaturesModel.class, "enableNewDashboard");
    public static final Property<Boolean> enableNewBLEManager = new Property<>(AppFeaturesModel.class, "enableNewBLEManager");
    public static final Property<Boolean> enableInsideButtonUnlock = new Property<>(AppFeaturesModel.class, "enableInsideButtonUnlock");
    public static final Property<Boolean> enableLockSettingsNewCalibrate = new Property<>(AppFeaturesModel.class, "enableLockSettingsNewCalibrate");
    public static final Property<Boolean> enableLockUnlockPageNewCalibrate = new Property<>(AppFeaturesModel.class, "enableLockUnlockPageNewCalibrate");
    public static final Property<Boolean> enableLockSettingsNewDoorsense = new Property<>(AppFeaturesModel.class, "enableLockSettingsNewDoorsense");
    public static final Property<Boolean> enableLockSettingsNewWiFi = new Property<>(AppFeaturesModel.class, "enableLockSettingsNewWiFi");
    public static final Property<Boolean> enableExternalFingerprintOnly = new Property<>(AppFeaturesModel.class, "enableExternalFingerprintOnly");
    public static final Property<Boolean> enableEagleFirmwareWifiScan = new Property<>(AppFeaturesModel.class, "enableEagleFirmwareWifiScan");

    /**
     * This array fixes the canonical column order: entry i (counting from zero) matches
     * placeholder i + 1 in getCompiledStatementQuery and getUpdateStatementQuery and binding index
     * i + 1 in the bind methods. It holds 63 entries. loadFromCursor reads columns by name, so
     * order matters for binding but not for reading.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = { feature, group, fastBridgeHeliosEnabled, nsScanning, storesale, vulcanReconnectAttempts, vulcanReconnectTimeout, spike, mockHubId, isOrchestraEnabled, isDebugModeEnabled, debugWebViewUrl, use3dots, isRemoteLockingUnlockingUsed, displayAllPartners, supportDarkTheme, enforceOTA, toggleBluetooth, lockSetupSyncMode, integratedWifiSupport5GHz, keypadSettingVersion, calibrationVersion, autoUnlockWithRemoteOp, pandoraSetupEnabled, pandoraShortTermSettingEnabled, pandoraSettingEnabled, pandoraOtaEnabled, enableSettingEntryCodeFromLockSetup, enablePandoraFingerprint, enableCheckForBridgeIsOnline, enabledMarketingOptIn, enable400SeriesFingerprint, enableInviteFingerprintOnly, inAppReview, databaseSyncVersion, enableCompleteCredential, enableGatemanPrecaution, enableDeleteEmptyHouse, enablePalmScan, enableXMWiFiSetup, enableMultiFingerprint, enableVideoStreaming, enableLockSetupEntireFlow, enableAlarmSchedules, enableCameraSchedules, enablePermissionOrder, enableWiFiOTA, enableBridgeSetup, enableInAppMarketing, enableLockSubscription, enableNewEmailUpdate, enableNewCreatePassword, enableKeypadSetupFlow, enableNewLockAnimation, enableNewDashboard, enableNewBLEManager, enableInsideButtonUnlock, enableLockSettingsNewCalibrate, enableLockUnlockPageNewCalibrate, enableLockSettingsNewDoorsense, enableLockSettingsNewWiFi, enableExternalFingerprintOnly, enableEagleFirmwareWifiScan };

    /**
     * Only forwards the DatabaseDefinition to ModelAdapter; no other setup happens here, because
     * every column constant is already initialised statically.
     */
    public AppFeaturesModel_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * The entity class returned here is also the FROM target of the count query in exists.
     */
    @Override
    public final Class<AppFeaturesModel> getModelClass() {
        return AppFeaturesModel.class;
    }

    /**
     * The name comes back already wrapped in backticks, matching the literal `AppFeaturesModel`
     * inside every SQL string below; renaming the table means changing this and all of those
     * strings together.
     */
    @Override
    public final String getTableName() {
        return "`AppFeaturesModel`";
    }

    /**
     * Returns the shared static array itself rather than a copy, so a caller that writes into the
     * returned array changes the column list seen by every later caller.
     */
    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Binds all 63 columns of an INSERT in the order of getCompiledStatementQuery. The offset n
     * shifts every index so the statement can reserve its first n placeholders for something else:
     * with n = 0 feature goes to index 1 and the last flag to 63, and with n = 2 they go to 3 and
     * 65.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, AppFeaturesModel appFeaturesModel, int n) {
        databaseStatement.bindLong(1 + n, (int)appFeaturesModel.feature);
        // bindStringOrNull binds SQL NULL when group is null and the text otherwise, so a null
        // string comes back as null through getStringOrDefault in loadFromCursor.
        databaseStatement.bindStringOrNull(2 + n, appFeaturesModel.group);
        // Booleans are stored as 1 or 0 and read back in loadFromCursor with getBoolean, so other
        // code writing these columns directly should use the same 1 and 0 encoding.
        databaseStatement.bindLong(3 + n, appFeaturesModel.fastBridgeHeliosEnabled ? 1 : 0);
        databaseStatement.bindLong(4 + n, appFeaturesModel.nsScanning ? 1 : 0);
        databaseStatement.bindStringOrNull(5 + n, appFeaturesModel.storesale);
        // Numeric columns keep their slot in the shared order: attempts at 6 + n and timeout at 7
        // + n, matching the sixth and seventh names in the INSERT column list.
        databaseStatement.bindLong(6 + n, (int)appFeaturesModel.vulcanReconnectAttempts);
        databaseStatement.bindLong(7 + n, (int)appFeaturesModel.vulcanReconnectTimeout);
        databaseStatement.bindLong(8 + n, appFeaturesModel.spike ? 1 : 0);
        // The four text columns sit at positions 2, 5, 9 and 12 (plus n); every other position
        // carries an integer, which agrees with the TEXT and INTEGER types declared in
        // getCreationQuery.
        databaseStatement.bindStringOrNull(9 + n, appFeaturesModel.mockHubId);
        databaseStatement.bindLong(10 + n, appFeaturesModel.isOrchestraEnabled ? 1 : 0);
        databaseStatement.bindLong(11 + n, appFeaturesModel.isDebugModeEnabled ? 1 : 0);
        databaseStatement.bindStringOrNull(12 + n, appFeaturesModel.debugWebViewUrl);
        databaseStatement.bindLong(13 + n, appFeaturesModel.use3dots ? 1 : 0);
        databaseStatement.bindLong(14 + n, appFeaturesModel.isRemoteLockingUnlockingUsed ? 1 : 0);
        databaseStatement.bindLong(15 + n, appFeaturesModel.displayAllPartners ? 1 : 0);
        databaseStatement.bindLong(16 + n, appFeaturesModel.supportDarkTheme ? 1 : 0);
        databaseStatement.bindLong(17 + n, appFeaturesModel.enforceOTA ? 1 : 0);
        databaseStatement.bindLong(18 + n, appFeaturesModel.toggleBluetooth ? 1 : 0);
        // The int value is written as-is; no range check happens in this binder, so whatever value
        // the model holds for this column is stored.
        databaseStatement.bindLong(19 + n, (int)appFeaturesModel.lockSetupSyncMode);
        databaseStatement.bindLong(20 + n, appFeaturesModel.integratedWifiSupport5GHz ? 1 : 0);
        databaseStatement.bindLong(21 + n, (int)appFeaturesModel.keypadSettingVersion);
        databaseStatement.bindLong(22 + n, (int)appFeaturesModel.calibrationVersion);
        databaseStatement.bindLong(23 + n, appFeaturesModel.autoUnlockWithRemoteOp ? 1 : 0);
        databaseStatement.bindLong(24 + n, appFeaturesModel.pandoraSetupEnabled ? 1 : 0);
        databaseStatement.bindLong(25 + n, appFeaturesModel.pandoraShortTermSettingEnabled ? 1 : 0);
        databaseStatement.bindLong(26 + n, appFeaturesModel.pandoraSettingEnabled ? 1 : 0);
        databaseStatement.bindLong(27 + n, appFeaturesModel.pandoraOtaEnabled ? 1 : 0);
        databaseStatement.bindLong(28 + n, appFeaturesModel.enableSettingEntryCodeFromLockSetup ? 1 : 0);
        databaseStatement.bindLong(29 + n, appFeaturesModel.enablePandoraFingerprint ? 1 : 0);
        databaseStatement.bindLong(30 + n, appFeaturesModel.enableCheckForBridgeIsOnline ? 1 : 0);
        databaseStatement.bindLong(31 + n, appFeaturesModel.enabledMarketingOptIn ? 1 : 0);
        databaseStatement.bindLong(32 + n, appFeaturesModel.enable400SeriesFingerprint ? 1 : 0);
        databaseStatement.bindLong(33 + n, appFeaturesModel.enableInviteFingerprintOnly ? 1 : 0);
        databaseStatement.bindLong(34 + n, appFeaturesModel.inAppReview ? 1 : 0);
        // databaseSyncVersion at 35 + n is the last integer column in the order; positions 36
        // through 63 are all booleans.
        databaseStatement.bindLong(35 + n, (int)appFeaturesModel.databaseSyncVersion);
        databaseStatement.bindLong(36 + n, appFeaturesModel.enableCompleteCredential ? 1 : 0);
        databaseStatement.bindLong(37 + n, appFeaturesModel.enableGatemanPrecaution ? 1 : 0);
        databaseStatement.bindLong(38 + n, appFeaturesModel.enableDeleteEmptyHouse ? 1 : 0);
        databaseStatement.bindLong(39 + n, appFeaturesModel.enablePalmScan ? 1 : 0);
        databaseStatement.bindLong(40 + n, appFeaturesModel.enableXMWiFiSetup ? 1 : 0);
        databaseStatement.bindLong(41 + n, appFeaturesModel.enableMultiFingerprint ? 1 : 0);
        databaseStatement.bindLong(42 + n, appFeaturesModel.enableVideoStreaming ? 1 : 0);
        databaseStatement.bindLong(43 + n, appFeaturesModel.enableLockSetupEntireFlow ? 1 : 0);
        databaseStatement.bindLong(44 + n, appFeaturesModel.enableAlarmSchedules ? 1 : 0);
        databaseStatement.bindLong(45 + n, appFeaturesModel.enableCameraSchedules ? 1 : 0);
        databaseStatement.bindLong(46 + n, appFeaturesModel.enablePermissionOrder ? 1 : 0);
        databaseStatement.bindLong(47 + n, appFeaturesModel.enableWiFiOTA ? 1 : 0);
        databaseStatement.bindLong(48 + n, appFeaturesModel.enableBridgeSetup ? 1 : 0);
        databaseStatement.bindLong(49 + n, appFeaturesModel.enableInAppMarketing ? 1 : 0);
        databaseStatement.bindLong(50 + n, appFeaturesModel.enableLockSubscription ? 1 : 0);
        databaseStatement.bindLong(51 + n, appFeaturesModel.enableNewEmailUpdate ? 1 : 0);
        databaseStatement.bindLong(52 + n, appFeaturesModel.enableNewCreatePassword ? 1 : 0);
        databaseStatement.bindLong(53 + n, appFeaturesModel.enableKeypadSetupFlow ? 1 : 0);
        databaseStatement.bindLong(54 + n, appFeaturesModel.enableNewLockAnimation ? 1 : 0);
        databaseStatement.bindLong(55 + n, appFeaturesModel.enableNewDashboard ? 1 : 0);
        databaseStatement.bindLong(56 + n, appFeaturesModel.enableNewBLEManager ? 1 : 0);
        databaseStatement.bindLong(57 + n, appFeaturesModel.enableInsideButtonUnlock ? 1 : 0);
        databaseStatement.bindLong(58 + n, appFeaturesModel.enableLockSettingsNewCalibrate ? 1 : 0);
        databaseStatement.bindLong(59 + n, appFeaturesModel.enableLockUnlockPageNewCalibrate ? 1 : 0);
        databaseStatement.bindLong(60 + n, appFeaturesModel.enableLockSettingsNewDoorsense ? 1 : 0);
        databaseStatement.bindLong(61 + n, appFeaturesModel.enableLockSettingsNewWiFi ? 1 : 0);
        databaseStatement.bindLong(62 + n, appFeaturesModel.enableExternalFingerprintOnly ? 1 : 0);
        // The final index, 63 + n, must stay equal to the placeholder count of
        // getCompiledStatementQuery plus n; adding a column needs both a new placeholder there and
        // a bind here at 64 + n.
        databaseStatement.bindLong(63 + n, appFeaturesModel.enableEagleFirmwareWifiScan ? 1 : 0);
    }

    /**
     * Builds ContentValues keyed by the backtick-quoted column names, the map form used when a row
     * is inserted through ContentValues instead of a compiled statement. There is no index offset
     * here; each key must match a quoted name in getCreationQuery exactly.
     */
    @Override
    public final void bindToInsertValues(ContentValues contentValues, AppFeaturesModel appFeaturesModel) {
        // These keys include backticks, unlike the bare names loadFromCursor and
        // getCachingColumnValueFromCursor pass to the cursor.
        contentValues.put("`feature`", (int)appFeaturesModel.feature);
        // Putting a null String stores an explicit null entry, so the column is written as NULL
        // rather than left out of the insert.
        contentValues.put("`group`", appFeaturesModel.group);
        // Booleans are put as the integers 1 or 0, the same encoding as the statement binders, so
        // rows look identical whichever insert path wrote them.
        contentValues.put("`fastBridgeHeliosEnabled`", appFeaturesModel.fastBridgeHeliosEnabled ? 1 : 0);
        contentValues.put("`nsScanning`", appFeaturesModel.nsScanning ? 1 : 0);
        contentValues.put("`storesale`", appFeaturesModel.storesale);
        contentValues.put("`vulcanReconnectAttempts`", (int)appFeaturesModel.vulcanReconnectAttempts);
        contentValues.put("`vulcanReconnectTimeout`", (int)appFeaturesModel.vulcanReconnectTimeout);
        contentValues.put("`spike`", appFeaturesModel.spike ? 1 : 0);
        contentValues.put("`mockHubId`", appFeaturesModel.mockHubId);
        contentValues.put("`isOrchestraEnabled`", appFeaturesModel.isOrchestraEnabled ? 1 : 0);
        contentValues.put("`isDebugModeEnabled`", appFeaturesModel.isDebugModeEnabled ? 1 : 0);
        contentValues.put("`debugWebViewUrl`", appFeaturesModel.debugWebViewUrl);
        contentValues.put("`use3dots`", appFeaturesModel.use3dots ? 1 : 0);
        contentValues.put("`isRemoteLockingUnlockingUsed`", appFeaturesModel.isRemoteLockingUnlockingUsed ? 1 : 0);
        contentValues.put("`displayAllPartners`", appFeaturesModel.displayAllPartners ? 1 : 0);
        contentValues.put("`supportDarkTheme`", appFeaturesModel.supportDarkTheme ? 1 : 0);
        contentValues.put("`enforceOTA`", appFeaturesModel.enforceOTA ? 1 : 0);
        contentValues.put("`toggleBluetooth`", appFeaturesModel.toggleBluetooth ? 1 : 0);
        contentValues.put("`lockSetupSyncMode`", (int)appFeaturesModel.lockSetupSyncMode);
        contentValues.put("`integratedWifiSupport5GHz`", appFeaturesModel.integratedWifiSupport5GHz ? 1 : 0);
        contentValues.put("`keypadSettingVersion`", (int)appFeaturesModel.keypadSettingVersion);
        contentValues.put("`calibrationVersion`", (int)appFeaturesModel.calibrationVersion);
        contentValues.put("`autoUnlockWithRemoteOp`", appFeaturesModel.autoUnlockWithRemoteOp ? 1 : 0);
        contentValues.put("`pandoraSetupEnabled`", appFeaturesModel.pandoraSetupEnabled ? 1 : 0);
        contentValues.put("`pandoraShortTermSettingEnabled`", appFeaturesModel.pandoraShortTermSettingEnabled ? 1 : 0);
        contentValues.put("`pandoraSettingEnabled`", appFeaturesModel.pandoraSettingEnabled ? 1 : 0);
        contentValues.put("`pandoraOtaEnabled`", appFeaturesModel.pandoraOtaEnabled ? 1 : 0);
        contentValues.put("`enableSettingEntryCodeFromLockSetup`", appFeaturesModel.enableSettingEntryCodeFromLockSetup ? 1 : 0);
        contentValues.put("`enablePandoraFingerprint`", appFeaturesModel.enablePandoraFingerprint ? 1 : 0);
        contentValues.put("`enableCheckForBridgeIsOnline`", appFeaturesModel.enableCheckForBridgeIsOnline ? 1 : 0);
        contentValues.put("`enabledMarketingOptIn`", appFeaturesModel.enabledMarketingOptIn ? 1 : 0);
        contentValues.put("`enable400SeriesFingerprint`", appFeaturesModel.enable400SeriesFingerprint ? 1 : 0);
        contentValues.put("`enableInviteFingerprintOnly`", appFeaturesModel.enableInviteFingerprintOnly ? 1 : 0);
        contentValues.put("`inAppReview`", appFeaturesModel.inAppReview ? 1 : 0);
        // Integer fields go in as boxed Integer values through the put(String, Integer) overload,
        // after the same int cast the statement binders use.
        contentValues.put("`databaseSyncVersion`", (int)appFeaturesModel.databaseSyncVersion);
        contentValues.put("`enableCompleteCredential`", appFeaturesModel.enableCompleteCredential ? 1 : 0);
        contentValues.put("`enableGatemanPrecaution`", appFeaturesModel.enableGatemanPrecaution ? 1 : 0);
        contentValues.put("`enableDeleteEmptyHouse`", appFeaturesModel.enableDeleteEmptyHouse ? 1 : 0);
        contentValues.put("`enablePalmScan`", appFeaturesModel.enablePalmScan ? 1 : 0);
        contentValues.put("`enableXMWiFiSetup`", appFeaturesModel.enableXMWiFiSetup ? 1 : 0);
        contentValues.put("`enableMultiFingerprint`", appFeaturesModel.enableMultiFingerprint ? 1 : 0);
        contentValues.put("`enableVideoStreaming`", appFeaturesModel.enableVideoStreaming ? 1 : 0);
        contentValues.put("`enableLockSetupEntireFlow`", appFeaturesModel.enableLockSetupEntireFlow ? 1 : 0);
        contentValues.put("`enableAlarmSchedules`", appFeaturesModel.enableAlarmSchedules ? 1 : 0);
        contentValues.put("`enableCameraSchedules`", appFeaturesModel.enableCameraSchedules ? 1 : 0);
        contentValues.put("`enablePermissionOrder`", appFeaturesModel.enablePermissionOrder ? 1 : 0);
        contentValues.put("`enableWiFiOTA`", appFeaturesModel.enableWiFiOTA ? 1 : 0);
        contentValues.put("`enableBridgeSetup`", appFeaturesModel.enableBridgeSetup ? 1 : 0);
        contentValues.put("`enableInAppMarketing`", appFeaturesModel.enableInAppMarketing ? 1 : 0);
        contentValues.put("`enableLockSubscription`", appFeaturesModel.enableLockSubscription ? 1 : 0);
        contentValues.put("`enableNewEmailUpdate`", appFeaturesModel.enableNewEmailUpdate ? 1 : 0);
        contentValues.put("`enableNewCreatePassword`", appFeaturesModel.enableNewCreatePassword ? 1 : 0);
        contentValues.put("`enableKeypadSetupFlow`", appFeaturesModel.enableKeypadSetupFlow ? 1 : 0);
        contentValues.put("`enableNewLockAnimation`", appFeaturesModel.enableNewLockAnimation ? 1 : 0);
        contentValues.put("`enableNewDashboard`", appFeaturesModel.enableNewDashboard ? 1 : 0);
        contentValues.put("`enableNewBLEManager`", appFeaturesModel.enableNewBLEManager ? 1 : 0);
        contentValues.put("`enableInsideButtonUnlock`", appFeaturesModel.enableInsideButtonUnlock ? 1 : 0);
        contentValues.put("`enableLockSettingsNewCalibrate`", appFeaturesModel.enableLockSettingsNewCalibrate ? 1 : 0);
        contentValues.put("`enableLockUnlockPageNewCalibrate`", appFeaturesModel.enableLockUnlockPageNewCalibrate ? 1 : 0);
        contentValues.put("`enableLockSettingsNewDoorsense`", appFeaturesModel.enableLockSettingsNewDoorsense ? 1 : 0);
        contentValues.put("`enableLockSettingsNewWiFi`", appFeaturesModel.enableLockSettingsNewWiFi ? 1 : 0);
        contentValues.put("`enableExternalFingerprintOnly`", appFeaturesModel.enableExternalFingerprintOnly ? 1 : 0);
        // This map and bindToInsertStatement must cover the same 63 columns; a column added to one
        // path and not the other would be written by only one kind of insert.
        contentValues.put("`enableEagleFirmwareWifiScan`", appFeaturesModel.enableEagleFirmwareWifiScan ? 1 : 0);
    }

    /**
     * Fills the UPDATE from getUpdateStatementQuery: indices 1 to 63 fill the SET list in
     * canonical column order and index 64 fills the WHERE clause. There is no offset parameter
     * here, so every index is absolute.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, AppFeaturesModel appFeaturesModel) {
        // Index 1 sets feature to the model's current value; since index 64 matches on that same
        // value, the key is rewritten to itself and an update never moves a row to a different
        // key.
        databaseStatement.bindLong(1, (int)appFeaturesModel.feature);
        databaseStatement.bindStringOrNull(2, appFeaturesModel.group);
        databaseStatement.bindLong(3, appFeaturesModel.fastBridgeHeliosEnabled ? 1 : 0);
        databaseStatement.bindLong(4, appFeaturesModel.nsScanning ? 1 : 0);
        databaseStatement.bindStringOrNull(5, appFeaturesModel.storesale);
        databaseStatement.bindLong(6, (int)appFeaturesModel.vulcanReconnectAttempts);
        databaseStatement.bindLong(7, (int)appFeaturesModel.vulcanReconnectTimeout);
        databaseStatement.bindLong(8, appFeaturesModel.spike ? 1 : 0);
        databaseStatement.bindStringOrNull(9, appFeaturesModel.mockHubId);
        databaseStatement.bindLong(10, appFeaturesModel.isOrchestraEnabled ? 1 : 0);
        databaseStatement.bindLong(11, appFeaturesModel.isDebugModeEnabled ? 1 : 0);
        databaseStatement.bindStringOrNull(12, appFeaturesModel.debugWebViewUrl);
        databaseStatement.bindLong(13, appFeaturesModel.use3dots ? 1 : 0);
        databaseStatement.bindLong(14, appFeaturesModel.isRemoteLockingUnlockingUsed ? 1 : 0);
        databaseStatement.bindLong(15, appFeaturesModel.displayAllPartners ? 1 : 0);
        databaseStatement.bindLong(16, appFeaturesModel.supportDarkTheme ? 1 : 0);
        databaseStatement.bindLong(17, appFeaturesModel.enforceOTA ? 1 : 0);
        databaseStatement.bindLong(18, appFeaturesModel.toggleBluetooth ? 1 : 0);
        // Same positions as the insert binder without the offset: lockSetupSyncMode is slot 19 in
        // both the INSERT column list and the SET list.
        databaseStatement.bindLong(19, (int)appFeaturesModel.lockSetupSyncMode);
        databaseStatement.bindLong(20, appFeaturesModel.integratedWifiSupport5GHz ? 1 : 0);
        databaseStatement.bindLong(21, (int)appFeaturesModel.keypadSettingVersion);
        databaseStatement.bindLong(22, (int)appFeaturesModel.calibrationVersion);
        databaseStatement.bindLong(23, appFeaturesModel.autoUnlockWithRemoteOp ? 1 : 0);
        databaseStatement.bindLong(24, appFeaturesModel.pandoraSetupEnabled ? 1 : 0);
        databaseStatement.bindLong(25, appFeaturesModel.pandoraShortTermSettingEnabled ? 1 : 0);
        databaseStatement.bindLong(26, appFeaturesModel.pandoraSettingEnabled ? 1 : 0);
        databaseStatement.bindLong(27, appFeaturesModel.pandoraOtaEnabled ? 1 : 0);
        databaseStatement.bindLong(28, appFeaturesModel.enableSettingEntryCodeFromLockSetup ? 1 : 0);
        databaseStatement.bindLong(29, appFeaturesModel.enablePandoraFingerprint ? 1 : 0);
        databaseStatement.bindLong(30, appFeaturesModel.enableCheckForBridgeIsOnline ? 1 : 0);
        databaseStatement.bindLong(31, appFeaturesModel.enabledMarketingOptIn ? 1 : 0);
        databaseStatement.bindLong(32, appFeaturesModel.enable400SeriesFingerprint ? 1 : 0);
        databaseStatement.bindLong(33, appFeaturesModel.enableInviteFingerprintOnly ? 1 : 0);
        databaseStatement.bindLong(34, appFeaturesModel.inAppReview ? 1 : 0);
        // databaseSyncVersion keeps slot 35 here as in the insert binder, so both statements can
        // be checked against the same column order.
        databaseStatement.bindLong(35, (int)appFeaturesModel.databaseSyncVersion);
        databaseStatement.bindLong(36, appFeaturesModel.enableCompleteCredential ? 1 : 0);
        databaseStatement.bindLong(37, appFeaturesModel.enableGatemanPrecaution ? 1 : 0);
        databaseStatement.bindLong(38, appFeaturesModel.enableDeleteEmptyHouse ? 1 : 0);
        databaseStatement.bindLong(39, appFeaturesModel.enablePalmScan ? 1 : 0);
        databaseStatement.bindLong(40, appFeaturesModel.enableXMWiFiSetup ? 1 : 0);
        databaseStatement.bindLong(41, appFeaturesModel.enableMultiFingerprint ? 1 : 0);
        databaseStatement.bindLong(42, appFeaturesModel.enableVideoStreaming ? 1 : 0);
        databaseStatement.bindLong(43, appFeaturesModel.enableLockSetupEntireFlow ? 1 : 0);
        databaseStatement.bindLong(44, appFeaturesModel.enableAlarmSchedules ? 1 : 0);
        databaseStatement.bindLong(45, appFeaturesModel.enableCameraSchedules ? 1 : 0);
        databaseStatement.bindLong(46, appFeaturesModel.enablePermissionOrder ? 1 : 0);
        databaseStatement.bindLong(47, appFeaturesModel.enableWiFiOTA ? 1 : 0);
        databaseStatement.bindLong(48, appFeaturesModel.enableBridgeSetup ? 1 : 0);
        databaseStatement.bindLong(49, appFeaturesModel.enableInAppMarketing ? 1 : 0);
        databaseStatement.bindLong(50, appFeaturesModel.enableLockSubscription ? 1 : 0);
        databaseStatement.bindLong(51, appFeaturesModel.enableNewEmailUpdate ? 1 : 0);
        databaseStatement.bindLong(52, appFeaturesModel.enableNewCreatePassword ? 1 : 0);
        databaseStatement.bindLong(53, appFeaturesModel.enableKeypadSetupFlow ? 1 : 0);
        databaseStatement.bindLong(54, appFeaturesModel.enableNewLockAnimation ? 1 : 0);
        databaseStatement.bindLong(55, appFeaturesModel.enableNewDashboard ? 1 : 0);
        databaseStatement.bindLong(56, appFeaturesModel.enableNewBLEManager ? 1 : 0);
        databaseStatement.bindLong(57, appFeaturesModel.enableInsideButtonUnlock ? 1 : 0);
        databaseStatement.bindLong(58, appFeaturesModel.enableLockSettingsNewCalibrate ? 1 : 0);
        databaseStatement.bindLong(59, appFeaturesModel.enableLockUnlockPageNewCalibrate ? 1 : 0);
        databaseStatement.bindLong(60, appFeaturesModel.enableLockSettingsNewDoorsense ? 1 : 0);
        databaseStatement.bindLong(61, appFeaturesModel.enableLockSettingsNewWiFi ? 1 : 0);
        databaseStatement.bindLong(62, appFeaturesModel.enableExternalFingerprintOnly ? 1 : 0);
        // After the last SET value at 63, the next placeholder in the SQL is the WHERE key, which
        // is why feature is bound a second time at 64.
        databaseStatement.bindLong(63, appFeaturesModel.enableEagleFirmwareWifiScan ? 1 : 0);
        // WHERE `feature`=?
        databaseStatement.bindLong(64, (int)appFeaturesModel.feature);
    }

    /**
     * Fills the single placeholder of getDeleteStatementQuery with the feature key; no other
     * column takes part in choosing the row to delete.
     */
    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, AppFeaturesModel appFeaturesModel) {
        databaseStatement.bindLong(1, (int)appFeaturesModel.feature);
    }

    /**
     * Runs a count of rows matching getPrimaryConditionClause, i.e. WHERE feature equals the
     * model's feature; because feature is the primary key the count is 0 or 1. This queries the
     * database, not the cache, and DBFlow's saving path uses it to choose between update and
     * insert.
     */
    @Override
    public final boolean exists(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        // hasData executes the count against the given DatabaseWrapper, so the check sees rows
        // written earlier in the same transaction on that wrapper.
        return SQLite.selectCountOf().from(AppFeaturesModel.class).where(getPrimaryConditionClause(appFeaturesModel)).hasData(databaseWrapper);
    }

    /**
     * Builds the key condition from the feature Property alone; for a model whose feature is 12
     * the clause becomes `feature`=12. exists relies on it, and ModelAdapter's load uses the same
     * condition to find the row to reload.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(AppFeaturesModel appFeaturesModel) {
        // clause() starts an empty group; and-ing one condition gives a one-term WHERE, and a
        // wider key would need more and() calls here plus more placeholders in the UPDATE and
        // DELETE SQL.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(feature.eq(appFeaturesModel.feature));
        return clause;
    }

    /**
     * Resolves a column name to its Property. The name is quoted first, so "feature" and
     * "`feature`" reach the same case; a name differing only in letter case does not match,
     * because the switch compares exact strings.
     */
    @Override
    public final Property getProperty(String s) {
        // quoteIfNeeded adds backticks only when the name is not already quoted, which lets the
        // switch list just the quoted forms.
        s = QueryBuilder.quoteIfNeeded(s);
        switch (s) {
            case "`feature`": {
                return feature;
            }
            case "`group`": {
                return group;
            }
            case "`fastBridgeHeliosEnabled`": {
                return fastBridgeHeliosEnabled;
            }
            case "`nsScanning`": {
                return nsScanning;
            }
            case "`storesale`": {
                return storesale;
            }
            case "`vulcanReconnectAttempts`": {
                return vulcanReconnectAttempts;
            }
            case "`vulcanReconnectTimeout`": {
                return vulcanReconnectTimeout;
            }
            case "`spike`": {
                return spike;
            }
            case "`mockHubId`": {
                return mockHubId;
            }
            case "`isOrchestraEnabled`": {
                return isOrchestraEnabled;
            }
            case "`isDebugModeEnabled`": {
                return isDebugModeEnabled;
            }
            case "`debugWebViewUrl`": {
                return debugWebViewUrl;
            }
            case "`use3dots`": {
                return use3dots;
            }
            case "`isRemoteLockingUnlockingUsed`": {
                return isRemoteLockingUnlockingUsed;
            }
            case "`displayAllPartners`": {
                return displayAllPartners;
            }
            case "`supportDarkTheme`": {
                return supportDarkTheme;
            }
            case "`enforceOTA`": {
                return enforceOTA;
            }
            case "`toggleBluetooth`": {
                return toggleBluetooth;
            }
            case "`lockSetupSyncMode`": {
                return lockSetupSyncMode;
            }
            case "`integratedWifiSupport5GHz`": {
                return integratedWifiSupport5GHz;
            }
            case "`keypadSettingVersion`": {
                return keypadSettingVersion;
            }
            case "`calibrationVersion`": {
                return calibrationVersion;
            }
            case "`autoUnlockWithRemoteOp`": {
                return autoUnlockWithRemoteOp;
            }
            case "`pandoraSetupEnabled`": {
                return pandoraSetupEnabled;
            }
            case "`pandoraShortTermSettingEnabled`": {
                return pandoraShortTermSettingEnabled;
            }
            case "`pandoraSettingEnabled`": {
                return pandoraSettingEnabled;
            }
            case "`pandoraOtaEnabled`": {
                return pandoraOtaEnabled;
            }
            case "`enableSettingEntryCodeFromLockSetup`": {
                return enableSettingEntryCodeFromLockSetup;
            }
            case "`enablePandoraFingerprint`": {
                return enablePandoraFingerprint;
            }
            case "`enableCheckForBridgeIsOnline`": {
                return enableCheckForBridgeIsOnline;
            }
            case "`enabledMarketingOptIn`": {
                return enabledMarketingOptIn;
            }
            case "`enable400SeriesFingerprint`": {
                return enable400SeriesFingerprint;
            }
            case "`enableInviteFingerprintOnly`": {
                return enableInviteFingerprintOnly;
            }
            case "`inAppReview`": {
                return inAppReview;
            }
            case "`databaseSyncVersion`": {
                return databaseSyncVersion;
            }
            case "`enableCompleteCredential`": {
                return enableCompleteCredential;
            }
            case "`enableGatemanPrecaution`": {
                return enableGatemanPrecaution;
            }
            case "`enableDeleteEmptyHouse`": {
                return enableDeleteEmptyHouse;
            }
            case "`enablePalmScan`": {
                return enablePalmScan;
            }
            case "`enableXMWiFiSetup`": {
                return enableXMWiFiSetup;
            }
            case "`enableMultiFingerprint`": {
                return enableMultiFingerprint;
            }
            case "`enableVideoStreaming`": {
                return enableVideoStreaming;
            }
            case "`enableLockSetupEntireFlow`": {
                return enableLockSetupEntireFlow;
            }
            case "`enableAlarmSchedules`": {
                return enableAlarmSchedules;
            }
            case "`enableCameraSchedules`": {
                return enableCameraSchedules;
            }
            case "`enablePermissionOrder`": {
                return enablePermissionOrder;
            }
            case "`enableWiFiOTA`": {
                return enableWiFiOTA;
            }
            case "`enableBridgeSetup`": {
                return enableBridgeSetup;
            }
            case "`enableInAppMarketing`": {
                return enableInAppMarketing;
            }
            case "`enableLockSubscription`": {
                return enableLockSubscription;
            }
            case "`enableNewEmailUpdate`": {
                return enableNewEmailUpdate;
            }
            case "`enableNewCreatePassword`": {
                return enableNewCreatePassword;
            }
            case "`enableKeypadSetupFlow`": {
                return enableKeypadSetupFlow;
            }
            case "`enableNewLockAnimation`": {
                return enableNewLockAnimation;
            }
            case "`enableNewDashboard`": {
                return enableNewDashboard;
            }
            case "`enableNewBLEManager`": {
                return enableNewBLEManager;
            }
            case "`enableInsideButtonUnlock`": {
                return enableInsideButtonUnlock;
            }
            case "`enableLockSettingsNewCalibrate`": {
                return enableLockSettingsNewCalibrate;
            }
            case "`enableLockUnlockPageNewCalibrate`": {
                return enableLockUnlockPageNewCalibrate;
            }
            case "`enableLockSettingsNewDoorsense`": {
                return enableLockSettingsNewDoorsense;
            }
            case "`enableLockSettingsNewWiFi`": {
                return enableLockSettingsNewWiFi;
            }
            case "`enableExternalFingerprintOnly`": {
                return enableExternalFingerprintOnly;
            }
            case "`enableEagleFirmwareWifiScan`": {
                return enableEagleFirmwareWifiScan;
            }
        }
        // Reached for any name not listed above, including a column of another table; callers get
        // an exception instead of a null Property.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }

    /**
     * Every boolean and integer field becomes an INTEGER column and the four string fields become
     * TEXT, with feature as the only key. IF NOT EXISTS makes this a no-op on a database that
     * already has the table, so a column added later does not reach existing databases through
     * this statement alone.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `AppFeaturesModel`(`feature` INTEGER, `group` TEXT, `fastBridgeHeliosEnabled` INTEGER, `nsScanning` INTEGER, `storesale` TEXT, `vulcanReconnectAttempts` INTEGER, `vulcanReconnectTimeout` INTEGER, `spike` INTEGER, `mockHubId` TEXT, `isOrchestraEnabled` INTEGER, `isDebugModeEnabled` INTEGER, `debugWebViewUrl` TEXT, `use3dots` INTEGER, `isRemoteLockingUnlockingUsed` INTEGER, `displayAllPartners` INTEGER, `supportDarkTheme` INTEGER, `enforceOTA` INTEGER, `toggleBluetooth` INTEGER, `lockSetupSyncMode` INTEGER, `integratedWifiSupport5GHz` INTEGER, `keypadSettingVersion` INTEGER, `calibrationVersion` INTEGER, `autoUnlockWithRemoteOp` INTEGER, `pandoraSetupEnabled` INTEGER, `pandoraShortTermSettingEnabled` INTEGER, `pandoraSettingEnabled` INTEGER, `pandoraOtaEnabled` INTEGER, `enableSettingEntryCodeFromLockSetup` INTEGER, `enablePandoraFingerprint` INTEGER, `enableCheckForBridgeIsOnline` INTEGER, `enabledMarketingOptIn` INTEGER, `enable400SeriesFingerprint` INTEGER, `enableInviteFingerprintOnly` INTEGER, `inAppReview` INTEGER, `databaseSyncVersion` INTEGER, `enableCompleteCredential` INTEGER, `enableGatemanPrecaution` INTEGER, `enableDeleteEmptyHouse` INTEGER, `enablePalmScan` INTEGER, `enableXMWiFiSetup` INTEGER, `enableMultiFingerprint` INTEGER, `enableVideoStreaming` INTEGER, `enableLockSetupEntireFlow` INTEGER, `enableAlarmSchedules` INTEGER, `enableCameraSchedules` INTEGER, `enablePermissionOrder` INTEGER, `enableWiFiOTA` INTEGER, `enableBridgeSetup` INTEGER, `enableInAppMarketing` INTEGER, `enableLockSubscription` INTEGER, `enableNewEmailUpdate` INTEGER, `enableNewCreatePassword` INTEGER, `enableKeypadSetupFlow` INTEGER, `enableNewLockAnimation` INTEGER, `enableNewDashboard` INTEGER, `enableNewBLEManager` INTEGER, `enableInsideButtonUnlock` INTEGER, `enableLockSettingsNewCalibrate` INTEGER, `enableLockUnlockPageNewCalibrate` INTEGER, `enableLockSettingsNewDoorsense` INTEGER, `enableLockSettingsNewWiFi` INTEGER, `enableExternalFingerprintOnly` INTEGER, `enableEagleFirmwareWifiScan` INTEGER, PRIMARY KEY(`feature`))";
    }

    /**
     * Insert SQL with 63 placeholders in canonical column order, filled by bindToInsertStatement.
     * It has no conflict clause, so inserting a model whose feature already exists runs into the
     * primary-key constraint instead of replacing the row.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `AppFeaturesModel`(`feature`,`group`,`fastBridgeHeliosEnabled`,`nsScanning`,`storesale`,`vulcanReconnectAttempts`,`vulcanReconnectTimeout`,`spike`,`mockHubId`,`isOrchestraEnabled`,`isDebugModeEnabled`,`debugWebViewUrl`,`use3dots`,`isRemoteLockingUnlockingUsed`,`displayAllPartners`,`supportDarkTheme`,`enforceOTA`,`toggleBluetooth`,`lockSetupSyncMode`,`integratedWifiSupport5GHz`,`keypadSettingVersion`,`calibrationVersion`,`autoUnlockWithRemoteOp`,`pandoraSetupEnabled`,`pandoraShortTermSettingEnabled`,`pandoraSettingEnabled`,`pandoraOtaEnabled`,`enableSettingEntryCodeFromLockSetup`,`enablePandoraFingerprint`,`enableCheckForBridgeIsOnline`,`enabledMarketingOptIn`,`enable400SeriesFingerprint`,`enableInviteFingerprintOnly`,`inAppReview`,`databaseSyncVersion`,`enableCompleteCredential`,`enableGatemanPrecaution`,`enableDeleteEmptyHouse`,`enablePalmScan`,`enableXMWiFiSetup`,`enableMultiFingerprint`,`enableVideoStreaming`,`enableLockSetupEntireFlow`,`enableAlarmSchedules`,`enableCameraSchedules`,`enablePermissionOrder`,`enableWiFiOTA`,`enableBridgeSetup`,`enableInAppMarketing`,`enableLockSubscription`,`enableNewEmailUpdate`,`enableNewCreatePassword`,`enableKeypadSetupFlow`,`enableNewLockAnimation`,`enableNewDashboard`,`enableNewBLEManager`,`enableInsideButtonUnlock`,`enableLockSettingsNewCalibrate`,`enableLockUnlockPageNewCalibrate`,`enableLockSettingsNewDoorsense`,`enableLockSettingsNewWiFi`,`enableExternalFingerprintOnly`,`enableEagleFirmwareWifiScan`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * UPDATE SQL with 63 SET placeholders followed by one WHERE placeholder, 64 in all, matched
     * one to one by bindToUpdateStatement.
     */
    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `AppFeaturesModel` SET `feature`=?,`group`=?,`fastBridgeHeliosEnabled`=?,`nsScanning`=?,`storesale`=?,`vulcanReconnectAttempts`=?,`vulcanReconnectTimeout`=?,`spike`=?,`mockHubId`=?,`isOrchestraEnabled`=?,`isDebugModeEnabled`=?,`debugWebViewUrl`=?,`use3dots`=?,`isRemoteLockingUnlockingUsed`=?,`displayAllPartners`=?,`supportDarkTheme`=?,`enforceOTA`=?,`toggleBluetooth`=?,`lockSetupSyncMode`=?,`integratedWifiSupport5GHz`=?,`keypadSettingVersion`=?,`calibrationVersion`=?,`autoUnlockWithRemoteOp`=?,`pandoraSetupEnabled`=?,`pandoraShortTermSettingEnabled`=?,`pandoraSettingEnabled`=?,`pandoraOtaEnabled`=?,`enableSettingEntryCodeFromLockSetup`=?,`enablePandoraFingerprint`=?,`enableCheckForBridgeIsOnline`=?,`enabledMarketingOptIn`=?,`enable400SeriesFingerprint`=?,`enableInviteFingerprintOnly`=?,`inAppReview`=?,`databaseSyncVersion`=?,`enableCompleteCredential`=?,`enableGatemanPrecaution`=?,`enableDeleteEmptyHouse`=?,`enablePalmScan`=?,`enableXMWiFiSetup`=?,`enableMultiFingerprint`=?,`enableVideoStreaming`=?,`enableLockSetupEntireFlow`=?,`enableAlarmSchedules`=?,`enableCameraSchedules`=?,`enablePermissionOrder`=?,`enableWiFiOTA`=?,`enableBridgeSetup`=?,`enableInAppMarketing`=?,`enableLockSubscription`=?,`enableNewEmailUpdate`=?,`enableNewCreatePassword`=?,`enableKeypadSetupFlow`=?,`enableNewLockAnimation`=?,`enableNewDashboard`=?,`enableNewBLEManager`=?,`enableInsideButtonUnlock`=?,`enableLockSettingsNewCalibrate`=?,`enableLockUnlockPageNewCalibrate`=?,`enableLockSettingsNewDoorsense`=?,`enableLockSettingsNewWiFi`=?,`enableExternalFingerprintOnly`=?,`enableEagleFirmwareWifiScan`=? WHERE `feature`=?";
    }

    /**
     * Deletes by key only; bindToDeleteStatement supplies that one value.
     */
    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `AppFeaturesModel` WHERE `feature`=?";
    }

    /**
     * Wraps this adapter's ModelSaver in DBFlow's CacheableListModelSaver so saving a list also
     * places each saved model in the cache, keeping batch writes in line with the single-model
     * overrides below.
     */
    @Override
    public CacheableListModelSaver<AppFeaturesModel> createListModelSaver() {
        return new CacheableListModelSaver<>(getModelSaver());
    }

    /**
     * Single-row loader that looks up the cache with the key read by
     * getCachingColumnValueFromCursor, so a row whose key is already cached can yield the cached
     * instance instead of a new object.
     */
    @Override
    public final SingleModelLoader<AppFeaturesModel> createSingleModelLoader() {
        return new SingleKeyCacheableModelLoader<>(getModelClass());
    }

    /**
     * List counterpart of the single loader: each cursor row is matched against the cache by its
     * feature value, so one query can return a mix of cached and newly built models.
     */
    @Override
    public final ListModelLoader<AppFeaturesModel> createListModelLoader() {
        return new SingleKeyCacheableListModelLoader<>(getModelClass());
    }

    /**
     * The cache is a static field on AppFeaturesModel, so every adapter instance shares it and
     * entries outlive any single query.
     */
    @Override
    public final ModelCache<AppFeaturesModel, ?> createModelCache() {
        return AppFeaturesModel.CACHE;
    }

    /**
     * Marks this table as cached for DBFlow; together with createModelCache it makes the cache
     * calls in this adapter act on AppFeaturesModel.CACHE.
     */
    @Override
    public final boolean cachingEnabled() {
        return true;
    }

    /**
     * The cache key is the model's feature value returned as an Object; a model with feature 5 is
     * filed under the integer 5.
     */
    @Override
    public final Object getCachingColumnValueFromModel(AppFeaturesModel appFeaturesModel) {
        return appFeaturesModel.feature;
    }

    @Override
    public final Object getCachingColumnValueFromCursor(FlowCursor flowCursor) {
        // Reads the key from the row as an Integer, so a model with feature 5 and a row whose
        // feature column holds 5 produce equal keys. The bare name "feature" is how the column is
        // labelled in cursor results, and the column must be part of any projection read through
        // the caching loaders.
        return flowCursor.getInt(flowCursor.getColumnIndex("feature"));
    }

    @Override
    public final Object getCachingId(AppFeaturesModel appFeaturesModel) {
        // Delegates to the model-side key so every cache call here uses one key definition;
        // changing the key means changing getCachingColumnValueFromModel,
        // getCachingColumnValueFromCursor and createCachingColumns together.
        return getCachingColumnValueFromModel(appFeaturesModel);
    }

    @Override
    public final int getCacheSize() {
        return 1;
    }

    /**
     * One caching column, the quoted primary key, matching the single value both key getters
     * return; a key of several columns would not fit the single-key loaders chosen above.
     */
    @Override
    public final String[] createCachingColumns() {
        return new String[]{"`feature`"};
    }

    /**
     * Lets ModelAdapter refresh the model from its row first, then files the refreshed instance in
     * the cache under its feature key, so a later cached lookup finds the object just loaded.
     */
    @Override
    public final void load(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        super.load(appFeaturesModel, databaseWrapper);
        // The cache write runs after the reload, so the key used is the feature value as it stands
        // once the row has been read.
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
    }

    /**
     * Copies one cursor row into the model by column name rather than position, so any projection
     * works and absent columns are not an error. Missing or NULL strings become null, integers
     * become 0 and booleans become false; a row selected with only feature and group therefore
     * yields every flag false and every count 0.
     */
    @Override
    public final void loadFromCursor(FlowCursor flowCursor, AppFeaturesModel appFeaturesModel) {
        // getIntOrDefault gives 0 when the column is missing or NULL, so a row read without the
        // key column ends up with feature 0.
        appFeaturesModel.feature = flowCursor.getIntOrDefault("feature");
        appFeaturesModel.group = flowCursor.getStringOrDefault("group");
        // One index variable is reused for every boolean column. getColumnIndex returns -1 when
        // the column is not in the projection, and that test comes first because isNull and
        // getBoolean need a real column index.
        int n = flowCursor.getColumnIndex("fastBridgeHeliosEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.fastBridgeHeliosEnabled = flowCursor.getBoolean(n);
        } else {
            // Writing false explicitly, rather than leaving the field alone, means a reused model
            // instance such as a cached one loses any earlier true value when the row lacks this
            // column or holds NULL.
            appFeaturesModel.fastBridgeHeliosEnabled = false;
        }
        n = flowCursor.getColumnIndex("nsScanning");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.nsScanning = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.nsScanning = false;
        }
        // String and integer fields between the boolean blocks call the OrDefault readers
        // directly, since those already cover a missing or NULL column without the index check.
        appFeaturesModel.storesale = flowCursor.getStringOrDefault("storesale");
        appFeaturesModel.vulcanReconnectAttempts = flowCursor.getIntOrDefault("vulcanReconnectAttempts");
        appFeaturesModel.vulcanReconnectTimeout = flowCursor.getIntOrDefault("vulcanReconnectTimeout");
        n = flowCursor.getColumnIndex("spike");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.spike = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.spike = false;
        }
        appFeaturesModel.mockHubId = flowCursor.getStringOrDefault("mockHubId");
        n = flowCursor.getColumnIndex("isOrchestraEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.isOrchestraEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.isOrchestraEnabled = false;
        }
        n = flowCursor.getColumnIndex("isDebugModeEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.isDebugModeEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.isDebugModeEnabled = false;
        }
        appFeaturesModel.debugWebViewUrl = flowCursor.getStringOrDefault("debugWebViewUrl");
        n = flowCursor.getColumnIndex("use3dots");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.use3dots = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.use3dots = false;
        }
        n = flowCursor.getColumnIndex("isRemoteLockingUnlockingUsed");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.isRemoteLockingUnlockingUsed = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.isRemoteLockingUnlockingUsed = false;
        }
        n = flowCursor.getColumnIndex("displayAllPartners");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.displayAllPartners = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.displayAllPartners = false;
        }
        n = flowCursor.getColumnIndex("supportDarkTheme");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.supportDarkTheme = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.supportDarkTheme = false;
        }
        n = flowCursor.getColumnIndex("enforceOTA");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enforceOTA = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enforceOTA = false;
        }
        n = flowCursor.getColumnIndex("toggleBluetooth");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.toggleBluetooth = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.toggleBluetooth = false;
        }
        // lockSetupSyncMode falls back to 0 like every integer column, so code reading the model
        // cannot tell an unset mode from a stored 0.
        appFeaturesModel.lockSetupSyncMode = flowCursor.getIntOrDefault("lockSetupSyncMode");
        n = flowCursor.getColumnIndex("integratedWifiSupport5GHz");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.integratedWifiSupport5GHz = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.integratedWifiSupport5GHz = false;
        }
        // Both version columns load as 0 when absent, the same fallback as the other integers.
        appFeaturesModel.keypadSettingVersion = flowCursor.getIntOrDefault("keypadSettingVersion");
        appFeaturesModel.calibrationVersion = flowCursor.getIntOrDefault("calibrationVersion");
        n = flowCursor.getColumnIndex("autoUnlockWithRemoteOp");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.autoUnlockWithRemoteOp = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.autoUnlockWithRemoteOp = false;
        }
        n = flowCursor.getColumnIndex("pandoraSetupEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.pandoraSetupEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.pandoraSetupEnabled = false;
        }
        n = flowCursor.getColumnIndex("pandoraShortTermSettingEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.pandoraShortTermSettingEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.pandoraShortTermSettingEnabled = false;
        }
        n = flowCursor.getColumnIndex("pandoraSettingEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.pandoraSettingEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.pandoraSettingEnabled = false;
        }
        n = flowCursor.getColumnIndex("pandoraOtaEnabled");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.pandoraOtaEnabled = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.pandoraOtaEnabled = false;
        }
        n = flowCursor.getColumnIndex("enableSettingEntryCodeFromLockSetup");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableSettingEntryCodeFromLockSetup = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableSettingEntryCodeFromLockSetup = false;
        }
        n = flowCursor.getColumnIndex("enablePandoraFingerprint");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enablePandoraFingerprint = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enablePandoraFingerprint = false;
        }
        n = flowCursor.getColumnIndex("enableCheckForBridgeIsOnline");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableCheckForBridgeIsOnline = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableCheckForBridgeIsOnline = false;
        }
        n = flowCursor.getColumnIndex("enabledMarketingOptIn");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enabledMarketingOptIn = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enabledMarketingOptIn = false;
        }
        n = flowCursor.getColumnIndex("enable400SeriesFingerprint");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enable400SeriesFingerprint = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enable400SeriesFingerprint = false;
        }
        n = flowCursor.getColumnIndex("enableInviteFingerprintOnly");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableInviteFingerprintOnly = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableInviteFingerprintOnly = false;
        }
        n = flowCursor.getColumnIndex("inAppReview");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.inAppReview = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.inAppReview = false;
        }
        // databaseSyncVersion also reads as 0 when missing or NULL, so a row without it loads as
        // version 0.
        appFeaturesModel.databaseSyncVersion = flowCursor.getIntOrDefault("databaseSyncVersion");
        n = flowCursor.getColumnIndex("enableCompleteCredential");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableCompleteCredential = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableCompleteCredential = false;
        }
        n = flowCursor.getColumnIndex("enableGatemanPrecaution");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableGatemanPrecaution = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableGatemanPrecaution = false;
        }
        n = flowCursor.getColumnIndex("enableDeleteEmptyHouse");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableDeleteEmptyHouse = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableDeleteEmptyHouse = false;
        }
        n = flowCursor.getColumnIndex("enablePalmScan");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enablePalmScan = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enablePalmScan = false;
        }
        n = flowCursor.getColumnIndex("enableXMWiFiSetup");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableXMWiFiSetup = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableXMWiFiSetup = false;
        }
        n = flowCursor.getColumnIndex("enableMultiFingerprint");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableMultiFingerprint = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableMultiFingerprint = false;
        }
        n = flowCursor.getColumnIndex("enableVideoStreaming");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableVideoStreaming = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableVideoStreaming = false;
        }
        n = flowCursor.getColumnIndex("enableLockSetupEntireFlow");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockSetupEntireFlow = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockSetupEntireFlow = false;
        }
        n = flowCursor.getColumnIndex("enableAlarmSchedules");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableAlarmSchedules = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableAlarmSchedules = false;
        }
        n = flowCursor.getColumnIndex("enableCameraSchedules");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableCameraSchedules = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableCameraSchedules = false;
        }
        n = flowCursor.getColumnIndex("enablePermissionOrder");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enablePermissionOrder = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enablePermissionOrder = false;
        }
        n = flowCursor.getColumnIndex("enableWiFiOTA");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableWiFiOTA = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableWiFiOTA = false;
        }
        n = flowCursor.getColumnIndex("enableBridgeSetup");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableBridgeSetup = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableBridgeSetup = false;
        }
        n = flowCursor.getColumnIndex("enableInAppMarketing");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableInAppMarketing = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableInAppMarketing = false;
        }
        n = flowCursor.getColumnIndex("enableLockSubscription");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockSubscription = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockSubscription = false;
        }
        n = flowCursor.getColumnIndex("enableNewEmailUpdate");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableNewEmailUpdate = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableNewEmailUpdate = false;
        }
        n = flowCursor.getColumnIndex("enableNewCreatePassword");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableNewCreatePassword = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableNewCreatePassword = false;
        }
        n = flowCursor.getColumnIndex("enableKeypadSetupFlow");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableKeypadSetupFlow = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableKeypadSetupFlow = false;
        }
        n = flowCursor.getColumnIndex("enableNewLockAnimation");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableNewLockAnimation = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableNewLockAnimation = false;
        }
        n = flowCursor.getColumnIndex("enableNewDashboard");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableNewDashboard = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableNewDashboard = false;
        }
        n = flowCursor.getColumnIndex("enableNewBLEManager");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableNewBLEManager = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableNewBLEManager = false;
        }
        n = flowCursor.getColumnIndex("enableInsideButtonUnlock");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableInsideButtonUnlock = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableInsideButtonUnlock = false;
        }
        n = flowCursor.getColumnIndex("enableLockSettingsNewCalibrate");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockSettingsNewCalibrate = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockSettingsNewCalibrate = false;
        }
        n = flowCursor.getColumnIndex("enableLockUnlockPageNewCalibrate");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockUnlockPageNewCalibrate = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockUnlockPageNewCalibrate = false;
        }
        n = flowCursor.getColumnIndex("enableLockSettingsNewDoorsense");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockSettingsNewDoorsense = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockSettingsNewDoorsense = false;
        }
        n = flowCursor.getColumnIndex("enableLockSettingsNewWiFi");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableLockSettingsNewWiFi = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableLockSettingsNewWiFi = false;
        }
        n = flowCursor.getColumnIndex("enableExternalFingerprintOnly");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableExternalFingerprintOnly = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableExternalFingerprintOnly = false;
        }
        // The last boolean block; because every read here is by name, the order of these blocks
        // need not match the binding order, but each column still needs its own block to be loaded
        // at all.
        n = flowCursor.getColumnIndex("enableEagleFirmwareWifiScan");
        if (n != -1 && !flowCursor.isNull(n)) {
            appFeaturesModel.enableEagleFirmwareWifiScan = flowCursor.getBoolean(n);
        } else {
            appFeaturesModel.enableEagleFirmwareWifiScan = false;
        }
    }

    /**
     * Drops the cached entry before the database delete, so the cache no longer holds the model
     * even when the delete removes nothing; the return value is ModelAdapter's delete result.
     */
    @Override
    public final boolean delete(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        getModelCache().removeModel(getCachingId(appFeaturesModel));
        return super.delete(appFeaturesModel, databaseWrapper);
    }

    /**
     * Saves through ModelAdapter and then files the model in the cache under its feature key; the
     * cache write happens after super returns whatever boolean it returned, and is skipped only if
     * super throws.
     */
    @Override
    public final boolean save(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        boolean bl = super.save(appFeaturesModel, databaseWrapper);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return bl;
    }

    /**
     * Same order as save: the database update runs first, then the cache entry is written under
     * the model's feature key regardless of the returned boolean.
     */
    @Override
    public final boolean update(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        boolean bl = super.update(appFeaturesModel, databaseWrapper);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return bl;
    }

    /**
     * Variant without an explicit DatabaseWrapper, leaving ModelAdapter to pick the database; the
     * cache entry is still dropped before the delete, as in the two-argument form.
     */
    @Override
    public final boolean delete(AppFeaturesModel appFeaturesModel) {
        getModelCache().removeModel(getCachingId(appFeaturesModel));
        return super.delete(appFeaturesModel);
    }

    /**
     * Returns ModelAdapter's insert result unchanged and then caches the model. Because feature is
     * declared INTEGER and is the table's sole PRIMARY KEY, SQLite uses it as the row id, so the
     * id reported for a model with feature 5 is 5.
     */
    @Override
    public final long insert(AppFeaturesModel appFeaturesModel, DatabaseWrapper databaseWrapper) {
        long l = super.insert(appFeaturesModel, databaseWrapper);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return l;
    }

    /**
     * Wrapper-less insert with the same effect: database insert first, cache entry afterwards,
     * result passed through.
     */
    @Override
    public final long insert(AppFeaturesModel appFeaturesModel) {
        long l = super.insert(appFeaturesModel);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return l;
    }

    /**
     * Wrapper-less save following the same database-then-cache order as the two-argument save.
     */
    @Override
    public final boolean save(AppFeaturesModel appFeaturesModel) {
        boolean bl = super.save(appFeaturesModel);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return bl;
    }

    /**
     * Wrapper-less update; the cache entry is written after the database update, exactly as in the
     * two-argument form.
     */
    @Override
    public final boolean update(AppFeaturesModel appFeaturesModel) {
        boolean bl = super.update(appFeaturesModel);
        getModelCache().addModel(getCachingId(appFeaturesModel), appFeaturesModel);
        return bl;
    }

    /**
     * Creates an empty model for the loaders to fill; loadFromCursor then overwrites every
     * persisted field from the row or from its fallback value.
     */
    @Override
    public final AppFeaturesModel newInstance() {
        return new AppFeaturesModel();
    }
}
