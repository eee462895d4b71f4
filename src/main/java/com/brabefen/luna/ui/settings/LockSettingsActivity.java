/*
 * Shows and edits the settings of one lock, which onCreate loads from the local database by the id
 * in its intent; if no lock is found the activity finishes at once. onCreate sets
 * lockCapabilities, builds four view models through Hilt creation callbacks and one plain one, and
 * registers the rows with a ShabbatModeEnabledStateHelper, which leaves them disabled. Each
 * onResume asks LockSettingsViewModel to refresh. Its RefreshState values arrive in
 * onRefreshState, which rebuilds rows with updateLockViews, applies Shabbat enablement or calls
 * refreshViews; with an open BLE connection, observeLockChanges then reads current values from the
 * lock into the rows. Switch changes go to the lock over BLE or to cloud repositories, guarded by
 * updatingSwitches or by detaching listeners so that setting a switch from code writes nothing
 * back, and row clicks reach onItemClick by view id. onStop closes the BLE connection and turns
 * background sync back on, and onDestroy disposes the shared CompositeDisposable.
 */
package com.brabefen.luna.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brabefen.ble2.proto.DoorState;
import com.google.android.material.snackbar.Snackbar;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.analytics.settings.SettingsScenario;
import com.brabefen.luna.analytics.settings.lock.LockSettingAnalytic;
import com.brabefen.luna.analytics.settings.lock.model.LockSettingPageEvents;
import com.brabefen.luna.autounlock.ui.AutoUnlockSettingsActivity;
import com.brabefen.luna.autounlock.ui.AutoUnlockWizardActivity;
import com.brabefen.luna.ble2.BackgroundSyncTask;
import com.brabefen.luna.ble2.ManagedLockConnection;
import com.brabefen.luna.constants.DeviceType;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.constants.UniversalDeviceId;
import com.brabefen.luna.constants.Urls;
import com.brabefen.luna.database.DeviceLocation;
import com.brabefen.luna.database.devices.KeypadCapabilitiesEntity;
import com.brabefen.luna.databinding.ActivityLockSettingsBinding;
import com.brabefen.luna.dot.nfc.NfcHelper;
import com.brabefen.luna.dot.settings.DotSettingsActivity;
import com.brabefen.luna.framework.BaseActivity;
import com.brabefen.luna.model.Bridge;
import com.brabefen.luna.model.CheckUserRegionResponse;
import com.brabefen.luna.model.DualLockViewModel;
import com.brabefen.luna.model.DualLockViewModelFactory;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.capability.AutoCloseCapability;
import com.quabevan.model.data.capabilities.AutoLockCapability;
import com.brabefen.luna.model.capability.HostHardwareLockInfo;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory;
import com.brabefen.luna.model.deviceResourceModel.InstallInstructionsModel;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.model.settings.lock.LockUserSettingsResponse;
import com.brabefen.luna.model.settings.lock.LockUserSettingsState;
import com.brabefen.luna.multiprotocolgateway.wifi.HubWifiSettingsActivity;
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.network.http.BrandedUrlCreator;
import com.brabefen.luna.repository.KeypadCapabilitiesRepository;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.repository.LockUserSettingsRepository;
import com.brabefen.luna.repository.capabilities.BridgeCapabilitiesRepository;
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository;
import com.brabefen.luna.sharedUseCases.integrations.ConnectToLockActivity;
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType;
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType;
import com.brabefen.luna.sharedUseCases.integrations.Utils;
import com.brabefen.luna.system.authentication.AuthenticationOperation;
import com.brabefen.luna.system.authentication.Authenticator;
import com.brabefen.luna.system.authentication.PendingAuthenticationOperation;
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel;
import com.brabefen.luna.ui.settings.autoUnlockTypeSelection.AutoUnlockTypeSelectionActivity;
import com.brabefen.luna.ui.settings.bridge.WifiSignalStrengthActivity;
import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity;
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity;
import com.brabefen.luna.ui.settings.doorSense.DoorSenseActivity;
import com.brabefen.luna.ui.settings.dualLock.RegisterDualLockActivity;
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity;
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity.Companion.Source;
import com.brabefen.luna.ui.settings.insideButton.LockInsideButtonSettingsActivity;
import com.brabefen.luna.ui.settings.lock.AutoLockSettingsActivity;
import com.brabefen.luna.ui.settings.lock.DisconnectBridgeFragment;
import com.brabefen.luna.ui.settings.lock.DoorAjarNotificationsActivity;
import com.brabefen.luna.ui.settings.lock.DualLockSettingsFragment;
import com.brabefen.luna.ui.settings.lock.LockInformationDialogFragment;
import com.brabefen.luna.ui.settings.lock.LowBatteryUnlockActivity;
import com.brabefen.luna.ui.settings.lock.ManageDoorSenseDialogFragment;
import com.brabefen.luna.ui.settings.lock.ReLockSettingsActivity;
import com.brabefen.luna.ui.settings.lock.ZWaveSettingsActivity;
import com.brabefen.luna.ui.settings.lock.unity.UnitySettingsActivity;
import com.brabefen.luna.ui.settings.matter.MatterSettingsActivity;
import com.brabefen.luna.ui.settings.motion.EventTriggerTimeActivity;
import com.brabefen.luna.ui.settings.pulselength.PulseLengthAdjustmentActivity;
import com.brabefen.luna.ui.settings.remote.WifiInfoActivity;
import com.brabefen.luna.ui.settings.reset.LockFactoryResetActivityV2;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.data.ScheduledActionRepository;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ActionType;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledOperationBluetoothResult;
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.UnlockAtTimeActivity;
import com.brabefen.luna.ui.settings.shabbatMode.ShabbatModeEnabledStateHelper;
import com.brabefen.luna.ui.settings.shabbatMode.enums.ConnectionDependency;
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeEnableState;
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeViewEnableState;
import com.brabefen.luna.ui.settings.shabbatMode.extension.ShabbatModeEnableStateExtensionsKt;
import com.brabefen.luna.ui.settings.shabbatMode.model.LockSettingsEntryModel;
import com.brabefen.luna.ui.settings.tamperNotifications.view.LockTamperNotificationsSettingsActivity;
import com.brabefen.luna.ui.settings.vacationMode.VacationModeSettingsActivity;
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity;
import com.brabefen.luna.ui.setup.common.wifiProvision.view.WifiProvisionActivity;
import com.brabefen.luna.ui.setup.lock.handing.view.HandingLockActivity;
import com.brabefen.luna.ui.setup.lock.titan.TitanWiFiSetupActivity;
import com.brabefen.luna.ui.setup.setupWifi.StartWifiSetupActivity;
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupActivity;
import com.brabefen.luna.ui.smartAlerts.activity.SmartAlertsActivity;
import com.brabefen.luna.ui.widgets.BadgeView;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.AuResult;
import com.brabefen.luna.utils.InstallInstructionsType;
import com.brabefen.luna.utils.LunaIntents;
import com.brabefen.luna.utils.checkuserregion.CheckUserRegionHelper;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.rx.RetryWithDelay;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.viewmodel.ViewModelResult;
import com.brabefen.luna.viewmodel.CheckUserRegionViewModel;
import com.brabefen.luna.viewmodel.LockPolicyViewModel;
import com.brabefen.luna.viewmodel.LockPolicyViewModelFactory;
import com.brabefen.luna.viewmodel.LockSettingsViewModel;
import com.brabefen.luna.viewmodel.LockSettingsViewModelFactory;
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.lifecycle.HiltViewModelExtensions;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx_activity_result2.Result;
import rx_activity_result2.RxActivityResult;

/**
 * Settings screen for one lock, found by the id in "com.brabefen.lock_extras_key". Most rows
 * depend on the lock's capabilities, its BLE connection and its Shabbat mode state.
 */
@AndroidEntryPoint
public class LockSettingsActivity extends BaseActivity {
    public static final Logger logger = LoggerFactory.getLogger(LockSettingsActivity.class);
    /**
     * Passed with the main item container to the ShabbatModeEnabledStateHelper built in onCreate.
     * Because it is static and wrapped in an ArrayList, this one mutable list is shared by every
     * instance of the activity.
     */
    public static final List<Integer> shabbatModeViewIds = new ArrayList<>(kotlin.collections.CollectionsKt.listOf(Integer.valueOf(2131429985),
            Integer.valueOf(2131429986), Integer.valueOf(2131429984)));
    /**
     * Inflated first in onCreate. Nearly every method reads rows through it, so none of them may
     * run before setContentView.
     */
    public ActivityLockSettingsBinding binding;
    @Inject
    public BrandedUrlCreator brandedUrlCreator;
    @Inject
    public LockRepository lockRepository;
    @Inject
    public LockCapabilitiesRepository lockCapabilitiesRepository;
    @Inject
    public BridgeCapabilitiesRepository bridgeCapabilitiesRepository;
    @Inject
    public KeypadCapabilitiesRepository keypadCapabilitiesRepository;
    @Inject
    public WindowActuatorSystemRepository windowActuatorSystemRepository;
    @Inject
    public ScheduledActionRepository scheduledActionRepository;
    @Inject
    public LockUserSettingsRepository lockUserSettingsRepository;
    /**
     * Loaded from the database in onCreate, then replaced by the Lock carried in UpdateLock or
     * RefreshViewAction refresh states. Most methods dereference it without a null check, so they
     * rely on onCreate having found a lock.
     */
    public Lock lock;
    public MaterialDialog renameDialog;
    @Nullable
    public LockCapabilities lockCapabilities;
    /**
     * Stays null when the lock had no capabilities. In that case isAutoUnlockEnabled and
     * isAutoLockAllowed fall back to flags on lockCapabilities, while isDoorSenseRequired,
     * isUnlatchEnabled and isAutoUnlockScheduledAllowed return false.
     */
    public HostHardwareLockInfo hostHardwareLockInfo;
    /**
     * Created in onCreate and disposed only in onDestroy. Subscriptions added to it therefore keep
     * running after onStop for as long as the activity object lives.
     */
    public CompositeDisposable disposables;
    /**
     * Built in onCreate for this lock. It supplies the authentication intent in
     * launchAuthentication and the result checked in hasAuthenticationConfigured.
     */
    public Authenticator authenticator;
    /**
     * The LATCH_PULL_TIME value in seconds, as last read in onLatchTimeFetched or written in
     * onLatchTimeSet.
     */
    public int latchPullTime;
    /**
     * Set by launchAuthentication before the authentication screen starts. onActivityResult checks
     * it against the lock and its start time, then clears it after any result.
     */
    public PendingAuthenticationOperation pendingAuthOperation;
    public LockPolicyViewModel lockPolicyViewModel;
    public DeviceResourceViewModel deviceResourceViewModel;
    /**
     * Id of the linked secondary lock, taken from a SecondaryLinkedLockName view state. It stays
     * null until such a state arrives and is handed to DualLockSettingsFragment on click.
     */
    public String secondaryLockId;
    public DualLockViewModel dualLockViewModel;
    /**
     * Filled asynchronously by loadKeypadCapabilities. buildKeypadSettingsIntent allows for it
     * still being null when the user confirms a reset.
     */
    public KeypadCapabilitiesEntity keypadCapabilities;
    /**
     * Created lazily, together with checkUserRegionHelper, the first time a Wi-Fi disconnect runs
     * while region checking is supported. When region checking is not supported, both stay null.
     */
    public CheckUserRegionViewModel checkUserRegionViewModel;
    public CheckUserRegionHelper checkUserRegionHelper;
    public LockSettingsViewModel lockSettingsViewModel;
    public LockFirmwareUpdateViewModel firmwareUpdateViewModel;
    /**
     * Created on first use by showRefreshDialog and then reused. dismissRefreshDialog clears the
     * field only after dismissing an instance that was showing.
     */
    public MaterialDialog progressDialog;
    public ShabbatModeEnabledStateHelper shabbatModeHelper;
    /**
     * Starts as SHABBAT_MODE_UNKNOWN, which runIfConnected treats like a missing connection.
     * updateBleEntries and applyShabbatModeState overwrite it.
     */
    public ShabbatModeEnableState shabbatModeState = ShabbatModeEnableState.SHABBAT_MODE_UNKNOWN;
    /**
     * Color resource ids. They are resolved with ContextCompat.getColor for the Shabbat helper,
     * the auto-open and dual-lock rows and the security messages.
     */
    public int activeColorRes = 2131099684;
    public int inactiveColorRes = 2131099698;
    public final String serialIdKey = "luna:SerialID";
    /**
     * Set true around the setChecked calls made from code on the sounds, Shabbat, entry-code and
     * legacy-tag switches. Their setter methods see it and return early, so a value shown from the
     * lock is not written back to it.
     */
    public boolean updatingSwitches = false;
    /**
     * Set once the policy latch time first emits. Until then onUnlatchTimeClick opens no dialog.
     */
    public boolean unlatchTimeLoaded = false;
    /**
     * Lets the first onResume force a full refresh. Later resumes refresh fully only for locks
     * that support Shabbat mode.
     */
    public boolean initialRefreshDone = false;
    /**
     * These three listeners are held as fields so that setNotifyOfflineChecked,
     * setMultiPointChecked and setMotionAlertChecked can detach one, set the switch from code and
     * reattach the same instance. These switches use that pattern instead of updatingSwitches.
     */
    public final CompoundButton.OnCheckedChangeListener notifyOfflineListener = this::onNotifyOfflineChanged;
    public final CompoundButton.OnCheckedChangeListener multiPointListener = this::onMultiPointNotificationChanged;
    public final CompoundButton.OnCheckedChangeListener motionAlertListener = this::onMotionAlertChanged;
    /**
     * Shared click listener for every row routed through onItemClick. The Shabbat helper receives
     * it again whenever it enables the BLE-dependent rows.
     */
    public final View.OnClickListener onRowClickListener = view -> onItemClick(view);

    /**
     * Unboxes the duration, the second element of the auto-lock pair. Used in the map step of the
     * auto-lock chain in observeLockChanges.
     */
    public static Integer getDurationFromPair(Pair pair) throws Exception {
        return (Integer) pair.second;
    }

    /**
     * Passed to runIfConnected as the Shabbat-active fallback, so a pulse-length tap does nothing
     * while Shabbat mode is active.
     */
    public static void onPulseLengthBlocked() {}

    /**
     * Receives the auto-lock duration at the end of the observeLockChanges chain and ignores it.
     * The rows were already filled by the doOnSuccess steps before it.
     */
    public static void onAutoLockDurationLoaded(Integer duration) throws Exception {}

    /**
     * Shabbat-active fallback for the Z-Wave row: the tap is ignored.
     */
    public static void onZWaveBlocked() {}

    /**
     * Shabbat-active fallback for switching Wi-Fi networks: the tap is ignored.
     */
    public static void onSwitchWifiBlocked() {}

    /**
     * Error path of loadKeypadCapabilities. keypadCapabilities keeps whatever value it had.
     */
    public static void onKeypadCapabilitiesError(Throwable e) throws Exception {
        logger.error("Failed to get keypad capabilities result");
    }

    /**
     * Error path of fetchOfflineNotifySetting. The offline switch keeps its current state.
     */
    public static void onNotifyOfflineError(Throwable e) throws Exception {
        logger.error("Failed to update the 'notify when offline' setting status");
    }

