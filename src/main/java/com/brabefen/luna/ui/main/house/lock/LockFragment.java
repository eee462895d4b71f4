/*
 * Shows one lock's state on an animated circle button and sends lock, unlock, unlatch, secure and
 * light commands through a SeamlessController, which calls back into this fragment through the
 * LockOperationListener methods. House data from the activity-scoped HouseViewModel picks the lock
 * whose ID matches the fragment arguments. initSeamlessController then builds the controller once
 * the lock and its capabilities are known, from onHouseResource or onResume. Events from the
 * controller flow into onEvent and displayLockStatus, which keep the last shown lockStatus and
 * doorState and drive the unlatch countdown, the status text and the jam, calibration, battery and
 * firmware dialogs. The controller is torn down in onPause and onStop unless an authentication is
 * pending, and is rebuilt on resume. Every dialog added to shownDialogs is dismissed in onDestroy.
 */
package com.brabefen.luna.ui.main.house.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.brabefen.ble2.LockAction;
import com.brabefen.ble2.proto.DoorState;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.BuildConfig;
import com.brabefen.luna.Injector;
import com.brabefen.luna.analytics.FireAnalytics;
import com.brabefen.luna.ble2.BackgroundSyncTask;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.constants.DeviceType;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.constants.Urls;
import com.brabefen.luna.database.DeviceLocation;
import com.brabefen.luna.databinding.FragmentLockBinding;
import com.brabefen.luna.datastore.OTAUpgradeDataStoreManager;
import com.brabefen.luna.doorpositionsensors.ota.DoorPositionSensorFirmwareUpdateActivity;
import com.brabefen.luna.doorpositionsensors.utils.DoorPositionSensorDataStore;
import com.brabefen.luna.dot.model.DotContent;
import com.brabefen.luna.dot.model.DotContentExtensionKt;
import com.brabefen.luna.main.home.HomeActivity;
import com.brabefen.luna.main.lock.LockOperationViewModel;
import com.brabefen.luna.model.AAEDevice;
import com.brabefen.luna.model.BatteryState;
import com.brabefen.luna.model.Bridge;
import com.brabefen.luna.model.DualLockViewModel;
import com.brabefen.luna.model.DualLockViewModelFactory;
import com.brabefen.luna.model.ErrorBannerMessage;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.Keypad;
import com.brabefen.luna.model.LightStatus;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.LockStatus;
import com.brabefen.luna.model.LockUsageMetricViewModel;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.VideoStreamEntranceViewModel;
import com.brabefen.luna.model.capability.HostHardwareLockInfo;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.model.capability.LockCapabilitiesExtensionKt;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.model.livedata.Resource;
import com.brabefen.luna.model.livedata.Status;
import com.brabefen.luna.model.lock.firmware.FirmwareUpdateInfo;
import com.brabefen.luna.network.http.BrandedUrlCreator;
import com.brabefen.luna.promt.UserPromptManager;
import com.brabefen.luna.repository.HouseRepository;
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository;
import com.brabefen.luna.scheduled.WorkRequestSubmitter;
import com.brabefen.luna.settings.subscriptions.VideoStreamingSubscriptionActivity;
import com.brabefen.luna.system.authentication.AuthenticationOperation;
import com.brabefen.luna.system.authentication.Authenticator;
import com.brabefen.luna.system.authentication.PendingAuthenticationOperation;
import com.brabefen.luna.system.lock.LockUsageMetrics;
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder;
import com.brabefen.luna.ui.main.announcement.AnnouncementAlertViewModel;
import com.brabefen.luna.ui.main.announcement.AnnouncementAlertViewModelFactory;
import com.brabefen.luna.ui.main.house.HouseViewModel;
import com.brabefen.luna.ui.main.house.HouseViewModelFactory;
import com.brabefen.luna.ui.main.keychain.KeychainActivity;
import com.brabefen.luna.ui.ota.LockFirmwareUpdateActivity;
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel;
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiStateKt;
import com.brabefen.luna.ui.settings.KeypadFirmwareUpdateActivity;
import com.brabefen.luna.ui.settings.MasterCodeSettingActivity;
import com.brabefen.luna.ui.settings.calibration.LockCalibrationActivity;
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity;
import com.brabefen.luna.ui.settings.lock.RepairConnectionActivity;
import com.brabefen.luna.ui.settings.lock.unity.UnityLostKeyActivity;
import com.brabefen.luna.ui.setup.lock.LockUpdateActivity;
import com.brabefen.luna.ui.setup.lock.handing.view.HandingLockActivity;
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupActivity;
import com.brabefen.luna.ui.startup.StartAux;
import com.brabefen.luna.ui.videostreaming.VideoStreamingActivity;
import com.brabefen.luna.ui.widgets.MultiBatteryKt;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.BrabeFenUtilsKt;
import com.brabefen.luna.utils.AuResult;
import com.brabefen.luna.utils.FlavorType;
import com.brabefen.luna.utils.KtExtensionsKt;
import com.brabefen.luna.utils.LocationUtils;
import com.brabefen.luna.utils.LunaIntents;
import com.brabefen.luna.utils.RxLocationManager;
import com.brabefen.luna.utils.busEvents.AutoUnlockEvent;
import com.brabefen.luna.utils.busEvents.FirmwareUpdateEvent;
import com.brabefen.luna.utils.busEvents.HouseTabExitEvent;
import com.brabefen.luna.utils.libextensions.LunaBus;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.logging.battery.LowBatteryLog;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.brabefen.luna.utils.viewmodel.ViewModelResult;
import com.brabefen.luna.viewmodel.LockPolicyViewModel;
import com.brabefen.luna.viewmodel.LockPolicyViewModelFactory;
import com.quabevan.error.BrabeFenOperationException;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.lifecycle.HiltViewModelExtensions;

import base.BaseFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public class LockFragment extends BaseFragment implements LockOperationListener {

    public static final Logger log = LoggerFactory.getLogger(LockFragment.class);

    /**
     * Keys supported to pass to the Bundle arguments when creating this fragment.
     */
    protected static final String Key_Lock_ID = "com.brabefen.lock_extras_key";
    /**
     * Written by newInstance and read back in onCreate; when it is missing, houseId stays null and
     * is what createHouseViewModel passes to the HouseViewModel factory.
     */
    protected static final String Key_House_ID = "com.brabefen.house_extras_key";
    /**
     * Boolean argument that, when true, makes the fragment show the lock's name above the circle
     * in onHouseResource and updateLockUi.
     */
    protected static final String Key_Single_Lock = "lockmanager.selected.single";

    /**
     * How long to wait before showing the force unlock popup
     */
    public static final long FORCE_UNLOCK_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);
    public static final LunaBus lunaBus = LunaBus.getInstance();

    /**
     * Minimum hold time for the secure gesture, compared with touchUpTime minus touchDownTime:
     * pressing at 1000 ms and releasing at 4500 ms gives 3500 > 3000, so SECURE is sent; releasing
     * at 3800 ms gives 2800 and the circle reverts to LOCKED.
     */
    public final long longPressThresholdMillis = 3000;
    /**
     * List of dialogs we have displayed that we need to kill when the fragment is destroyed
     */
    public final Set<Dialog> shownDialogs = new HashSet<>();
    /**
     * Only consulted when the controller is not in Seamless mode. It picks between the two
     * indicator icons and between the OnlyBridge and OnlyBluetooth modes; onViewCreated resets it
     * to false and toggleBridgeMode flips it.
     */
    public boolean useBridgeMode;
    /**
     * ID of the other lock in a dual-lock pair, set from the dual-lock view state before
     * requestLinkedLock asks the view model for that lock.
     */
    public String linkedLockId;
    /**
     * Cached by getLockClickListener so the same instance is put back on the circle after
     * showKeyExchangeDialog or an unauthorized update has replaced it.
     */
    public View.OnClickListener lockButtonClickListener;
    public MaterialDialog unauthorizedDialog;
    public MaterialDialog calibrationDialog;
    /**
     * Copied from the lock in updateLockUi and pushed into the controller. It gates the unlatch
     * button, the unlatch-pending checks that start the latch countdown, and the lock policy
     * refresh in onResume.
     */
    public boolean unlatchEnabled;
    public View.OnClickListener unlatchClickListener;
    public DeviceResourceViewModel deviceResourceViewModel;
    public boolean lightToggleSupported;
    public View.OnClickListener lightToggleClickListener;
    public UnitySettings unitySettings;
    /**
     * Recorded on ACTION_DOWN; with touchUpTime it measures how long the circle was held for the
     * secure gesture.
     */
    public long touchDownTime;
    public long touchUpTime;
    /**
     * Makes the firmware-updating dialog appear at most once per resume while progress events
     * arrive; onPause clears it.
     */
    public boolean firmwareProgressShown;
    /**
     * Held while firmware progress events arrive. It is released when the update reports done or
     * in onStop, and while it is held scheduleForceUnlockCheck will not schedule the force-unlock
     * popup.
     */
    public PowerManager.WakeLock firmwareWakeLock;
    /**
     * Set by the long-click listener and consumed by the next ACTION_UP, which either sends SECURE
     * or restores the LOCKED display. operateLock also clears it.
     */
    public boolean lockButtonPressed;
    public boolean keypadDialogShown;
    /**
     * Derived from the firmware update state list; when the lock is not connected to the phone it
     * makes a circle tap or the inactive video button show the upgrading dialog instead of
     * operating.
     */
    public boolean lockUpgrading;
    public boolean doorSensorDialogShown;
    /**
     * Recomputed on every displayLockStatus call from the controller and the shown status, then
     * forwarded to the firmware update view model and used for the light toggle visibility.
     */
    public boolean lockConnectedToPhone;
    public LockUsageMetrics usageMetrics;
    /**
     * Captured by the popup's show listener so cancelForceUnlockPopup can dismiss it and record
     * that it was dismissed automatically.
     */
    public DialogInterface forceUnlockDialog;
    public LockPolicyViewModel lockPolicyViewModel;
    /**
     * Limits the home/away prompt to once per resume; set when a prompt is chosen and cleared in
     * onPause.
     */
    public boolean nestStatusDialogShown;
    public MaterialDialog firmwareUpdatingDialog;
    public MaterialDialog upgradingDialog;
    public MaterialDialog batteryWarningDialog;
    public MaterialDialog masterCodeDialog;
    public MaterialDialog integrationModeDialog;
    public MaterialDialog handingDialog;
    public AnnouncementAlertViewModel announcementAlertViewModel;
    public MaterialDialog wifiSetupDialog;
    public MaterialDialog productSupportDialog;
    public MaterialDialog extremelyLowBatteryDialog;
    public MaterialDialog calibrationRequiredDialog;
    public MaterialDialog batteryPopupDialog;
    public MaterialDialog announceUpdateDialog;
    public MaterialDialog firmwareUpdateDialog;
    public MaterialDialog connectionErrorDialog;
    public MaterialDialog warnBeforeLockDialog;
    public MaterialDialog deviceUpdatingDialog;
    /**
     * Subscription of the repair flow's first dialog, captured in recordTryingToConnect so
     * cancelRepairFlowPrompt can close the flow when the connection recovers.
     */
    public Disposable tryingToConnectDisposable;
    /**
     * Pending ForceOperationTask scheduled on the io scheduler. Non-null and not disposed means
     * the popup is still waiting to fire.
     */
    public Disposable forceUnlockDisposable;
    /**
     * Created in onViewCreated and disposed in onDestroyView together with viewDisposables.
     */
    public CompositeDisposable disposables;
    public Disposable keypadFirmwareDisposable;
    /**
     * Text shown in place of the status for users who are not authorized now; displayLockStatus
     * reuses it on every update while authorized is false.
     */
    public String nextAccessTime;
    public LockUsageMetricViewModel usageMetricViewModel;
    public boolean singleLockSelected;
    public HouseViewModel houseViewModel;
    public FragmentLockBinding binding;
    public LockOperationViewModel lockOperationViewModel;
    /**
     * Null when the arguments lack it, in which case onCreate stops early and no later lookup can
     * match a lock.
     */
    public String lockId;
    /**
     * BLE read of the latch pull time; disposed when a new latch time request starts, when a value
     * arrives and in onDestroy.
     */
    public Disposable latchTimeDisposable;
    @Inject
    public UserPromptManager userPromptManager;
    public CompositeDisposable viewDisposables;
    @Inject
    public OTAUpgradeDataStoreManager otaUpgradeDataStoreManager;
    /**
     * Read of the stored unlatch start time that feeds onLatchTimeReceived; disposed in
     * onDestroyView.
     */
    public Disposable logTimeDisposable;
    @Inject
    public BrandedUrlCreator brandedUrlCreator;
    @Inject
    public HouseRepository houseRepository;
    @Inject
    public LockCapabilitiesRepository lockCapabilitiesRepository;
    public String houseId;
    @Inject
    public LogCountDownTimeManager logCountDownTimeManager;
    /**
     * Null until the house data contains a lock with lockId. Most handlers assume it is set, which
     * holds because the controller that calls them is only built once it is.
     */
    public Lock lock;
    /**
     * Guards initSeamlessController so a second controller is not built; tearDownSeamless clears
     * it so the next resume builds a fresh one.
     */
    public boolean seamlessInitialized;
    public SeamlessController seamlessController;
    public DualLockViewModel dualLockViewModel;
    /**
     * Last status displayLockStatus drew. It is compared with the next status to skip redundant
     * animation changes, and it is null while displayLockStatus is running.
     */
    public LockStatus lockStatus;
    public VideoStreamEntranceViewModel videoStreamEntranceViewModel;
    /**
     * Last door state drawn on the circle; compared the same way as lockStatus and also null
     * during displayLockStatus.
     */
    public DoorState doorState;
    public LockFirmwareUpdateViewModel firmwareUpdateViewModel;
    public final Observer<ErrorBannerMessage> errorBannerObserver = message -> showErrorBanner(message);
    /**
     * Filled with postValue from onAuthenticationFailed, so it can be posted from any thread;
     * onViewCreated observes it through distinctUntilChanged, so a repeated identical code is
     * handled once.
     */
    public MutableLiveData<BrabeFenOperationException.OperationErrorCode> operationErrorLiveData = new MutableLiveData<>();
    /**
     * Set when a battery dialog is dismissed so the banner and popups do not reappear; onPause
     * clears it so each resume may warn again.
     */
    public boolean batteryPopupDismissed = false;
    /**
     * Starts true so the circle works before the first onUpdateUIWithLock; when false,
     * displayLockStatus shows nextAccessTime instead of the state.
     */
    public boolean authorized = true;
    @Deprecated(since = "This will be removed in a future release. Please use 'eventCollector' instead.")
    public final Observer<Pair<DotContent, String>> dotTapObserver = dotContentPair -> handleDotTap(dotContentPair);
    /**
     * Adapter from the Kotlin flow of LockOperationViewModel UI events to handleUiEvent;
     * collectOnLifecycle ties the collection to this fragment's lifecycle.
     */
    public final FlowCollector<LockOperationViewModel.UiEvent> uiEventCollector = (uiEvent, continuation) -> handleUiEvent(uiEvent, continuation);
    /**
     * Dot operation that arrived before a controller existed, from the arguments or a later tap;
     * initSeamlessController hands it to the new controller and clears it.
     */
    public DotContent pendingDotContent = null;
    /**
     * Wall-clock time of the latest unlatch or unlatching event; onLatchTimeReceived subtracts the
     * time passed since then so the countdown covers only what remains.
     */
    public Long lastEventTimeMillis = 0L;
    public final Observer<Resource<House>> houseObserver = resource -> onHouseResource(resource);
    public final Observer<List<FirmwareUpdateInfo>> hasFirmwareUpdateObserver = list -> showFirmwareUpdateDialog(list);
    public final Observer<List<FirmwareUpdateInfo>> firmwareUpdateStateObserver = list -> onFirmwareUpdateState(list);
    /**
     * Allows one BLE read of the latch pull time per lock UI update; handleLatchTimeResult clears
     * it when it starts the read, and updateLockUi sets it again.
     */
    public boolean latchTimeRequestNeeded = true;
    /**
     * At most one countdown runs; null means none, and both displayLockStatus branches that start
     * a timer check for null first.
     */
    public CountDownTimer latchCountDownTimer = null;
    /**
     * Set once the user confirms the flip-up handle jam dialog, so a second LOCK jam goes to the
     * calibration path instead of asking again; resetLockOperationState clears it.
     */
    public boolean flipupLockJam = false;
    /**
     * Set when the user accepts calibration from the announce dialog, so a later jam goes straight
     * to the calibration dialog.
     */
    public boolean calibrationRequested = false;
    /**
     * Makes handleLockActionResult keep the jam state through the first UNLOCKED report after a
     * calibration is started, since that report comes from the calibration rather than from the
     * user's action.
     */
    public boolean calibrationPending = false;
    /**
     * Lock action of the operation in progress; reset once the expected status arrives.
     */
    public LockAction pendingLockAction = null;

    /**
     * Long press starts the secure gesture. It only changes the display to PENDING_SECURE and
     * marks the press; the SECURE command is sent by the touch listener on release if the hold
     * lasted more than three seconds.
     */
    public final View.OnLongClickListener lockLongClickListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false when secure mode is not possible leaves the long press
                    // unconsumed and the circle untouched.
                    if (!ableToOperateLockWhenLongClick()) return false;
                    binding.lockmanLockButtonLottie.setLockStatus(LockStatus.PENDING_SECURE);
                    lockStatus = LockStatus.PENDING_SECURE;
                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.PENDING_SECURE, DoorState.CLOSED, getContext()));
                    lockButtonPressed = true;
                    // Returning true consumes the long press so the ordinary click handler does
                    // not also fire on release.
                    return true;
                }
            };

    /**
     * Times each press of the circle. Returning false means the view still runs its own click and
     * long-click detection, which this listener relies on for lockLongClickListener.
     */
    public final View.OnTouchListener lockTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Checked again at every event so a lock that changed away from LOCKED with
                    // the door CLOSED stops the gesture.
                    if (!ableToOperateLockWhenLongClick()) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            touchUpTime = System.currentTimeMillis();
                            // Only a press that already triggered the long-click listener is
                            // resolved here; a plain tap falls through to the click listener.
                            if (lockButtonPressed) {
                                //touchUpTime - touchDownTime greater than 3S
                                if (touchUpTime - touchDownTime > longPressThresholdMillis && ableToOperateLockWhenLongClick()) {
                                    // Held past the threshold and still eligible: the controller
                                    // is asked for the SECURE state.
                                    seamlessController.operateLockByState(LockAction.SECURE);
                                } else {
                                    // Released too early: the optimistic PENDING_SECURE display is
                                    // rolled back to LOCKED, the only state from which the gesture
                                    // can start.
                                    binding.lockmanLockButtonLottie.setLockStatus(LockStatus.LOCKED);
                                    lockStatus = LockStatus.LOCKED;
                                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.LOCKED, DoorState.CLOSED, getContext()));
                                }
                            }
                            // Cleared on every release so a following tap is not taken for the end
                            // of a long press.
                            lockButtonPressed = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            touchDownTime = System.currentTimeMillis();
                            break;
                    }
                    return false;
                }
            };

    /**
     * Shared by the Wi-Fi indicator and the battery icon; the clicked view picks between the
     * bridge toggle and the battery warning.
     */
    public final View.OnClickListener indicatorClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v.equals(binding.lockmanWifiIndicator)) {
                        toggleBridgeMode();
                    } else if (v.equals(binding.lockmanBattery)) {
                        showBatteryWarningFromButton();
                    }
                }
            };

    /**
     * Event bus autoUnlockEvent means we are about to perform an active auto operation
     */
    @Subscribe
    public void onAutoUnlockEvent(AutoUnlockEvent event) {
        // Drops the controller's connection so the auto operation announced by the event can use
        // the lock.
        seamlessController.forcefulDisconnect();
    }

    /**
     * Builds the controller at most once per initialization, only when the lock and its
     * capabilities are known. It is called from onResume and from onHouseResource, whichever comes
     * last, and synchronization keeps two callers from both creating one.
     */
    public final void initSeamlessController() {
        synchronized (this) {
            if (lock != null && lock.getCapabilities() != null && !seamlessInitialized) {
                seamlessInitialized = true;

                // A dot operation that arrived before the controller existed is passed to the
                // factory so the new controller performs it, then dropped so it is not replayed.
                if (pendingDotContent != null) {
                    log.info("[AcmeDot.LockFragment] Dot operation received: initialising SeamlessController.");
                    seamlessController = Injector.getAppEntryPoint()
                            .seamlessControllerFactory()
                            .create(lock, this, pendingDotContent);
                    log.info("[AcmeDot.LockFragment] Dot request cleared.");
                    pendingDotContent = null;
                } else {
                    seamlessController = Injector.getAppEntryPoint()
                            .seamlessControllerFactory()
                            .create(lock, this, null);
                }

                try {
                    // Registers the lock ID with the OTA data store while a controller exists;
                    // tearDownSeamless removes it again. Failures are only logged.
                    viewDisposables.add(otaUpgradeDataStoreManager.addDeviceIdToSetRx(lockId)
                            .subscribe(success -> logOtaAddSuccess(success), error -> logOtaAddError(error)));
                } catch (Exception exception) {
                    log.error("add device to ota datastore error:{}", exception.toString());
                }

                // Lets the controller apply the chosen lock, which leads to the UI callbacks.
                seamlessController.updateWithChosenLock(lock);
            }
        }
    }

    // *****************************
    // ***** Fragment Lifecycle *****
    // *****************************

    public final void onLockButtonClick(View view) {
        // A tap is ignored when detached, before the controller exists, or while the circle is
        // disabled, which is the case while a previous operation runs.
        if (isDetached() || seamlessController == null || !binding.lockmanLockButtonLottie.isEnabled()) {
            log.debug("Ignoring this request, fragment detached or lockView disabled, seamlessController is null");
            return;
        }

        // Locks that require a manual lock and are shown UNLOCKED cannot be locked from the app,
        // so the user gets the connection error dialog.
        if (requiresManualLock()) {
            log.debug("Ignoring lock request, due to requires manual lock");
            showConnectionErrorDialog();
            return;
        }

        LockStatus status = seamlessController.getCurrentStatus().first;
        // Warn-before-lock locks ask for confirmation first; confirmWarnBeforeLock calls
        // operateLock directly, so the warning is not shown twice.
        if (shouldWarnBeforeLocking() && (status == LockStatus.UNLOCKED)) {
            log.debug("Show warn before locking dialog, due to warn before locking");
            showWarnBeforeLockDialog();
            return;
        }

        // While firmware is being installed and the lock is not connected to the phone, the
        // upgrading dialog is shown instead of sending a command.
        if (!lockConnectedToPhone && lockUpgrading) {
            log.debug("Lock is upgrading, notify user");
            showUpgradingDialog();
            return;
        }

        operateLock();
    }

    /**
     * Reads the arguments written by newInstance. A missing bundle or lock ID stops early, leaving
     * the fragment unable to match any lock; a missing house ID is only logged.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras == null) {
            log.error("Missing arguments for LockFragment");
            return;
        }

        lockId = extras.getString(Key_Lock_ID, null);
        if (lockId == null) {
            log.error("Missing lock ID for LockFragment");
            return;
        }

        houseId = extras.getString(Key_House_ID, null);
        if (houseId == null) {
            log.error("Missing house ID for Activity Feed fragment");
        }

        // Picks up a dot operation passed in the arguments; it waits here until a controller
        // exists.
        pendingDotContent = DotContentExtensionKt.getDotContent(extras);
        singleLockSelected = extras.getBoolean(Key_Single_Lock, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The binding lives until onDestroy sets it to null, so view access after onDestroy would
        // fail.
        binding = FragmentLockBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-scoped, so other fragments of the same activity share this HouseViewModel; the
        // creation callback builds it for houseId. Its house data is what selects the lock.
        houseViewModel = new ViewModelProvider(requireActivity().getViewModelStore(),
                requireActivity().getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(requireActivity().getDefaultViewModelCreationExtras(), (HouseViewModelFactory factory) -> createHouseViewModel(factory)))
                .get(HouseViewModel.class);
        houseViewModel.getHouseLiveData().observe(getViewLifecycleOwner(), houseObserver);
        houseViewModel.dotTapLiveData().observe(getViewLifecycleOwner(), dotTapObserver);
        houseViewModel.errorMessageLiveData().observe(getViewLifecycleOwner(), errorBannerObserver);

        // Activity-scoped as well; its UI event flow delivers dot taps to handleUiEvent.
        lockOperationViewModel = new ViewModelProvider(requireActivity().getViewModelStore(),
                requireActivity().getDefaultViewModelProviderFactory(),
                requireActivity().getDefaultViewModelCreationExtras()).get(LockOperationViewModel.class);
        KtExtensionsKt.collectOnLifecycle(this, lockOperationViewModel.getUiEvent(), uiEventCollector);

        // Fragment-scoped view model for this lockId; it supplies the latch time and is refreshed
        // in onResume when unlatch is enabled.
        lockPolicyViewModel = new ViewModelProvider(getViewModelStore(),
                getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(), (LockPolicyViewModelFactory factory) -> createLockPolicyViewModel(factory)))
                .get(LockPolicyViewModel.class);

        announcementAlertViewModel = new ViewModelProvider(requireActivity().getViewModelStore(),
                requireActivity().getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(requireActivity().getDefaultViewModelCreationExtras(), (AnnouncementAlertViewModelFactory factory) -> createAnnouncementViewModel(factory)))
                .get(AnnouncementAlertViewModel.class);

        // Fragment-scoped firmware update checks. One observer offers available updates and the
        // other tracks whether an upgrade is running.
        firmwareUpdateViewModel = new ViewModelProvider(this).get(LockFirmwareUpdateViewModel.class);
        firmwareUpdateViewModel.getHasFirmwareUpdateLiveData().observe(getViewLifecycleOwner(), hasFirmwareUpdateObserver);
        firmwareUpdateViewModel.getFirmwareUpdateStateLiveData().observe(getViewLifecycleOwner(), firmwareUpdateStateObserver);

        // A new view starts in the bluetooth choice of the manual bridge toggle.
        useBridgeMode = false;

        // Click, long-click and touch listeners all sit on the circle; the touch listener returns
        // false so the other two keep working.
        binding.lockmanLockButtonLottie.setOnClickListener(getLockClickListener());
        binding.lockmanLockButtonLottie.setOnLongClickListener(lockLongClickListener);
        binding.lockmanLockButtonLottie.setOnTouchListener(lockTouchListener);
        binding.lockmanFirmwareProgressHelpButton.setOnClickListener(view1 -> onFirmwareHelpClick(view1));
        // The composite disposables are created here, before any resume, because
        // initSeamlessController and tearDownSeamless add to viewDisposables.
        disposables = new CompositeDisposable();
        viewDisposables = new CompositeDisposable();
        binding.lockmanWifiIndicator.setOnClickListener(indicatorClickListener);
        binding.lockmanBattery.setOnClickListener(indicatorClickListener);

        // Only a change of error code reaches handleOperationError, so a repeated NotAuthorized
        // does not restart the keychain screen twice.
        KtExtensionsKt.distinctUntilChanged(operationErrorLiveData).observe(getViewLifecycleOwner(), operationErrorCode -> handleOperationError(operationErrorCode));
    }

    /**
     * When the user is not authorized, the keychain view is shown.
     */
    public final void handleOperationError(BrabeFenOperationException.OperationErrorCode operationErrorCode) {
        log.info("observe operation error code {}", operationErrorCode);
        // Only NotAuthorized is acted on; other codes are only logged.
        if (operationErrorCode == BrabeFenOperationException.OperationErrorCode.NotAuthorized) {
            // Clears the back stack and opens the keychain, leaving this screen.
            LunaIntents.INSTANCE.clearStackAndStartKeychainActivity(requireContext());
        }
    }

    @Override
    public void onDestroyView() {
        // Disposes the subscriptions tied to the view: repair prompt, force-unlock task, both
        // composites and the latch time read.
        BrabeFenUtils.safeUnsubscribe(tryingToConnectDisposable, forceUnlockDisposable, disposables, viewDisposables, logTimeDisposable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The keypad firmware fetch and every tracked dialog end with the fragment, not with the
        // view, so a dialog does not outlive its host.
        KtExtensionsKt.tryDispose(keypadFirmwareDisposable);
        for (Dialog dialog : shownDialogs) {
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        shownDialogs.clear();

        // Stops any latch countdown before the binding it draws on is cleared below.
        cancelLatchCountdown();
        BrabeFenUtils.safeUnsubscribe(latchTimeDisposable);

        binding = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no controller exists, or no authentication is pending, initSeamlessController runs;
        // it does nothing without a lock or when one is already built. A controller kept over
        // pause because authentication is pending is refreshed and given the lock again.
        if (isSeamlessIdle()) {
            initSeamlessController();
        } else {
            seamlessController.refreshStatus();
            seamlessController.updateWithChosenLock(lock);
        }
        // Registering here and unregistering in onPause keeps bus events to the resumed period.
        lunaBus.register(this);

        if (dualLockViewModel != null) {
            dualLockViewModel.getDualLockInformation();
        }

        if (firmwareUpdateViewModel != null) {
            firmwareUpdateViewModel.recheckFirmware();
        }

        checkAnnouncementAlertIfNeeded();
        // The prompt manager decides whether an in-app review may be asked for now.
        userPromptManager.requestShowInAppReview(requireActivity());
        // Shows the door sensor preparing notice once after pairing.
        showPreparingDoorSensorDialog();

        // Refreshes the policy only for locks with unlatch, since the latch time comes from it.
        if (unlatchEnabled) {
            lockPolicyViewModel.getLatestLockPolicy();
        }

        if (videoStreamEntranceViewModel != null) {
            videoStreamEntranceViewModel.getLockSubscriptionStatus();
        }
    }

    /**
     * Checks if there is no seamless controller or no authentication operation is pending
     */
    public final boolean isSeamlessIdle() {
        // True when there is no controller or no pending authentication. Unlike isSeamlessActive,
        // a null controller counts as idle here.
        return seamlessController == null || seamlessController.getPendingAuthenticationOperation() == null;
    }

    @Override
    public void onPause() {
        super.onPause();

        lunaBus.unregister(this);

        // Only metrics still valid record that the user navigated away.
        if (usageMetrics != null && usageMetrics.isValid()) {
            usageMetrics.userNavigatedAway();
        }

        // Disconnects and drops the controller unless an authentication is pending, so the next
        // resume can rebuild it.
        tearDownSeamless();

        // These per-resume flags let the firmware progress dialog, home/away prompt and battery
        // warning appear again after the next resume.
        firmwareProgressShown = false;
        nestStatusDialogShown = false;
        batteryPopupDismissed = false;

        cancelForceUnlockPopup();
    }

    @Override
    public void onStop() {
        // Repeats the teardown in case onPause left the controller in place; it does nothing when
        // there is no controller or authentication is pending.
        tearDownSeamless();

        super.onStop();

        JsonObject usage = null;
        // Releases the firmware wake lock so the screen can sleep after leaving the screen
        // mid-update.
        if (firmwareWakeLock != null) {
            firmwareWakeLock.release();
            firmwareWakeLock = null;
        }

        binding.lockmanFirmwareProgressLayout.setVisibility(View.GONE);

        if (usageMetrics != null && usageMetrics.isValid() && getActivity() != null) {
            // The screen state tells how the user left: with the screen off the exit is
            // "PhoneSlept", otherwise "KeychainOrLeftApp".
            String exitMethod = "PhoneSlept";
            boolean screenOn = BrabeFenUtils.isScreenOn(getActivity());
            if (screenOn) {
                exitMethod = "KeychainOrLeftApp";
            }
            usageMetrics.setExitMethod(exitMethod);
            usage = usageMetrics.getJson();
        }

        // The metrics JSON is submitted as background work and the metrics are invalidated, so
        // nothing is reported twice.
        if (usage != null) {
            WorkRequestSubmitter.submit(usage);
        }
        if (usageMetrics != null) {
            usageMetrics.invalidate();
        }
    }

    @Subscribe
    public void onTabExitEvent(HouseTabExitEvent event) {
        // Metrics arrive asynchronously from the usage metric view model, so a tab change before
        // that is only logged.
        if (usageMetrics == null) {
            log.error("Error - metrics are null!");
            return;
        }

        // Collect information on the other tabs for some analytics later on
        switch (event.getDestination()) {
            // Maps known destination fragment names to analytics exit methods; unknown names are
            // stored as they are.
            case "SettingsTabFragment":
                usageMetrics.setExitMethod("SettingsTab");
                break;

            case "ActivityFeedFragment":
                usageMetrics.setExitMethod("ActivityFeedTab");
                break;

            case "AccessControlFragment":
                usageMetrics.setExitMethod("MyAccessTab");
                break;

            case "GuestListFragment":
                usageMetrics.setExitMethod("GuestListTab");
                break;

            default:
                log.warn("We don't know about a mapping for {}", event.getDestination());
                usageMetrics.setExitMethod(event.getDestination());
                break;
        }
    }

    @Override
    public void onUpdateUIWithLock(boolean authorized, String nextAccessTime) {
        updateLockUi(authorized, nextAccessTime);
    }

    /**
     * Called by the controller with the user's access. It wires the circle, unlatch,
     * unlock-latched and light buttons from the lock's capabilities, shows the unauthorized dialog
     * or the next access time, and sets the animation finder for this lock type.
     */
    public final void updateLockUi(boolean authorized, String nextAccessTime) {
        log.debug("Updating the UI for lock {}", BrabeFenUtils.idLogHash(lock.getID()));
        // A new lock update allows one more BLE read of the latch pull time.
        latchTimeRequestNeeded = true;
        if (getActivity() != null && lock != null) {
            this.authorized = authorized;
            this.nextAccessTime = nextAccessTime;
            // Authorized users get the circle click back, which undoes the listener swap made by
            // showKeyExchangeDialog.
            if (authorized) {
                binding.lockmanLockButtonLottie.setOnClickListener(getLockClickListener());
            } else {
                binding.lockmanLockButtonLottie.setOnClickListener(null);
                if (usageMetrics != null) {
                    // An unauthorized view is recorded as the exit method and the metrics are
                    // invalidated.
                    recordExitMethod("NotAuthorized", true);
                }
                // Without a next access time the user can never operate the lock, so a dialog is
                // shown, at most one at a time.
                if (nextAccessTime == null) {
                    if (unauthorizedDialog == null || !unauthorizedDialog.isShowing()) {
                        shownDialogs.add(unauthorizedDialog = new MaterialDialog.Builder(getActivity())
                                .title(2132085624)
                                .content(2132085625)
                                .positiveText(2132085626)
                                .build());
                        unauthorizedDialog.show();
                    }
                } else {
                    log.debug("NextAccessTime text :");
                    // With a future access window the circle shows the unknown state and the text
                    // gives the next access time.
                    binding.lockmanLockButtonLottie.setLockStatus(LockStatus.UNKNOWN);
                    setStatusText(nextAccessTime);
                }
            }

            unlatchEnabled = lock.isUnlatchEnabled();
            // The controller gets the same unlatch flag that the fragment uses for its buttons.
            seamlessController.latchEnabled = unlatchEnabled;

            LockCapabilities capabilities = lock.getCapabilities();
            // Locks that cannot unlatch have both the unlatch and unlock-latched buttons hidden;
            // when they can, the unlock button is wired only if it is supported too.
            if (capabilities != null && LockCapabilitiesExtensionKt.supportsUnlockAndUnlatch(capabilities)) {
                binding.unlatchButton.setOnClickListener(getUnlatchClickListener());
                if (LockCapabilitiesExtensionKt.supportsUnlockLatchedButton(capabilities)) {
                    binding.euro2UnlockButton.setOnClickListener(getUnlockClickListener());
                }
            } else {
                binding.unlatchButton.setVisibility(View.INVISIBLE);
                binding.euro2UnlockButton.setVisibility(View.INVISIBLE);
            }

            // The light toggle is wired only for capable locks; displayLockStatus later shows it
            // only for owners connected by phone.
            if (capabilities != null && capabilities.getSupportsLightToggle()) {
                lightToggleSupported = true;
                seamlessController.supportsLightToggle = true;
                binding.lightToggleButtonLayout.setOnClickListener(getLightToggleClickListener());
            } else {
                binding.lightToggleButtonLayout.setVisibility(View.GONE);
            }

            // The animation finder depends on the capabilities and serial, so the circle uses
            // animations and state strings for this lock type.
            LockAndDoorStateAnimationFinder animationFinder = LockFragmentExtensionKt.getAnimationFinderBy(capabilities, lock.getSerial());
            binding.lockmanLockButtonLottie.setLockAndDoorStateAnimationFinder(animationFinder);

            if (singleLockSelected) {
                binding.lockmanLockNameTextview.setText(lock.getName());
            }

            // Update banners for a keypad or door sensor the lock does not have stay hidden.
            if (!lock.hasKeypad()) {
                binding.lockmanKeypadUpdateAvailableContainer.setVisibility(View.GONE);
            }

            if (!lock.hasDoorPositionSensor()) {
                binding.lockmanDoorPositionSensorUpdateAvailableContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entry point for every status change from the controller. It shows state dialogs (integration
     * mode, master code, handing, calibration), ends a pending action for local events, and either
     * fetches the latch time for an unlatch in progress or displays the state at once.
     */
    @Override
    public void onEvent(LockStatus lockStatus, DoorState doorState, boolean isRemoteEvent) {
        log.info("[Circle.state] {} onEvent isRemoteEvent:{} {}/{}", BrabeFenUtils.idLogHash(lock.getID()), isRemoteEvent, lockStatus, doorState);

        // The integration dialog is built once; after that the non-null field keeps it from
        // returning until onIntegrationModeResult clears it on failure.
        if (lockStatus == LockStatus.INTEGRATED_OTHER_SYSTEM && integrationModeDialog == null) {
            shownDialogs.add(
                    integrationModeDialog = new MaterialDialog.Builder(requireActivity())
                            .title(2132085205)
                            .content(2132085204)
                            .positiveText(2132082994)
                            .onPositive((dialog1, which) -> updateIntegrationMode(dialog1, which))
                            .build()
            );
            integrationModeDialog.show();
        }

        if (lockStatus == LockStatus.NO_MASTER_CODE) {
            showMasterCodeDialog();
        }

        if (lockStatus == LockStatus.NOT_HANDED) {
            showHandingDialog();
        }
        // Calibration is only offered for a local NEEDS_CALIBRATION report, on a lock that
        // requires calibration, and to its owner; remote reports and guests do not get the dialog.
        if (!isRemoteEvent && lockStatus == LockStatus.NEEDS_CALIBRATION && lock.requiresCalibration() && User.currentUser() != null && User.currentUser().isOwnerForLock(lock)) {
            if (calibrationDialog == null) {
                shownDialogs.add(
                        calibrationDialog = new MaterialDialog.Builder(requireActivity())
                                .content(2132085555)
                                .title(2132085557)
                                .positiveText(2132085556)
                                .negativeText(2132083656)
                                .stackingBehavior(StackingBehavior.ALWAYS)
                                .cancelable(false)
                                .onPositive((dialog, which) -> openCalibration(dialog, which))
                                .build());
            }
            if (!calibrationDialog.isShowing()) {
                calibrationDialog.show();
            }
        }

        // Only local events can complete the action this phone started, so remote ones leave
        // pendingLockAction alone.
        if (!isRemoteEvent) {
            handleLockActionResult(lockStatus);
        }
        // Resets the circle's start progress before a countdown may set it again.
        binding.lockmanLockButtonLottie.setStartProgress(0f);

        // For an unlatch in progress the latch pull time is fetched first, then onLatchTimeFetched
        // displays the state so the countdown uses the right length; lastEventTimeMillis marks
        // when this event arrived.
        if (isUnlatchPending(lockStatus, doorState) || isUnlatchingPending(lockStatus, doorState)) {
            lastEventTimeMillis = System.currentTimeMillis();
            resubscribeLatchTime(latchTime -> onLatchTimeFetched(lockStatus, doorState, latchTime));
        } else {
            displayLockStatus(lockStatus, doorState);
        }
    }

    @Override
    public void onDisplayText(String text) {
        setStatusText(text);
    }

    @Override
    public void onRemoteOperationFailed(LockStatus lockStatus, Lock lock) {
        // A failure reported after the activity started finishing is ignored.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // A jammed lock reported by the bridge goes through the same jam handling as a local jam.
        if (lockStatus == LockStatus.FAILED_BRIDGE_ERROR_LOCK_JAMMED) {
            handleLockJam();
        } else {
            // Other failures reset the circle to unknown; a precondition failure adds the device
            // updating dialog and a disconnected lock adds the calibration message.
            displayLockStatus(LockStatus.UNKNOWN, DoorState.UNKNOWN);
            setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.UNKNOWN, DoorState.UNKNOWN, getActivity()));

            if (lockStatus == LockStatus.FAILED_BRIDGE_PRECONDITION_FAILURE) {
                showDeviceUpdatingDialog();
            } else if (lockStatus == LockStatus.FAILED_BRIDGE_ERROR_LOCK_DISCONNECTED) {
                showCalibrationMessage();
            }
        }
    }

    @Override
    public void onBluetoothConnectionFailure(String connectionStatus, String failureReason) {
        // Only "SUCCESS_NO_ISSUES" and "FAILED" are handled; other statuses do nothing.
        switch (connectionStatus) {
            case "SUCCESS_NO_ISSUES":
                Lunabar.with(binding.coordinatorLayoutF).message(2132085494).duration(Snackbar.LENGTH_LONG).show();
                break;

            case "FAILED":
                // Failure reasons are only shown for locks with an open BLE connection.
                if (lock.hasOpenBLConnection()) {
                    if (failureReason == null) {
                        showCalibrationMessage();
                    } else {
                        // "MECH_POSITION" is a jammed lock; "VBAT_LOW" gets its own message; any
                        // other reason gets the calibration or generic message depending on
                        // whether calibration is required.
                        if (failureReason.equals("MECH_POSITION")) {
                            handleLockJam();
                            return;
                        }
                        int messageRes;
                        if (failureReason.equals("VBAT_LOW")) {
                            messageRes = 2132085492;
                        } else {
                            messageRes = lock.requiresCalibration() ? 2132085491 : 2132085493;
                        }
                        Lunabar.with(binding.coordinatorLayoutF).message(getString(messageRes, lock.getName())).duration(Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @UiThread
    public final void displayLockStatus(LockStatus status, DoorState doorState) {
        // Draws a status and door state on the circle and related controls, tracks the latch
        // countdown, and publishes the state to the house view model. It does nothing while the
        // activity finishes or the fragment is not resumed, so updates during pause are dropped.
        if (BrabeFenUtils.isActivityFinishing(getActivity()) || !isResumed()) {
            return;
        }

        // The master code and handing states have their own text and an unknown circle, and stop
        // here before the button and state tracking below.
        if (status == LockStatus.NO_MASTER_CODE) {
            binding.lockmanLockButtonLottie.setLockStatus(LockStatus.UNKNOWN);
            setStatusTextRes(2132085781);
            return;
        }

        if (status == LockStatus.NOT_HANDED) {
            binding.lockmanLockButtonLottie.setLockStatus(LockStatus.UNKNOWN);
            setStatusTextRes(2132085003);
            return;
        }

        // The unlatch button is shown only while UNLOCKED, so the user can only unlatch an
        // unlocked lock.
        if (unlatchEnabled && status == LockStatus.UNLOCKED) {
            binding.unlatchButton.setVisibility(View.VISIBLE);
        } else {
            binding.unlatchButton.setVisibility(View.INVISIBLE);
        }

        // Once unlatching starts or the lock is unlocked, the stored countdown start time is
        // cleared synchronously so an earlier unlatch does not shorten the next countdown.
        if (unlatchEnabled &&
                (status == LockStatus.UNLATCHING || status == LockStatus.UNLOCKED)) {
            logCountDownTimeManager.removeRx(lockId).blockingGet();
        }

        LockCapabilities capabilities = lock.getCapabilities();
        boolean unlockUnlatchedEnable = capabilities != null &&
                LockCapabilitiesExtensionKt.supportsUnlockLatchedButton(capabilities);

        // The unlock-latched button only makes sense while LOCKED, so it is hidden in all other
        // states.
        if (status == LockStatus.LOCKED && unlockUnlatchedEnable) {
            binding.euro2UnlockButton.setVisibility(View.VISIBLE);
        } else {
            binding.euro2UnlockButton.setVisibility(View.INVISIBLE);
        }

        // Unauthorized users keep the unknown circle and access time text no matter which state
        // arrives.
        if (!authorized) {
            binding.lockmanLockButtonLottie.setLockStatus(LockStatus.UNKNOWN);
            setStatusText(nextAccessTime);
            return;
        }

        // Kalahari locks ignore the locked/open and unlocked/closed combinations.
        if (DeviceType.KALAHARI.equals(DeviceType.Companion.fromSerialNumber(lock.getSerial())) &&
                ((status == LockStatus.LOCKED && doorState == DoorState.OPEN) ||
                        (status == LockStatus.UNLOCKED && doorState == DoorState.CLOSED))) {
            return;
        }
        // The controller decides from the status whether the phone is connected; without a
        // controller the lock counts as not connected.
        if (seamlessController != null && seamlessController.isLockConnectedToPhone(status)) {
            lockConnectedToPhone = true;
        } else {
            lockConnectedToPhone = false;
        }
        firmwareUpdateViewModel.updateLockConnectState(lockConnectedToPhone);

        // The light toggle is shown only to owners while the phone is connected and the lock
        // supports it.
        if (lock.getOwners().contains(User.currentUser()) && lockConnectedToPhone && lightToggleSupported) {
            binding.lightToggleButtonLayout.setVisibility(View.VISIBLE);
        } else {
            binding.lightToggleButtonLayout.setVisibility(View.GONE);
        }
        // The previous values are kept for comparison and the fields are cleared; they are only
        // assigned again near the end.
        LockStatus previousStatus = lockStatus;
        DoorState previousDoorState = this.doorState;

        lockStatus = null;
        this.doorState = null;

        log.info("[Circle.state] {} Displaying state {}/{}", BrabeFenUtils.idLogHash(lock.getID()), status, doorState);

        // The circle view may already be gone, in which case nothing is drawn.
        if (null == binding.lockmanLockButtonLottie) {
            log.debug("Cannot display lock status because lockImageView has been de-allocated");
            return;
        }
        boolean stateChanged = false;

        // The door animation only changes when the door state differs from the last drawn one.
        if (doorState != previousDoorState) {
            binding.lockmanLockButtonLottie.setDoorState(doorState);
            stateChanged = true;
        }

        if (null != usageMetrics) {
            usageMetrics.gotStatus(status);
        }

        // DeviceType.SAHARA locks are handled by door state: every known door state redraws,
        // whereas other locks redraw only when the status changes.
        boolean isSahara = DeviceType.SAHARA.equals(DeviceType.Companion.fromSerialNumber(lock.getSerial()));

        if (isSahara && doorState != DoorState.UNKNOWN) {
            // While a DeviceType.SAHARA operation is running the circle is disabled and shows
            // movement guessed from the door: open or ajar means LOCKING, closed means UNLOCKING.
            if (!binding.lockmanLockButtonLottie.isEnabled()) {
                switch (doorState) {
                    case OPEN:
                    case AJAR:
                        binding.lockmanLockButtonLottie.setLockStatus(LockStatus.LOCKING);
                        break;
                    case CLOSED:
                        binding.lockmanLockButtonLottie.setLockStatus(LockStatus.UNLOCKING);
                        break;
                    default:
                        log.warn("[Circle.state] {} Unhandled state {}/{}", BrabeFenUtils.idLogHash(lock.getID()), status, doorState);
                        break;
                }
            } else {
                binding.lockmanLockButtonLottie.setLockStatus(status);
            }
            stateChanged = true;
        } else if (status != previousStatus) {
            binding.lockmanLockButtonLottie.setLockStatus(status);
            // A status from which the user may act re-enables the circle that operateLock
            // disabled.
            if (BrabeFenUtilsKt.lockCircleClickable(status)) {
                binding.lockmanLockButtonLottie.setEnabled(true);
            }
            stateChanged = true;
        }

        if (stateChanged) {
            // For a DeviceType.SAHARA lock still mid-operation, a single five-second timer shows
            // the movement text; when it ends it re-enables the circle and shows the pending
            // locked or unlocked state from the door state the button then holds.
            if (isSahara && !binding.lockmanLockButtonLottie.isEnabled() &&
                    doorState != DoorState.UNKNOWN) {
                if (latchCountDownTimer == null) {
                    latchCountDownTimer = new CountDownTimer(5000, 5000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            switch (doorState) {
                                case OPEN:
                                case AJAR:
                                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.LOCKING, doorState, requireContext()));
                                    break;
                                case CLOSED:
                                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.UNLOCKING, doorState, requireContext()));
                                    break;
                                default:
                                    log.warn("[Circle.state] {} Unhandled state onTick {}/{}", BrabeFenUtils.idLogHash(lock.getID()), status, doorState);
                                    break;
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Cleared first so a later status can start a new timer.
                            latchCountDownTimer = null;
                            binding.lockmanLockButtonLottie.setEnabled(true);
                            // Reads the door state from the button at the end rather than the one
                            // captured at the start, so a door that moved during the five seconds
                            // is used.
                            switch (binding.lockmanLockButtonLottie.getDoorState()) {
                                case OPEN:
                                case AJAR:
                                    binding.lockmanLockButtonLottie.setLockStatus(LockStatus.PENDING_LOCKED);
                                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.PENDING_LOCKED, binding.lockmanLockButtonLottie.getDoorState(), requireContext()));
                                    break;
                                case CLOSED:
                                    binding.lockmanLockButtonLottie.setLockStatus(LockStatus.PENDING_UNLOCKED);
                                    setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.PENDING_UNLOCKED, binding.lockmanLockButtonLottie.getDoorState(), requireContext()));
                                    break;
                                default:
                                    log.warn("[Circle.state] {} Unhandled state onFinish {}/{}", BrabeFenUtils.idLogHash(lock.getID()), status, doorState);
                                    break;
                            }
                        }
                    }.start();
                }
            } else if (isUnlatchPending(status, doorState)) {
                if (latchCountDownTimer == null) {
                    final long latchTimeMilliSecond = binding.lockmanLockButtonLottie.getLatchPullTime() * 1000L;
                    logTimeDisposable = logCountDownTimeManager.getLogTimeRx(lockId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            timeStampMillis -> onLatchTimeReceived(latchTimeMilliSecond, timeStampMillis),
                            error -> logLatchTimeError(error));
                }
            } else {
                // Any other state stops a running countdown and shows the plain state text.
                cancelLatchCountdown();
                setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(status, doorState, requireContext()));
            }
        }

        // The fields are restored here, so the next call compares against this state.
        lockStatus = status;
        this.doorState = doorState;

        // CANCELED and IDLE_BLUETOOTH_ENABLE are not published to the house view model.
        if (status != LockStatus.CANCELED && status != LockStatus.IDLE_BLUETOOTH_ENABLE) {
            houseViewModel.setCurrentLockData(lock.getID(), status);
            houseViewModel.setCurrentDoorState(lock.getID(), doorState);
        }

        // Once the lock leaves UNLOCKED, a warn-before-lock dialog still showing no longer applies
        // and is dismissed.
        if (shouldWarnBeforeLocking() && status != LockStatus.UNLOCKED) {
            if (warnBeforeLockDialog != null && warnBeforeLockDialog.isShowing()) {
                warnBeforeLockDialog.dismiss();
            }
        }
    }

    /**
     * Works out how much of the latch countdown remains. With a 5000 ms pull time and a start
     * stored 2000 ms ago, startMillis is 3000; if the stored start is older than the pull time,
     * now is stored and the full 5000 is used. With the last event 500 ms ago, leftMillis is 2500,
     * so the circle starts at (5000 − 2500) / 5000 = 0.5 and a one-second timer runs for 2500 ms.
     */
    public final void onLatchTimeReceived(long latchTimeMilliSecond, Long timeStampMillis) throws Exception {
        long startMillis = latchTimeMilliSecond - (System.currentTimeMillis() - timeStampMillis);
        // A negative value means the stored start belongs to an earlier unlatch, so a fresh start
        // time is saved synchronously.
        if (startMillis < 0) {
            logCountDownTimeManager.setLogTimeRx(lockId, System.currentTimeMillis()).blockingGet();
            startMillis = latchTimeMilliSecond;
        }
        final long leftMillis = startMillis - (System.currentTimeMillis() - lastEventTimeMillis);
        // Nothing left means the unlatch is over: the stored start is removed so the next unlatch
        // starts fresh.
        if (leftMillis > 0) {
            binding.lockmanLockButtonLottie.setStartProgress(1f * (latchTimeMilliSecond - leftMillis) / latchTimeMilliSecond);
            latchCountDownTimer = new LatchCountDownTimer(LockFragment.this,
                    leftMillis, 1000);
            latchCountDownTimer.start();
        } else {
            logCountDownTimeManager.removeRx(lockId).blockingGet();
            log.info("Unlatch has already finished");
        }
    }

    /**
     * Observer given to resubscribeLatchTime. It stores the pull time on the button and in
     * LatchAnimationTimers for this lock, then shows the state that was waiting for it.
     */
    public final void onLatchTimeFetched(LockStatus lockStatus, DoorState doorState, Integer latchTimeSeconds) {

        binding.lockmanLockButtonLottie.setLatchPullTime(latchTimeSeconds);
        LatchAnimationTimers.Companion.setLatchTime(lockId, latchTimeSeconds);

        displayLockStatus(lockStatus, doorState);
    }

    /**
     * Metrics arrive from the usage metric view model after the lock is known; the controller is
     * given them as well when it exists.
     */
    public final void onUsageMetricsReady(LockUsageMetrics lockUsageMetrics) {
        usageMetrics = lockUsageMetrics;
        if (seamlessController != null) {
            seamlessController.setUsageMetrics(lockUsageMetrics);
        }
    }

    /**
     * Handles firmware update progress for this lock. When done it hides the progress, releases
     * the wake lock and shows the result. While running it either redirects to the mandatory
     * update screen or shows progress and keeps the screen on.
     */
    @Subscribe
    public void onFirmwareUpdateEvent(FirmwareUpdateEvent event) {

        if (lock == null) {
            return;
        }

        // Any firmware event cancels the force-unlock popup, even before checking that the event
        // is for this lock.
        cancelForceUnlockPopup();

        if (!event.lockId.equalsIgnoreCase(lock.getID()) || BrabeFenUtils.isFragmentDetached(this)) {
            // This event doesn't apply to us.
            return;
        }

        if (event.progressEvent.isDone()) {

            // The updating dialog is dismissed when the update is done; its dismiss listener
            // clears the field.
            if (null != firmwareUpdatingDialog) {
                firmwareUpdatingDialog.dismiss();
            }

            // Without the progress layout the rest is skipped, including the wake lock release and
            // the result dialog.
            if (null == binding.lockmanFirmwareProgressLayout) {
                return;
            }
            binding.lockmanFirmwareProgressLayout.setVisibility(View.GONE);
            if (firmwareWakeLock != null) {
                log.debug("Releasing wake lock for firmware update");
                firmwareWakeLock.release();
                firmwareWakeLock = null;
            }

            switch (event.result) {
                case Success:
                    log.info("Showing the firmware update success dialog");
                    shownDialogs.add(
                            new MaterialDialog.Builder(getActivity())
                                    .title(2132082702)
                                    .content(getString(2132082701))
                                    .positiveText(2132082700)
                                    .show());
                    break;

                case Failed:
                    log.info("Showing the firmware update failed dialog");
                    shownDialogs.add(
                            new MaterialDialog.Builder(getActivity())
                                    .title(2132082698)
                                    .content(2132082697)
                                    .positiveText(2132082696)
                                    .show());
                    break;

                case NoUpdateNeeded:
                    break;

                case NotFinished:
                    log.warn("Inside onFirmwareUpdateEvent, FirmwareUpdateEvent.isDone() = true BUT " +
                            "result = NotFinished. Something is fishy. Perhaps we forgot to set the " +
                            "result? Or maybe the progress.Calculator is malfunctioning");
                    break;

                default:
                    log.error("LockManagerFragment doesn't know how to handle firmware update result '{}'",
                            event.result);
                    break;
            }
        } else {

            // When OTA is enforced and this lock's update is mandatory, background update events
            // are cancelled and the full update screen opens instead of the progress bar.
            if (AppFeaturesModel.enforceOTA() &&
                    Prefs.isFirmwareUpdateMandatory(this.lock.getID())) {

                BackgroundSyncTask.cancelUpdatesEvent();

                Intent lockUpdateIntent = LockUpdateActivity.createIntent(getActivity(), this.lock.getID());
                startActivity(lockUpdateIntent);

                return;
            }

            // The explaining dialog appears once per resume while progress events keep coming.
            if (!firmwareProgressShown) {
                showFirmwareUpdatingDialog();
                firmwareProgressShown = true;
            }

            binding.lockmanFirmwareProgressLayout.setVisibility(View.VISIBLE);

            // Progress is a fraction scaled to a whole percent and rounded down: 0.456 becomes 45.
            int percentProgress = (int) Math.floor(event.progressEvent.getProgress() * 100f);
            log.info("Setting firmware update progress bar to {}%", percentProgress);
            binding.lockmanFirmwareProgressBar.setMax(100);
            binding.lockmanFirmwareProgressBar.setProgress(percentProgress);
            binding.lockmanFirmwareProgressText.setText(2132082699);

            PowerManager powerManager =
                    (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            // Keep the screen on while the firmware update is running
            if (firmwareWakeLock == null) {
                // A full wake lock keeps the screen on without a timeout; it is released when the
                // update reports done or in onStop.
                log.debug("Acquiring wake lock for firmware update");
                firmwareWakeLock =
                        powerManager.newWakeLock(
                                PowerManager.FULL_WAKE_LOCK,
                                "BrabeFen Firmware Update");
                firmwareWakeLock.acquire();
            }
        }
    }

    @Override
    public void onTransportTypeChange(boolean isUsingBridge) {
        // Owners of locks with remote connect get the indicator. In Seamless mode it shows the
        // live transport: disconnected while connecting or fetching status, otherwise bridge or
        // bluetooth. In manual mode it shows the chosen bridge or bluetooth setting.
        if (lock.hasRemoteConnect() && User.currentUser().owns(lock)) {

            binding.lockmanWifiIndicator.setVisibility(View.VISIBLE);

            if (seamlessController.getMode() == SeamlessController.OperationMode.Seamless) {
                if (lockStatus == LockStatus.CONNECTING || lockStatus == LockStatus.FETCHING_STATUS) {
                    log.info("[Circle.seamless] {} disconnected", BrabeFenUtils.idLogHash(lock.getID()));
                    binding.lockmanWifiIndicator.setImageResource(2131231343);
                } else if (isUsingBridge) {
                    log.info("[Circle.seamless] {} bridge_connected", BrabeFenUtils.idLogHash(lock.getID()));
                    binding.lockmanWifiIndicator.setImageResource(2131231342);
                } else {
                    log.info("[Circle.seamless] {} bluetooth_connected", BrabeFenUtils.idLogHash(lock.getID()));
                    binding.lockmanWifiIndicator.setImageResource(2131231341);
                }
            } else if (useBridgeMode) {
                binding.lockmanWifiIndicator.setImageResource(2131231293);
            } else {
                binding.lockmanWifiIndicator.setImageResource(2131231292);
            }

        } else {
            // Everyone else gets the indicator only if eligible for connect.
            updateWifiIndicator();
        }
    }

    /**
     * Checks the announcement alert when it should be shown.
     */
    private void checkAnnouncementAlertIfNeeded() {
        if (shouldShowAnnouncement()) {
            announcementAlertViewModel.checkAnnouncementAlert();
        }
    }

    // The announcement alert is currently never shown.
    private boolean shouldShowAnnouncement() {
        return false;
    }

    //**************************
    //***** Seamless Events ****
    //**************************
    @Override
    @SuppressLint({"CheckResult", "AutoDispose"})
    public void onCheckNestStatus(LockAction lockAction) {
        // Offers to change the house's home/away status when it conflicts with the action: locking
        // while home or unlocking while away. Only owners who are the house's defined owner of a
        // house with that feature are asked, at most once per resume.
        if (!nestStatusDialogShown && User.currentUser().owns(lock)) {
            final House house = User.currentUser().getHouse(lock.getHouseID());
            if (house != null && house.hasNestEnabled() && User.currentUser().isDefinedOwnerOf(house)) {
                // The status is fetched asynchronously and handled on the main thread; fetch
                // errors are only logged.
                houseRepository.homeAwayStatus(house).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(nestStatus -> handleNestStatus(lockAction, house, nestStatus),
                                error -> logNestFetchError(error));
            }
        }
    }

    @Override
    public void onPerformLockOperation(LockAction lockAction, boolean isRepeat) {
    }

    /**
     * Sends the circle's toggle command. The circle is disabled until a clickable status comes
     * back, the action the controller chose is recorded for jam and result handling, and the lock
     * becomes the favourite lock.
     */
    private void operateLock() {
        lockButtonPressed = false;
        binding.lockmanLockButtonLottie.setEnabled(false);
        log.info("[Circle.state] {} User clicked circle. Current displayed status {}", BrabeFenUtils.idLogHash(lock.getID()), lockStatus);
        seamlessController.operateLock();
        // The controller decides which action the toggle means; keeping it lets handleLockJam and
        // handleLockActionResult know what was attempted.
        pendingLockAction = seamlessController.getLastLockAction();

        LockStatus lockStatus = seamlessController.getCurrentStatus().first;

        // The vibration only confirms a tap from a settled state; other states are logged as
        // ignored, although the command was already passed to the controller.
        if (lockStatus == LockStatus.LOCKED || lockStatus == LockStatus.UNLOCKED
                || lockStatus == LockStatus.UNLATCHED || lockStatus == LockStatus.SECURE) {
            vibrateFeedback();
        } else {
            log.warn("User attempted to operate lock in state {}. Ignoring this request", lock.getLockStatus());
        }

        if (getActivity() != null) {
            StartAux.setFavoriteLockId(getActivity(), lock.getID());
        }
    }

    @Override
    public void onManageBatteryNotification() {
        // Video locks warn only their owners and use the multi-state battery popup; other locks
        // use the low battery banner.
        if (lock.isSupportsVideoStream()) {
            if (lock.hasOwner(User.currentUser())) {
                checkBatteryWarning();
            }
        } else {
            checkLowBattery();
        }
    }

    @Override
    public void onCheckPendingKeypad() {
        checkKeypadUpdate(lock);
    }

    @Override
    public void onCheckPendingDoorPositionSensor() {
        checkDoorSensorUpdate(lock);
    }

    @Override
    @SuppressLint({"CheckResult", "AutoDispose"})
    public void onSaveDeviceLocation(Lock lock, Boolean arrived) {

        // Stores the lock's location for auto unlock. On arrival with auto unlock on, the previous
        // action becomes "cameHome" and pending lock operations are cancelled by broadcast.
        // Without auto unlock the phone's current location is saved as the lock's position.
        DeviceLocation deviceLocation = DeviceLocation.ofDevice(lock.getID());
        if (deviceLocation == null) {
            log.debug("Saving location of {} for the first time.", BrabeFenUtils.idLogHash(lock.getID()));
            deviceLocation = new DeviceLocation(lock);
        }

        if (arrived && deviceLocation.hasAutoUnlockEnabled()) {
            // The user has arrived home, so the previous action is "cameHome"
            deviceLocation.setPreviousAction("cameHome");

            // Cancel pending lock operations
            if (getActivity() != null) {
                // The broadcast is limited to this app's package.
                Intent cancelIntent = new Intent("com.brabefen.luna.LockOperation.Cancel");
                cancelIntent.setPackage(requireContext().getPackageName());
                getActivity().sendBroadcast(cancelIntent);
            }
        }

        // Saved before the location prompt and the async location lookup, so the arrival state is
        // kept even if the lookup fails.
        deviceLocation.save();
        promptLocationSettings(deviceLocation);
        // Location is only captured for locks without auto unlock; the lookup result is saved into
        // the same DeviceLocation in saveLockLocation.
        if (!deviceLocation.hasAutoUnlockEnabled() && getContext() != null) {
            final DeviceLocation savedLocation = deviceLocation;
            RxLocationManager.getInstance()
                    .getCurrentLocation(getContext(), 101)
                    .subscribe(location -> saveLockLocation(lock, savedLocation, location),
                            error -> logLocationError(lock, error));
        }
    }

    /**
     * False when capabilities are not loaded yet.
     */
    public final Boolean shouldWarnBeforeLocking() {
        LockCapabilities capabilities = lock.getCapabilities();
        return ((capabilities != null) && capabilities.getWarnBeforeLocking());
    }

    /**
     * True only for capable locks whose controller reports UNLOCKED; requires a controller to
     * exist.
     */
    public final Boolean requiresManualLock() {
        LockCapabilities capabilities = lock.getCapabilities();
        LockStatus status = seamlessController.getCurrentStatus().first;

        return ((capabilities != null) && capabilities.getRequiresManualLock() && status == LockStatus.UNLOCKED);
    }

    @Override
    public void onAuthenticationFailed(@NonNull BrabeFenOperationException.OperationErrorCode operationErrorCode) {
        log.info("onAuthenticationFailed: {}", operationErrorCode);
        // Posted rather than set, so it works from any thread; the observer in onViewCreated
        // reacts on the main thread.
        operationErrorLiveData.postValue(operationErrorCode);
    }

    @Override
    public void onBluetoothOperationSuccess(Lock lock) {

        // Analytics update.
        Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.LOCK, lock);

        loadDeviceResources(lock);
    }

    @Override
    public void onBridgeOperationSuccess(Bridge bridge) {

        // Analytics update.
        Prefs.incrementSuccessfulDeviceOperations(AAEDeviceType.BRIDGE, null);

        loadDeviceResources(bridge);
    }

    /**
     * Loads the device's resources after a successful operation so handleDeviceResource can decide
     * on a prompt. The resource view model is created on first use; each call adds a new observer
     * owned by the fragment's lifecycle.
     */
    public final void loadDeviceResources(AAEDevice device) {

        if (!isAdded()) {

            log.error("Fragment is not attached to its activity");
            return;
        }

        // Create a view model to access the deviceResources endpoint.
        if (null == deviceResourceViewModel) {
            deviceResourceViewModel = new ViewModelProvider(
                    getViewModelStore(),
                    getDefaultViewModelProviderFactory(),
                    HiltViewModelExtensions.withCreationCallback(
                            getDefaultViewModelCreationExtras(), (DeviceResourceViewModelFactory factory) -> createDeviceResourceViewModel(factory))
            ).get(DeviceResourceViewModel.class);
        }

        deviceResourceViewModel.getResourceByUDIDorSerialNumber(null, device.getSerial())
                .observe(this, value -> handleDeviceResource(device, value));
    }

    public final void handleDeviceResource(AAEDevice device, ViewModelResult value) {

        // Only a successful result with a distributor leads to a prompt; failures are logged.
        if (value instanceof ViewModelResult.Success) {

            DeviceResourcesResponse resources = (DeviceResourcesResponse) ((ViewModelResult.Success) value).getValue();

            if (null != resources && null != resources.getDistributor()) {

                switch (device.getDeviceType()) {

                    case LOCK:

                        // A LOCK device type that is not a Lock object gets no prompt.
                        if (device instanceof Lock) {

                            userPromptManager.onLockOperationSuccess(getActivity(), (Lock) device, resources.getDistributor());
                        } else {

                            log.info("Device is not a lock");
                        }
                        break;

                    case BRIDGE:

                        userPromptManager.onBridgeOperationSuccess(getActivity(), resources.getDistributor());
                        break;

                    default:

                        log.info("DeviceType is {}", device.getDeviceType());
                        break;
                }
            }
        } else if (value instanceof ViewModelResult.Failure) {

            log.error(((ViewModelResult.Failure) value).getError().getMessage());
        }
    }

    // ************************
    // *** Other Functions ***
    // ************************

    /**
     * Picks the dialog to show for a jammed lock, based on the host hardware and the pending action.
     */
    public final void handleLockJam() {
        // Chooses the jam dialog from the host hardware and pending action. Decoupled cylinder
        // with flip-up handle: a LOCK attempt first asks about the handle, later attempts offer
        // calibration. Flip-up handle alone on LOCK: handle dialog, then calibration. Decoupled
        // cylinder alone: announce then calibration. Anything else: calibration. The circle then
        // shows the jammed state.
        LockCapabilities capabilities = lock.getCapabilities();
        if (capabilities != null && capabilities.getHostHardwareLockInfo() != null) {
            HostHardwareLockInfo hostHardwareLockInfo = capabilities.getHostHardwareLockInfo();
            boolean isDecoupledCylinder = hostHardwareLockInfo.getDecoupledCylinder();
            boolean isFlipupHandle = hostHardwareLockInfo.getFlipupHandle();
            if (isFlipupHandle && isDecoupledCylinder) {
                if (pendingLockAction == LockAction.LOCK) {
                    if (flipupLockJam) {
                        showAnnounceOrCalibrate();
                    } else {
                        showFlipupJamDialog();
                    }
                } else {
                    showAnnounceOrCalibrate();
                }
            } else if (isFlipupHandle && pendingLockAction == LockAction.LOCK) {
                showFlipupOrCalibrate();
            } else if (isDecoupledCylinder) {
                showAnnounceOrCalibrate();
            } else {
                showCalibrationDialog();
            }
        } else {
            showCalibrationDialog();
        }
        // The jammed state is drawn even though displayLockStatus skips it when the fragment is
        // not resumed; the text is set directly afterwards.
        displayLockStatus(LockStatus.FAILED_ERROR_LOCK_JAMMED, DoorState.UNKNOWN);
        setStatusText(binding.lockmanLockButtonLottie.getLockAndDoorStateAnimationFinder().getStateString(LockStatus.FAILED_ERROR_LOCK_JAMMED, DoorState.UNKNOWN, getActivity()));
    }

    @MainThread
    public final void cancelLatchCountdown() {
        if (latchCountDownTimer != null) {
            latchCountDownTimer.cancel();
            latchCountDownTimer = null;
            binding.lockmanLockButtonLottie.setStartProgress(0);
        }
    }

    /**
     * Asks the user whether to force an unlock.
     */
    public class ForceOperationTask implements Runnable {

        /**
         * Builds the force-unlock dialog, naming the lock or door as buildLockDisplayName decides.
         * Positive sends UNLOCK, neutral opens support, negative only closes it.
         */
        public final void showForceOperationDialog() {

            // The task runs after a delay, so the fragment may be gone by then.
            if (BrabeFenUtils.isFragmentDetached(LockFragment.this)) {
                return;
            }

            log.debug("showing the Force Operation UX");

            MaterialDialog.Builder forceUnlockDialogBuilder = new MaterialDialog.Builder(requireActivity())
                    .title(getString(2132086153, buildLockDisplayName(), lock.getName()))
                    .content(getString(2132085240, buildLockDisplayName()))
                    .positiveText(buildLockDisplayName())
                    .neutralText(2132083834)
                    .negativeText(2132084430)
                    .showListener(dialog -> onForceUnlockShown(dialog))
                    .onPositive((dialog, which) -> onForceUnlockConfirmed(dialog, which))
                    .onNeutral((dialog, which) -> onForceUnlockSupport(dialog, which));

            forceUnlockDialogBuilder.show();
        }

        /**
         * Keeps the dialog so cancelForceUnlockPopup can close it, and records that the popup was
         * shown.
         */
        public final void onForceUnlockShown(DialogInterface dialog) {

            forceUnlockDialog = dialog;

            if (usageMetrics != null) {
                usageMetrics.setShownForceUnlockPopup();
            }
        }

        /**
         * Records the user's choice as UNLOCK, not automatic, then asks the controller for the
         * UNLOCK state.
         */
        public final void onForceUnlockConfirmed(MaterialDialog dialog, DialogAction which) {
            if (usageMetrics != null) {
                usageMetrics.setForceUnlockPopupUserAction(LockAction.UNLOCK, false);
            }
            seamlessController.operateLockByState(LockAction.UNLOCK);
        }

        public final void onForceUnlockSupport(MaterialDialog dialog, DialogAction which) {
            startActivity(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT_CONTACT));
        }

        @Override
        public void run() {
            // scheduleDirect runs this on an io thread, so the dialog is built on the UI thread.
            BrabeFenUtils.runOnUiThread(getActivity(), () -> showForceOperationDialog());
        }
    }

    /**
     * Shows a message about the calibration state of the lock
     */
    public final void showCalibrationMessage() {
        // The message depends on whether the lock requires calibration; both include the lock
        // name.
        if (lock.requiresCalibration()) {
            Lunabar.with(binding.coordinatorLayoutF).message(getString(2132085491, lock.getName())).duration(Snackbar.LENGTH_LONG).show();
        } else {
            Lunabar.with(binding.coordinatorLayoutF).message(getString(2132085493, lock.getName())).duration(Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Picks a prompt from the fetched status: "home" with LOCK suggests one status and "away" or
     * "auto away" with UNLOCK the other. Other combinations show nothing. Accepting calls
     * updateNestStatus with the suggested status.
     */
    public final void handleNestStatus(LockAction lockAction, final House house, String nestStatus) throws Exception {
        String message = null;
        String newNestStatus = null;

        if (nestStatus.equals("home") && lockAction == LockAction.LOCK) {
            log.info(getString(2132086490));
            message = getString(2132086502);
            newNestStatus = getString(2132083353);
        } else if ((nestStatus.equals("away") || nestStatus.equals("auto away")) && lockAction == LockAction.UNLOCK) {
            log.info(getString(2132086491));
            message = getString(2132086503);
            newNestStatus = getString(2132085025);
        }

        if (message != null) {
            // The once-per-resume flag is set even when the dialog cannot be shown because the
            // activity is gone.
            nestStatusDialogShown = true;
            FragmentActivity activity = getActivity();
            if (activity != null && isAdded()) {
                final String nextStatus = newNestStatus;
                shownDialogs.add(
                        new MaterialDialog.Builder(activity)
                                .title(2132087705)
                                .content(message)
                                .positiveText(2132088203)
                                .negativeText(2132084425)
                                .onPositive((dialog, which) -> updateNestStatus(nextStatus, house, dialog, which))
                                .show());
            }
        }
    }

    public final void updateNestStatus(String homeStatus, final House house, MaterialDialog dialog, DialogAction which) {
        if (isAdded()) {
            log.debug("User decided to update their Nest Status. Setting status to {}", homeStatus);
            // Writes the new status on the io scheduler and confirms with a snackbar on the main
            // thread; errors are only logged.
            houseRepository.setHomeAwayStatus(house, homeStatus)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(success -> onNestStatusUpdated(homeStatus, success),
                            error -> logNestStatusError(error));
        }
    }

    public final void onNestStatusUpdated(String homeStatus, Boolean success) throws Exception {
        if (isAdded()) {
            log.debug("Updated Nest Status");
            Lunabar.with(binding.coordinatorLayoutF).message(getString(2132087706, homeStatus)).show();
        }
    }

    /**
     * Schedules the force-unlock popup after FORCE_UNLOCK_DELAY_MILLIS (5000 ms) when the status
     * is CONNECTED, none is pending and no firmware update holds the wake lock. Any other status
     * while one is pending cancels it.
     */
    public final void scheduleForceUnlockCheck(LockStatus status) {

        // Pending means a task exists that has not been disposed.
        boolean forceOperationScheduled = null != forceUnlockDisposable && !forceUnlockDisposable.isDisposed();

        if (status == LockStatus.CONNECTED && (!forceOperationScheduled) && (firmwareWakeLock == null)) {
            forceUnlockDisposable = Schedulers.io().scheduleDirect(new ForceOperationTask(), FORCE_UNLOCK_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } else if (forceOperationScheduled) {
            // cancel the force unlock popup
            cancelForceUnlockPopup();
        }
    }

    /**
     * Closes a visible popup, recording it as dismissed automatically, and cancels a pending task.
     * Safe to call when neither exists.
     */
    public final void cancelForceUnlockPopup() {
        if (forceUnlockDialog != null) {
            if (usageMetrics != null) {
                usageMetrics.setForceUnlockPopupUserAction(null, true);
            }
            forceUnlockDialog.dismiss();
            forceUnlockDialog = null;
        }
        BrabeFenUtils.safeUnsubscribe(forceUnlockDisposable);
        forceUnlockDisposable = null;
    }

    @Override
    public void scheduleForceUnlockPopup(boolean show, LockStatus status) {
        if (show) {
            scheduleForceUnlockCheck(status);
        } else {
            cancelForceUnlockPopup();
        }
    }

    @Override
    public void showAuthenticationRequiredPrompt(AuthenticationOperation authenticationOperation) {
        if (getActivity() != null) {
            BrabeFenUtils.showAuthenticationUnavailablePrompt(getActivity(), authenticationOperation, null);
            // The circle is re-enabled so the user can try again after the prompt.
            binding.lockmanLockButtonLottie.setEnabled(true);
        }
    }

    /**
     * Shows the key exchange dialog; tapping the lock button shows it again.
     */
    @Override
    public void showKeyExchangeDialog() {
        // The circle's tap now reopens this dialog instead of operating; updateLockUi puts the
        // normal listener back when the user is authorized.
        binding.lockmanLockButtonLottie.setOnClickListener(view -> onKeyExchangeClick(view));
        // Owners can go to the lost key flow or the help page; others only get the help page.
        if (User.currentUser().isOwnerForLock(lock)) {
            shownDialogs.add(
                    new MaterialDialog.Builder(getActivity())
                            .title(2132085888)
                            .content(2132085903)
                            .positiveText(2132084895)
                            .negativeText(2132085914)
                            .neutralText(2132084425)
                            .cancelable(false)
                            .onPositive((dialog, which) -> openUnityLostKey(dialog, which))
                            .onNegative((dialog, which) -> openModuleNeedsKeyPage(dialog, which))
                            .show());
        } else {
            shownDialogs.add(
                    new MaterialDialog.Builder(getActivity())
                            .title(2132085888)
                            .content(2132085902)
                            .cancelable(false)
                            .positiveText(2132082994)
                            .negativeText(2132085914)
                            .onNegative((dialog, which) -> openModuleNeedsKeyGuestPage(dialog, which))
                            .show());
        }
    }

    /**
     * Opens the unity lost key screen, for owners.
     */
    public final void openUnityLostKey(MaterialDialog dialog, DialogAction which) {
        startActivity(UnityLostKeyActivity.createIntent(getActivity(), lock));
    }

    /**
     * Opening lock module needs key url, when owner.
     */
    public final void openModuleNeedsKeyPage(MaterialDialog dialog, DialogAction which) {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.MODULE_NEEDS_KEY));
    }

    /**
     * Opening lock module needs key url, when guest.
     */
    public final void openModuleNeedsKeyGuestPage(MaterialDialog dialog, DialogAction which) {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.MODULE_NEEDS_KEY));
    }

    /**
     * Prompts are ignored while the fragment is not resumed; otherwise true starts the repair
     * dialogs and false closes them.
     */
    @Override
    public void showRepairFlow(boolean showPrompt) {
        // Avoid doing anything if we are not visible.
        if (!isResumed()) {
            return;
        }
        if (showPrompt) {
            showRepairFlowPrompt();
        } else {
            cancelRepairFlowPrompt();
        }
    }

    /**
     * Closes the repair prompt chain if it is open and records that it was closed because the
     * connection recovered.
     */
    public final void cancelRepairFlowPrompt() {
        if (tryingToConnectDisposable != null) {
            BrabeFenUtils.safeUnsubscribe(tryingToConnectDisposable);
            tryingToConnectDisposable = null;
            if (usageMetrics != null) {
                usageMetrics.setShownBleDialog("longLockPopUpDismissedByStatusSuccess");
            }
        }
    }

    @Override
    public void onUnitySettings(UnitySettings unitySettings) {
        log.debug("On Unity Settings {}", unitySettings);
        this.unitySettings = unitySettings;
        if (lightToggleSupported) {
            if (unitySettings != null) {
                if (unitySettings.isLightOn()) {
                    binding.lightToggleButtonLayout.setLightStatus(LightStatus.ON);
                } else {
                    binding.lightToggleButtonLayout.setLightStatus(LightStatus.OFF);
                }
            } else {
                binding.lightToggleButtonLayout.setLightStatus(LightStatus.UNKNOWN);
            }
        }
    }

    @Override
    public void startAuthenticationIntent(Intent intent) {
        // The result comes back in onActivityResult under AUTHENTICATION_REQUEST.
        startActivityForResult(intent, Authenticator.AUTHENTICATION_REQUEST);
    }

    /**
     * True only with a controller and no pending authentication; a null controller is not active,
     * unlike isSeamlessIdle.
     */
    public final boolean isSeamlessActive() {
        return seamlessController != null && seamlessController.getPendingAuthenticationOperation() == null;
    }

    /**
     * Disconnects and drops an active controller and removes the lock from the OTA data store. A
     * controller waiting for authentication is kept, so the result can still be sent to it after
     * the authentication screen returns.
     */
    public final void tearDownSeamless() {
        if (isSeamlessActive()) {
            seamlessController.forcefulDisconnect();
            seamlessController = null;
            viewDisposables.add(otaUpgradeDataStoreManager.removeDeviceIdFromSetRx(lockId)
                    .subscribe(success -> {
                        logOtaRemoveSuccess(success);
                    }, error -> {
                        logOtaRemoveError(error);
                    }));
        }
        // Cleared even when the controller was kept, so initSeamlessController can run again on
        // the next resume.
        seamlessInitialized = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful authentication replays the pending remote action, but only if the pending
        // operation still matches this lock and is recent enough; cancelling informs the
        // controller and re-enables the circle.
        if (requestCode == Authenticator.AUTHENTICATION_REQUEST && seamlessController != null) {
            if (resultCode == Activity.RESULT_OK) {
                PendingAuthenticationOperation pendingOperation = seamlessController.getPendingAuthenticationOperation();
                if (pendingOperation != null && pendingOperation.verifyLockAndTimeStamp(lock)) {
                    log.debug("Authentication successful. Sending: {}", pendingOperation);
                    // The pending authentication operation is treated as a remote operation to
                    // read its lock action.
                    seamlessController.performLockOperation(((AuthenticationOperation.RemoteOperation) pendingOperation.getAuthenticationOperation()).getLockAction(), true);
                } else {
                    log.error("Authentication successful, but there is no pending remote operation");
                }
            } else {
                log.debug("Authentication cancelled");
                seamlessController.onAuthenticationCancelled();
                binding.lockmanLockButtonLottie.setEnabled(true);
            }
        } else if (requestCode == XmWifiSetupActivity.XM_WIFI_REQUEST) {
            // After the Wi-Fi setup flow succeeds, the video stream information is reloaded.
            if (resultCode == Activity.RESULT_OK) {
                log.debug("setup xunmei wifi successful.");
                if (videoStreamEntranceViewModel != null) {
                    videoStreamEntranceViewModel.getVideoStreamInformation();
                }
            } else {
                log.debug("setup xunmei wifi cancelled.");
            }
        } else if (requestCode == VideoStreamingSubscriptionActivity.SUBSCRIPTION_REQUEST) {
            // Returning from the subscription screen always refreshes the subscription status,
            // whatever the result.
            if (videoStreamEntranceViewModel != null) {
                videoStreamEntranceViewModel.getLockSubscriptionStatus();
            }
        }
    }

    /**
     * Negative answer of the door sensor update dialog: remember it so the dialog does not return.
     */
    public static void markDoorSensorDialogShown(final Lock lock, MaterialDialog dialog, DialogAction which) {
        Prefs.setShownUpdateDialogFor(lock.getDoorPositionSensor(), true);
    }

    /**
     * Negative answer of the keypad update dialog: remember it so the dialog does not return.
     */
    public static void markKeypadDialogShown(final Keypad keypad, MaterialDialog dialog, DialogAction which) {
        Prefs.setShownUpdateDialogFor(keypad, true);
    }

    /**
     * The battery icon stays visible; the dialog is shown unless one was already dismissed this
     * resume.
     */
    public final void showBatteryBanner(Lock.BatteryWarningPopup batteryWarningPopup, float battery) {
        binding.lockmanBattery.setVisibility(View.VISIBLE);

        if (batteryPopupDismissed == false) {
            showBatteryWarning(batteryWarningPopup, battery);
        }
    }

    /**
     * Opens the bridge product page when the promo was accepted, and records the answer either
     * way.
     */
    public final void handleConnectPromoResponse(LockUsageMetrics metrics, androidx.core.util.Pair<MaterialDialog, DialogAction> data) throws Exception {

        if (data.second == DialogAction.POSITIVE) {

            startActivity(brandedUrlCreator.getBrandedIntent(Urls.PRODUCT_BRIDGE));
        }

        metrics.setBLEDialogResponse("ConnectPromoPopupResponse", data.second);
    }

    /**
     * Shows the low battery dialog unless one is showing, the popup data is missing or the
     * fragment has no context. Snooze hides the icon for 72 hours, dismissal stops repeats this
     * resume, and each showing is logged as background work.
     */
    public final void showBatteryWarning(Lock.BatteryWarningPopup batteryWarning, float batteryPercentage) {
        if (null != batteryWarningDialog && batteryWarningDialog.isShowing()) {
            return;
        }

        if (null == batteryWarning) {
            log.warn("Lock.batteryWarningPopup is null!");
            return;
        }

        if (getContext() == null) {
            log.warn("LockFragment not attached to a context.");
            return;
        }

        shownDialogs.add(
                batteryWarningDialog = new MaterialDialog.Builder(requireContext())
                        .title(batteryWarning.title)
                        .iconRes(2131231252)
                        .content(batteryWarning.message)
                        .positiveText(2132082994)
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .btnStackedGravity(GravityEnum.START)
                        .negativeText(2132087732)
                        .onNegative((dialog, which) -> snoozeLowBattery(batteryPercentage, dialog, which))
                        .dismissListener(dialog -> onLowBatteryDismissed(batteryPercentage, dialog))
                        .show());

        WorkRequestSubmitter.submit(LowBatteryLog.lowBatteryShown(batteryPercentage));

    }

    /**
     * Any dismissal, including snooze, marks the battery popup as dismissed and logs the OK event.
     */
    public final void onLowBatteryDismissed(float batteryPercentage, DialogInterface dialog) {
        batteryPopupDismissed = true;
        WorkRequestSubmitter.submit(LowBatteryLog.lowBatteryOk(batteryPercentage));
    }

    public final void snoozeLowBattery(float battery, MaterialDialog dialog, DialogAction which) {
        // Set this for 72 hours from now
        binding.lockmanBattery.setVisibility(View.INVISIBLE);
        // Snooze until now plus 72 h, that is 259,200,000 ms; checkLowBattery compares the current
        // time against it.
        Prefs.setBatteryAlertSnoozedForLock(lock, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(72));

        WorkRequestSubmitter.submit(LowBatteryLog.lowBatterySnooze(battery));
    }

    /**
     * Built once and reused; snooze and dismiss are wired to the popup data of the first call.
     */
    public final void showBatteryPopup(Lock.BatteryWarningPopup batteryWarningPopup) {
        if (null == batteryPopupDialog) {
            shownDialogs.add(
                    batteryPopupDialog = new MaterialDialog.Builder(requireContext())
                            .title(batteryWarningPopup.getTitle())
                            .content(batteryWarningPopup.getMessage())
                            .positiveText(2132082994)
                            .negativeText(2132087907)
                            .stackingBehavior(StackingBehavior.ALWAYS)
                            .btnStackedGravity(GravityEnum.START)
                            .onNegative((dialog, which) -> snoozeBatteryWarning(batteryWarningPopup, dialog, which))
                            .dismissListener(dialog -> onBatteryPopupDismissed(dialog))
                            .build());
        }
        batteryPopupDialog.show();
    }

    public final void snoozeBatteryWarning(Lock.BatteryWarningPopup batteryWarningPopup, MaterialDialog dialog, DialogAction which) {
        // LOW and the single extremely low states keep separate 72-hour snoozes; other states are
        // not snoozed but the dialog is still dismissed.
        switch (batteryWarningPopup.getState()) {
            case LOW:
                Prefs.setBatteryAlertSnoozedForLock(lock, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(72));
                break;

            case LARGE_EXTREMELY_LOW:
            case SMALL_EXTREMELY_LOW:
                Prefs.setBatteryExtremelyLowAlertSnoozedForLock(lock, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(72));
                break;

            default:
                break;
        }

        batteryPopupDialog.dismiss();
    }

    /**
     * Shown when both batteries are extremely low. Without popup data a default title and a
     * message with the lock name are used. It is not cancelable, so only OK closes it.
     */
    public final void showExtremelyLowBatteryDialog() {
        String title;
        String message;

        Lock.BatteryWarningPopup batteryWarningPopup = lock.getBatteryWarningPopup();

        if (batteryWarningPopup == null) {
            title = getString(2132087547);
            message = getString(2132087906, lock.getName());
        } else {
            title = batteryWarningPopup.getTitle();
            message = batteryWarningPopup.getMessage();
        }

        // Built once; later calls reuse the text from the first call.
        if (null == extremelyLowBatteryDialog) {
            shownDialogs.add(extremelyLowBatteryDialog = new MaterialDialog.Builder(requireContext())
                    .title(title)
                    .content(message)
                    .positiveText(2132082994)
                    .onPositive((dialog, which) -> dismissExtremelyLowDialog(dialog, which))
                    .cancelable(false)
                    .dismissListener(dialog -> onExtremelyLowDialogDismissed(dialog))
                    .build());
        }

        extremelyLowBatteryDialog.show();
    }

    public final void dismissExtremelyLowDialog(MaterialDialog dialog, DialogAction which) {
        extremelyLowBatteryDialog.dismiss();
    }

    public final void onExtremelyLowDialogDismissed(DialogInterface dialog) {
        batteryPopupDismissed = true;
    }

    /**
     * For non-video locks the banner shows only for LOW batteries whose snooze has ended;
     * otherwise the icon is hidden. Nothing happens without a lock or a view.
     */
    public final void checkLowBattery() {
        if (null != lock && null != binding && binding.lockmanBattery != null) {
            Lock.BatteryWarningPopup batteryWarningPopup = lock.getBatteryWarningPopup();
            if (batteryWarningPopup != null && batteryWarningPopup.getState().equals(BatteryState.LOW) &&
                    System.currentTimeMillis() >= Prefs.getBatteryAlertSnoozeForLock(lock)) {
                showBatteryBanner(batteryWarningPopup, lock.getBattery());
            } else {
                binding.lockmanBattery.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * For video locks, LOW and single extremely low states respect their snoozes, and the state
     * where both are extremely low shows its dialog unless dismissed this resume.
     */
    public final void checkBatteryWarning() {
        Lock.BatteryWarningPopup batteryWarningPopup = lock.getBatteryWarningPopup();
        if (batteryWarningPopup != null) {
            switch (batteryWarningPopup.getState()) {
                case LOW:
                case LARGE_EXTREMELY_LOW:
                case SMALL_EXTREMELY_LOW:
                    checkBatterySnooze();
                    break;
                case BOTH_EXTREMELY_LOW:
                    if (batteryPopupDismissed == false) showExtremelyLowBatteryDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * False when there is no popup data or state.
     */
    public final Boolean isBothBatteriesExtremelyLow() {
        Lock.BatteryWarningPopup batteryWarningPopup = lock.getBatteryWarningPopup();

        if (batteryWarningPopup != null && (batteryWarningPopup.getState() != null)) {
            return batteryWarningPopup.getState() == BatteryState.BOTH_EXTREMELY_LOW;
        }

        return Boolean.FALSE;
    }

    public final void onBatteryPopupDismissed(DialogInterface dialog) {
        batteryPopupDismissed = true;
    }

    /**
     * Built once and tracked, then shown if not already visible.
     */
    public final void showCalibrationRequired() {
        if (calibrationRequiredDialog == null) {
            calibrationRequiredDialog = new RxMaterialDialogBuilder(getContext())
                    .title(2132085553)
                    .content(2132085551)
                    .positiveText(2132082994)
                    .build();
            shownDialogs.add(calibrationRequiredDialog);
        }
        if (!calibrationRequiredDialog.isShowing()) {
            calibrationRequiredDialog.show();
        }
    }

    /**
     * Offered when a jammed lock cannot calibrate: support opens the product support page, retry
     * calls operateLock on the controller again.
     */
    public final void showProductSupportDialog() {
        if (productSupportDialog == null) {
            productSupportDialog = new MaterialDialog.Builder(requireActivity())
                    .title(2132085553)
                    .content(2132085552)
                    .positiveText(2132082945)
                    .onPositive((dialog, which) -> openProductSupport(dialog, which))
                    .negativeText(2132083035)
                    .onNegative((dialog, which) -> retryLockOperation(dialog, which))
                    .cancelable(false)
                    .build();
            shownDialogs.add(productSupportDialog);
        }
        if (!productSupportDialog.isShowing()) {
            productSupportDialog.show();
        }
    }

    /**
     * Unlike the dialogs above, this one is added to shownDialogs on every show; adding it again
     * leaves the set unchanged.
     */
    public final void showDeviceUpdatingDialog() {
        if (deviceUpdatingDialog == null) {
            deviceUpdatingDialog = new MaterialDialog.Builder(requireActivity())
                    .title(2132085559)
                    .content(2132085558)
                    .positiveText(2132082994)
                    .build();
        }
        if (!deviceUpdatingDialog.isShowing()) {
            deviceUpdatingDialog.show();
            shownDialogs.add(deviceUpdatingDialog);
        }
    }

    /**
     * At most one instance exists: its dismiss listener clears the field, so a later progress
     * event or the help button can show it again.
     */
    public final void showFirmwareUpdatingDialog() {
        if (firmwareUpdatingDialog != null) {
            return;
        }
        firmwareUpdatingDialog = new MaterialDialog.Builder(getActivity())
                .title(2132082695)
                .content(2132082694)
                .positiveText(2132082691)
                .neutralText(2132082693)
                .dismissListener(dialog -> onFirmwareUpdatingDialogDismissed(dialog))
                .onPositive((dialog, which) -> logAnnounceOkClicked(dialog, which))
                .onNeutral((dialog, which) -> openFirmwareLearnMore(dialog, which))
                .show();
        shownDialogs.add(firmwareUpdatingDialog);
    }

    public final void onFirmwareUpdatingDialogDismissed(DialogInterface dialog) {
        firmwareUpdatingDialog = null;
    }

    /**
     * Explains the lock is upgrading; the negative button opens the firmware update screen to
     * follow progress.
     */
    public final void showUpgradingDialog() {
        if (upgradingDialog == null) {
            upgradingDialog = new MaterialDialog.Builder(requireActivity())
                    .title(2132082957)
                    .content(2132084246)
                    .positiveText(2132082994)
                    .negativeText(2132083050)
                    .cancelable(false)
                    .onNegative((dialog, which) -> openFirmwareProgress(dialog, which))
                    .build();
        }
        if (!upgradingDialog.isShowing()) {
            upgradingDialog.show();
            shownDialogs.add(upgradingDialog);
        }
    }

    /**
     * Asks about a jam on a lock with a flip-up handle. Positive confirms the jam and retries
     * LOCK; neutral gives up and clears the jam state.
     */
    public final void showFlipupJamDialog() {
        if (getContext() != null) {
            log.info("[LockOperationFlow] LockFragment.displayFlipupLockJamDialog called");
            shownDialogs.add(
                    new RxMaterialDialogBuilder(getContext())
                            .title(2132085549)
                            .content(2132085548)
                            .positiveText(2132085550)
                            .neutralText(2132085547)
                            .onPositive((dialog, which) -> confirmFlipupLockJam(dialog, which))
                            .onNeutral((dialog, which) -> openJamError(dialog, which))
                            .show());
        }
    }

    /**
     * Marks the jam as confirmed so a second jam offers calibration, then retries the LOCK through
     * the controller.
     */
    public final void confirmFlipupLockJam(MaterialDialog dialog, DialogAction which) {
        log.info("[LockOperationFlow] LockFragment.displayFlipupLockJamDialog.onPositive called");
        flipupLockJam = true;
        seamlessController.setPendingLockAction(LockAction.LOCK);
        seamlessController.operateLock();
    }

    public final void openJamError(MaterialDialog dialog, DialogAction which) {
        resetLockOperationState();
    }

    /**
     * Offers the user to calibrate the lock.
     */
    public final void showAnnounceUpdateDialog() {
        // Without a context nothing is shown; the dialog is built once and reused.
        if (getContext() == null) {
            return;
        }
        if (null == announceUpdateDialog) {
            announceUpdateDialog = new RxMaterialDialogBuilder(getContext())
                    .title(2132085546)
                    .content(2132085544)
                    .positiveText(2132085545)
                    .neutralText(2132085543)
                    .onPositive((dialog, which) -> startCalibrationAfterConfirm(dialog, which))
                    .onNeutral((dialog, which) -> cancelCalibrationDialog(dialog, which))
                    .build();
        }
        if (!announceUpdateDialog.isShowing()) {
            announceUpdateDialog.show();
            shownDialogs.add(announceUpdateDialog);
        }
    }

    /**
     * First jam asks about the flip-up handle; once confirmed, calibration is offered.
     */
    public final void showFlipupOrCalibrate() {
        if (flipupLockJam) {
            showCalibrationDialog();
        } else {
            showFlipupJamDialog();
        }
    }

    /**
     * Before calibration was accepted the announce dialog asks; afterwards the calibration dialog
     * is shown directly.
     */
    public final void showAnnounceOrCalibrate() {
        if (calibrationRequested) {
            showCalibrationDialog();
        } else {
            showAnnounceUpdateDialog();
        }
    }

    /**
     * Only logs and closes; the dismiss listener then clears firmwareUpdatingDialog.
     */
    public static void logAnnounceOkClicked(MaterialDialog dialog, DialogAction dialogAction) {
        log.debug("User clicked the OK button in the 'Announce Firmware Update' dialog");
        dialog.dismiss();
    }

    public final void openFirmwareProgress(MaterialDialog dialog, DialogAction which) {
        log.debug("User clicked the VIEW UPDATE PROGRESS button in the 'Device Updating' dialog");
        Intent intent = LockFirmwareUpdateActivity.createIntent(requireActivity(), lockId, 2);
        startActivity(intent);
    }

    public final void openKeypadFirmwareUpdate(final Keypad keypad, View view) {
        Intent intent = KeypadFirmwareUpdateActivity.createIntent(getActivity(), keypad);
        startActivity(intent);
    }

    public final void openDoorSensorUpdate(final Lock lock, View view) {
        Intent intent = DoorPositionSensorFirmwareUpdateActivity.createIntent(getActivity(),
                lock.getDoorPositionSensor().getID(),
                lock.getDoorPositionSensor().getSerial(),
                true);
        startActivity(intent);
    }

    /**
     * Declining calibration clears the jam state and pending action.
     */
    public final void cancelCalibrationDialog(MaterialDialog dialog, DialogAction which) {
        resetLockOperationState();
    }

    /**
     * Starts calibration from the app. calibrationPending makes handleLockActionResult ignore the
     * first UNLOCKED, which comes from the calibration rather than from the user's action.
     */
    public final void startCalibrationAfterConfirm(MaterialDialog dialog, DialogAction which) {
        calibrationRequested = true;
        calibrationPending = true;
        seamlessController.setPendingLockAction(LockAction.CALIBRATE);
        seamlessController.calibrate();
    }

    /**
     * A feature flag chooses between the two calibration screens.
     */
    public final void openCalibration(MaterialDialog dialog, DialogAction which) {
        if (AppFeaturesModel.isEnableLockUnlockPageNewCalibrate()) {
            startActivity(LockCalibrationReskinnedActivity.createIntent(requireContext(), lockId, -1));
        } else {
            startActivity(LockCalibrationActivity.createIntent(requireActivity(), lockId));
        }
    }

    /**
     * Accepting integration mode asks the house view model to turn it on; the result is observed
     * with the activity's lifecycle.
     */
    public final void updateIntegrationMode(MaterialDialog dialog, DialogAction which) {
        houseViewModel.updateIntegrationMode(lock, true)
                .observe(requireActivity(), integrationModeResult -> onIntegrationModeResult(integrationModeResult));
    }

    /**
     * Success leaves for the home or keychain screen with the activity stack cleared, by feature
     * flag. Failure clears the field so a later event can show the dialog again.
     */
    public final void onIntegrationModeResult(ViewModelResult result) {
        integrationModeDialog.dismiss();
        if (result instanceof ViewModelResult.Success) {
            if (AppFeaturesModel.isEnableNewDashboard()) {
                startActivity(HomeActivity.createIntent(requireActivity(), new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP}));
            } else {
                startActivity(KeychainActivity.createIntent(requireActivity(), new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP}));
            }
        } else if (result instanceof ViewModelResult.Failure) {
            integrationModeDialog = null;
            log.error("Error Updating Integration Mode due to " + ((ViewModelResult.Failure) result).getError().getMessage());
        }
    }

    /**
     * Built once and shown again whenever a NO_MASTER_CODE event arrives; positive opens the
     * master code settings.
     */
    public final void showMasterCodeDialog() {
        if (null == masterCodeDialog) {
            shownDialogs.add(masterCodeDialog = new MaterialDialog.Builder(requireContext())
                    .title(2132085780)
                    .content(2132085779)
                    .positiveText(2132083029)
                    .negativeText(2132082931)
                    .onPositive((dialog, which) -> openMasterCodeSettings(dialog, which))
                    .build());
        }
        masterCodeDialog.show();
    }

    public final void openMasterCodeSettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = MasterCodeSettingActivity.createIntent(requireContext(), lockId);
        startActivity(intent);
    }

    /**
     * Same pattern for NOT_HANDED; positive opens the handing setup.
     */
    public final void showHandingDialog() {
        if (null == handingDialog) {
            shownDialogs.add(handingDialog = new MaterialDialog.Builder(requireContext())
                    .title(2132085006)
                    .content(2132085005)
                    .positiveText(2132085004)
                    .negativeText(2132082931)
                    .onPositive((dialog, which) -> openHandingLock(dialog, which))
                    .build());
        }
        handingDialog.show();
    }

    public final void openHandingLock(MaterialDialog dialog, DialogAction which) {
        Intent intent = HandingLockActivity.createIntent(requireContext(), lockId, true);
        startActivity(intent);
    }

    /**
     * An empty list only logs. The dialog is built once, but its negative action is replaced on
     * every call, so ignoring applies to the latest list.
     */
    public final void showFirmwareUpdateDialog(List<FirmwareUpdateInfo> infoUpdates) {
        if (!infoUpdates.isEmpty()) {
            if (null == firmwareUpdateDialog) {

                firmwareUpdateDialog =
                        new MaterialDialog.Builder(requireActivity())
                                .title(2132086074)
                                .content(2132086073)
                                .positiveText(2132083042)
                                .negativeText(2132082931)
                                .cancelable(false)
                                .onPositive((dialog, which) -> openFirmwareUpdateActivity(dialog, which))
                                .build();
            }
            firmwareUpdateDialog.getBuilder().onNegative(
                    (dialog, which) -> ignoreFirmwareUpdate(infoUpdates, dialog, which));

            if (!firmwareUpdateDialog.isShowing()) {
                firmwareUpdateDialog.show();
                shownDialogs.add(firmwareUpdateDialog);
            }
        } else {
            log.debug("No firmware update available");
        }
    }

    public final void ignoreFirmwareUpdate(List<FirmwareUpdateInfo> infoUpdates, MaterialDialog dialog, DialogAction which) {
        // The view model records these updates as ignored for this lock.
        firmwareUpdateViewModel.ignoreFirmwareUpdate(lockId, infoUpdates);
    }

    public final void openFirmwareUpdateActivity(MaterialDialog dialog, DialogAction which) {
        Intent intent = LockFirmwareUpdateActivity.createIntent(requireContext(), lockId, 1);
        startActivity(intent);
    }

    /**
     * Result loggers for the OTA data store subscriptions in initSeamlessController and
     * tearDownSeamless.
     */
    public static void logOtaAddSuccess(Unit value) throws Exception {
        log.debug("add device from ota data store success");
    }

    public static void logOtaAddError(Throwable error) throws Exception {
        log.error("add device from ota data store error:{}", error.toString());
    }

    public static void logOtaRemoveSuccess(Unit value) throws Exception {
        log.debug("remove device from ota data store success");
    }

    public static void logOtaRemoveError(Throwable error) throws Exception {
        log.error("remove device from ota data store error:{}", error.toString());
    }

    /**
     * Creates the fragment with its arguments. The keys match those read in onCreate, and the dot
     * content is stored by the extension helper so onCreate can read it back.
     */
    public static LockFragment newInstance(String lockId, boolean singleLockSelected, String houseId, DotContent dotContent) {
        Bundle extras = new Bundle(4);
        extras.putString(Key_Lock_ID, lockId);
        extras.putBoolean(Key_Single_Lock, singleLockSelected);
        extras.putString(Key_House_ID, houseId);
        DotContentExtensionKt.putDotContent(extras, dotContent);

        LockFragment lockFragment = new LockFragment();
        lockFragment.setArguments(extras);
        return lockFragment;
    }

    /**
     * Returns a label that depends on whether the lock only operates a door; it is used in the
     * force-unlock dialog title, text and button.
     */
    public final String buildLockDisplayName() {
        int lockNameStringResource = lock.operatesDoorOnly() ? 2132087553 : 2132087655;
        return getString(lockNameStringResource);
    }

    /**
     * Refreshes keypad firmware updates in the background and then checks this lock's keypad.
     * Guests and keypads with OTA v2 are skipped, and an earlier fetch is disposed first so only
     * one runs.
     */
    public final void checkKeypadUpdate(final Lock lock) {
        if (binding.lockmanKeypadUpdateAvailableContainer == null)
            return;

        if (User.currentUser().isGuestForLock(lock)) {
            // Guests are not prompted to update the firmware.
            return;
        }

        if (lock.keypadSupportsOtaV2()) {
            // Keypads supporting OTA v2 are not checked here.
            return;
        }

        KtExtensionsKt.tryDispose(keypadFirmwareDisposable);
        keypadFirmwareDisposable = User.currentUser().fetchAvailableKeypadFirmwareUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> checkKeypadUpdateAvailable(lock),
                        error -> logKeypadFetchError(error));

    }

    /**
     * Runs after the fetch. When resumed and the keypad has a pending update, the banner is shown.
     * The dialog appears once per fragment and only if the user has not declined it before.
     */
    public final void checkKeypadUpdateAvailable(Lock lock) throws Exception {
        if (!isResumed()) {
            log.debug("LockFragment is not resumed when observed on firmware update");
            return;
        }
        Keypad keypad = lock.getKeypad();
        if (keypad == null) {
            log.debug("keypad is null during keypad update check");
            return;
        }
        if (User.currentUser().getPendingUpdates().containsKey(keypad.getID())) {
            log.debug("There is an update available for {}'s keypad, {}. Displaying button",
                    BrabeFenUtils.idLogHash(lock.getID()),
                    BrabeFenUtils.idLogHash(keypad.getID()));
            binding.lockmanKeypadUpdateAvailableContainer.setVisibility(View.VISIBLE);
            binding.lockmanKeypadUpdateAvailableContainer.setOnClickListener(view -> openKeypadFirmwareUpdate(keypad, view));
            // keypadDialogShown is never cleared in this class, so the dialog is considered at
            // most once for this fragment.
            if (!keypadDialogShown) {
                keypadDialogShown = true;

                if (!Prefs.getShownUpdateDialogFor(keypad)) {
                    log.debug("Have not shown dialog for this update, showing dialog");
                    shownDialogs.add(
                            new MaterialDialog.Builder(getActivity())
                                    .title(2132085171)
                                    .content(2132085188)
                                    .positiveText(2132083042)
                                    .negativeText(2132082982)
                                    .onPositive((dialog, which) -> forceDisconnectAndUpdateKeypad(keypad, dialog, which))
                                    .onNegative((dialog, which) -> markKeypadDialogShown(keypad, dialog, which))
                                    .show());
                }
            }
        } else {
            log.debug("There is no update available for the keypad");
            binding.lockmanKeypadUpdateAvailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Disconnects the controller so the update screen can connect to the keypad.
     */
    public final void forceDisconnectAndUpdateKeypad(Keypad keypad, MaterialDialog dialog, DialogAction which) {
        seamlessController.forcefulDisconnect();
        Intent intent = KeypadFirmwareUpdateActivity.createIntent(getActivity(), keypad);
        startActivity(intent);
    }

    public static void logKeypadFetchError(Throwable error) throws Exception {
        log.error("fetchAvailableKeypadFirmwareUpdates failed " + error);
    }

    /**
     * Shows the door sensor update banner when an update is pending; the dialog follows the same
     * once-per-fragment and declined rules as for the keypad.
     */
    public final void checkDoorSensorUpdate(final Lock lock) {
        if (binding.lockmanDoorPositionSensorUpdateAvailableContainer == null)
            return;

        if (User.currentUser().getPendingUpdates().containsKey(lock.getDoorPositionSensor().getID())) {
            log.debug("There is an update available for {}'s DoorPositionSensor, {}. Displaying button",
                    BrabeFenUtils.idLogHash(lock.getID()),
                    BrabeFenUtils.idLogHash(lock.getDoorPositionSensor().getID()));

            binding.lockmanDoorPositionSensorUpdateAvailableContainer.setVisibility(View.VISIBLE);
            binding.lockmanDoorPositionSensorUpdateAvailableContainer.setOnClickListener(view -> openDoorSensorUpdate(lock, view));
            if (!doorSensorDialogShown) {
                doorSensorDialogShown = true;

                if (!Prefs.getShownUpdateDialogFor(lock.getDoorPositionSensor())) {
                    log.debug("Have not shown dialog for this update, showing dialog");
                    shownDialogs.add(
                            new MaterialDialog.Builder(getActivity())
                                    .title(2132085170)
                                    .content(2132085187)
                                    .positiveText(2132083042)
                                    .negativeText(2132082982)
                                    .onPositive((dialog, which) -> forceDisconnectAndUpdateDoorSensor(lock, dialog, which))
                                    .onNegative((dialog, which) -> markDoorSensorDialogShown(lock, dialog, which))
                                    .show());

                }
            }
        } else {
            log.debug("There is no update available for the DoorPositionSensor");
            binding.lockmanDoorPositionSensorUpdateAvailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the two-battery view and fills it with each battery's type and level text.
     */
    public final void showMultiBattery(VideoStreamEntranceViewModel.MultiBatteryUiState batteryState) {
        binding.multiBattery.setVisibility(View.VISIBLE);
        MultiBatteryKt.setComposeViewToLockFragment(
                binding.multiBattery,
                batteryState.getPrimaryBatteryType(),
                batteryState.getPrimaryBatteryLevelText(),
                batteryState.getSecondaryBatteryType(),
                batteryState.getSecondaryBatteryLevelText()
        );
    }


    /**
     * Disconnects first so the sensor update screen can use the connection.
     */
    public final void forceDisconnectAndUpdateDoorSensor(Lock lock, MaterialDialog dialog, DialogAction which) {
        seamlessController.forcefulDisconnect();

        Intent intent = DoorPositionSensorFirmwareUpdateActivity.createIntent(getActivity(),
                lock.getDoorPositionSensor().getID(),
                lock.getDoorPositionSensor().getSerial(),
                true);
        startActivity(intent);
    }

    /**
     * Shows the notice only the first time after the sensor was paired, then stores that it was
     * shown. The dialog is not added to shownDialogs.
     */
    public final void showPreparingDoorSensorDialog() {
        if (lock != null && lock.hasDoorPositionSensor()) {
            DoorPositionSensorDataStore dataStore = new DoorPositionSensorDataStore(getContext());
            if (dataStore.isFirstTimeAfterPairing(lock.getDoorPositionSensor().getSerial())) {
                log.info("Showing the preparing door position sensor dialog");
                new MaterialDialog.Builder(getActivity())
                        .title(2132087556)
                        .content(2132084452)
                        .positiveText(2132082994)
                        .show();
                dataStore.setIsFirstTimeAfterPairing(lock.getDoorPositionSensor().getSerial(), false);
            }
        }
    }

    public final void onFirmwareHelpClick(View view) {
        showFirmwareUpdatingDialog();
    }

    /**
     * Sends UNLOCK from the unlock-latched button and records it as the pending action. Unlike
     * operateLock it does not disable the circle or vibrate, and other states are only logged.
     */
    public final void onUnlockClick(final View view) {
        if (isDetached()) {
            return;
        }
        log.info("User clicked the unlock button. Current displayed status = {}", lockStatus);
        seamlessController.sendLockAction(LockAction.UNLOCK);

        pendingLockAction = seamlessController.getLastLockAction();
        LockStatus status = seamlessController.getCurrentStatus().first;

        if (status != LockStatus.LOCKED && status != LockStatus.UNLOCKED
                && status != LockStatus.UNLATCHED && status != LockStatus.SECURE) {
            log.warn("User attempted to operate lock in state {}. Ignoring this request", lock.getLockStatus());
        }
    }

    /**
     * Sends UNLATCH the same way; the countdown starts when the controller reports UNLATCHING or
     * UNLATCHED.
     */
    public final void onUnlatchClick(final View view) {
        if (isDetached()) {
            return;
        }
        log.info("User clicked the unlatch button. Current displayed status = {}", lockStatus);
        seamlessController.sendLockAction(LockAction.UNLATCH);

        pendingLockAction = seamlessController.getLastLockAction();
        LockStatus status = seamlessController.getCurrentStatus().first;

        if (status != LockStatus.LOCKED && status != LockStatus.UNLOCKED
                && status != LockStatus.UNLATCHED && status != LockStatus.SECURE) {
            log.warn("User attempted to operate lock in state {}. Ignoring this request", lock.getLockStatus());
        }
    }

    /**
     * Asks for the opposite of the current light state. It needs settings from onUnitySettings;
     * the button shows an operating state until new settings arrive.
     */
    public final void onLightToggleClick(final View view) {
        if (isDetached() || seamlessController == null || !binding.lockmanLockButtonLottie.isEnabled()) {
            log.debug("Ignoring this request, fragment detached or lockView disabled, seamlessController is null");
            return;
        }
        if (unitySettings == null) {
            log.debug("Ignoring light toggle request, unity settings are not available");
            return;
        }
        log.info("User clicked light toggle button");
        vibrateFeedback();
        UnitySettings toggleSettings = new UnitySettings();
        toggleSettings.setLightOn(!unitySettings.isLightOn());
        // The request names LIGHT as its only parameter.
        Set<UnityParameterIndex> parameterIndexSet = EnumSet.of(UnityParameterIndex.LIGHT);
        seamlessController.setUnitySettings(parameterIndexSet, toggleSettings);
        binding.lightToggleButtonLayout.setOperating();
    }

    public final View.OnClickListener getLockClickListener() {
        if (lockButtonClickListener == null) {
            lockButtonClickListener = view -> onLockButtonClick(view);
        }
        return lockButtonClickListener;
    }

    /**
     * Returns a new listener on each call.
     */
    public final View.OnClickListener getUnlockClickListener() {
        return view -> onUnlockClick(view);
    }

    /**
     * Returns null when unlatch is off, after hiding the button, so the button loses its listener.
     */
    public final View.OnClickListener getUnlatchClickListener() {
        if (unlatchEnabled) {
            if (unlatchClickListener == null) {
                unlatchClickListener = view -> onUnlatchClick(view);
            }
        } else {
            binding.unlatchButton.setVisibility(View.INVISIBLE);
        }
        return unlatchClickListener;
    }

    /**
     * Same pattern for the light toggle: null and hidden when unsupported.
     */
    public final View.OnClickListener getLightToggleClickListener() {
        if (lightToggleSupported) {
            if (lightToggleClickListener == null) {
                lightToggleClickListener = view -> onLightToggleClick(view);
            }
        } else {
            binding.lightToggleButtonLayout.setVisibility(View.INVISIBLE);
        }
        return lightToggleClickListener;
    }

    /**
     * Whether a secure operation can be started by long-pressing the lock button:
     * the lock supports secure mode mobile control and is locked with the door closed.
     */
    public final boolean ableToOperateLockWhenLongClick() {
        // Only a lock with secure mode mobile control, whose controller reports LOCKED with the
        // door CLOSED, allows the long-press secure gesture.
        if (lock != null && lock.getCapabilities() != null && lock.getCapabilities().getSupportsSecureModeMobileControl()) {
            if (seamlessController != null && seamlessController.getCurrentStatus() != null
                    && seamlessController.getCurrentStatus().first == LockStatus.LOCKED
                    && seamlessController.getCurrentStatus().second == DoorState.CLOSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both batteries extremely low blocks streaming with a dialog; without the module's Wi-Fi set
     * up, the setup dialog is offered; otherwise streaming starts.
     */
    public final void onVideoStreamEnabledClick(VideoStreamEntranceViewModel.ViewState.Enabled viewState, View v) {
        if (isBothBatteriesExtremelyLow()) {
            showExtremelyLowBatteryDialog();
        } else {
            if (!viewState.getHasXunmeiWifi()) {
                showXmWifiDialog();
            } else {
                startActivity(VideoStreamingActivity.getIntent(requireContext(), this.lockId, VideoStreamingActivity.VideoSource.Unknown));
            }
        }
    }

    /**
     * Built once and not cancelable; positive starts Wi-Fi setup, negative closes it.
     */
    public final void showXmWifiDialog() {
        if (null == wifiSetupDialog) {
            shownDialogs.add(wifiSetupDialog = new MaterialDialog.Builder(requireContext())
                    .title(2132087820)
                    .content(2132087819)
                    .positiveText(2132084966)
                    .negativeText(2132082931)
                    .onPositive((dialog, which) -> openXmWifiSetup(dialog, which))
                    .cancelable(false)
                    .build());
        }
        wifiSetupDialog.show();
    }

    public final void openVideoStreamSubscription(View view) {
        // Opened for a result so onActivityResult can refresh the subscription status.
        startActivityForResult(VideoStreamingSubscriptionActivity.createIntent(requireActivity(), false, lock.getID()), VideoStreamingSubscriptionActivity.SUBSCRIPTION_REQUEST);
    }

    public final void openXmWifiSetup(MaterialDialog dialog, DialogAction which) {
        // Locks without this Wi-Fi setup support only close the dialog; the others open setup for
        // a result handled in onActivityResult.
        if (lock.isSupportsXMWiFiSetup()) {
            wifiSetupDialog.dismiss();
            startActivityForResult(
                    XmWifiSetupActivity.createIntent(requireActivity(), lock.getSerial(), lock.getID(), false),
                    XmWifiSetupActivity.XM_WIFI_REQUEST);
        } else {
            log.info("This device does not support xunmei module, please check");
            wifiSetupDialog.dismiss();
        }
    }

    public final void onLiveStreamingInactiveClick(View v) {
        // A disabled video button explains an upgrade in progress; otherwise the tap is only
        // logged.
        if (lockUpgrading) {
            showUpgradingDialog();
        } else {
            log.debug("User clicked the Live Streaming button when on inactivated state");
        }
    }

    public final void showConnectionErrorDialog() {

        // Shown for manual-lock locks that are UNLOCKED; built once and tracked when shown.
        if (connectionErrorDialog == null) {

            connectionErrorDialog = new MaterialDialog.Builder(requireActivity())
                    .title(2132087650)
                    .content(2132087566)
                    .positiveText(2132082994)
                    .build();
        }

        if (!connectionErrorDialog.isShowing()) {
            connectionErrorDialog.show();
            shownDialogs.add(connectionErrorDialog);
        }
    }

    public final void showWarnBeforeLockDialog() {

        // Not cancelable, so the user either confirms, which locks, or cancels, which does
        // nothing.
        if (warnBeforeLockDialog == null) {

            warnBeforeLockDialog = new MaterialDialog.Builder(requireActivity())
                    .title(2132087650)
                    .content(2132087660)
                    .positiveText(2132087649)
                    .negativeText(2132082931)
                    .cancelable(false)
                    .onPositive((dialog, which) -> confirmWarnBeforeLock(dialog, which))
                    .build();
        }

        if (!warnBeforeLockDialog.isShowing()) {
            warnBeforeLockDialog.show();
            shownDialogs.add(warnBeforeLockDialog);
        }
    }

    public final void confirmWarnBeforeLock(MaterialDialog dialog, DialogAction which) {
        // Calls operateLock directly, skipping the checks in onLockButtonClick, including the one
        // that showed this dialog.
        operateLock();
        dialog.dismiss();
    }

    public final void openFirmwareLearnMore(MaterialDialog dialog, DialogAction which) {
        log.debug("User clicked the LEARN MORE button in the 'Announce Firmware Update' dialog");
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.LOCK_FIRMWARE_UPDATE));
        dialog.dismiss();
    }

    public final void openProductSupport(MaterialDialog dialog, DialogAction which) {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.PRODUCT_SUPPORT));
        dialog.dismiss();
    }

    public final void retryLockOperation(MaterialDialog dialog, DialogAction which) {
        // Retries the last operation through the controller's toggle.
        seamlessController.operateLock();
        dialog.dismiss();
    }

    public final void openSeamlessInfo(MaterialDialog dialog, DialogAction which) {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.SEAMLESS_INFO));
    }

    public final void onKeyExchangeClick(View view) {
        showKeyExchangeDialog();
    }

    public final void showCalibrationDialog() {
        if (getContext() != null) {
            // Locks whose capabilities say they cannot calibrate get the product support dialog;
            // otherwise, including when capabilities are unknown, calibration is shown as
            // required.
            if (lock.getCapabilities() != null && !lock.getCapabilities().canCalibrate()) {
                showProductSupportDialog();
            } else {
                showCalibrationRequired();
            }
        }
    }

    /**
     * Battery icon click: shows the warning with the lock's current popup data and level.
     */
    public void showBatteryWarningFromButton() {
        showBatteryWarning(lock.getBatteryWarningPopup(), lock.getBattery());
    }

    public final boolean isEligibleForConnect() {
        return userPromptManager.isEligibleForConnect(lock);
    }

    /**
     * Wi-Fi indicator click. In Seamless mode it only explains that mode. Otherwise eligible users
     * see the connect promo and the indicator is refreshed; the rest flip between OnlyBridge and
     * OnlyBluetooth, update the icon and record the choice.
     */
    public void toggleBridgeMode() {

        if (seamlessController != null) {
            if (seamlessController.getMode() == SeamlessController.OperationMode.Seamless) {
                shownDialogs.add(
                        new MaterialDialog.Builder(getContext())
                                .title(2132083348)
                                .content(2132086793)
                                .positiveText(2132085434)
                                .negativeText(2132083281)
                                .onPositive((dialog, which) -> openSeamlessInfo(dialog, which))
                                .show());
            } else {
                // When the promo manager reports a promo, the indicator is refreshed.
                if (isEligibleForConnect()) {
                    if (userPromptManager.noBridgeConnectPromo(getActivity(), lock)) {
                        updateWifiIndicator();
                    }
                } else {
                    useBridgeMode = !useBridgeMode;

                    if (!useBridgeMode) {
                        binding.lockmanWifiIndicator.setImageResource(2131231292);
                    } else {
                        binding.lockmanWifiIndicator.setImageResource(2131231293);
                    }

                    binding.lockmanWifiIndicator.setClickable(true);
                    binding.lockmanWifiIndicator.setVisibility(View.VISIBLE);
                    // Analytics
                    FireAnalytics.trackBridgeSwitch(useBridgeMode);

                    log.debug("User toggled Bridge mode. Now " + (useBridgeMode ? "using bridge" : "using bluetooth"));

                    // Switching to the bridge also records the exit method and invalidates the
                    // metrics, ending this local session; switching back shows a connecting text.
                    if (useBridgeMode && lock != null) {
                        seamlessController.setMode(SeamlessController.OperationMode.OnlyBridge);
                        recordExitMethod("ToRemoteOperation", true);

                    } else {
                        seamlessController.setMode(SeamlessController.OperationMode.OnlyBluetooth);
                        log.debug("Opening bluetooth connection to {} because the user no longer wants to use the bridge", BrabeFenUtils.idLogHash(lock.getID()));
                        setStatusTextRes(2132085637);
                    }
                }
            }
        }
    }

    /**
     * Records the exit method, submits the metrics JSON if still valid, and invalidates them on
     * request so they are not submitted again.
     */
    public final void recordExitMethod(String exitMethod, boolean invalidate) {
        if (usageMetrics != null) {
            usageMetrics.setExitMethod(exitMethod);
            if (usageMetrics.isValid()) {
                WorkRequestSubmitter.submit(usageMetrics.getJson());
            }
            if (invalidate) {
                usageMetrics.invalidate();
            }
        }
    }

    public final void setStatusTextRes(@StringRes int resId) {
        log.info("[Circle.text] {} set {}", BrabeFenUtils.idLogHash(lock.getID()), getString(resId));
        binding.lockmanLockStatusTextview.setText(resId);
    }

    public final void setStatusText(String text) {
        log.info("[Circle.text] {} set {}", BrabeFenUtils.idLogHash(lock.getID()), text);
        binding.lockmanLockStatusTextview.setText(text);
    }

    /**
     * Unlatching is in progress only while the door is not open; an open door means the latch has
     * already let go.
     */
    public final boolean isUnlatchingPending(LockStatus status, DoorState doorState) {
        // if the door is open, then at least one source of truth is telling us
        // the unlatching has been completed.
        return unlatchEnabled && status == LockStatus.UNLATCHING && doorState != DoorState.OPEN;
    }

    /**
     * Same rule for the UNLATCHED state; either case makes onEvent fetch the latch time and start
     * the countdown.
     */
    public final boolean isUnlatchPending(LockStatus status, DoorState doorState) {
        return unlatchEnabled && status == LockStatus.UNLATCHED && doorState != DoorState.OPEN;
    }

    /**
     * Observes the latch time from the lock policy, falling back to reading it over BLE.
     */
    public final void resubscribeLatchTime(Observer<Integer> observer) {
        // Replaces any earlier latch time request: the BLE read is disposed and old observers
        // removed, so one fresh observer waits for the policy value.
        BrabeFenUtils.safeUnsubscribe(latchTimeDisposable);
        lockPolicyViewModel.getLatchTime().removeObservers(getViewLifecycleOwner());
        lockPolicyViewModel.getLatchTime().observe(getViewLifecycleOwner(), result -> handleLatchTimeResult(observer, result));
    }

    /**
     * A policy value is passed on and observation stops. Otherwise, once per lock update, the
     * value is read over BLE for owners with an open connection.
     */
    public final void handleLatchTimeResult(Observer<Integer> observer, AuResult latchTimeResult) {
        if (latchTimeResult instanceof AuResult.Success) {
            observer.onChanged((Integer) ((AuResult.Success) latchTimeResult).getValue());
            lockPolicyViewModel.getLatchTime().removeObservers(getViewLifecycleOwner());
            return;
        }
        // Only request the latch time over BLE once
        if (latchTimeRequestNeeded &&
                lock.hasOpenBLConnection() &&
                lock.getOwners().contains(User.currentUser())) {
            latchTimeRequestNeeded = false;

            // The parameter name is the lock's own key; the reply is a JSON object handled on the
            // main thread.
            latchTimeDisposable = lock.getParameterOverBLE("LATCH_PULL_TIME")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(json -> onLatchTimeJson(observer, json),
                            error -> log.error("Error reading the latch pull time over BLE", error));
        }
    }

    /**
     * Only a reply with "value" is used; it is passed on as seconds and both the BLE read and the
     * policy observer are stopped.
     */
    public final void onLatchTimeJson(Observer<Integer> observer, JSONObject json) throws Exception {
        if (json.has("value")) {
            int latchTime = json.getInt("value");
            observer.onChanged(latchTime);
            BrabeFenUtils.safeUnsubscribe(latchTimeDisposable);
            lockPolicyViewModel.getLatchTime().removeObservers(getViewLifecycleOwner());
        }
    }

    /**
     * Dot taps from the house view model carry a target lock ID; only taps for this lock are
     * performed.
     */
    public final void handleDotTap(Pair<DotContent, String> dotContentPair) {

        if (lockId.equals(dotContentPair.getSecond())) {

            performDotOperation(dotContentPair.getFirst());
        }
    }

    /**
     * Handles event coming from processing of NFC scans.
     */
    public final Object handleUiEvent(LockOperationViewModel.UiEvent uiEvent, Continuation<? super Unit> continuation) {

        // Only DotTapped events are handled; others are ignored.
        if (uiEvent instanceof LockOperationViewModel.UiEvent.DotTapped) {

            performDotOperation(((LockOperationViewModel.UiEvent.DotTapped) uiEvent).getDotContent());
        }

        // Returns at once without suspending.
        return null;
    }

    /**
     * Passes the dot operation to the SeamlessController, keeping it for the controller to be
     * created if it is not created yet.
     *
     * @param dotContent A dot contains an encrypted operation to lock or unlock a lock.
     */
    public final void performDotOperation(DotContent dotContent) {

        // With a controller the dot operation runs at once; otherwise it waits in
        // pendingDotContent and initSeamlessController passes it on.
        if (seamlessController != null) {

            log.info("[Circle.state] {} User (Un)Locked by tapping Acme Dot (NFC Tag). Current displayed status {}", BrabeFenUtils.idLogHash(lock.getID()), lockStatus);
            log.info("[AcmeDot.LockFragment] Seamless controller available, flushingDotOperation");
            seamlessController.flushDotOperation(dotContent, lock);

        } else {

            log.info("[AcmeDot.LockFragment] Seamless controller null, keeping dot operation until it is created");
            pendingDotContent = dotContent;
        }
    }

    public final void retryDotOperation(DotContent dotContent) {

        performDotOperation(dotContent);
    }

    public final void onFirmwareUpdateState(List<FirmwareUpdateInfo> firmwareUpdateInfoList) {
        // Any update in the list being installed sets lockUpgrading.
        lockUpgrading = LockFirmwareUpdateCommonUiStateKt.isUpgrading(firmwareUpdateInfoList);
    }

    /**
     * Replaces the lock with the updated data and refreshes battery warnings: video locks reload
     * stream data and warn owners, other locks check the low battery banner.
     */
    public final void onLockResource(Resource<Lock> resource) {

        if (null != resource.data) {
            lock = resource.data;

            if (lock.isSupportsVideoStream()) {
                if (videoStreamEntranceViewModel != null) {
                    videoStreamEntranceViewModel.getVideoStreamInformation();
                }
                if (lock.hasOwner(User.currentUser())) {
                    checkBatteryWarning();
                }
            } else {
                checkLowBattery();
            }
        }
    }

    /**
     * Created once per fragment, even when the house data arrives again. Its three states drive
     * the video button, the battery view and the subscription banner.
     */
    public final void initVideoStreamViewModel() {

        if (null == videoStreamEntranceViewModel) {

            videoStreamEntranceViewModel = new ViewModelProvider(LockFragment.this).get(VideoStreamEntranceViewModel.class);
            videoStreamEntranceViewModel.getViewState().observe(getViewLifecycleOwner(), viewState -> updateVideoStreamButton(viewState));
            videoStreamEntranceViewModel.getBatteryViewState().observe(getViewLifecycleOwner(), viewState -> showMultiBattery(viewState));
            videoStreamEntranceViewModel.getSubscriptionStatusUiState().observe(getViewLifecycleOwner(), viewState -> updateSubscriptionNotice(viewState));
        }
    }

    public final void updateSubscriptionNotice(VideoStreamEntranceViewModel.SubscriptionStatusUiState viewState) {
        // The banner links to the subscription screen when visible.
        if (viewState.isShowBanner()) {
            binding.subscriptionNotice.setVisibility(View.VISIBLE);
            binding.subscriptionNotice.setOnClickListener(
                    view -> openVideoStreamSubscription(view)
            );
        } else {
            binding.subscriptionNotice.setVisibility(View.GONE);
        }
    }

    public final void updateVideoStreamButton(VideoStreamEntranceViewModel.ViewState viewState) {

        // Enabled shows an active button that starts streaming; Disabled shows an inactive button;
        // Gone and unknown states hide it.
        if (viewState instanceof VideoStreamEntranceViewModel.ViewState.Enabled) {
            VideoStreamEntranceViewModel.ViewState.Enabled enabledState = (VideoStreamEntranceViewModel.ViewState.Enabled) viewState;
            binding.videoStreamingButton.setVisibility(View.VISIBLE);
            binding.videoStreamingButton.setActivated(true);
            binding.videoStreamingButton.setOnClickListener(v ->
                    onVideoStreamEnabledClick(enabledState, v)
            );
        } else if (viewState instanceof VideoStreamEntranceViewModel.ViewState.Disabled) {
            binding.videoStreamingButton.setVisibility(View.VISIBLE);
            binding.videoStreamingButton.setActivated(false);
            binding.videoStreamingButton.setOnClickListener(v ->
                    onLiveStreamingInactiveClick(v)
            );
        } else if (viewState instanceof VideoStreamEntranceViewModel.ViewState.Gone) {
            binding.videoStreamingButton.setVisibility(View.GONE);
        } else {
            log.debug("view model result do not match type");
            binding.videoStreamingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finds this fragment's lock in the house, attaches its capabilities from the local
     * repository, requests fresh lock data, then builds the controller if resumed and sets up
     * usage metrics, name label, dual-lock and video view models.
     */
    public final void onHouseResource(Resource<House> resource) {

        if (null != resource.data) {

            for (Lock value : resource.data.houseLocks()) {

                if (value.getID().equals(lockId)) {
                    lock = value;
                    // Capabilities come from the local repository, so initSeamlessController can
                    // proceed without a network call.
                    value.setCapabilities((LockCapabilities) lockCapabilitiesRepository.getLocal().getDeviceCapabilities(lockId));
                    houseViewModel.updateLockInfo(lock).observe(getViewLifecycleOwner(), this::onLockResource);
                    FlavorType flavorType = BuildConfig.FLAVOR_TYPE;
                    // House issue checks run only for two flavor types.
                    if (flavorType == FlavorType.GATEMAN || flavorType == FlavorType.YALE) {
                        houseViewModel.checkHouseIssues(lockId);
                    }
                    break;
                }
            }

            // A house without a lock matching lockId, and no earlier match, ends here without a
            // controller.
            if (lock == null) {

                log.error("Error obtaining lock");
                return;
            }

            // When not resumed, onResume will build the controller later.
            if (isResumed()) {

                initSeamlessController();
            }

            // Created once; its metrics arrive in onUsageMetricsReady.
            if (null == usageMetricViewModel) {

                usageMetricViewModel = ViewModelProviders.of(this).get(LockUsageMetricViewModel.class);
                usageMetricViewModel.init(lock);
                usageMetricViewModel.getUsageMetricsLiveData().observe(this, this::onUsageMetricsReady);
            }

            if (this.singleLockSelected) {
                binding.lockmanLockNameTextview.setVisibility(View.VISIBLE);
                binding.lockmanLockNameTextview.setText(lock.getName());
            }

            initDualLockViewModel();

            initVideoStreamViewModel();
        }

        // An error status is logged even when data came with it.
        if (resource.status == Status.ERROR) {
            log.error(resource.message);
        }
    }

    /**
     * A null message hides the banner.
     */
    public final void showErrorBanner(ErrorBannerMessage errorBannerMessage) {
        if (errorBannerMessage != null) {
            binding.errorMessageContainer.setVisibility(View.VISIBLE);
            binding.errorMessageTitle.setText(errorBannerMessage.getText());
        } else {
            binding.errorMessageContainer.setVisibility(View.GONE);
        }
    }

    //******************************************
    //**************  Permissions **************
    //******************************************

    public final void promptLocationSettings(DeviceLocation deviceLocation) {
        // Offers the location settings only for auto unlock locks while device location is off.
        if (deviceLocation.hasAutoUnlockEnabled() && getActivity() != null && LocationUtils.isLocationDisabled(getActivity())) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .content(2132083139)
                    .title(2132085481)
                    .positiveText(2132085483)
                    .negativeText(2132082931)
                    .stackingBehavior(StackingBehavior.ALWAYS)
                    .cancelable(false)
                    .onPositive((dialog1, which) -> openLocationSettings(dialog1, which))
                    .build();

            shownDialogs.add(dialog);
            dialog.show();
        }
    }

    public final void openLocationSettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        // The result of the settings screen is not handled in onActivityResult.
        startActivityForResult(intent, 0);
    }

    public static void logLatchTimeError(Throwable error) throws Exception {
        log.error("getLogTimeRx has error", error);
    }

    /**
     * Refreshes the stored entry and saves the phone's coordinates as the lock's position.
     */
    public static void saveLockLocation(Lock lock, DeviceLocation deviceLocation, Location location) throws Exception {
        log.debug("Saving location of {}", BrabeFenUtils.idLogHash(lock.getID()));
        deviceLocation.update();
        deviceLocation.setLocation(location.getLatitude(), location.getLongitude());
        deviceLocation.save();
    }

    public static void logLocationError(final Lock lock, Throwable error) throws Exception {
        log.error("Error determining the location of {}.", BrabeFenUtils.idLogHash(lock.getID()), error);
    }

    public static void logFlowExited() throws Exception {
        log.debug("User exited flow");
    }

    public static void logRepairError(Throwable error) throws Exception {
        log.error("There was an error helping the user - ", error);
    }

    public static void logNestStatusError(Throwable error) throws Exception {
        log.debug("Failed to set Nest Status", error);
    }

    public static void logNestFetchError(Throwable error) throws Exception {
        log.error("Error fetching Nest status", error);
    }

    /**
     * Short haptic feedback: a 75 ms one-shot at default amplitude, replaced by the predefined
     * heavy click on API 29 and later.
     */
    public final void vibrateFeedback() {
        final Vibrator v = requireContext().getSystemService(Vibrator.class);
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
        v.vibrate(vibrationEffect);
    }

    /**
     * Ends a pending action once the lock reports its target state: LOCKED for LOCK, UNLOCKED for
     * UNLOCK, UNLATCHED for UNLATCH, SECURE for SECURE. Other reports leave it pending for the jam
     * logic.
     */
    public final void handleLockActionResult(LockStatus updatedLockStatus) {

        if (null != pendingLockAction) {

            switch (pendingLockAction) {

                case LOCK:

                    if (updatedLockStatus == LockStatus.LOCKED) {
                        resetLockOperationState();
                    }
                    break;

                case UNLOCK:

                    if (updatedLockStatus == LockStatus.UNLOCKED) {

                        // The first UNLOCKED after starting calibration only clears
                        // calibrationPending; the jam state is kept until the next one.
                        if (calibrationPending) {
                            calibrationPending = false;
                        } else {
                            resetLockOperationState();
                        }
                    }
                    break;

                case UNLATCH:

                    if (updatedLockStatus == LockStatus.UNLATCHED) {
                        resetLockOperationState();
                    }
                    break;

                case SECURE:

                    if (updatedLockStatus == LockStatus.SECURE) {
                        resetLockOperationState();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Clears the jam flags and pending action so the next jam starts at the first dialog.
     */
    public final void resetLockOperationState() {
        flipupLockJam = false;
        calibrationRequested = false;
        pendingLockAction = null;
    }

    /**
     * Walks the user through the connection repair dialogs.
     */
    public final void showRepairFlowPrompt() {
        // Chains the repair dialogs: a trying-to-connect dialog, then, on positive, a next-to-lock
        // dialog, then a follow-up chosen by handleNextToLockResponse. Every step is recorded in
        // the usage metrics. The chain is disposed on destroy and can be closed through
        // tryingToConnectDisposable.
        log.debug("Showing repair flow prompt.");

        // Alias for analytics instance
        final LockUsageMetrics metrics = usageMetrics;

        final String lockName = lock.getName();
        // Only a positive answer moves to the next dialog; a negative one ends the chain.
        new RxMaterialDialogBuilder(getActivity())
                .title(getString(2132083820, lockName))
                .content(getString(2132083083, lockName))
                .positiveText(2132088203)
                .negativeText(2132086079)
                .observeButtonAction(dialogAction -> isPositiveAction(dialogAction))
                .doOnSubscribe(disposable -> recordTryingToConnect(metrics, disposable))
                .flatMap(dialog -> createTryingToConnectObservable(metrics, lockName, dialog))
                .flatMap(dialog -> handleNextToLockResponse(metrics, dialog))
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(Functions.emptyConsumer(), error -> logRepairError(error), () -> logFlowExited());
    }

    /**
     * Filter for the first repair dialog: only a positive answer goes on.
     */
    public static boolean isPositiveAction(DialogAction dialogAction) throws Exception {
        return dialogAction == DialogAction.POSITIVE;
    }

    /**
     * Records the first answer and builds the next-to-lock dialog; every answer is passed on, so
     * handleNextToLockResponse sees both.
     */
    public final ObservableSource<androidx.core.util.Pair<MaterialDialog, DialogAction>> createTryingToConnectObservable(final LockUsageMetrics metrics, final String lockName, androidx.core.util.Pair<MaterialDialog, DialogAction> previousData) throws Exception {

        metrics.setBLEDialogResponse("TryingToConnectResponse", previousData.second);

        return new RxMaterialDialogBuilder(getActivity())
                .title(getString(2132087264, lockName))
                .content(getString(2132083082, lockName))
                .positiveText(2132088203)
                .negativeText(2132086079)
                .observeButtonAction()
                .doOnSubscribe(disposable -> recordNextToLockShown(metrics, disposable));
    }

    public final ObservableSource<androidx.core.util.Pair<MaterialDialog, DialogAction>> handleNextToLockResponse(final LockUsageMetrics metrics, androidx.core.util.Pair<MaterialDialog, DialogAction> data) throws Exception {

        // Records the answer. Next to the lock: connect promo or connection help. Not next to it:
        // remote connect locks switch transport, owners get a connect promo, others a range tip.
        metrics.setBLEDialogResponse("NextToLockResponse", data.second);

        RxMaterialDialogBuilder builder = new RxMaterialDialogBuilder(getActivity())
                .negativeText(2132082931);

        if (data.second == DialogAction.POSITIVE) {

            // When the promo manager shows a connect promo, the flow ends here.
            if (userPromptManager.notNearLockconnectPromo(getActivity(), lock)) {
                log.debug("connect promo");
                return Observable.empty();
            }

            // The help dialog continues only on positive, which opens the repair screen.
            return builder
                    .title(2132085629)
                    .content(2132085627)
                    .positiveText(2132085628)
                    .observeButtonAction(dialogAction -> recordConnectionHelpResponse(metrics, dialogAction))
                    .doOnSubscribe(disposable -> recordRepairPopupShown(metrics, disposable))
                    .doOnNext(pair -> startRepairConnection(metrics, pair));

        } else if ((null != lock) && lock.hasRemoteConnect()) {

            // Locks with remote connect switch transport and show a tip on the UI thread; the
            // chain ends.
            BrabeFenUtils.runOnUiThread(getActivity(), () -> showRemoteConnectTooltip(metrics));
            return Observable.empty();

        } else if ((null != lock) && lock.hasOwner(User.currentUser())) {

            return builder
                    .title(2132082807)
                    .content(2132084633)
                    .positiveText(2132086017)
                    .negativeText(2132084744)
                    .observeButtonAction()
                    .doOnSubscribe(disposable -> recordConnectPromoShown(metrics, disposable))
                    .doOnNext(pair -> handleConnectPromoResponse(metrics, pair));

        } else {

            // Others only see the range tip; the chain ends after it.
            return builder
                    .title(2132086238)
                    .content(2132086057)
                    .positiveText(2132082994)
                    .observeButtonAction(button -> isRangePopupPositive(button))
                    .doOnSubscribe(disposable -> recordBluetoothRangeShown(metrics, disposable));

        }
    }

    public static boolean isRangePopupPositive(DialogAction button) throws Exception {
        return button == DialogAction.POSITIVE;
    }

    /**
     * Records the tooltip, runs the bridge toggle and shows a snackbar.
     */
    public final void showRemoteConnectTooltip(LockUsageMetrics metrics) {
        metrics.setShownBleDialog("ShowedRemoteConnectTooltip");
        toggleBridgeMode();
        Lunabar.with(binding.coordinatorLayoutF).message(2132085630).duration(Snackbar.LENGTH_LONG).show();
    }

    /**
     * Records that the repair flow was used and opens it for this lock.
     */
    public final void startRepairConnection(final LockUsageMetrics metrics, androidx.core.util.Pair<MaterialDialog, DialogAction> data) throws Exception {

        metrics.setHasUsedRepairFlow();

        log.debug("Launching repair flow.");

        Intent repairIntent = RepairConnectionActivity.createIntent(getActivity(), lock);
        startActivity(repairIntent);
    }

    /**
     * Records the help answer; only positive continues.
     */
    public static boolean recordConnectionHelpResponse(final LockUsageMetrics metrics, DialogAction action) throws Exception {
        metrics.setBLEDialogResponse("GetConnectionHelpResponse", action);
        return action == DialogAction.POSITIVE;
    }

    public final void recordRepairPopupShown(final LockUsageMetrics metrics, Disposable disposable) throws Exception {
        FireAnalytics.repairPopupShown(lock);
        metrics.setShownBleDialog("ShowedGetConnectionHelpPopup");
    }

    /**
     * Record analytics in response to a dialog
     */
    public static void recordConnectPromoShown(LockUsageMetrics metrics, Disposable disposable) throws Exception {
        metrics.setShownBleDialog("ShowedConnectPromoPopup");
    }

    public final void showLinkedLockName(int imageResId, String linkedLockName) {
        binding.lockmanLinkedLockNameTextview.setVisibility(View.VISIBLE);
        binding.lockmanLinkedLockImage.setVisibility(View.VISIBLE);

        binding.lockmanLinkedLockNameTextview.setText(linkedLockName);
        binding.lockmanLinkedLockImage.setImageResource(imageResId);
    }

    /**
     * Sets the hint's image and text and animates it in.
     */
    public final void showDualLockHint(int imageResId, String hintText, String lockName) {
        binding.includeDualLockOperationHint.dualLockOperationImage.setImageResource(imageResId);
        binding.includeDualLockOperationHint.dualLockOperationContent.setText(hintText);
        BrabeFenUtils.animateIn(binding.includeDualLockOperationHint.dualLockOperationHint);
    }

    public final void openDualLockError(View view) {
        startActivity(DualLockErrorActivity.createIntent(requireContext()));
    }

    /**
     * Hides the hint 3000 ms after it appears.
     */
    public final void scheduleDualLockHintHide() {
        binding.includeDualLockOperationHint.dualLockOperationHint.postDelayed(() -> hideDualLockHint(), 3000);
    }

    public final void hideDualLockHint() {
        // The hint is only animated out while the fragment still has an activity.
        if (null != getActivity()) {
            BrabeFenUtils.animateOut(binding.includeDualLockOperationHint.dualLockOperationHint);
        }
    }

    public final void hideLinkedLockName() {
        binding.lockmanLinkedLockNameTextview.setVisibility(View.GONE);
        binding.lockmanLinkedLockImage.setVisibility(View.GONE);
    }

    @Override
    public void linkedOperationEvent(LockStatus lockStatus, String responseLinkedLockId, boolean linkedOperationError) {
        log.info("we get linked operation event, lockStatus is " + lockStatus + " ,responseLinkedLockId is " + responseLinkedLockId + " ,linkedOperationError is " + linkedOperationError);
        dualLockViewModel.handleLinkedLockOperation(responseLinkedLockId, linkedOperationError, lockStatus);
    }

    /**
     * Requests the linked lock only when a controller exists to observe its bridge.
     */
    public final void requestLinkedLock() {
        if (null == seamlessController) {
            log.error("seamlessController == null");
            return;
        }
        dualLockViewModel.getLinkedLockByLockId(linkedLockId);
    }

    public final void initDualLockViewModel() {

        // Created once per fragment; its view states go to handleDualLockResult.
        if (null == dualLockViewModel) {
            dualLockViewModel = new ViewModelProvider(getViewModelStore(),
                    getDefaultViewModelProviderFactory(), HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(), (DualLockViewModelFactory factory) -> createDualLockViewModel(factory)))
                    .get(DualLockViewModel.class);

            dualLockViewModel.getViewState().observe(getViewLifecycleOwner(), viewModelResult -> handleDualLockResult(viewModelResult));
        }

    }

    public final void handleDualLockResult(ViewModelResult result) {

        // Only success carries a state; failure, processing and unknown results hide the linked
        // lock name.
        if (result instanceof ViewModelResult.Success) {
            handleDualLockState((DualLockViewModel.ViewState) ((ViewModelResult.Success) result).getValue());
        } else if (result instanceof ViewModelResult.Failure) {
            Throwable throwable = ((ViewModelResult.Failure) result).getError();
            log.debug("view model result is fail: " + throwable.getMessage());
            hideLinkedLockName();
        } else if (result instanceof ViewModelResult.Processing) {
            log.debug("view model result is processing");
            hideLinkedLockName();
        } else {
            log.debug("view model result do not match type");
            hideLinkedLockName();
        }
    }

    private void handleDualLockState(DualLockViewModel.ViewState viewState) {
        // A primary or secondary partner shows its name with a different image and then loads the
        // linked lock, whose bridge the controller observes.
        if (viewState instanceof DualLockViewModel.ViewState.PrimaryLinkedLockName) {
            DualLockViewModel.ViewState.PrimaryLinkedLockName lockName = (DualLockViewModel.ViewState.PrimaryLinkedLockName) viewState;
            linkedLockId = lockName.getPrimaryLockId();
            showLinkedLockName(2131231054, lockName.getLockName());
            requestLinkedLock();
        } else if (viewState instanceof DualLockViewModel.ViewState.SecondaryLinkedLockName) {
            DualLockViewModel.ViewState.SecondaryLinkedLockName lockName = (DualLockViewModel.ViewState.SecondaryLinkedLockName) viewState;
            linkedLockId = lockName.getSecondaryLockId();
            showLinkedLockName(2131231055, lockName.getLockName());
            requestLinkedLock();
        } else if (viewState instanceof DualLockViewModel.ViewState.LinkedLock) {
            log.info("we will observer linked lock's bridge");
            seamlessController.observerDualLockBridge(((DualLockViewModel.ViewState.LinkedLock) viewState).getLinkedLock(), false);
        } else if (viewState instanceof DualLockViewModel.ViewState.HandleLinkedLockSuccess) {
            DualLockViewModel.ViewState.HandleLinkedLockSuccess handleLinkedLockSuccess = (DualLockViewModel.ViewState.HandleLinkedLockSuccess) viewState;
            showLinkedOperationResult(handleLinkedLockSuccess.getLockName(), handleLinkedLockSuccess.getLinkedLockId(), handleLinkedLockSuccess.getLinkedOperationError(), handleLinkedLockSuccess.getLockStatus());
        } else if (viewState instanceof DualLockViewModel.ViewState.HandleLinkedLockFail) {
            // A failed linked operation only shows a short toast.
            Toast.makeText(requireActivity(), 2132085485, Toast.LENGTH_SHORT).show();
        } else if (viewState instanceof DualLockViewModel.ViewState.NotSupportDualLock
                || viewState instanceof DualLockViewModel.ViewState.NotFoundPrimaryLock
                || viewState instanceof DualLockViewModel.ViewState.NotFoundSecondaryLock
                || viewState instanceof DualLockViewModel.ViewState.NotOwnerForPrimaryLock
                || viewState instanceof DualLockViewModel.ViewState.NotOwnerForSecondaryLock) {
            log.debug("current lock not support dual lock, not found linked lock or not owner for secondary lock");
            hideLinkedLockName();
        } else {
            hideLinkedLockName();
            log.debug("dual lock view model success state not match");
        }
    }

    public final void showLinkedOperationResult(String lockName, String responseLinkedLockId, boolean linkedOperationError, LockStatus lockStatus) {
        // An error shows the error hint, which opens the dual-lock error screen when tapped;
        // otherwise LOCKED, SECURE and UNLOCKED show a result hint, all hidden again after three
        // seconds.
        if (linkedOperationError) {
            showDualLockHint(2131231057, getString(2132084565), lockName);
            binding.includeDualLockOperationHint.dualLockOperationHint.setOnClickListener(view -> openDualLockError(view));
            scheduleDualLockHintHide();
        } else {
            log.info("response linked lock id is {}", responseLinkedLockId);
            if (null != lockStatus) {
                switch (lockStatus) {
                    case LOCKED:
                        showDualLockHint(2131231053, String.format(getString(2132084582), lockName), lockName);
                        scheduleDualLockHintHide();
                        break;
                    case SECURE:   // 安全模式
                        showDualLockHint(2131231056, String.format(getString(2132084583), lockName), lockName);
                        scheduleDualLockHintHide();
                        break;
                    case UNLOCKED:
                        showDualLockHint(2131231058, String.format(getString(2132084584), lockName), lockName);
                        scheduleDualLockHintHide();
                        break;
                    // Other statuses hide the hint at once; a null status does nothing.
                    default:
                        log.debug("linked lock is not except status");
                        binding.includeDualLockOperationHint.dualLockOperationHint.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Factory callbacks used by the ViewModelProvider calls: each passes the fragment's lock, lock
     * ID, house ID or user ID into the matching Hilt factory.
     */
    public final ViewModel createDualLockViewModel(DualLockViewModelFactory factory) {
        return factory.create(lock);
    }

    public static ViewModel createDeviceResourceViewModel(DeviceResourceViewModelFactory factory) {
        return factory.create(null, null, null);
    }

    public final ViewModel createAnnouncementViewModel(AnnouncementAlertViewModelFactory factory) {
        // Passes the current user's ID, or a fallback when there is none, together with lockId.
        return factory.create(
                User.currentUser() != null &&
                        User.currentUser().getUserID() != null ?
                        User.currentUser().getUserID() : "", lockId);
    }

    public final ViewModel createLockPolicyViewModel(LockPolicyViewModelFactory factory) {
        return factory.create(lockId);
    }

    public final ViewModel createHouseViewModel(HouseViewModelFactory factory) {
        return factory.create(houseId);
    }

    public final void recordNextToLockShown(final LockUsageMetrics metrics, Disposable disposable) throws Exception {
        FireAnalytics.repairNextToDoorPopupShown(lock);
        metrics.setShownBleDialog("ShowedNextToLockPopup");
    }

    /**
     * Keeps the first dialog's subscription so cancelRepairFlowPrompt can close the flow, and
     * records that it was shown.
     */
    public final void recordTryingToConnect(final LockUsageMetrics metrics, Disposable disposable) throws Exception {
        tryingToConnectDisposable = disposable;

        FireAnalytics.repairConnectingPopupShown(lock);
        metrics.setShownBleDialog("ShowedTryingToConnectPopup");
    }

    public static void recordBluetoothRangeShown(final LockUsageMetrics metrics, Disposable disposable) throws Exception {
        metrics.setShownBleDialog("ShowedBluetoothRangePopup");
    }

    /**
     * Shows the Wi-Fi indicator when the lock is eligible for connect, hides it otherwise.
     */
    public final void updateWifiIndicator() {
        // Eligible locks show the bluetooth icon; others hide the indicator.
        if (isEligibleForConnect()) {
            binding.lockmanWifiIndicator.setVisibility(View.VISIBLE);
            binding.lockmanWifiIndicator.setImageResource(2131231292);
        } else {
            binding.lockmanWifiIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the battery popup for LOW or a single extremely low state once its own snooze has
     * ended and no battery popup was dismissed this resume; other states do nothing.
     */
    public final void checkBatterySnooze() {
        Long lastSnooze;
        Lock lockValue = lock;

        if (null == lockValue) {
            return;
        }
        Lock.BatteryWarningPopup warningPopup = lockValue.getBatteryWarningPopup();

        // Retrieve the previous snooze time
        switch (warningPopup.getState()) {
            case LOW:
                lastSnooze = Prefs.getBatteryAlertSnoozeForLock(lock);
                break;

            case LARGE_EXTREMELY_LOW:
            case SMALL_EXTREMELY_LOW:
                lastSnooze = Prefs.getBatteryExtremelyLowAlertSnoozeForLock(lock);
                break;

            default:
                return;
        }

        // Both snooze preferences hold the wall-clock time when the snooze ends, so the popup
        // returns once the current time reaches it.
        if (System.currentTimeMillis() >= lastSnooze && !batteryPopupDismissed) {
            showBatteryPopup(warningPopup);
        }
    }
}