    /**
     * Skipped while the activity is finishing.
     */
    private void showProgress() {
        if (!BrabeFenUtils.isActivityFinishing(this)) {
            binding.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Error path of the module serial read in startWifiProvision. No setup screen opens in that
     * case.
     */
    public static void onModuleSerialError(Throwable e) throws Exception {
        logger.error("Error getting ModuleSerialNumber due to {}", e.getLocalizedMessage());
    }

    /**
     * Maps a clicked row's view id to its action; ids not listed do nothing. Rows reach this
     * method through onRowClickListener, which setupClickListeners attaches and the Shabbat helper
     * reattaches.
     */
    private void onItemClick(View view) {
        switch (view.getId()) {
            case 2131428952:
                onSmartAlertsClick();
                break;
            case 2131428953:
                onAutoLockClick();
                break;
            case 2131428954:
                onAutoCloseClick();
                break;
            case 2131428955:
                onAutoOpenClick();
                break;
            case 2131428956:
                onReLockClick();
                break;
            case 2131428958:
                onUnlockMenuClick();
                break;
            case 2131428959:
            // This pair of ids is also registered with registerPair, as are the pulse-length,
            // Z-Wave, connect-Wi-Fi and switch-Wi-Fi pairs. The static half and the BLE-dependent
            // half of each pair therefore run the same action.
            case 2131428960:
                onCalibrateClick();
                break;
            case 2131428961:
            case 2131428962:
                connectToWifiNetwork();
                break;
            case 2131428964:
                onLockInfoClick();
                break;
            case 2131428966:
                onDoorbellCameraModeClick();
                break;
            case 2131428969:
                onAlarmDisarmClick();
                break;
            case 2131428971:
            case 2131428972:
                disconnectFromCurrentWifiNetwork();
                break;
            case 2131428973:
                onDoorAjarClick();
                break;
            case 2131428974:
                onDoorSenseClick();
                break;
            case 2131428981:
                onHandingClick();
                break;
            case 2131428987:
            case 2131428988:
                onInsideButtonClick();
                break;
            case 2131428989:
                onDeviceInstallClick();
                break;
            case 2131428992:
                onLowBatteryClick();
                break;
            case 2131428993:
                onMatterClick();
                break;
            case 2131428999:
                showRenameDialog();
                break;
            case 2131429003:
                onProgrammingCodeClick();
                break;
            case 2131429005:
            case 2131429006:
                onPulseLengthClick();
                break;
            case 2131429007:
                onTamperRecordClick();
                break;
            case 2131429009:
                onDoorbellRecordClick();
                break;
            case 2131429011:
                resetLock();
                break;
            case 2131429022:
            case 2131429023:
                switchWifiNetworks();
                break;
            case 2131429025:
                onTamperNotificationsClick();
                break;
            case 2131429026:
                onTroubleshootingClick();
                break;
            case 2131429028:
            case 2131429030:
                // Both Unity ids pass the view itself, because onUnityClick picks the preferences
                // resource from the view's id.
                onUnityClick(view);
                break;
            case 2131429031:
                onUnlatchTimeClick();
                break;
            case 2131429032:
                onDoorbellVideoCallClick();
                break;
            case 2131429035:
                onVacationModeClick();
                break;
            case 2131429037:
                showWifiConnection();
                break;
            case 2131429039:
                wifiSignalStrengthInLock();
                break;
            case 2131429041:
                onDotClick();
                break;
            case 2131429042:
            case 2131429043:
                onZWaveClick();
                break;
            case 2131430227:
                onModuleEnrollClick();
                break;
            default:
                break;
        }
    }

    /**
     * Only the lock id travels in the intent; onCreate reloads the full lock from the database
     * with it.
     */
    public static Intent createIntent(Context context, Lock lock) {
        return new Intent(context, LockSettingsActivity.class).putExtra("com.brabefen.lock_extras_key", lock.getID());
    }

    /**
     * Shabbat-active fallback for calibration: the tap is ignored.
     */
    public static void onCalibrationBlocked() {}

    /**
     * Skipped while the activity is finishing.
     */
    private void hideProgress() {
        if (!BrabeFenUtils.isActivityFinishing(this)) {
            binding.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the lock's reply to a BLOCKING_USERCODE_IN_SECURE write into a Boolean. A reply
     * without that index gives false, so onEntryCodeSet then shows the switch off.
     */
    public static Boolean isEntryCodeDisabledSetting(UnitySettings unitySettings) throws Exception {
        return unitySettings.containsIndex(UnityParameterIndex.BLOCKING_USERCODE_IN_SECURE) && unitySettings.isEntryCodeDisabled();
    }

    /**
     * Error path of the entry-code write, reached only after the retries. The switch keeps the
     * position the user gave it.
     */
    public static void onEntryCodeUpdateError(Throwable e) throws Exception {
        logger.error("Error flipping the disable entry codes switch", e);
    }

    /**
     * Turns the lock's reply to an OLD_KEYTAG write into a Boolean. A reply without that index
     * gives false, and onLegacyTagSet then shows the switch off.
     */
    public static Boolean isOldKeyTagSetting(UnitySettings unitySettings) throws Exception {
        return unitySettings.containsIndex(UnityParameterIndex.OLD_KEYTAG) && unitySettings.isOldKeyTagEnabled();
    }

    /**
     * Shabbat-active fallback for connecting to Wi-Fi: the tap is ignored.
     */
    public static void onConnectWifiBlocked() {}

    public static void onLegacyTagUpdateError(Throwable e) throws Exception {
        logger.error("Error flipping the disable entry codes switch", e);
    }

    /**
     * Predicate used by hasScheduledAction to match one stored action against the wanted
     * ActionType.
     */
    public static boolean isActionOfType(ActionType actionType, ScheduledLockUnLockAction action) {
        return action.getAction().equals(actionType);
    }

    public static void onAudioPrefError(Throwable e) throws Exception {
        logger.error("Error saving the audio preference.", e);
    }

    /**
     * Static accessor through which the rename dialog's TextWatcher reaches the current
     * renameDialog field.
     */
    public static MaterialDialog getRenameDialog(LockSettingsActivity activity) {
        return activity.renameDialog;
    }

    /**
     * True when the server's reply to the offline-notification update has at least one member; an
     * empty object gives false. onNotifyOfflineUpdated receives this value but fetches the setting
     * again either way.
     */
    public static Boolean isNonEmptyResponse(JsonObject response) throws Exception {
        return !response.entrySet().isEmpty();
    }

    /**
     * Reads the auto-open capability directly. Unlike auto-unlock, it has no host-hardware
     * override.
     */
    public boolean isAutoOpenEnabled() {
        return lockCapabilities.getAutoOpen();
    }

    /**
     * Shown when reading OLD_KEYTAG fails. Its retry action, onLegacyRetry, re-enables the switch
     * without reading the value again.
     */
    public final void onLegacyTagErrorDisplay(Throwable e) throws Exception {
        logger.error("Error fetching disabling entry codes when secure mode is on", e);
        Lunabar.with(binding.coordinatorLayoutA).message(2132084711).action(getString(2132083014), this::onLegacyRetry)
                .show();
    }

    /**
     * Reached only through runIfConnected, after both the connection check and the Shabbat check
     * have passed.
     */
    public final void startPulseLengthAdjustment() {
        startActivity(PulseLengthAdjustmentActivity.createIntent(this, lock.getID()));
    }

    /**
     * The click runs the pulse-length screen only with an open connection and Shabbat mode
     * inactive or unsupported.
     */
    public void onPulseLengthClick() {
        runIfConnected(this::startPulseLengthAdjustment, this::showNoConnection, LockSettingsActivity::onPulseLengthBlocked);
    }

    /**
     * True only for a lock with GNP support whose auto-lock set has exactly one element, and that
     * element is TIMED or ENABLED. For example, {TIMED} gives true, while {TIMED, SCHEDULED} gives
     * false because its size is two.
     */
    public boolean isTimedAutoLockSupported() {
        LockCapabilities capabilities = this.lockCapabilities;
        return capabilities != null && capabilities.getAutoLock() != null && lock.isSupportsGnp()
                && this.lockCapabilities.getAutoLock().size() == 1
                && (this.lockCapabilities.getAutoLock().contains(AutoLockCapability.TIMED)
                || this.lockCapabilities.getAutoLock().contains(AutoLockCapability.ENABLED));
    }

    /**
     * The integration screen gets the house and lock ids, false for its flag, and a trigger/action
     * pair. The five integration rows differ only in that pair.
     */
    public void onDoorbellCameraModeClick() {
        startActivity(ConnectToLockActivity.createIntent(this, lock.getHouseID(), lock.getID(), false,
                IntegrationEventType.LOCK_UNLOCKED, IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE));
    }

    /**
     * Decides whether updateLockViews shows the auto-unlock row, and feeds isAllSettingsDefault.
     */
    public boolean isAutoUnlockOrScheduled() {
        return isAutoUnlockEnabled() || isAutoUnlockScheduledAllowed();
    }

    public final void startZWaveSettings() {
        startActivity(ZWaveSettingsActivity.createIntent(this, lock));
    }

    public void onAlarmDisarmClick() {
        startActivity(ConnectToLockActivity.createIntent(this, lock.getHouseID(), lock.getID(), false,
                IntegrationEventType.LOCK_UNLOCKED, IntegrationActionType.COMMAND_ALARM_AREA_DISARM));
    }

    /**
     * When host hardware info exists, its auto-unlock flag decides; otherwise the lock capability
     * flag is used. isAutoLockAllowed follows the same rule.
     */
    public boolean isAutoUnlockEnabled() {
        HostHardwareLockInfo hostHardwareLockInfo = this.hostHardwareLockInfo;
        return hostHardwareLockInfo == null ? lockCapabilities.isAutoUnlockEnabled() : hostHardwareLockInfo.getAutoUnlockAllowed();
    }

    /**
     * Retry action of the auto-lock error snackbar. It reruns all of observeLockChanges, repeating
     * every BLE read and not only the auto-lock one.
     */
    public final void onAutoLockRetryClick(View view) {
        observeLockChanges();
    }

    public void onTamperRecordClick() {
        startActivity(ConnectToLockActivity.createIntent(this, lock.getHouseID(), lock.getID(), false,
                IntegrationEventType.LOCK_TAMPERED, IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING));
    }

    /**
     * Rebuilds the visibility and values of most rows from lock and lockCapabilities; it runs for
     * each UpdateLock refresh state. Several branches only show a row and never hide it, so such a
     * row keeps its visibility when its condition later turns false.
     */
    public final void updateLockViews() {
        binding.lockSettingsName.setValue(lock.getName());
        if (lock.requiresCalibration()) {
            binding.lockSettingsCalibrateContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsCalibrateContainer.setVisibility(View.GONE);
        }
        updateDoorSenseViews();
        // Only hides the automation group. Nothing in this method shows it again if a setting
        // later becomes available.
        if (isAllSettingsDefault()) {
            binding.lockSettingsAutomationGroup.setVisibility(View.GONE);
        }
        // If the lock's DeviceLocation has auto-unlock on, the row gets one fixed string.
        // Otherwise onAutoUnlockScheduleResult fills it later from the stored schedule.
        if (isAutoUnlockOrScheduled()) {
            binding.lockSettingsAutounlockContainer.setVisibility(View.VISIBLE);
            logger.debug("Auto Unlock Enabled");
            DeviceLocation location = DeviceLocation.ofDevice(lock.getID());
            if (location != null && location.hasAutoUnlockEnabled()) {
                binding.lockSettingsAutounlockContainer.setValue(2132086124);
            } else {
                scheduledActionRepository.getScheduledActionByLockIdSuspendToRxSingle(lock.getID()).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).as(Rx.autoDispose(this))
                        .subscribe(this::onAutoUnlockScheduleResult);
            }
        } else {
            logger.debug("Auto Unlock Disabled");
            binding.lockSettingsAutounlockContainer.setVisibility(View.GONE);
        }
        // Auto open uses the same DeviceLocation check as auto-unlock, so both rows show the same
        // string resource while that location has auto-unlock enabled.
        if (isAutoOpenEnabled()) {
            binding.lockSettingsAutoOpenContainer.setVisibility(View.VISIBLE);
            logger.debug("Auto Open Enabled");
            binding.lockSettingsAutoOpenContainer.setColor(ContextCompat.getColor(this, activeColorRes));
            DeviceLocation location = DeviceLocation.ofDevice(lock.getID());
            if (location != null && location.hasAutoUnlockEnabled()) {
                binding.lockSettingsAutoOpenContainer.setValue(2132086124);
            } else {
                binding.lockSettingsAutoOpenContainer.setValue(2132086118);
            }
        } else {
            logger.debug("Auto Open Disabled");
            binding.lockSettingsAutoOpenContainer.setVisibility(View.GONE);
        }
        // One auto-lock setting pair sets the values of both the auto-lock row and the auto-close
        // row.
        if (lock.getAutoLockSetting() != null) {
            updateAutoLockView(lock.getAutoLockSetting());
            updateAutoCloseView(lock.getAutoLockSetting());
        }
        if (isUnlatchEnabled()) {
            binding.lockSettingsUnlatchTimeContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsUnlatchTimeContainer.setVisibility(View.GONE);
        }
        // An allowed auto-lock hides the relock row. When auto-lock is not allowed, the relock
        // row's visibility is left unchanged.
        if (isAutoLockAllowed()) {
            binding.lockSettingsAutoLockContainer.setVisibility(View.VISIBLE);
            binding.lockSettingsAutoReLockContainer.setVisibility(View.GONE);
        } else {
            binding.lockSettingsAutoLockContainer.setVisibility(View.GONE);
        }
        if (isVacationModeSupported()) {
            binding.lockSettingsVacationMode.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsVacationMode.setVisibility(View.GONE);
        }
        if (isAutoCloseTimed()) {
            binding.lockSettingsAutoCloseContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsAutoCloseContainer.setVisibility(View.GONE);
        }
        if (isShabbatModeSupported()) {
            binding.lockSettingsShabbatModeSwitch.setVisibility(View.VISIBLE);
            binding.lockSettingsShabbatModeMessage.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsShabbatModeSwitch.setVisibility(View.GONE);
            binding.lockSettingsShabbatModeMessage.setVisibility(View.GONE);
        }
        // Same condition as the audio read in observeLockChanges: the lock has a speaker and no
        // GNP support.
        binding.lockSettingsSoundsGroup.setVisibility(lockCapabilities.getHasSpeaker() && !lock.isSupportsGnp() ? View.VISIBLE : View.GONE);
        boolean hasZwave = lockCapabilities.getZwave();
        boolean hasMatter = lockCapabilities.getMatterInfo() != null && lockCapabilities.getMatterInfo().getEnabled();
        // The platforms group appears when either protocol is supported. This method only makes
        // the Z-Wave and Matter rows visible; it does not hide them.
        if (!hasZwave && !hasMatter) {
            logger.debug("lock doesn't support z-wave nor matter");
            binding.lockSettingsPlatformsGroup.setVisibility(View.GONE);
        } else {
            binding.lockSettingsPlatformsGroup.setVisibility(View.VISIBLE);
            if (hasZwave) {
                logger.debug("lock supports z-wave");
                binding.lockSettingsZwaveContainer.setVisibility(View.VISIBLE);
            }
            if (hasMatter) {
                logger.debug("lock supports matter");
                binding.lockSettingsMatterContainer.setVisibility(View.VISIBLE);
            }
        }
        if (isInsideButtonSettingVisible()) {
            binding.lockSettingsLockControlsGroup.setVisibility(View.VISIBLE);
            binding.lockSettingsInsideButtonContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsLockControlsGroup.setVisibility(View.GONE);
        }
        binding.lockSettingsEnableLegacyTagSwitch.setVisibility(isLegacyRfidSupported() ? View.VISIBLE : View.GONE);
        binding.lockSettingsDisableEntryCodesSecureModeSwitch.setVisibility(isSecureModeCodeDisableSupported() ? View.VISIBLE : View.GONE);
        // With the integrated bridge in use, the offline switch is shown and its server value is
        // fetched by bridge id. The Wi-Fi block further down can override this visibility again.
        if (lock.isIntegratedBridgeInUse()) {
            binding.lockSettingsWifiSignalContainer.setVisibility(View.VISIBLE);
            binding.lockSettingsNotifyWhenOffline.setVisibility(View.VISIBLE);
            fetchOfflineNotifySetting(lock.getBridge().getID());
        } else {
            binding.lockSettingsWifiSignalContainer.setVisibility(View.GONE);
            binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
        }
        // The saved per-user value is fetched only when the row is shown.
        if (lockCapabilities.getSupportsMultiPointLockingNotification()) {
            binding.lockSettingsMultiPointNotification.setVisibility(View.VISIBLE);
            binding.lockSettingsMultiPointNotificationMessage.setVisibility(View.VISIBLE);
            fetchMultiPointSetting(lock.getID());
        } else {
            binding.lockSettingsMultiPointNotification.setVisibility(View.GONE);
            binding.lockSettingsMultiPointNotificationMessage.setVisibility(View.GONE);
        }
        // Motion alerts need both a remote device and the motion-detection capability.
        if (lock.hasRemoteDevice() && lockCapabilities.getSupportsMotionDetection()) {
            binding.lockSettingsMotionAlert.setVisibility(View.VISIBLE);
            binding.lockSettingsMotionDetectionGroup.setVisibility(View.VISIBLE);
            fetchMotionAlertSetting(lock.getID());
        } else {
            binding.lockSettingsMotionAlert.setVisibility(View.GONE);
            binding.lockSettingsMotionDetectionGroup.setVisibility(View.GONE);
        }
        // Unity rows exist only for GNP locks. The frame shows when either the keypad setting or
        // the device setting applies, and each sub-row is enabled and shown to match.
        if (lock.isSupportsGnp()) {
            boolean hasUnityKeypadSetting = hasUnityKeypadSetting();
            boolean unityDeviceSettingEnabled = lockCapabilities.isUnityDeviceSettingEnabled();
            if (!hasUnityKeypadSetting && !unityDeviceSettingEnabled) {
                binding.lockSettingsUnityFrame.setVisibility(View.GONE);
            } else {
                binding.lockSettingsUnityFrame.setVisibility(View.VISIBLE);
                if (hasUnityKeypadSetting) {
                    binding.lockSettingsUnityKeypad.setEnabled(true);
                    binding.lockSettingsUnityKeypad.setVisibility(View.VISIBLE);
                } else {
                    binding.lockSettingsUnityKeypad.setEnabled(false);
                    binding.lockSettingsUnityKeypad.setVisibility(View.GONE);
                }
                if (unityDeviceSettingEnabled) {
                    binding.lockSettingsUnityDevice.setEnabled(true);
                    binding.lockSettingsUnityDevice.setVisibility(View.VISIBLE);
                } else {
                    binding.lockSettingsUnityDevice.setEnabled(false);
                    binding.lockSettingsUnityDevice.setVisibility(View.GONE);
                }
            }
        } else {
            binding.lockSettingsUnityFrame.setVisibility(View.GONE);
        }
        boolean hasAlarmSystem = Utils.hasAlarmSystem(lock.getHouseID());
        boolean hasCameraInHouse = Utils.hasCameraInHouse(lock.getHouseID());
        boolean hasOutdoorCamera = Utils.hasOutdoorCamera(lock.getHouseID());
        // The integrations frame needs remote connect plus either an alarm system or a camera in
        // the house. The record and video-call rows additionally need an outdoor camera.
        if ((hasAlarmSystem || hasCameraInHouse) && lock.hasRemoteConnect()) {
            binding.lockSettingsHomeIntegrationsFrame.setVisibility(View.VISIBLE);
            if (hasAlarmSystem) {
                binding.lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer.setVisibility(View.VISIBLE);
            }
            // Tamper recording also needs configurable tamper notifications, and video calling
            // also needs a doorbell.
            if (hasOutdoorCamera && lock.getCapabilities() != null
                    && lock.getCapabilities().getHasConfigurableTamperNotifications()) {
                binding.lockSettingsRecordVideoIfLockIsTamperedContainer.setVisibility(View.VISIBLE);
            }
            if (hasOutdoorCamera) {
                binding.lockSettingsRecordVideoWhenUserOperatesLockContainer.setVisibility(View.VISIBLE);
                if (lock.getCapabilities().getHasDoorbell()) {
                    binding.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        // Pulse-length adjustment is offered for one device type only, derived from the lock
        // serial.
        if (DeviceType.Companion.fromSerialNumber(lock.getSerial()) == DeviceType.SAHARA) {
            binding.lockSettingsPulseLengthAdjustmentContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsPulseLengthAdjustmentContainer.setVisibility(View.GONE);
        }
        // Wi-Fi rows follow the first case that matches: integrated Wi-Fi capability, then a
        // bridge, then a hub, then a remote device, else only the connect row. Inside the
        // integrated case, the bridge in use decides. For example, a lock with integrated Wi-Fi
        // and neither bridge nor hub gets only the connect row.
        if (lock.getCapabilities() != null && lock.getCapabilities().getHasIntegratedWiFi()) {
            if (lock.isIntegratedBridgeInUse()) {
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.VISIBLE);
                binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsSwitchWifiContainer.setVisibility(View.VISIBLE);
                binding.lockSettingsNotifyWhenOffline.setVisibility(View.VISIBLE);
            } else if (lock.isMultiDeviceBridgeInUse()) {
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.VISIBLE);
                binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsSwitchWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
            } else if (lock.hasIntegratedBridgeButOtherIsUsed()) {
                binding.lockSettingsSwitchWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
            } else if (lock.hasHub()) {
                binding.lockSettingsSwitchWifiContainer.setVisibility(View.GONE);
                // With a hub, the disconnect row appears only when the current user owns the
                // window actuator system stored locally for this lock.
                binding.lockSettingsDisconnectWifiContainer.setVisibility(isOwnedWindowSystem(lock.getSystemId()) ? View.VISIBLE : View.GONE);
                binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
            } else {
                binding.lockSettingsSwitchWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsConnectWifiContainer.setVisibility(View.VISIBLE);
                binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
            }
        } else if (lock.hasBridge()) {
            // hasBridge true without a Bridge object throws IllegalStateException, which also
            // skips the tamper-notification row after this block.
            if (lock.getBridge() == null) {
                throw new IllegalStateException("Bridge should not null at this point anyway.");
            }
            // For bridges other than the two listed models, disconnect appears only for a
            // 400-series lock with its integrated bridge in use. The two listed models show the
            // disconnect row in this branch.
            if (lock.getBridge().getModel() != Bridge.Model.CORONADO && lock.getBridge().getModel() != Bridge.Model.CANCRI) {
                if (lock.is400SeriesLock() && lock.isIntegratedBridgeInUse()) {
                    binding.lockSettingsSwitchWifiContainer.setVisibility(View.VISIBLE);
                    binding.lockSettingsDisconnectWifiContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
                }
            } else {
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.VISIBLE);
            }
            binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
        } else if (lock.hasHub()) {
            binding.lockSettingsDisconnectWifiContainer.setVisibility(isOwnedWindowSystem(lock.getSystemId()) ? View.VISIBLE : View.GONE);
            binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
        } else if (lock.hasRemoteDevice()) {
            // A remote device without that module changes no Wi-Fi row here. The rows stay as
            // hideWifiRows left them in onStart or as an earlier pass set them.
            if (lock.hasAzureDragonModule()) {
                binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
                binding.lockSettingsWifiConnectionContainer.setVisibility(View.VISIBLE);
            }
        } else {
            binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
            binding.lockSettingsConnectWifiContainer.setVisibility(View.VISIBLE);
        }
        if (lockCapabilities.getHasConfigurableTamperNotifications()) {
            binding.lockSettingsTamperNotificationsContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsTamperNotificationsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Error path of the auto-lock duration read. Its retry action reruns observeLockChanges.
     */
    public final void onAutoLockAllowedError(Throwable e) throws Exception {
        logger.error("Error fetching is Auto Lock Allowed setting", e);
        Lunabar.with(binding.coordinatorLayoutA).message(2132084711).action(getString(2132083014), this::onAutoLockRetryClick)
                .show();
    }

    /**
     * Confirming the reset dialog on a lock with a keypad opens keypad settings rather than the
     * lock factory reset.
     */
    public final void onResetConfirmed(MaterialDialog dialog, DialogAction action) {
        startActivity(buildKeypadSettingsIntent());
    }

    public void onDoorbellRecordClick() {
        startActivity(ConnectToLockActivity.createIntent(this, lock.getHouseID(), lock.getID(), false,
                IntegrationEventType.LOCK_UNLOCKED, IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING));
    }

    /**
     * Sets DoorSense visibility. With no capability or with DoorSense required, only the group is
     * hidden and its rows are untouched. With a known door state, the ajar row decides the group;
     * when the ajar row is hidden, the group follows the DoorSense row. For example, capability
     * present, not required, a known state, no magnetometer and no remote connect gives a hidden
     * group. With INIT or UNKNOWN state, the ajar row hides, and the group hides too without a
     * magnetometer.
     */
    public final void updateDoorSenseViews() {
        boolean doorSense = lockCapabilities.getDoorSense();
        int groupVisibility = View.GONE;
        if (doorSense && !isDoorSenseRequired()) {
            DoorState doorState = lock.getDoorState();
            groupVisibility = View.VISIBLE;
            if (doorState != DoorState.INIT && doorState != DoorState.UNKNOWN) {
                int doorSenseVisibility;
                if (lockCapabilities.getHasMagnetometer()) {
                    binding.lockSettingsDoorsenseContainer.setVisibility(View.VISIBLE);
                    binding.lockSettingsDoorsenseContainer.setValue(getString(2132086124));
                    doorSenseVisibility = View.VISIBLE;
                } else {
                    binding.lockSettingsDoorsenseContainer.setVisibility(View.GONE);
                    doorSenseVisibility = View.GONE;
                }
                if (lock.hasRemoteConnect() && !lockCapabilities.isHiddenDoorAjarNotification()) {
                    binding.lockSettingsDoorAjarNotification.setVisibility(View.VISIBLE);
                    Integer doorAjarTiming = lock.getDoorAjarTiming();
                    // A timing of 0, or none from the cloud, means the default of two minutes
                    int timing = doorAjarTiming == null || doorAjarTiming == 0 ? 120 : doorAjarTiming;
                    // Minutes come from integer division: 90 seconds shows 1 and 150 shows 2.
                    binding.lockSettingsDoorAjarNotification.setValue(getString(2132084434, Integer.valueOf(timing / 60)));
                } else {
                    binding.lockSettingsDoorAjarNotification.setVisibility(View.GONE);
                    groupVisibility = doorSenseVisibility;
                }
            } else {
                if (lockCapabilities.getHasMagnetometer()) {
                    binding.lockSettingsDoorsenseContainer.setVisibility(View.VISIBLE);
                    binding.lockSettingsDoorsenseContainer.setValue(getString(2132086118));
                } else {
                    binding.lockSettingsDoorsenseContainer.setVisibility(View.GONE);
                    groupVisibility = View.GONE;
                }
                binding.lockSettingsDoorAjarNotification.setVisibility(View.GONE);
            }
        }
        binding.lockSettingsDoorsenseGroup.setVisibility(groupVisibility);
    }

    /**
     * A reply without "value" leaves both the row and latchPullTime unchanged. The value serves
     * both as the plural selector and as the format argument.
     */
    public final void onLatchTimeFetched(JSONObject response) throws Exception {
        if (response.has("value")) {
            this.latchPullTime = response.getInt("value");
            Resources resources = getResources();
            int latchPullTime = this.latchPullTime;
            String quantityString = resources.getQuantityString(2131951660, latchPullTime, latchPullTime);
            binding.lockSettingsUnlatchTimeContainer.setValue(quantityString);
        }
    }

    /**
     * Switch listener; setSoundsEnabled applies the guard and the connection check.
     */
    public final void onSoundsSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        setSoundsEnabled(isChecked);
    }

    public void onDoorbellVideoCallClick() {
        startActivity(ConnectToLockActivity.createIntent(this, lock.getHouseID(), lock.getID(), false,
                IntegrationEventType.LOCK_DOORBELL_PRESSED, IntegrationActionType.COMMAND_DOORBELL_CAMERA_VIDEOCALL));
    }

    /**
     * True when at least one stored action has the given type; an empty list gives false.
     */
    public final boolean hasScheduledAction(List<ScheduledLockUnLockAction> list, ActionType actionType) {
        return list.stream().anyMatch(action -> isActionOfType(actionType, action));
    }

    /**
     * Every emission of the policy latch time, whatever its content, shows the row, allows the
     * selection dialog and starts one BLE read of LATCH_PULL_TIME. onLatchTimeFetched then renders
     * the reply.
     */
    public final void onLatchTimeResult(AuResult result) {
        binding.lockSettingsUnlatchTimeContainer.setVisibility(View.VISIBLE);
        unlatchTimeLoaded = true;
        disposables.add(lock.getParameterOverBLE("LATCH_PULL_TIME").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).as(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
                .subscribe(this::onLatchTimeFetched, e -> logger.error("Error getting the latch pull time", e)));
    }

    public final void onShabbatSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        setShabbatMode(isChecked);
    }

    /**
     * With BLE open, the view model writes the mode. Without BLE, the switch is flipped back under
     * updatingSwitches, so the listener's second call stops at the guard, and then a no-connection
     * message shows.
     */
    public void setShabbatMode(boolean enabled) {
        if (updatingSwitches) {
            return;
        }
        if (lock.hasOpenBLConnection()) {
            lockSettingsViewModel.updateShabbatMode(enabled);
        } else {
            updatingSwitches = true;
            binding.lockSettingsShabbatModeSwitch.setChecked(!enabled);
            updatingSwitches = false;
            showNoConnection();
        }
    }

    /**
     * Needs both secure mode and the code-disable capability. It gates the entry-code switch in
     * updateLockViews and its read in observeLockChanges.
     */
    public final boolean isSecureModeCodeDisableSupported() {
        return lockCapabilities.getSupportsSecureMode() && lockCapabilities.getSupportsSecureModeCodeDisable();
    }

    /**
     * Processing shows the dual-lock row disabled while the view model works. Failure and
     * unrecognised results hide the row.
     */
    public final void onDualLockResult(ViewModelResult viewModelResult) {
        if (viewModelResult instanceof ViewModelResult.Success) {
            updateDualLockView((DualLockViewModel.ViewState) ((ViewModelResult.Success) viewModelResult).getValue());
        } else if (viewModelResult instanceof ViewModelResult.Failure) {
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        } else if (viewModelResult instanceof ViewModelResult.Processing) {
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setEnabled(false);
        } else {
            logger.debug("view model result do not match type");
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        }
    }

    public final void onEntryCodeSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        setEntryCodeDisabled(isChecked);
    }

    public void onTamperNotificationsClick() {
        startActivity(LockTamperNotificationsSettingsActivity.createIntent(this, lock.getID()));
    }

    /**
     * Locks with neither integrated Wi-Fi nor 400-series hardware go to hub settings or the bridge
     * dialog without needing BLE. All other locks need an open connection, then use the bridge
     * dialog for a multi-device bridge, hub settings for a hub, or else the module setup screen in
     * disconnect mode.
     */
    public final void startDisconnectWifi() {
        if (!lockCapabilities.getHasIntegratedWiFi() && !lock.is400SeriesLock()) {
            if (lock.hasHub()) {
                openHubWifiSettings();
            } else {
                showDisconnectWifiDialog();
            }
        } else if (lock.hasOpenBLConnection()) {
            if (lock.isMultiDeviceBridgeInUse()) {
                showDisconnectWifiDialog();
            } else if (lock.hasHub()) {
                openHubWifiSettings();
            } else {
                showTitanDisconnect();
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * The device resource view model decides this from the lock serial it was created with.
     */
    public final void updateInstallInstructions(InstallInstructionsModel installInstructionsModel) {
        if (installInstructionsModel.getShouldShowLockInstallInstrBtn()) {
            logger.debug("Showing install guide");
            binding.lockSettingsInstallationInstructionContainer.setVisibility(View.VISIBLE);
        } else {
            logger.debug("hiding install guide");
            binding.lockSettingsInstallationInstructionContainer.setVisibility(View.GONE);
        }
    }

    public final void onLegacyTagSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        setOldKeyTag(isChecked);
    }

    public void onTroubleshootingClick() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.LOCK_TROUBLESHOOTING));
    }

    /**
     * A dialog that was built but is not showing stays in the field for showRefreshDialog to
     * reuse; only a showing dialog is dismissed and dropped.
     */
    public void dismissRefreshDialog() {
        Dialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * A Failure only logs, so keypadCapabilities keeps its previous value.
     */
    public final void onKeypadCapabilitiesResult(AuResult auResult) throws Exception {
        if (auResult instanceof AuResult.Success) {
            keypadCapabilities = (KeypadCapabilitiesEntity) ((AuResult.Success) auResult).getValue();
        } else {
            logger.error("Failed to get keypad capabilities result");
        }
    }

    public void onVacationModeClick() {
        startActivity(VacationModeSettingsActivity.createIntent(this, lock));
    }

    /**
     * False when host hardware info is missing; otherwise reads the flag from the capabilities'
     * own host hardware info.
     */
    public boolean isDoorSenseRequired() {
        return hostHardwareLockInfo != null && lockCapabilities.getHostHardwareLockInfo().getDoorSenseRequired();
    }

    /**
     * Applies the cloud value through setMotionAlertChecked, so loading it does not start a write.
     */
    public final void onMotionAlertResponse(LockUserSettingsResponse lockUserSettingsResponse) throws Exception {
        LockUserSettingsState motionAlert = lockUserSettingsResponse.getSettings().getMotionAlert();
        if (motionAlert != null) {
            setMotionAlertChecked(motionAlert.getState());
        } else {
            logger.error("Failed to get motion alert setting which is null");
        }
    }

    /**
     * Tells the dot settings screen whether any dot is already associated with the lock.
     */
    public void onDotClick() {
        startActivity(DotSettingsActivity.Companion.createIntent(this, lock.getID(), !lock.getAssociatedDots().isEmpty()));
    }

    public final boolean isLegacyRfidSupported() {
        return lockCapabilities.getSupportsRFIDLegacy();
    }

    /**
     * A failed policy read hides the hide-entry-codes switch and logs the error message.
     */
    public final void onHideEntryCodesResult(AuResult auResult) {
        if (auResult instanceof AuResult.Success) {
            binding.lockSettingsHideEntyCodesSwitch.setChecked((Boolean) ((AuResult.Success) auResult).getValue());
        } else {
            binding.lockSettingsHideEntyCodesSwitch.setVisibility(View.GONE);
            logger.error("Error Fetching Lock Policy Response " + ((AuResult.Failure) auResult).getError().getMessage());
        }
    }

    public final void onMotionAlertError(Throwable e) throws Exception {
        logger.error("Error get motion alert setting", e);
        binding.lockSettingsMotionAlert.setVisibility(View.GONE);
    }

    /**
     * A 400-series lock using its integrated bridge goes to the module disconnect screen instead
     * of enrollment. Both paths need an open BLE connection.
     */
    public void onModuleEnrollClick() {
        if (lock.hasOpenBLConnection()) {
            if (lock.is400SeriesLock() && lock.isIntegratedBridgeInUse()) {
                showTitanDisconnect();
            } else {
                startActivity(ModuleEnrollmentActivity.newInstance(this,
                        Source.SETTINGS, lock.getID()));
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * Reads current values from the lock over BLE and fills the rows with them. refreshViews calls
     * this only with an open connection, and the error-retry actions call it again. Each read
     * starts only when the matching capability says the setting exists, and every result is
     * delivered on the main thread.
     */
    public void observeLockChanges() {
        LockCapabilities capabilities = this.lockCapabilities;
        if (capabilities.getHasSpeaker() && !lock.isSupportsGnp()) {
            lock.getAudioEnabled().observeOn(AndroidSchedulers.mainThread())
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_STOP)).subscribe(this::onSoundsSet,
                            e -> logger.error("Error getting the sounds setting", e));
        }
        if (isShabbatModeSupported()) {
            lock.getShabbatModeEnabled().observeOn(AndroidSchedulers.mainThread())
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
                    .subscribe(this::onShabbatSet, this::onShabbatError);
        }
        // Only shows the external platforms section; nothing here hides it when the module list is
        // empty.
        if (!this.lockCapabilities.getSupportedModules().isEmpty()) {
            binding.externalPlatforms.setVisibility(View.VISIBLE);
        }
        if (this.lockCapabilities.getSupportsLowBatteryAutoUnlock()) {
            binding.lockSettingsLowBatteryUnlockContainer.setVisibility(View.VISIBLE);
            // Asks the lock only for LOW_BATTERY_UNLOCK and reduces the reply to its flag for the
            // row value.
            disposables.add(lock.getUnitySettings(EnumSet.of(UnityParameterIndex.LOW_BATTERY_UNLOCK))
                    .map(UnitySettings::isLowBatteryUnlockEnabled).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateLowBatteryView, this::onLowBatteryError));
        } else {
            binding.lockSettingsLowBatteryUnlockContainer.setVisibility(View.GONE);
        }
        if (isSecureModeCodeDisableSupported()) {
            binding.lockSettingsDisableEntryCodesSecureModeSwitch.setVisibility(View.VISIBLE);
            // Reads only BLOCKING_USERCODE_IN_SECURE. The switch is set through setEntryCodeSwitch
            // under the guard, so loading the value writes nothing.
            disposables.add(lock.getUnitySettings(EnumSet.of(UnityParameterIndex.BLOCKING_USERCODE_IN_SECURE))
                    .map(UnitySettings::isEntryCodeDisabled).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setEntryCodeSwitch, this::onEntryCodeError));
        } else {
            binding.lockSettingsDisableEntryCodesSecureModeSwitch.setVisibility(View.GONE);
        }
        if (isLegacyRfidSupported()) {
            binding.lockSettingsEnableLegacyTagSwitch.setVisibility(View.VISIBLE);
            disposables.add(lock.getUnitySettings(EnumSet.of(UnityParameterIndex.OLD_KEYTAG)).map(UnitySettings::isOldKeyTagEnabled)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(this::setLegacyTagChecked, this::onLegacyTagErrorDisplay));
        } else {
            binding.lockSettingsEnableLegacyTagSwitch.setVisibility(View.GONE);
        }
        // One duration read serves both rows: the pair feeds updateAutoLockView and
        // updateAutoCloseView, and then the seconds go to a no-op.
        if (isAutoLockAllowed() || isAutoCloseTimed()) {
            lock.getAutoLockDurationRx().observeOn(AndroidSchedulers.mainThread()).doOnSuccess(this::updateAutoLockView)
                    .doOnSuccess(this::updateAutoCloseView).map(pair -> getDurationFromPair(pair))
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
                    .subscribe(duration -> onAutoLockDurationLoaded(duration), this::onAutoLockAllowedError);
        }
        // The door state is read from the lock; the DoorSense rows follow it once it is known.
        lock.sendGetDoorStatusRx().observeOn(AndroidSchedulers.mainThread()).as(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
                .subscribe(doorState -> updateDoorSenseViews(), e -> logger.error("Error reading the door state", e));
        // Draws the rows at once from the door state already held by the lock object, so they are
        // not stale while the read is still in flight.
        updateDoorSenseViews();
        // Enables the BLE-dependent rows now that a connection exists, following the Shabbat state
        // read from the lock.
        updateBleEntries(true);
        if (isUnlatchEnabled()) {
            // The latch-time row waits on the policy view model's value, which then starts the BLE
            // read in onLatchTimeResult.
            lockPolicyViewModel.getLatchTime().observe(this, this::onLatchTimeResult);
        }
        binding.lockSettingsProgrammingCodeContainer.setVisibility(lockCapabilities.getSupportsMasterCodeLockSetting() ? View.VISIBLE : View.GONE);
        binding.lockSettingsHandingCalibration.setVisibility(lock.requiresHanding() ? View.VISIBLE : View.GONE);
    }

    /**
     * A failed policy read hides the secure remote access switch and logs the error message.
     */
    public final void onSecureRemoteAccessResult(AuResult auResult) {
        if (auResult instanceof AuResult.Success) {
            binding.lockSettingsSecureRemoteAccessSwitch.setChecked((Boolean) ((AuResult.Success) auResult).getValue());
        } else {
            binding.lockSettingsSecureRemoteAccessSwitch.setVisibility(View.GONE);
            logger.error("Error Fetching Lock Policy Response " + ((AuResult.Failure) auResult).getError().getMessage());
        }
    }

    /**
     * Applies the cloud value through setMultiPointChecked, so loading it does not start a write.
     */
    public final void onMultiPointResponse(LockUserSettingsResponse lockUserSettingsResponse) throws Exception {
        LockUserSettingsState multiPointLockingNotification = lockUserSettingsResponse.getSettings().getMultiPointLockingNotification();
        if (multiPointLockingNotification != null) {
            setMultiPointChecked(multiPointLockingNotification.getState());
        } else {
            logger.error("Failed to get multi point locking notification setting which is null");
        }
    }

    public void onZWaveClick() {
        runIfConnected(this::startZWaveSettings, this::showNoConnection, LockSettingsActivity::onZWaveBlocked);
    }

    /**
     * The pair holds a flag and a duration in seconds. For a positive duration, a set flag shows a
     * fixed string; otherwise minutes and seconds are formatted, so 150 gives 2 and 30. A duration
     * of zero or less shows a different fixed string.
     */
    public void updateAutoCloseView(Pair<Boolean, Integer> pair) {
        boolean booleanValue = pair.first.booleanValue();
        int intValue = pair.second.intValue();
        if (intValue > 0) {
            if (booleanValue) {
                binding.lockSettingsAutoCloseContainer.setValue(2132083323);
            } else {
                binding.lockSettingsAutoCloseContainer.setValue(String.format(getString(2132083321),
                        Integer.valueOf(intValue / 60), Integer.valueOf(intValue % 60)));
            }
        } else {
            binding.lockSettingsAutoCloseContainer.setValue(2132086118);
        }
    }

    /**
     * Only a ScheduledOperationBluetooth result picks the first string; any other result picks the
     * second.
     */
    public final void onScheduledActionResult(ScheduledOperationBluetoothResult scheduledOperationBluetoothResult) throws Exception {
        if (scheduledOperationBluetoothResult instanceof ScheduledOperationBluetoothResult.ScheduledOperationBluetooth) {
            binding.lockSettingsAutoLockContainer.setValue(2132086124);
        } else {
            binding.lockSettingsAutoLockContainer.setValue(2132086118);
        }
    }

    public final void onMultiPointError(Throwable e) throws Exception {
        logger.error("Error get multi point locking notification setting", e);
        binding.lockSettingsMultiPointNotification.setVisibility(View.GONE);
        binding.lockSettingsMultiPointNotificationMessage.setVisibility(View.GONE);
    }

    /**
     * A full refresh first asks the view model to update the static and capability entries.
     * Without a BLE connection, the BLE rows are disabled with a no-connection handler and
     * openLockConnection(false) is called; with a connection, observeLockChanges reads the lock.
     */
    public final void refreshViews(boolean fullRefresh) {
        logger.info("[Settings.UpdateFlow] Update views (fullRefresh={})", Boolean.valueOf(fullRefresh));
        if (fullRefresh) {
            lockSettingsViewModel.updateStaticEntries();
            lockSettingsViewModel.updateCapabilitiesEntries();
        }
        if (!lock.hasOpenBLConnection()) {
            updateBleEntries(false);
            lockSettingsViewModel.openLockConnection(false);
        } else {
            observeLockChanges();
        }
    }

    /**
     * Formats like updateAutoCloseView, except that a zero duration on a lock with SCHEDULED
     * auto-lock asks the lock for its schedule state. onScheduledActionResult then fills the row.
     */
    public void updateAutoLockView(Pair<Boolean, Integer> pair) {
        boolean booleanValue = pair.first.booleanValue();
        int intValue = pair.second.intValue();
        if (intValue > 0) {
            if (booleanValue) {
                binding.lockSettingsAutoLockContainer.setValue(2132083323);
            } else {
                binding.lockSettingsAutoLockContainer.setValue(String.format(getString(2132083321),
                        Integer.valueOf(intValue / 60), Integer.valueOf(intValue % 60)));
            }
        } else if (lockCapabilities.getAutoLock() != null && lockCapabilities.getAutoLock().contains(AutoLockCapability.SCHEDULED)) {
            requestScheduledActionState();
        } else {
            binding.lockSettingsAutoLockContainer.setValue(2132086118);
        }
    }

    /**
     * A failed schedule read shows the same string as having no schedule.
     */
    public final void onScheduledActionError(Throwable e) throws Exception {
        binding.lockSettingsAutoLockContainer.setValue(2132086118);
    }

    /**
     * Applies the server value through setNotifyOfflineChecked, so loading it does not write it
     * back.
     */
    public final void onOfflineNotifyResult(Boolean enabled) throws Exception {
        logger.debug("Lock bridge is {}set to notify when offline", enabled.booleanValue() ? "" : "not ");
        setNotifyOfflineChecked(enabled);
    }

    /**
     * Registers each row id with whether it needs BLE and how Shabbat mode affects it. It needs
     * the inflated binding, the helper and lockCapabilities, because findViewById and capability
     * checks run here; onCreate calls it in that order. The choices that depend on capabilities
     * are made once and are not revisited on refresh.
     */
    public final void registerShabbatViews() {
        ConnectionDependency staticDependency = ConnectionDependency.STATIC;
        ShabbatModeViewEnableState disabledInShabbat = ShabbatModeViewEnableState.DISABLED_IN_SHABBAT_MODE;
        registerEntry(2131428999, staticDependency, disabledInShabbat);
        registerEntry(2131430227, staticDependency, disabledInShabbat);
        ShabbatModeViewEnableState selfManaged = ShabbatModeViewEnableState.SELF_MANAGED;
        registerEntry(2131429014, staticDependency, selfManaged);
        registerEntry(2131428951, staticDependency, selfManaged);
        registerEntry(2131428984, staticDependency, selfManaged);
        registerEntry(2131428983, staticDependency, selfManaged);
        registerEntry(2131428968, staticDependency, disabledInShabbat);
        registerEntry(2131428977, staticDependency, disabledInShabbat);
        ConnectionDependency bleDependency = ConnectionDependency.BLE_DEPENDENT;
        registerEntry(2131429021, bleDependency, disabledInShabbat);
        registerEntry(2131428952, staticDependency, disabledInShabbat);
        registerEntry(2131429019, staticDependency, disabledInShabbat);
        registerEntry(2131429001, staticDependency, disabledInShabbat);
        registerEntry(2131428997, staticDependency, disabledInShabbat);
        registerEntry(2131428998, staticDependency, disabledInShabbat);
        registerEntry(2131428995, staticDependency, disabledInShabbat);
        registerEntry(2131429025, staticDependency, disabledInShabbat);
        registerEntry(2131429025, staticDependency, disabledInShabbat);
        registerEntry(2131428979, staticDependency, disabledInShabbat);
        registerEntry(2131428978, staticDependency, disabledInShabbat);
        registerEntry(2131428992, bleDependency, disabledInShabbat);
        registerEntry(2131428954, bleDependency, disabledInShabbat);
        registerEntry(2131428956, bleDependency, disabledInShabbat);
        registerEntry(2131428953, bleDependency, disabledInShabbat);
        // The unlock row counts as static when scheduled auto-unlock is allowed, and as BLE
        // dependent otherwise.
        registerEntry(2131428958, isAutoUnlockScheduledAllowed() ? staticDependency : bleDependency, disabledInShabbat);
        registerEntry(2131428955, bleDependency, disabledInShabbat);
        registerEntry(2131429031, bleDependency, disabledInShabbat);
        ShabbatModeViewEnableState alwaysEnabled = ShabbatModeViewEnableState.ALWAYS_ENABLED;
        // These two rows stay enabled in Shabbat mode but still need a BLE connection.
        registerEntry(2131429017, bleDependency, alwaysEnabled);
        registerEntry(2131429016, bleDependency, alwaysEnabled);
        registerEntry(2131429041, staticDependency, disabledInShabbat);
        registerEntry(2131429035, staticDependency, disabledInShabbat);
        registerEntry(2131428974, bleDependency, disabledInShabbat);
        registerEntry(2131428973, bleDependency, disabledInShabbat);
        registerPair(2131429042, 2131429043);
        registerEntry(2131428993, staticDependency, disabledInShabbat);
        registerEntry(2131428994, staticDependency, disabledInShabbat);
        // Without the inside-button capability or without a bridge, both inside-button rows are
        // BLE dependent; otherwise both are static.
        if (isInsideButtonUnavailable()) {
            registerEntry(2131428988, bleDependency, disabledInShabbat);
            registerEntry(2131428987, bleDependency, disabledInShabbat);
        } else {
            registerEntry(2131428987, staticDependency, disabledInShabbat);
            registerEntry(2131428988, staticDependency, disabledInShabbat);
        }
        registerPair(2131429005, 2131429006);
        registerEntry(2131428976, staticDependency, disabledInShabbat);
        registerEntry(2131428274, staticDependency, disabledInShabbat);
        registerEntry(2131428275, staticDependency, disabledInShabbat);
        registerPair(2131428961, 2131428962);
        registerEntry(2131429037, staticDependency, disabledInShabbat);
        registerEntry(2131429038, staticDependency, disabledInShabbat);
        registerEntry(2131428971, bleDependency, disabledInShabbat);
        registerEntry(2131428972, bleDependency, disabledInShabbat);
        registerPair(2131429022, 2131429023);
        registerPair(2131428959, 2131428960);
        // The reset rows are registered as always enabled, whatever the Shabbat state.
        registerEntry(2131429011, staticDependency, alwaysEnabled);
        registerEntry(com.brabefen.luna.R.id.lockSettingsResetTitle, staticDependency, alwaysEnabled);
        registerEntry(2131428981, staticDependency, disabledInShabbat);
        registerEntry(2131428982, staticDependency, disabledInShabbat);
        registerEntry(2131428969, staticDependency, disabledInShabbat);
        registerEntry(2131428970, staticDependency, disabledInShabbat);
        registerEntry(2131429032, staticDependency, disabledInShabbat);
        registerEntry(2131429033, staticDependency, disabledInShabbat);
        registerEntry(2131428966, staticDependency, disabledInShabbat);
        registerEntry(2131428967, staticDependency, disabledInShabbat);
        registerEntry(2131429007, staticDependency, disabledInShabbat);
        registerEntry(2131429008, staticDependency, disabledInShabbat);
        registerEntry(2131429009, staticDependency, disabledInShabbat);
        registerEntry(2131429010, staticDependency, disabledInShabbat);
        registerEntry(2131429028, bleDependency, disabledInShabbat);
        registerEntry(2131429030, bleDependency, disabledInShabbat);
        registerEntry(2131429039, staticDependency, disabledInShabbat);
        registerEntry(2131429040, staticDependency, disabledInShabbat);
        registerEntry(2131429003, staticDependency, disabledInShabbat);
        registerEntry(2131429004, staticDependency, disabledInShabbat);
        registerEntry(2131428989, staticDependency, disabledInShabbat);
        registerEntry(2131428990, staticDependency, disabledInShabbat);
        // The lock information rows are also registered as always enabled.
        registerEntry(2131428964, staticDependency, alwaysEnabled);
        registerEntry(2131428965, staticDependency, alwaysEnabled);
        registerEntry(2131429026, staticDependency, disabledInShabbat);
        registerEntry(2131429027, staticDependency, disabledInShabbat);
        // All rows start disabled after registration. They are enabled only when a refresh or the Shabbat read applies
        // a Shabbat state (applyShabbatModeState) or BLE entries are updated (updateBleEntries).
        shabbatModeHelper.validateAllViews();
        shabbatModeHelper.disableAllViews();
    }

    public final void observeDualLock() {
        // Each view state is handled by onDualLockResult.
        dualLockViewModel.getViewState().observe(this, this::onDualLockResult);
    }

    /**
     * Callback for the region warning dialog. It starts the disconnect directly, without the
     * dual-lock linked check used by the other branch of disconnectFromCurrentWifiNetwork.
     */
    public final Unit resetAndDisconnect() {
        startDisconnectWifi();
        return Unit.INSTANCE;
    }

    public final void registerEntry(@IdRes int i, ConnectionDependency connectionDependency, ShabbatModeViewEnableState shabbatModeViewEnableState) {
        // Wraps the view found by id together with its connection dependency and Shabbat rule for
        // the helper.
        shabbatModeHelper.registerAView(new LockSettingsEntryModel(i, findViewById(i), connectionDependency, shabbatModeViewEnableState));
    }

    public final void observeInstallInstructions() {
        deviceResourceViewModel.getInstallInstrModel().observe(this, this::updateInstallInstructions);
    }

    /**
     * Opens the learn-more link only when the response carries one; returns Unit for the Kotlin
     * callback.
     */
    public final Unit openLearnMore(CheckUserRegionResponse checkUserRegionResponse) {
        if (!TextUtils.isEmpty(checkUserRegionResponse.getLearnMoreLink())) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(checkUserRegionResponse.getLearnMoreLink())));
        }
        return Unit.INSTANCE;
    }

    /**
     * Click handler that applyShabbatModeState gives to disabled BLE rows. showNoConnection also
     * calls openLockConnection(false).
     */
    public final void onDisabledViewClick(View view) {
        showNoConnection();
    }

    // Registers a row that stays enabled together with its BLE-dependent counterpart.
    public final void registerPair(@IdRes int staticViewId, @IdRes int bleDependentViewId) {
        shabbatModeHelper.registerAView(new LockSettingsEntryModel(staticViewId, findViewById(staticViewId), ConnectionDependency.STATIC,
                ShabbatModeViewEnableState.ALWAYS_ENABLED));
        shabbatModeHelper.registerAView(new LockSettingsEntryModel(bleDependentViewId, findViewById(bleDependentViewId), ConnectionDependency.BLE_DEPENDENT,
                ShabbatModeViewEnableState.DISABLED_IN_SHABBAT_MODE));
    }

    /**
     * Needs a lock, a keypad and the injected repository; without all three it only logs a
     * warning.
     */
    public final void loadKeypadCapabilities() {
        if (this.lock != null && this.lock.getKeypad() != null && this.keypadCapabilitiesRepository != null) {
            Disposable disposable = keypadCapabilitiesRepository.getKeypadCapabilitiesRx(lock.getKeypad().getSerial())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onKeypadCapabilitiesResult, LockSettingsActivity::onKeypadCapabilitiesError);
            disposables.add(disposable);
            return;
        }
        logger.warn("Not getting keypad capabilities: lock, keypad, or keypadCapabilitiesRepository is null.");
    }

    /**
     * A matched region shows the reset warning, whose confirm runs resetAndDisconnect and whose
     * second action opens the learn-more link. An unmatched region does nothing, and any
     * non-success result shows the server error dialog.
     */
    public final void onCheckUserRegionResult(AuResult auResult) {
        if (auResult instanceof AuResult.Success) {
            CheckUserRegionResponse checkUserRegionResponse = (CheckUserRegionResponse) ((AuResult.Success) auResult).getValue();
            if (checkUserRegionResponse.getMatched()) {
                checkUserRegionHelper.displayResetWarningDialog(checkUserRegionResponse, this, this, this::resetAndDisconnect,
                        () -> openLearnMore(checkUserRegionResponse));
            }
        } else {
            checkUserRegionHelper.serverErrorDialog(this, this);
        }
    }

    /**
     * Click handler that updateBleEntries gives to BLE rows while there is no connection.
     */
    public final void onBleDisabledClick(View view) {
        showNoConnection();
    }

    /**
     * Shared by the enabled and disabled security layouts, with the active or inactive color.
     */
    public final void setMessageColor(int i) {
        binding.lockSettingSecureRemoteAccessMessage.setTextColor(i);
        binding.lockSettingsHideEntyCodesMessage.setTextColor(i);
    }

    /**
     * A missing keypadCapabilities or settings version is passed on as an empty string rather than
     * null.
     */
    public final Intent buildKeypadSettingsIntent() {
        String settingsVersion = keypadCapabilities == null ? null : keypadCapabilities.getSettingsVersion();
        return LunaIntents.getKeypadSettingsIntent(this, lock.getKeypad().getSerial(), lock.getID(),
                settingsVersion == null ? "" : settingsVersion);
    }

    public final void onDualLockSettingsClick(View view) {
        DualLockSettingsFragment.getInstance(lock.getID(), secondaryLockId).show(getSupportFragmentManager(), getString(2132084575));
    }

    /**
     * Ignores the rename flag and reloads the lock, so onLockRenamed shows the name the server
     * returns.
     */
    public final SingleSource<Lock> refreshLockInfo(Lock lock, Boolean renamed) throws Exception {
        return lockRepository.updateLockInfo(lock);
    }

    /**
     * Only these four switches rely on updatingSwitches. The notify-offline switch gets its
     * listener in onCreate, and the security switches get theirs in
     * setupSecureRemoteAccessSwitches.
     */
    public final void setupSwitchListeners() {
        binding.lockSettingsSoundsSwitch.setOnCheckedChangeListener(this::onSoundsSwitchChanged);
        binding.lockSettingsShabbatModeSwitch.setOnCheckedChangeListener(this::onShabbatSwitchChanged);
        binding.lockSettingsDisableEntryCodesSecureModeSwitch.setOnCheckedChangeListener(this::onEntryCodeSwitchChanged);
        binding.lockSettingsEnableLegacyTagSwitch.setOnCheckedChangeListener(this::onLegacyTagSwitchChanged);
    }

    /**
     * Observes both policy values first. It then wires the switches only when device
     * authentication is configured, and for locks with a video stream it disables secure remote
     * access whatever the outcome of that check.
     */
    public final void observeSecurity() {
        lockPolicyViewModel.getHideEntryCodeEnabled().observe(this, this::onHideEntryCodesResult);
        lockPolicyViewModel.getSecureModeEnabled().observe(this, this::onSecureRemoteAccessResult);
        if (!hasAuthenticationConfigured()) {
            disableSecurityControls();
        } else {
            setupSecureRemoteAccessSwitches();
        }
        if (lock.isSupportsVideoStream()) {
            disableSecureRemoteView();
        }
    }

    /**
     * Request code 2002 makes onActivityResult reload the dual-lock information when registration
     * returns.
     */
    public final void onRegisterDualLockClick(View view) {
        startActivityForResult(RegisterDualLockActivity.createIntent(this, lock.getID()), 2002);
    }

    /**
     * The saving dialog closes once the refreshed lock's name is shown.
     */
    public final void onLockRenamed(MaterialDialog dialog, Lock lock) throws Exception {
        binding.lockSettingsName.setValue(lock.getName());
        dialog.dismiss();
    }

    /**
     * The event-trigger row is the only one here with its own handler, which logs an analytics
     * event first; every other row goes through onItemClick.
     */
    public final void setupClickListeners() {
        binding.yaleSmartModule.setOnClickListener(onRowClickListener);
        binding.lockSettingsName.setOnClickListener(onRowClickListener);
        binding.lockSettingsYaleDotContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsActiveMonitoringContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsEventTriggerTimeContainer.setOnClickListener(this::onEventTriggerClick);
        binding.lockSettingsZwaveContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsInsideButtonContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsMatterContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsDisarmYourAlarmWhenUnlockYourLockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsUseCameraForVideoCallingWhenLockDoorbellPressedContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsDisableCameraWhenUnlockingLockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsRecordVideoIfLockIsTamperedContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsRecordVideoWhenUserOperatesLockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsInstallationInstructionContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsProgrammingCodeContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsAutounlockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsAutoOpenContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsVacationMode.setOnClickListener(onRowClickListener);
        binding.lockSettingsUnlatchTimeContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsDoorsenseContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsDoorAjarNotification.setOnClickListener(onRowClickListener);
        binding.lockSettingsCalibrateContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsHandingCalibration.setOnClickListener(onRowClickListener);
        binding.lockSettingsLowBatteryUnlockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsAutoLockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsAutoCloseContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsUnityDevice.setOnClickListener(onRowClickListener);
        binding.lockSettingsUnityKeypad.setOnClickListener(onRowClickListener);
        binding.lockSettingsDeviceInfoContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsTroubleshootingContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsResetContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsWifiConnectionContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsDisconnectWifiContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsConnectWifiContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsPulseLengthAdjustmentContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsSwitchWifiContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsWifiSignalContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsAutoReLockContainer.setOnClickListener(onRowClickListener);
        binding.lockSettingsTamperNotificationsContainer.setOnClickListener(onRowClickListener);
    }

    /**
     * The subscription joins disposables, so it is disposed only in onDestroy.
     */
    public void requestScheduledActionState() {
        Disposable disposable = lock.sendGetScheduledActionState().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onScheduledActionResult, this::onScheduledActionError);
        disposables.add(disposable);
    }

    /**
     * Turning secure remote access off needs authentication first; turning it on writes at once.
     * After authentication, onActivityResult either commits both switch states or turns this
     * switch back on.
     */
    public final void onSecureRemoteSwitched(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            launchAuthentication(AuthenticationOperation.ChangeAuthenticationSetting.AuthenticationSetting.REMOTE_OPERATION);
        } else {
            lockPolicyViewModel.updateSecureRemoteAccess(isChecked);
        }
    }

    public final void showUpdateNameError() {
        Lunabar.with(binding.coordinatorLayoutA).message(2132084732).duration(Snackbar.LENGTH_LONG).show();
    }

    public boolean isShabbatModeSupported() {
        return lockCapabilities.getSupportsShabbatMode();
    }

    /**
     * A debug preference hides the whole security group and skips the policy observers.
     */
    public final void observeSecurityChanges() {
        if (Prefs.getDebugNativeAuthenticationDisabled()) {
            binding.lockSettingsSecurityGroup.setVisibility(View.GONE);
        } else {
            observeSecurity();
        }
    }

    /**
     * Same pattern as onSecureRemoteSwitched, with VIEW_PINS as the protected setting.
     */
    public final void onHideEntryCodeSwitched(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            launchAuthentication(AuthenticationOperation.ChangeAuthenticationSetting.AuthenticationSetting.VIEW_PINS);
        } else {
            lockPolicyViewModel.updateHideEntryCode(isChecked);
        }
    }

    /**
     * The saving dialog is dismissed before the error snackbar is posted.
     */
    public final void onLockRenameError(MaterialDialog dialog, Throwable e) throws Exception {
        dialog.dismiss();
        logger.error("Error updating lock name, ", e);
        runOnUiThread(this::showUpdateNameError);
    }

    public final void observeCheckUserRegion() {
        checkUserRegionViewModel.getGetCheckUserRegionState().observe(this, this::onCheckUserRegionResult);
    }

    /**
     * Stores the module serial on the lock, then opens module setup in SWITCH_NETWORK mode with
     * the lock serial and that module serial.
     */
    public final void onModuleSerialReceived(String moduleSerial) throws Exception {
        lock.setModuleSerialNumber(moduleSerial);
        startActivity(TitanWiFiSetupActivity.Companion.createIntent(this, lock.getID(), false, null, "SWITCH_NETWORK",
                lock.getSerial(), moduleSerial));
    }

    /**
     * Starts calibration and maps its first result through onCalibrationResult, which can start it
     * again. requestCode is only passed along.
     */
    public Maybe<Pair<Activity, String>> startCalibration(Activity activity, int requestCode, @NonNull String lockId) {
        return RxActivityResult.on(activity)
                .startIntent(LockCalibrationActivity.createIntent(activity, lockId, null, lock.getHostHardwareID(),
                lock.getSerial())).firstElement().flatMap(result -> onCalibrationResult(lockId, requestCode, result));
    }

    /**
     * Builds the indeterminate progress dialog once and shows it if hidden. UpdateSetting refresh
     * states call this.
     */
    public void showRefreshDialog() {
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this).content(2132086760).progress(true, 100).build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Runs the action when the lock is reachable and not in Shabbat mode; otherwise the matching fallback.
    public final void runIfConnected(Runnable action, Runnable onNoConnection, Runnable onBlocked) {
        // Only NOT_SUPPORTED and INACTIVE go on to the BLE check. ACTIVE runs onBlocked, and
        // UNKNOWN or any other state runs onNoConnection even when a connection is open.
        ShabbatModeEnableState shabbatModeEnableState = this.shabbatModeState;
        if (shabbatModeEnableState != ShabbatModeEnableState.SHABBAT_MODE_NOT_SUPPORTED
                && shabbatModeEnableState != ShabbatModeEnableState.SHABBAT_MODE_INACTIVE) {
            if (shabbatModeEnableState == ShabbatModeEnableState.SHABBAT_MODE_ACTIVE) {
                onBlocked.run();
            } else {
                onNoConnection.run();
            }
        } else if (lock.hasOpenBLConnection()) {
            action.run();
        } else {
            onNoConnection.run();
        }
    }

    /**
     * Besides the message, it calls openLockConnection(false) on the view model, so every
     * no-connection path also requests a connection.
     */
    public void showNoConnection() {
        Lunabar.with(binding.coordinatorLayoutA).message(2132083800).show();
        lockSettingsViewModel.openLockConnection(false);
    }

    /**
     * Records the lock id and the current time in pendingAuthOperation, then launches the
     * authenticator's intent. A Failure only logs, and the switch stays where the user put it.
     */
    public final void launchAuthentication(AuthenticationOperation.ChangeAuthenticationSetting.AuthenticationSetting authenticationSetting) {
        AuthenticationOperation.ChangeAuthenticationSetting changeAuthenticationSetting = new AuthenticationOperation.ChangeAuthenticationSetting(authenticationSetting);
        PendingAuthenticationOperation pendingOperation = pendingAuthOperation = new PendingAuthenticationOperation(lock.getID(),
                changeAuthenticationSetting, System.currentTimeMillis());
        Authenticator authenticator = this.authenticator;
        AuthenticationOperation authenticationOperation = pendingOperation.getAuthenticationOperation();
        Objects.requireNonNull(authenticationOperation);
        AuResult<Intent> authenticationIntent = authenticator.authenticationIntent(authenticationOperation);
        if (authenticationIntent instanceof AuResult.Success) {
            startActivityForResult((Intent) ((AuResult.Success) authenticationIntent).getValue(), Authenticator.AUTHENTICATION_REQUEST);
        } else if (authenticationIntent instanceof AuResult.Failure) {
            logger.error("Invalid Authentication Type, Cannot Launch Authentication ");
        }
    }

    /**
     * Renders one dual-lock view state. Linked, unowned and not-found states show the row disabled
     * with a name or message. Only SecondaryLinkedLockName and NotSetUpPrimaryLock make the row
     * clickable.
     */
    public final void updateDualLockView(DualLockViewModel.ViewState viewState) {
        if (viewState instanceof DualLockViewModel.ViewState.PrimaryLinkedLockName) {
            String lockName = ((DualLockViewModel.ViewState.PrimaryLinkedLockName) viewState).getLockName();
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setColor(ContextCompat.getColor(this, inactiveColorRes));
            binding.lockSettingsDualLock.setEnabled(false);
            binding.lockSettingsDualLock.setValue(lockName);
        } else if (viewState instanceof DualLockViewModel.ViewState.SecondaryLinkedLockName) {
            DualLockViewModel.ViewState.SecondaryLinkedLockName secondary = (DualLockViewModel.ViewState.SecondaryLinkedLockName) viewState;
            secondaryLockId = secondary.getSecondaryLockId();
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setEnabled(true);
            binding.lockSettingsDualLock.setValue(secondary.getLockName());
            binding.lockSettingsDualLock.setOnClickListener(this::onDualLockSettingsClick);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSetUpBridgePrimaryLock) {
            logger.debug("current lock support primary lock but not setup bridge");
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setValue(getString(2132084568));
            binding.lockSettingsDualLock.setEnabled(false);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSupportDualLock) {
            logger.debug("hide linked lock item because this lock does not support the dual lock");
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSetUpSecondaryLock) {
            logger.debug("hide linked lock item because it only supports the secondary lock and not linked");
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSetUpBridgeSecondaryLock) {
            logger.debug("hide linked lock item because it only supports the secondary lock and not set up bridge");
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotFoundPrimaryLock) {
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setValue(getString(2132084569));
            binding.lockSettingsDualLock.setEnabled(false);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotFoundSecondaryLock) {
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setValue(getString(2132084570));
            binding.lockSettingsDualLock.setEnabled(false);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotOwnerForPrimaryLock) {
            DualLockViewModel.ViewState.NotOwnerForPrimaryLock notOwner = (DualLockViewModel.ViewState.NotOwnerForPrimaryLock) viewState;
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setValue(notOwner.getLinkName());
            binding.lockSettingsDualLock.setEnabled(false);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotOwnerForSecondaryLock) {
            DualLockViewModel.ViewState.NotOwnerForSecondaryLock notOwner = (DualLockViewModel.ViewState.NotOwnerForSecondaryLock) viewState;
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setValue(notOwner.getLinkName());
            binding.lockSettingsDualLock.setEnabled(false);
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSetUpPrimaryLock) {
            binding.lockSettingsDualLock.setVisibility(View.VISIBLE);
            binding.lockSettingsDualLock.setEnabled(true);
            binding.lockSettingsDualLock.setOnClickListener(this::onRegisterDualLockClick);
        } else if (viewState instanceof DualLockViewModel.ViewState.IsLinkedLock) {
            DualLockViewModel.ViewState.IsLinkedLock linkedLock = (DualLockViewModel.ViewState.IsLinkedLock) viewState;
            // IsLinkedLock answers fetchIsLinked. A linked lock gets a blocking dialog; otherwise
            // the requested factory reset or Wi-Fi disconnect goes ahead.
            switch (linkedLock.getLockOperation()) {
                case FACTORY_RESET:
                    if (linkedLock.isLinked()) {
                        new MaterialDialog.Builder(this).title(2132084573).content(2132084563).positiveText(2132082994)
                                .show();
                        break;
                    }
                    startActivity(LockFactoryResetActivityV2.createIntent(this, lock.getID()));
                    break;
                case DISCONNECT_WIFI:
                    if (linkedLock.isLinked()) {
                        new MaterialDialog.Builder(this).title(2132084573).content(2132084561).positiveText(2132082994)
                                .show();
                        break;
                    }
                    startDisconnectWifi();
                    break;
                default:
                    break;
            }
        } else {
            logger.debug("dual lock view model success state not match");
            binding.lockSettingsDualLock.setVisibility(View.GONE);
        }
    }

    /**
     * RESULT_OK ends with the activity and lock id. RESULT_MAG_FAIL opens DoorSense handling and
     * ends the same way. RESULT_RESTART starts calibration again, and any other code completes
     * empty.
     */
    public final MaybeSource onCalibrationResult(String lockId, int requestCode, Result result) throws Exception {
        int resultCode = result.resultCode();
        if (resultCode != RESULT_OK) {
            if (resultCode != LockCalibrationActivity.RESULT_RESTART) {
                if (resultCode != LockCalibrationActivity.RESULT_MAG_FAIL) {
                    return Maybe.empty();
                }
                onDoorSenseClick();
                return Maybe.just(new Pair<>((Activity) result.targetUI(), lockId));
            }
            // Calibration asked to be run again
            return startCalibration((Activity) result.targetUI(), requestCode, lockId);
        }
        return Maybe.just(new Pair<>((Activity) result.targetUI(), lockId));
    }

    public final void observeFirmwareUpdates() {
        // Each observed state list drives the device-info badge.
        firmwareUpdateViewModel.getFirmwareUpdateStateLiveData().observe(this, this::updateDeviceInfoBadge);
    }

    /**
     * Needs a Bridge on the lock, because the fragment takes the bridge id.
     */
    public final void showDisconnectWifiDialog() {
        DisconnectBridgeFragment.createInstance(lock.getBridge().getID(), lock.getID())
                .show(getSupportFragmentManager(), "Disconnect Wi-Fi");
    }

    /**
     * Active layout for configured authentication: active color, explanatory texts, and listeners
     * that may ask for authentication.
     */
    public final void setupSecureRemoteAccessSwitches() {
        setMessageColor(ContextCompat.getColor(this, activeColorRes));
        binding.lockSettingSecureRemoteAccessMessage.setText(getString(2132085472));
        binding.lockSettingsHideEntyCodesMessage.setText(getString(2132085469));
        binding.lockSettingsSecureRemoteAccessSwitch.setOnCheckedChangeListener(this::onSecureRemoteSwitched);
        binding.lockSettingsHideEntyCodesSwitch.setOnCheckedChangeListener(this::onHideEntryCodeSwitched);
    }

    public final void observeRefreshState() {
        lockSettingsViewModel.getViewState().observe(this, this::onRefreshState);
    }

    public final void openHubWifiSettings() {
        startActivity(HubWifiSettingsActivity.createIntent(this, lock.getSystemId(), lock.getID(),
                HubSettingsRoute.HUB_DISCONNECT_DEVICE));
    }

    /**
     * Greys the security messages, disables both switches and clears their click listeners. The
     * checked-change listeners are not attached on this path.
     */
    public final void disableSecurityControls() {
        setMessageColor(ContextCompat.getColor(this, inactiveColorRes));
        binding.lockSettingsSecureRemoteAccessSwitch.setEnabled(false);
        binding.lockSettingsHideEntyCodesSwitch.setEnabled(false);
        binding.lockSettingSecureRemoteAccessMessage.setText(2132085467);
        binding.lockSettingsHideEntyCodesMessage.setText(2132085467);
        binding.lockSettingsSecureRemoteAccessSwitch.setOnClickListener(null);
        binding.lockSettingsHideEntyCodesSwitch.setOnClickListener(null);
    }

    /**
     * Any non-empty list of firmware update entries shows the badge; an empty list sets it
     * INVISIBLE.
     */
    public final void updateDeviceInfoBadge(List list) {
        if (list.isEmpty()) {
            binding.lockSettingsDeviceInfoBadge.setBadgeVisibility(BadgeView.Visibility.INVISIBLE);
        } else {
            binding.lockSettingsDeviceInfoBadge.setBadgeVisibility(BadgeView.Visibility.VISIBLE);
        }
    }

    public void onSmartAlertsClick() {
        startActivity(SmartAlertsActivity.createIntent(this, lock.getID()));
    }

    /**
     * Module setup screen in DISCONNECT_COMMAND mode for this lock and serial.
     */
    public final void showTitanDisconnect() {
        startActivity(TitanWiFiSetupActivity.createIntent(this, lock.getID(), false, null, "DISCONNECT_COMMAND",
                lock.getSerial()));
    }

    /**
     * A 400-series lock first reads its external module serial and opens module setup from
     * onModuleSerialReceived. Other locks go straight to Wi-Fi provisioning with the bridge id.
     */
    public final void startWifiProvision() {
        Bridge bridge = lock.getBridge();
        if (bridge == null) {
            throw new IllegalStateException("Bridge should never be null at this point anyway.");
        }
        if (lock.is400SeriesLock()) {
            disposables.add(lock.getExternalModuleSerialNumber().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onModuleSerialReceived, LockSettingsActivity::onModuleSerialError));
        } else {
            startActivity(WifiProvisionActivity.newIntent(this, lock.getSerial(), lock.getID(), bridge.getID(),
                    ConnectedDeviceType.LOCK));
        }
    }

    /**
     * Dispatches refresh states from LockSettingsViewModel. UpdateSetting shows the refresh
     * dialog, which ThrowError or RefreshViewAction dismisses. UpdateLock, and RefreshViewAction
     * when it carries a lock, replace lock before the rows are redrawn.
     */
    public final void onRefreshState(LockSettingsViewModel.RefreshState refreshState) {
        if (refreshState instanceof LockSettingsViewModel.RefreshState.ShabbatMode) {
            LockSettingsViewModel.RefreshState.ShabbatMode shabbatMode = (LockSettingsViewModel.RefreshState.ShabbatMode) refreshState;
            applyShabbatModeState(shabbatMode.getShabbatMode());
            if (shabbatMode.isShown()) {
                showProgress();
            } else {
                hideProgress();
            }
        } else if (refreshState instanceof LockSettingsViewModel.RefreshState.UpdateLock) {
            LockSettingsViewModel.RefreshState.UpdateLock updateLock = (LockSettingsViewModel.RefreshState.UpdateLock) refreshState;
            logger.debug("observeLockRefresh updateLock");
            lock = updateLock.getLock();
            // Firmware is rechecked for the new lock object before the rows are rebuilt.
            firmwareUpdateViewModel.recheckFirmware();
            updateLockViews();
        } else if (refreshState instanceof LockSettingsViewModel.RefreshState.ThrowError) {
            LockSettingsViewModel.RefreshState.ThrowError error = (LockSettingsViewModel.RefreshState.ThrowError) refreshState;
            dismissRefreshDialog();
            Lunabar.with(binding.coordinatorLayoutA).message(error.getMessage()).duration(Snackbar.LENGTH_LONG).show();
        } else if (refreshState instanceof LockSettingsViewModel.RefreshState.RefreshViewAction) {
            LockSettingsViewModel.RefreshState.RefreshViewAction action = (LockSettingsViewModel.RefreshState.RefreshViewAction) refreshState;
            dismissRefreshDialog();
            if (action.getLock() != null) {
                lock = action.getLock();
            }
            refreshViews(action.getFullRefresh());
        } else if (refreshState instanceof LockSettingsViewModel.RefreshState.HideShowProcess) {
            LockSettingsViewModel.RefreshState.HideShowProcess process = (LockSettingsViewModel.RefreshState.HideShowProcess) refreshState;
            logger.debug("observeLockRefresh hideshowProcess");
            if (process.isShow()) {
                showProgress();
            } else {
                hideProgress();
            }
        } else if (refreshState instanceof LockSettingsViewModel.RefreshState.UpdateSetting) {
            showRefreshDialog();
        }
    }

    /**
     * The same settings screen serves auto-lock when passed true and auto-close when passed false.
     */
    public void onAutoLockClick() {
        if (lock.hasOpenBLConnection()) {
            startActivity(AutoLockSettingsActivity.createIntent(this, lock, true));
        } else {
            showNoConnection();
        }
    }

    /**
     * Reads the "motionAlert" setting for the current user; the result goes through
     * setMotionAlertChecked.
     */
    public final void fetchMotionAlertSetting(String lockId) {
        Disposable disposable = lockUserSettingsRepository.getLockUserSettingsRx(lockId, User.currentUser().getUserID(), "motionAlert")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMotionAlertResponse, this::onMotionAlertError);
        disposables.add(disposable);
    }

    /**
     * Runs after the authentication check, so it overrides setupSecureRemoteAccessSwitches for
     * this switch.
     */
    public final void disableSecureRemoteView() {
        binding.lockSettingsSecureRemoteAccessSwitch.setEnabled(false);
        binding.lockSettingsSecureRemoteAccessSwitch.setOnClickListener(null);
        binding.lockSettingSecureRemoteAccessMessage.setTextColor(getColor(inactiveColorRes));
        binding.lockSettingSecureRemoteAccessMessage.setText(2132085592);
    }

    /**
     * A feature flag picks the reskinned screen. The older path subscribes without handlers, so
     * its result pair is dropped.
     */
    public final void startCalibrationFlow() {
        if (AppFeaturesModel.isEnableLockSettingsNewCalibrate()) {
            startActivity(LockCalibrationReskinnedActivity.createIntent(this, lock.getID(), -1));
        } else {
            startCalibration(this, -1, lock.getID()).subscribe();
        }
    }

    public void onAutoCloseClick() {
        if (lock.hasOpenBLConnection()) {
            startActivity(AutoLockSettingsActivity.createIntent(this, lock, false));
        } else {
            showNoConnection();
        }
    }

    /**
     * Reads the "multiPointLockingNotification" setting for the current user; the result goes
     * through setMultiPointChecked.
     */
    public final void fetchMultiPointSetting(String lockId) {
        Disposable disposable = lockUserSettingsRepository.getLockUserSettingsRx(lockId, User.currentUser().getUserID(),
                "multiPointLockingNotification").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMultiPointResponse, this::onMultiPointError);
        disposables.add(disposable);
    }

    /**
     * Setup runs only with an open connection and Shabbat mode inactive or unsupported.
     */
    @SuppressLint("AutoDispose")
    public void connectToWifiNetwork() {
        runIfConnected(this::startWifiSetup, this::showNoConnection, LockSettingsActivity::onConnectWifiBlocked);
    }

    /**
     * True only when none of the eight automation checks holds; updateLockViews then hides the
     * automation group.
     */
    public final boolean isAllSettingsDefault() {
        return !isAutoLockAllowed() && !isAutoCloseTimed() && !isAutoUnlockOrScheduled() && !isAutoOpenEnabled()
                && !isUnlatchEnabled() && !isShabbatModeSupported() && !isVacationModeSupported() && !isTimedAutoLockSupported();
    }

    /**
     * With a DeviceLocation that has auto-unlock on, opens its settings with true; otherwise
     * starts the setup wizard with the lock id.
     */
    public void onAutoOpenClick() {
        DeviceLocation location = DeviceLocation.ofDevice(lock.getID());
        if (location != null && location.hasAutoUnlockEnabled()) {
            startActivity(AutoUnlockSettingsActivity.createIntent(this, lock, true));
        } else {
            Intent intent = new Intent(this, AutoUnlockWizardActivity.class);
            intent.putExtra("com.brabefen.lock_extras_key", lock.getID());
            startActivity(intent);
        }
    }

    /**
     * Server read of the bridge's offline-notification flag. It runs on each updateLockViews pass
     * that shows the row and after every successful change.
     */
    public final void fetchOfflineNotifySetting(@NotNull String bridgeId) {
        BrabeFenAPIClient.areOfflineNotificationsEnabled(bridgeId).observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this)).subscribe(this::onOfflineNotifyResult, LockSettingsActivity::onNotifyOfflineError);
    }

    /**
     * With region checking, the view model and helper are created on first use and
     * onCheckUserRegionResult decides. Otherwise the dual-lock view model checks whether the lock
     * is linked before disconnecting.
     */
    public void disconnectFromCurrentWifiNetwork() {
        if (BrabeFenUtils.supportCheckRegion()) {
            if (checkUserRegionViewModel == null) {
                checkUserRegionHelper = new CheckUserRegionHelper();
                checkUserRegionViewModel = new ViewModelProvider(this).get(CheckUserRegionViewModel.class);
                observeCheckUserRegion();
            }
            checkUserRegionViewModel.checkUserRegion();
        } else {
            dualLockViewModel.fetchIsLinked(DualLockViewModel.LockOperation.DISCONNECT_WIFI);
        }
    }

    /**
     * Called from onStart, so the Wi-Fi rows stay hidden until updateLockViews picks which ones to
     * show.
     */
    public final void hideWifiRows() {
        binding.lockSettingsDisconnectWifiContainer.setVisibility(View.GONE);
        binding.lockSettingsSwitchWifiContainer.setVisibility(View.GONE);
        binding.lockSettingsConnectWifiContainer.setVisibility(View.GONE);
        binding.lockSettingsNotifyWhenOffline.setVisibility(View.GONE);
    }

    /**
     * Creation callbacks run only when the ViewModelStore has no instance yet, so a retained view
     * model keeps the lock id it was built with.
     */
    public final ViewModel createLockPolicyViewModel(LockPolicyViewModelFactory lockPolicyViewModelFactory) {
        return lockPolicyViewModelFactory.create(lock.getID());
    }

    public void onReLockClick() {
        if (lock.hasOpenBLConnection()) {
            startActivity(ReLockSettingsActivity.createIntent(this, lock));
        } else {
            showNoConnection();
        }
    }

    /**
     * Stores the state for runIfConnected. When every view may be enabled, static rows are enabled
     * and BLE rows follow the connection. Otherwise static rows are disabled and only the allowed
     * ones re-enabled, leaving BLE rows as they were.
     */
    public final void applyShabbatModeState(ShabbatModeEnableState shabbatModeEnableState) {
        shabbatModeState = shabbatModeEnableState;
        if (shabbatModeEnableState.getCanEnableAllViews()) {
            shabbatModeHelper.enableAllStaticViews();
            if (lock.hasOpenBLConnection()) {
                shabbatModeHelper.enableAllBleDependentViews(onRowClickListener);
            } else {
                shabbatModeHelper.disableAllBleDependentViewsWithToast(this::onDisabledViewClick);
            }
        } else {
            shabbatModeHelper.disableAllStaticViews();
            shabbatModeHelper.enableAllowedStaticViews();
        }
    }

    /**
     * The device resource view model gets only the lock serial; the other two arguments are null.
     */
    public final ViewModel createDeviceResourceViewModel(DeviceResourceViewModelFactory deviceResourceViewModelFactory) {
        return deviceResourceViewModelFactory.create(null, lock.getSerial(), null);
    }

    /**
     * With both modes the type chooser opens. Auto-unlock alone opens its settings or wizard,
     * chosen by DeviceLocation, and the schedule alone opens the unlock-at-time screen. With
     * neither, the method only logs.
     */
    public void onUnlockMenuClick() {
        boolean isAutoUnlockEnabled = isAutoUnlockEnabled();
        boolean isAutoUnlockScheduledAllowed = isAutoUnlockScheduledAllowed();
        if (isAutoUnlockEnabled && isAutoUnlockScheduledAllowed) {
            startActivity(AutoUnlockTypeSelectionActivity.createIntent(this, lock));
        } else if (isAutoUnlockEnabled) {
            DeviceLocation location = DeviceLocation.ofDevice(lock.getID());
            if (location != null && location.hasAutoUnlockEnabled()) {
                startActivity(AutoUnlockSettingsActivity.createIntent(this, lock, false));
            } else {
                Intent intent = new Intent(this, AutoUnlockWizardActivity.class);
                intent.putExtra("com.brabefen.lock_extras_key", lock.getID());
                startActivity(intent);
            }
        } else if (isAutoUnlockScheduledAllowed) {
            startActivity(UnlockAtTimeActivity.createIntent(this, lock.getID()));
        } else {
            logger.error("Unlock menu should be hidden and not clickable");
        }
    }

    /**
     * False when host hardware info is missing; otherwise read from the capabilities' host
     * hardware info.
     */
    public boolean isUnlatchEnabled() {
        return hostHardwareLockInfo != null && lockCapabilities.getHostHardwareLockInfo().getUnlatchEnabled();
    }

    /**
     * Needs both the app feature flag and the lock's capability.
     */
    public boolean isInsideButtonSettingVisible() {
        return AppFeaturesModel.isEnableInsideButtonUnlock() && lockCapabilities.getShowInsideButtonUnlockSetting();
    }

    /**
     * The dual-lock view model gets the whole lock object as it was in onCreate.
     */
    public final ViewModel createDualLockViewModel(DualLockViewModelFactory dualLockViewModelFactory) {
        return dualLockViewModelFactory.create(lock);
    }

    /**
     * Calibration runs only with an open connection and Shabbat mode inactive or unsupported.
     */
    @SuppressLint("AutoDispose")
    public void onCalibrateClick() {
        runIfConnected(this::startCalibrationFlow, this::showNoConnection, LockSettingsActivity::onCalibrationBlocked);
    }

    /**
     * Needs both the lock capability and the host hardware permission; without host hardware info
     * it is false.
     */
    public boolean isAutoUnlockScheduledAllowed() {
        boolean supportsAutoUnlockScheduled = lockCapabilities.getSupportsAutoUnlockScheduled();
        HostHardwareLockInfo hostHardwareLockInfo = this.hostHardwareLockInfo;
        boolean scheduledAllowed = hostHardwareLockInfo != null && hostHardwareLockInfo.getAutoUnlockScheduledAllowed();
        return supportsAutoUnlockScheduled && scheduledAllowed;
    }

    /**
     * An empty id, or a system missing from the local database, counts as not owned.
     */
    public final boolean isOwnedWindowSystem(String systemId) {
        if (TextUtils.isEmpty(systemId)) {
            return false;
        }
        WindowActuatorSystem systemFromDb = windowActuatorSystemRepository.getSystemFromDb(systemId);
        if (systemFromDb == null) {
            return false;
        }
        return systemFromDb.hasOwner(User.currentUser());
    }

    /**
     * Each settings view model gets the resources and a new ManagedLockConnection.
     */
    public final ViewModel createLockSettingsViewModel(String lockId, LockSettingsViewModelFactory lockSettingsViewModelFactory) {
        return lockSettingsViewModelFactory.create(lockId, getResources(), new ManagedLockConnection());
    }

    public void onLockInfoClick() {
        LockInformationDialogFragment.getInstance(lock).show(getSupportFragmentManager(), "Lock Info");
    }

    /**
     * With a connection, the Shabbat state is recomputed from the lock and stored for
     * runIfConnected, and active Shabbat leaves only the allowed BLE rows enabled. Without a
     * connection, the BLE rows are disabled with a no-connection click handler.
     */
    public final void updateBleEntries(boolean hasBleConnection) {
        logger.info("[Settings.UpdateFlow] Update BLE entries: hasBleConnection={}", Boolean.valueOf(hasBleConnection));
        if (hasBleConnection) {
            shabbatModeState = ShabbatModeEnableStateExtensionsKt.getShabbatModeEnableState(lock);
            if (shabbatModeState == ShabbatModeEnableState.SHABBAT_MODE_ACTIVE) {
                shabbatModeHelper.disableAllBleDependentViews();
                shabbatModeHelper.enableAllowedBleDependentViews();
            } else {
                shabbatModeHelper.enableAllBleDependentViews(onRowClickListener);
            }
        } else {
            shabbatModeHelper.disableAllBleDependentViewsWithToast(this::onBleDisabledClick);
        }
    }

    /**
     * True when the lock lacks inside-button unlock or has no bridge; registerShabbatViews then
     * makes the inside-button rows BLE dependent.
     */
    public boolean isInsideButtonUnavailable() {
        return !lockCapabilities.getInsideButtonUnlock() || lock.getBridge() == null;
    }

    /**
     * Writes only the BLOCKING_USERCODE_IN_SECURE index, retrying through RetryWithDelay, and
     * onEntryCodeSet sets the switch from the mapped reply. Without BLE, the switch is reverted
     * under updatingSwitches.
     */
    public void setEntryCodeDisabled(boolean disabled) {
        if (updatingSwitches) {
            return;
        }
        if (lock.hasOpenBLConnection()) {
            UnitySettings unitySettings = new UnitySettings();
            unitySettings.setEntryCodeDisabledInSecureMode(disabled);
            lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.BLOCKING_USERCODE_IN_SECURE), unitySettings)
                    .map(LockSettingsActivity::isEntryCodeDisabledSetting).retryWhen(new RetryWithDelay(3, 3L, TimeUnit.SECONDS))
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(this::onEntryCodeSet, LockSettingsActivity::onEntryCodeUpdateError);
        } else {
            updatingSwitches = true;
            binding.lockSettingsDisableEntryCodesSecureModeSwitch.setChecked(!disabled);
            updatingSwitches = false;
            showNoConnection();
        }
    }

    /**
     * Sets the name, then reloads the lock info in the same chain. The saving dialog is dismissed
     * in either handler.
     */
    public final void renameLock(Lock lock, String name, MaterialDialog dialog) {
        Disposable disposable = lockRepository.setLockName(lock, name).flatMap(renamed -> refreshLockInfo(lock, renamed))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedLock -> onLockRenamed(dialog, updatedLock), e -> onLockRenameError(dialog, e));
        disposables.add(disposable);
    }

    /**
     * Any Success counts as configured. A Failure is logged and, like any other result, gives
     * false.
     */
    public final boolean hasAuthenticationConfigured() {
        AuResult<Boolean> hasAuthenticationConfigured = authenticator.hasAuthenticationConfigured();
        if (hasAuthenticationConfigured instanceof AuResult.Success) {
            return true;
        }
        if (hasAuthenticationConfigured instanceof AuResult.Failure) {
            logger.error("Authentication not established");
        }
        return false;
    }

    /**
     * The switch shows what the lock reported, which can differ from what was requested.
     */
    public final void onEntryCodeSet(Boolean disabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsDisableEntryCodesSecureModeSwitch.setChecked(disabled);
        updatingSwitches = false;
        Lunabar.with(binding.coordinatorLayoutA).message(disabled.booleanValue() ? getString(2132085502) : getString(2132085501))
                .show();
    }

    public void onDoorAjarClick() {
        startActivity(DoorAjarNotificationsActivity.createIntent(this, lock));
    }

    /**
     * Detaching the listener keeps setChecked from writing the value back to the server.
     */
    public final void setMotionAlertChecked(boolean checked) {
        binding.lockSettingsMotionAlert.setOnCheckedChangeListener(null);
        binding.lockSettingsMotionAlert.setChecked(checked);
        binding.lockSettingsMotionAlert.setOnCheckedChangeListener(motionAlertListener);
    }

    /**
     * One-touch, any operating mode, or a shutdown time is enough to show the Unity keypad row.
     */
    public final boolean hasUnityKeypadSetting() {
        return lockCapabilities.getOneTouch() || !lockCapabilities.getOperatingModes().isEmpty() || lockCapabilities.getShutdownTime();
    }

    /**
     * Needs BLE. With the new DoorSense feature flag and an INIT or UNKNOWN door state, the
     * DoorSense screen opens; otherwise the manage dialog does.
     */
    public void onDoorSenseClick() {
        if (!lock.hasOpenBLConnection()) {
            showNoConnection();
            return;
        }
        boolean doorStateUnknown = lock.getDoorState() == DoorState.INIT || lock.getDoorState() == DoorState.UNKNOWN;
        if (AppFeaturesModel.isEnableLockSettingsNewDoorsense() && doorStateUnknown) {
            startActivity(DoorSenseActivity.createIntent(this, lock.getID(), lock.getSerial()));
        } else {
            ManageDoorSenseDialogFragment.getInstance(lock).show(getSupportFragmentManager(), "Manage Doorsense");
        }
    }

    public final void setMultiPointChecked(boolean checked) {
        binding.lockSettingsMultiPointNotification.setOnCheckedChangeListener(null);
        binding.lockSettingsMultiPointNotification.setChecked(checked);
        binding.lockSettingsMultiPointNotification.setOnCheckedChangeListener(multiPointListener);
    }

    /**
     * Shows the first string only when a stored UNLOCK_AT_A_TIME action exists. An empty list,
     * other action types, or a failed read show the second.
     */
    public final void onAutoUnlockScheduleResult(AuResult auResult) throws Exception {
        if (auResult instanceof AuResult.Success) {
            List<ScheduledLockUnLockAction> actions = (List<ScheduledLockUnLockAction>) ((AuResult.Success) auResult).getValue();
            if (!actions.isEmpty() && hasScheduledAction(actions, ActionType.UNLOCK_AT_A_TIME)) {
                logger.debug("schedule found");
                binding.lockSettingsAutounlockContainer.setValue(2132086124);
            } else {
                logger.debug("No schedule found");
                binding.lockSettingsAutounlockContainer.setValue(2132086118);
            }
        } else {
            logger.debug("Unable to fetch Auto Unlock");
            binding.lockSettingsAutounlockContainer.setValue(2132086118);
        }
    }

    /**
     * Same write pattern as setEntryCodeDisabled, for the OLD_KEYTAG index.
     */
    public void setOldKeyTag(boolean enabled) {
        if (updatingSwitches) {
            return;
        }
        if (lock.hasOpenBLConnection()) {
            UnitySettings unitySettings = new UnitySettings();
            unitySettings.setOldKeyTag(enabled);
            lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.OLD_KEYTAG), unitySettings).map(LockSettingsActivity::isOldKeyTagSetting)
                    .retryWhen(new RetryWithDelay(3, 3L, TimeUnit.SECONDS))
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(this::onLegacyTagSet, LockSettingsActivity::onLegacyTagUpdateError);
        } else {
            updatingSwitches = true;
            binding.lockSettingsEnableLegacyTagSwitch.setChecked(!enabled);
            updatingSwitches = false;
            showNoConnection();
        }
    }

    public final void setNotifyOfflineChecked(boolean checked) {
        binding.lockSettingsNotifyWhenOffline.setOnCheckedChangeListener(null);
        binding.lockSettingsNotifyWhenOffline.setChecked(checked);
        binding.lockSettingsNotifyWhenOffline.setOnCheckedChangeListener(notifyOfflineListener);
    }

    /**
     * Locks for which isSupportsXMWiFiSetup holds use that setup screen with false; others use the
     * generic Wi-Fi setup screen.
     */
    public final void startWifiSetup() {
        if (lock.isSupportsXMWiFiSetup()) {
            startActivity(XmWifiSetupActivity.createIntent(this, lock.getSerial(), lock.getID(), false));
        } else {
            startActivity(StartWifiSetupActivity.createIntent(this, lock.getID()));
        }
    }

    /**
     * Shows the value the lock reported and a message that matches it.
     */
    public final void onLegacyTagSet(Boolean enabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsEnableLegacyTagSwitch.setChecked(enabled);
        updatingSwitches = false;
        Lunabar.with(binding.coordinatorLayoutA).message(enabled.booleanValue() ? getString(2132085508) : getString(2132085507))
                .show();
    }

    public final void onEventTriggerClick(View view) {
        LockSettingAnalytic.log(LockSettingPageEvents.ClickEventTriggerTime.INSTANCE);
        startActivity(EventTriggerTimeActivity.createIntent(this, lock.getID()));
    }

    /**
     * The dot row needs both NFC support on this device and the DOT id in the lock's supported
     * dots.
     */
    public final void updateYaleDotVisibility() {
        boolean isNfcSupported = new NfcHelper(getApplicationContext()).isNfcSupported();
        boolean contains = lockCapabilities.getSupportedDots().contains(UniversalDeviceId.DOT.getValue());
        if (isNfcSupported && contains) {
            binding.lockSettingsYaleDotContainer.setVisibility(View.VISIBLE);
        } else {
            binding.lockSettingsYaleDotContainer.setVisibility(View.GONE);
        }
    }

    public void onHandingClick() {
        startActivity(HandingLockActivity.createIntent(this, lock.getID(), true));
    }

    public boolean isVacationModeSupported() {
        return lockCapabilities.getSupportsVacationMode();
    }

    /**
     * Stores the lock's reported value and passes it to the policy view model. The row shows the
     * selected seconds and the snackbar shows the reported value; choosing 10 with a reply of 10
     * shows 10 in both.
     */
    public final void onLatchTimeSet(int selectedSeconds, JSONObject response) throws Exception {
        int value = latchPullTime = response.getInt("value");
        lockPolicyViewModel.updateLatchTime(value);
        String quantityString = getResources().getQuantityString(2131951660, selectedSeconds, Integer.valueOf(selectedSeconds));
        binding.lockSettingsUnlatchTimeContainer.setValue(quantityString);
        int newValue = response.getInt("value");
        StringBuilder builder = new StringBuilder().append(getResources().getString(2132086916)).append(": ");
        Resources resources = getResources();
        String message = builder.append(resources.getQuantityString(2131951660, newValue, newValue)).toString();
        Lunabar.with(binding.coordinatorLayoutA).message(message).show();
    }

    /**
     * Each Unity row id opens Unity settings with its own preferences resource. Other ids return
     * at once, and both rows need BLE.
     */
    public void onUnityClick(View view) {
        int id = view.getId();
        int prefsRes;
        if (id == 2131429028) {
            prefsRes = 2131427502;
        } else if (id == 2131429030) {
            prefsRes = 2131427503;
        } else {
            return;
        }
        if (lock.hasOpenBLConnection()) {
            startActivity(UnitySettingsActivity.getIntent(this, prefsRes, lock));
        } else {
            showNoConnection();
        }
    }

    /**
     * Handles the authentication result for the security switches and the return from dual-lock
     * registration.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a pending authentication for this request code is handled. Success with a matching
        // lock and timestamp writes the current states of both switches together.
        if (requestCode == Authenticator.AUTHENTICATION_REQUEST && pendingAuthOperation != null) {
            if (resultCode == RESULT_OK && pendingAuthOperation.verifyLockAndTimeStamp(lock)) {
                lockPolicyViewModel.updateHindEntryCodeAndSecureRemoteAccess(binding.lockSettingsSecureRemoteAccessSwitch.isChecked(),
                        binding.lockSettingsHideEntyCodesSwitch.isChecked());
            } else {
                // Authentication failed or was cancelled: restore the switch that was turned off
                AuthenticationOperation authenticationOperation = pendingAuthOperation.getAuthenticationOperation();
                switch (((AuthenticationOperation.ChangeAuthenticationSetting) authenticationOperation)
                        .getAuthenticationSetting()) {
                    case REMOTE_OPERATION:
                        binding.lockSettingsSecureRemoteAccessSwitch.setChecked(true);
                        break;
                    case VIEW_PINS:
                        binding.lockSettingsHideEntyCodesSwitch.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        }
        // The code set by onRegisterDualLockClick; the dual-lock row is refreshed from the view
        // model.
        if (requestCode == 2002) {
            dualLockViewModel.getDualLockInformation();
        }
        // Cleared after every result, including results for unrelated request codes.
        pendingAuthOperation = null;
    }

    /**
     * Order matters here: the binding comes before the Shabbat helper, and the lock and
     * capabilities come before the view model callbacks and registerShabbatViews, which runs
     * before the click and switch listeners are attached.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        binding = ActivityLockSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        disposables = new CompositeDisposable();
        shabbatModeHelper = new ShabbatModeEnabledStateHelper(binding.mainItemContainer, shabbatModeViewIds,
                ContextCompat.getColor(this, activeColorRes), ContextCompat.getColor(this, inactiveColorRes));
        String stringExtra = getIntent().getStringExtra("com.brabefen.lock_extras_key");
        logger.debug("Showing lock settings for LockId {}", BrabeFenUtils.idLogHash(stringExtra));
        Lock lockFromDb = lockRepository.lockFromDB(stringExtra);
        lock = lockFromDb;
        // An unknown id ends the activity before any view model or listener is set up.
        if (lockFromDb == null) {
            finish();
            return;
        }
        LockSettingAnalytic.setCommonAttr(SettingsScenario.DeviceSetting.INSTANCE, lockFromDb.getSerial(), lock.getName());
        setSupportActionBar(binding.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(2131231207);
            supportActionBar.setTitle(lock.getName());
        }
        // hostHardwareLockInfo is taken only from stored capabilities, never from the empty
        // fallback.
        LockCapabilities capabilities = lock.getCapabilities();
        // A lock stored without capabilities is shown as one with none: every flag false and
        // every list empty, as Lock's own capability checks read a missing set.
        lockCapabilities = capabilities != null ? capabilities : new LockCapabilities();
        if (capabilities != null) {
            hostHardwareLockInfo = capabilities.getHostHardwareLockInfo();
        }
        authenticator = new Authenticator(lock);
        // Hilt builds the view model through the factory callback, with this lock's id.
        lockPolicyViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(),
                (LockPolicyViewModelFactory factory) -> createLockPolicyViewModel(factory))).get(LockPolicyViewModel.class);
        // Needs lockPolicyViewModel and authenticator, both set just above.
        observeSecurityChanges();
        deviceResourceViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(),
                (DeviceResourceViewModelFactory factory) -> createDeviceResourceViewModel(factory))).get(DeviceResourceViewModel.class);
        observeInstallInstructions();
        loadKeypadCapabilities();
        dualLockViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(),
                (DualLockViewModelFactory factory) -> createDualLockViewModel(factory))).get(DualLockViewModel.class);
        observeDualLock();
        // Requests the dual-lock information now; the results reach onDualLockResult.
        dualLockViewModel.getDualLockInformation();
        lockSettingsViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(),
                (LockSettingsViewModelFactory factory) -> createLockSettingsViewModel(stringExtra, factory)))
                .get(LockSettingsViewModel.class);
        observeRefreshState();
        firmwareUpdateViewModel = new ViewModelProvider(this).get(LockFirmwareUpdateViewModel.class);
        observeFirmwareUpdates();
        // The offline switch gets its listener here, as the same instance that
        // setNotifyOfflineChecked later detaches and reattaches.
        binding.lockSettingsNotifyWhenOffline.setOnCheckedChangeListener(notifyOfflineListener);
        updateYaleDotVisibility();
        // Leaves every registered row disabled until the first refresh applies a Shabbat state or
        // BLE entries.
        registerShabbatViews();
        setupClickListeners();
        setupSwitchListeners();
    }

    /**
     * Disposes the subscriptions collected in disposables and dismisses the rename dialog before
     * super.
     */
    @Override
    public void onDestroy() {
        disposables.dispose();
        MaterialDialog renameDialog = this.renameDialog;
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        this.renameDialog = null;
        super.onDestroy();
    }

    /**
     * The toolbar home arrow runs the base activity's back handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            super.onPerformBackPress();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each resume drives one refresh cycle through the settings view model.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A full refresh runs on the first resume and on every resume of a lock that supports
        // Shabbat mode. For example, a lock without Shabbat support refreshes fully once, then
        // only partially.
        boolean fullRefresh = lockCapabilities.getSupportsShabbatMode();
        lockSettingsViewModel.startRefresh();
        if (!initialRefreshDone) {
            fullRefresh = true;
            initialRefreshDone = true;
        }
        // refreshViews runs between the view model's startRefresh and endRefresh calls.
        refreshViews(fullRefresh);
        lockSettingsViewModel.endRefresh();
    }

    /**
     * Background sync is off while the screen is started and is turned back on in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        BackgroundSyncTask.setEnabled(false);
        hideWifiRows();
    }

    /**
     * Disposes the view model's work and closes the BLE connection with argument 0 before super.
     */
    @Override
    public void onStop() {
        BackgroundSyncTask.setEnabled(true);
        lockSettingsViewModel.dispose();
        lock.closeBLConnection(0);
        super.onStop();
    }

    /**
     * Value from the lock's audio read; the guard keeps setSoundsEnabled from writing it back.
     */
    public final void onSoundsSet(Boolean enabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsSoundsSwitch.setChecked(enabled);
        updatingSwitches = false;
    }

    /**
     * Maps the dialog position to seconds in the order onUnlatchTimeClick lists them: 0 gives 3, 1
     * gives 5, 2 gives 10, 3 gives 20 and 4 gives 30. Any other position falls back to 5.
     */
    public final void onLatchTimeSelected(DialogInterface dialogInterface, int which) {
        int seconds;
        switch (which) {
            case 0:
                seconds = 3;
                break;
            case 1:
                seconds = 5;
                break;
            case 2:
                seconds = 10;
                break;
            case 3:
                seconds = 20;
                break;
            case 4:
                seconds = 30;
                break;
            default:
                seconds = 5;
                break;
        }
        if (lock.hasOpenBLConnection()) {
            // Copied to an effectively final local so the lambda can pass it to onLatchTimeSet.
            int selectedSeconds = seconds;
            lock.setParameterOverBLE("LATCH_PULL_TIME", seconds).as(Rx.autoDispose(this))
                    .subscribe(response -> onLatchTimeSet(selectedSeconds, response),
                            e -> logger.error("Error setting the latch pull time", e));
        } else {
            showNoConnection();
        }
    }

    public void onInsideButtonClick() {
        startActivity(LockInsideButtonSettingsActivity.createIntent(this, lock.getID()));
    }

    /**
     * After the switch update, Shabbat enablement is recomputed from the lock and applied to the
     * rows.
     */
    public final void onShabbatSet(Boolean enabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsShabbatModeSwitch.setChecked(enabled);
        updatingSwitches = false;
        applyShabbatModeState(ShabbatModeEnableStateExtensionsKt.getShabbatModeEnableState(lock));
    }

    /**
     * The saving dialog appears before the name is checked. A blank trimmed name shows an error
     * and closes it; otherwise renameLock closes it when the request ends.
     */
    public final void onRenameConfirmed(Context context, MaterialDialog materialDialog, DialogAction dialogAction) {
        MaterialDialog savingDialog = new MaterialDialog.Builder(context).title(2132085590).progress(true, 100)
                .progressIndeterminateStyle(true).show();
        String name = ((EditText) materialDialog.getCustomView().findViewById(2131428486)).getText().toString().trim();
        logger.debug("User wants to change name of the lock to ");
        if (TextUtils.isEmpty(name)) {
            Lunabar.with(binding.coordinatorLayoutA).message(getString(2132084705)).duration(Snackbar.LENGTH_LONG).show();
            savingDialog.dismiss();
        } else {
            renameLock(lock, name, savingDialog);
        }
    }

    /**
     * All five labels are built on every tap, but the dialog opens only after the latch time has
     * loaded; earlier taps do nothing.
     */
    public void onUnlatchTimeClick() {
        String threeSeconds = getResources().getQuantityString(2131951660, 3, Integer.valueOf(3));
        String fiveSeconds = getResources().getQuantityString(2131951660, 5, Integer.valueOf(5));
        String tenSeconds = getResources().getQuantityString(2131951660, 10, Integer.valueOf(10));
        String twentySeconds = getResources().getQuantityString(2131951660, 20, Integer.valueOf(20));
        String thirtySeconds = getResources().getQuantityString(2131951660, 30, Integer.valueOf(30));
        if (unlatchTimeLoaded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(2132086917));
            List<CharSequence> items = new ArrayList<>();
            items.add(threeSeconds);
            items.add(fiveSeconds);
            items.add(tenSeconds);
            items.add(twentySeconds);
            items.add(thirtySeconds);
            builder.setItems(items.toArray(new CharSequence[0]), this::onLatchTimeSelected);
            builder.show();
        }
    }

    /**
     * A failed read shows an error and sets the switch off without a write.
     */
    public final void onShabbatError(Throwable e) throws Exception {
        logger.error("Error getting Shabbat Mode setting.", e);
        Lunabar.with(binding.coordinatorLayoutA).message(2132084711).show();
        updatingSwitches = true;
        binding.lockSettingsShabbatModeSwitch.setChecked(false);
        updatingSwitches = false;
    }

    /**
     * Message chosen by the value the lock confirmed.
     */
    public final void onAudioPrefSet(Boolean enabled) throws Exception {
        Lunabar.with(binding.coordinatorLayoutA).message(enabled.booleanValue() ? getString(2132085496) : getString(2132085495))
                .show();
    }

    /**
     * The dialog is built once and reused. The text watcher is added only on the first build, so
     * repeated shows do not stack watchers. On later shows, setText fires the existing watcher, so
     * the save button matches the lock's current name.
     */
    public void showRenameDialog() {
        boolean firstShow = renameDialog == null;
        if (renameDialog == null) {
            renameDialog = new MaterialDialog.Builder(this).title(2132087527).customView(2131624312, false).backgroundColor(-1)
                    .positiveText(2132083015).negativeText(2132082931)
                    .onPositive((dialog, action) -> onRenameConfirmed(this, dialog, action)).build();
        }
        EditText editText = (EditText) renameDialog.getCustomView().findViewById(2131428486);
        editText.setText(lock.getName());
        editText.setSelection(editText.getText().length());
        if (firstShow) editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Save is enabled only for a non-blank trimmed name.
                LockSettingsActivity.getRenameDialog(LockSettingsActivity.this).getActionButton(DialogAction.POSITIVE)
                        .setEnabled(!editable.toString().trim().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        });
        renameDialog.show();
    }

    /**
     * With a keypad, the confirm dialog leads to keypad settings, and its text is chosen by a
     * keypad model check in the repository. Without a keypad, fetchIsLinked decides between a
     * blocking dialog and the factory reset.
     */
    public void resetLock() {
        if (lock.hasKeypad()) {
            int content = keypadCapabilitiesRepository.isPandoraDevice(lock.getKeypad().getSerial()) ? 2132086711 : 2132084405;
            new MaterialDialog.Builder(this).title(2132085288).content(content).positiveText(2132082817)
                    .negativeText(2132082931).onPositive(this::onResetConfirmed).show();
        } else {
            dualLockViewModel.fetchIsLinked(DualLockViewModel.LockOperation.FACTORY_RESET);
        }
    }

    /**
     * Picks one of two string resources from the lock's low-battery unlock flag.
     */
    public final void updateLowBatteryView(Boolean enabled) throws Exception {
        if (enabled) {
            binding.lockSettingsLowBatteryUnlockContainer.setValue(getString(2132086124));
        } else {
            binding.lockSettingsLowBatteryUnlockContainer.setValue(getString(2132086118));
        }
    }

    /**
     * The install-instructions web view gets the lock serial and the LockInstallInstructions type.
     */
    public void onDeviceInstallClick() {
        startActivity(DeviceInstallationWebviewActivity.createIntent(this, null, lock.getSerial(), null, 230,
                InstallInstructionsType.LockInstallInstructions));
    }

    /**
     * Only locks with that module open the Wi-Fi info screen; for other locks the method only
     * logs.
     */
    public void showWifiConnection() {
        if (lock.hasAzureDragonModule()) {
            startActivity(WifiInfoActivity.createIntent(this, lock.getID()));
        } else {
            logger.error("This setting item should not be shown for lock {} ", BrabeFenUtils.idLogHash(lock.getID()));
        }
    }

    /**
     * Switching runs only with an open connection and Shabbat mode inactive or unsupported.
     */
    public void switchWifiNetworks() {
        runIfConnected(this::startWifiProvision, this::showNoConnection, LockSettingsActivity::onSwitchWifiBlocked);
    }

    /**
     * Retry action of the low-battery read error. It re-enables the row without reading again.
     */
    public final void onLowBatteryRetry(View view) {
        binding.lockSettingsLowBatteryUnlockContainer.setEnabled(true);
    }

    /**
     * Re-enables the switch after a successful write and logs the analytics event with the new
     * value.
     */
    public final void onMotionAlertUpdated(boolean enabled, Unit unit) throws Exception {
        logger.debug("Update motion alert setting successfully to {}", Boolean.valueOf(enabled));
        binding.lockSettingsMotionAlert.setClickable(true);
        LockSettingAnalytic.log(new LockSettingPageEvents.ClickMotionAlert(enabled));
    }

    /**
     * Opens the programming code screen for this lock id.
     */
    public void onProgrammingCodeClick() {
        startActivity(MasterCodeSettingActivity.createIntent(this, lock.getID()));
    }

    public final void onLowBatteryError(Throwable e) throws Exception {
        logger.error("Error fetching low battery unlock settings", e);
        Lunabar.with(binding.coordinatorLayoutA).message(2132084711).action(getString(2132083014), this::onLowBatteryRetry)
                .show();
    }

    /**
     * Reverts the switch to its earlier state without another write, then re-enables it.
     */
    public final void onMotionAlertUpdateError(boolean enabled, Throwable e) throws Exception {
        logger.error("Error update motion alert setting", e);
        setMotionAlertChecked(!enabled);
        binding.lockSettingsMotionAlert.setClickable(true);
    }

    /**
     * Without BLE, the switch is reverted under the guard and a no-connection message shows.
     */
    public void setSoundsEnabled(boolean enabled) {
        if (updatingSwitches) {
            return;
        }
        if (lock.hasOpenBLConnection()) {
            lock.setAudioEnabled(enabled).as(Rx.autoDispose(this)).subscribe(this::onAudioPrefSet, LockSettingsActivity::onAudioPrefError);
        } else {
            updatingSwitches = true;
            binding.lockSettingsSoundsSwitch.setChecked(!enabled);
            updatingSwitches = false;
            showNoConnection();
        }
    }

    /**
     * Read result of the entry-code setting, applied without a write.
     */
    public final void setEntryCodeSwitch(Boolean disabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsDisableEntryCodesSecureModeSwitch.setChecked(disabled);
        updatingSwitches = false;
    }

    /**
     * Re-enables the switch once the server write succeeds.
     */
    public final void onMultiPointUpdated(boolean enabled, Unit unit) throws Exception {
        logger.debug("Update multi point locking notification setting successfully to {}", Boolean.valueOf(enabled));
        binding.lockSettingsMultiPointNotification.setClickable(true);
    }

    /**
     * The low-battery screen opens only with an open BLE connection.
     */
    public void onLowBatteryClick() {
        if (lock.hasOpenBLConnection()) {
            startActivity(LowBatteryUnlockActivity.Companion.createIntent(this, lock));
        } else {
            showNoConnection();
        }
    }

    /**
     * Retry action of the entry-code read error. It re-enables the switch without reading again.
     */
    public final void onEntryCodeRetry(View view) {
        binding.lockSettingsDisableEntryCodesSecureModeSwitch.setEnabled(true);
    }

    /**
     * Reverts the switch to its earlier state without another write, then re-enables it.
     */
    public final void onMultiPointUpdateError(boolean enabled, Throwable e) throws Exception {
        logger.error("Error update multi point locking notification setting", e);
        setMultiPointChecked(!enabled);
        binding.lockSettingsMultiPointNotification.setClickable(true);
    }

    public void onMatterClick() {
        startActivity(MatterSettingsActivity.createIntent(this, lock.getID()));
    }

    /**
     * Opens the signal strength screen only when the lock's bridge model is LOCK; otherwise it
     * only logs.
     */
    public void wifiSignalStrengthInLock() {
        if (lock.hasBridge() && lock.getBridge().getModel() == Bridge.Model.LOCK) {
            startActivity(WifiSignalStrengthActivity.createIntent(this, lock.getID()));
        } else {
            logger.error("This setting items should be shown for lock:- {}", BrabeFenUtils.idLogHash(lock.getID()));
        }
    }

    public final void onEntryCodeError(Throwable e) throws Exception {
        logger.error("Error fetching disabling entry codes when secure mode is on", e);
        Lunabar.with(binding.coordinatorLayoutA).message(2132084711).action(getString(2132083014), this::onEntryCodeRetry)
                .show();
    }

    /**
     * Clicks are blocked while the server write runs. Both handlers re-enable them, and the
     * failure handler also reverts the value.
     */
    public final void onMotionAlertChanged(CompoundButton compoundButton, boolean isChecked) {
        binding.lockSettingsMotionAlert.setClickable(false);
        Disposable disposable = lockUserSettingsRepository.setBooleanLockUserSettingRx(lock.getID(), User.currentUser().getUserID(),
                "motionAlert", isChecked).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(unit -> onMotionAlertUpdated(isChecked, unit), e -> onMotionAlertUpdateError(isChecked, e));
        disposables.add(disposable);
    }

    /**
     * A null auto-close set counts as not timed.
     */
    public boolean isAutoCloseTimed() {
        Set<AutoCloseCapability> autoClose = lockCapabilities.getAutoClose();
        return autoClose != null && autoClose.contains(AutoCloseCapability.TIMED);
    }

    public final void setLegacyTagChecked(Boolean enabled) throws Exception {
        updatingSwitches = true;
        binding.lockSettingsEnableLegacyTagSwitch.setChecked(enabled);
        updatingSwitches = false;
    }

    /**
     * Fetches the bridge setting again after a write, so the switch reflects the server.
     */
    public final void onNotifyOfflineUpdated(Boolean updated) throws Exception {
        logger.debug("Lock bridge setting changed successfully");
        fetchOfflineNotifySetting(lock.getBridge().getID());
    }

    /**
     * Same pattern as onMotionAlertChanged, for the multi-point locking notification setting.
     */
    public final void onMultiPointNotificationChanged(CompoundButton compoundButton, boolean isChecked) {
        binding.lockSettingsMultiPointNotification.setClickable(false);
        Disposable disposable = lockUserSettingsRepository.setBooleanLockUserSettingRx(lock.getID(), User.currentUser().getUserID(),
                "multiPointLockingNotification", isChecked).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(unit -> onMultiPointUpdated(isChecked, unit), e -> onMultiPointUpdateError(isChecked, e));
        disposables.add(disposable);
    }

    /**
     * Host hardware info overrides the capability flag when it is present.
     */
    public boolean isAutoLockAllowed() {
        HostHardwareLockInfo hostHardwareLockInfo = this.hostHardwareLockInfo;
        return hostHardwareLockInfo == null ? lockCapabilities.isAutoLockEnabled() : hostHardwareLockInfo.getAutoLockAllowed();
    }

    public final void onLegacyRetry(View view) {
        binding.lockSettingsEnableLegacyTagSwitch.setEnabled(true);
    }

    /**
     * Reverts the offline switch without starting another write.
     */
    public final void onBridgeError(boolean enabled, Throwable e) throws Exception {
        logger.error("Error changing bridge setting for lock", e);
        setNotifyOfflineChecked(!enabled);
    }

    /**
     * Writes the new value for the lock's bridge. The switch stays clickable during the request,
     * and the result either fetches the setting again or reverts the switch.
     */
    public final void onNotifyOfflineChanged(CompoundButton compoundButton, boolean isChecked) {
        BrabeFenAPIClient.setOfflineNotificationsForBridge(lock.getBridge().getID(), isChecked).map(LockSettingsActivity::isNonEmptyResponse)
                .observeOn(AndroidSchedulers.mainThread()).as(Rx.autoDispose(this))
                .subscribe(this::onNotifyOfflineUpdated, e -> onBridgeError(isChecked, e));
    }
}
