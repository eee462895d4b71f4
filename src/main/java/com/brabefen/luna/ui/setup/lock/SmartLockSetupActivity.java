/*
 * Runs the smart lock setup screen. On creation it reads the intent extras, loads device resources
 * through a ViewModel and then shows instructions that depend on the lock's capabilities. Tapping
 * the positive button starts one RxJava chain: a location permission prompt, a Bluetooth scan, a
 * server ownership check for each lock found, lock selection, a house chooser, adding the lock to
 * the house, a house sync, a capabilities update, a database refresh, and finally a result
 * carrying the lock ID. The stages hand state to each other through mutable fields (selectedLock,
 * house, deviceName, lockIds, foundLockIds, setupComplete), so they depend on running in chain
 * order. Whether a serial number was passed selects between a flow that registers lock IDs with a
 * host and a flow that adds one chosen lock. Any stage's failure reaches errorHandler, which maps
 * SetupFailureException codes and network errors to retry or exit dialogs.
 */
package com.brabefen.luna.ui.setup.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.ble2.BrabeFenScanResult;
import com.brabefen.luna.R;
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic;
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId;
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking;
import com.brabefen.luna.analytics.setupLockFlowMetrics.KibanaBLEScanEventOutcome;
import com.brabefen.luna.analytics.setupLockFlowMetrics.KibanaEventOutcome;
import com.brabefen.luna.analytics.setupLockFlowMetrics.LockSetupStepEventType;
import com.brabefen.luna.analytics.setupLockFlowMetrics.SetupLockStepsMetrics;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.constants.DeviceType;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.database.DatabaseSyncProxy;
import com.brabefen.luna.databinding.ActivitySetupSmartLockBinding;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.Lock;
import com.quabevan.model.data.capabilities.Battery;
import com.brabefen.luna.model.capability.CapabilitiesInput;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory;
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse;
import com.brabefen.luna.model.deviceResourceModel.LockInfoResponse;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.network.http.SmartLockSetupException;
import com.brabefen.luna.repository.HouseRepository;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository;
import com.brabefen.luna.ui.firstRun.onboarding.OnboardingType;
import com.brabefen.luna.ui.firstRun.permissions.LocationPermissionPromptDialogFragment;
import com.brabefen.luna.ui.setup.common.ChooseHouseFragment;
import com.brabefen.luna.ui.setup.common.ViewAssignmentHelper;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.LunaIntents;
import com.brabefen.luna.utils.rx.RetryWithDelay;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.viewmodel.ViewModelResult;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.lifecycle.HiltViewModelExtensions;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.HttpException;

import base.BaseLunaActivity;

/**
 * Screen that handles the Smart Lock setup flow.
 * <p>
 * Finishes with RESULT_OK and the lock ID after the Smart Lock was added to the user's house and
 * the house was synced.
 */

@AndroidEntryPoint
public class SmartLockSetupActivity extends BaseLunaActivity {

    /**
     * Result codes handed back through setResult. RESULT_QUIT is set when the user exits before
     * setup completes. RESULT_REMOTE_FACTORY_RESET is set when the scan finds only already-owned
     * locks, with their IDs under "lock_list".
     */
    public static final int RESULT_INCOMPATIBLE_PHONE = 2001;
    public static final int RESULT_QUIT = 2003;
    public static final int RESULT_REMOTE_FACTORY_RESET = 2004;
    public static final int RESULT_RESTART = 2002;
    public static final Logger LOGGER = LoggerFactory.getLogger(SmartLockSetupActivity.class);
    /**
     * Intent extra keys shared by the createIntent overloads and onCreate; both keys may be
     * absent, in which case the matching fields are null.
     */
    private static final String UDID_KEY = "udId";
    private static final String SERIAL_KEY = "serialNum";
    /**
     * IDs of the locks picked as setup candidates, appended to by selectLocks and
     * collectLocksAndSelect. In serial-number mode this list is what gets sent to the server when
     * the lock is added to the house.
     */
    public final List<String> foundLockIds = new ArrayList<>();
    /**
     * Serial number from the intent. When it is non-null, the flow switches to serial-number mode:
     * only lock IDs are collected, the chosen name goes into deviceName, and
     * addLockToHouseWithHost is used.
     */
    public String serialNumber = null;
    @Inject
    public HouseRepository houseRepository;
    @Inject
    public LockRepository lockRepository;
    @Inject
    public LockCapabilitiesRepository lockCapabilitiesRepository;
    /**
     * Confirmation dialog for leaving the setup, built lazily once and then reused; onDestroy
     * dismisses it and clears the field.
     */
    public MaterialDialog backDialog;
    /**
     * Subscription of the main setup chain, kept so exitSetup can stop a running chain before it
     * retries or quits.
     */
    public Disposable loadDisposable;
    /**
     * Created in onCreate and disposed in onDestroy, so every chain added here stops with the
     * activity.
     */
    public CompositeDisposable disposables;
    /**
     * The lock being set up. It is set by onLockSelected, onDebugLockChosen or
     * registerLockForHouse, and later stages read it for the sync message, the capabilities
     * update, the database refresh and the result extra.
     */
    public Lock selectedLock;
    /**
     * House picked in the chooser, assigned in onHouseChosen. exitSetup uses its ID to sync once
     * setup is complete.
     */
    public House house;
    /**
     * Becomes true only after the lock and house are refreshed from the database. It turns
     * exitSetup from quit-or-retry into a house sync followed by finishing.
     */
    public boolean setupComplete;
    public ActivitySetupSmartLockBinding binding;
    /**
     * IDs of owned locks, other user's first and then the current user's, built by selectLocks and
     * returned with the remote factory reset result.
     */
    public ArrayList<String> lockIds;
    /**
     * Onboarding flow from the intent; it defaults to 212 when the extra is missing.
     */
    @OnboardingType
    public int onboardingType;
    /**
     * Host hardware ID from the intent, possibly null. It is stamped onto the selected lock and
     * passed when a lock is added in serial-number mode.
     */
    public String hostHardwareId;

    /**
     * Smart Lock resources loaded for the device.
     */
    public DeviceResourcesResponse deviceResources;


    /**
     * ViewModel that is responsible for properly requesting the Smart Lock's device resources.
     */
    public DeviceResourceViewModel resourceViewModel;


    /**
     * Capabilities input object identifying the specific Smart Lock that we will retrieve resources for.
     */
    public CapabilitiesInput capabilitiesInput;

    /**
     * Device name typed in the house chooser. It is used only in serial-number mode, where no Lock
     * object exists to carry the name.
     */
    public String deviceName = null;
    /**
     * True only while a back press that came from the header button is being handled.
     * logBackPressAnalytics reads it and then resets it to false.
     */
    public boolean backPressed = false;
    /**
     * Final error consumer for the setup chains. It records a failed registration step metric and
     * then picks a title and text based on the error type, keeping the generic setup error text
     * for anything it does not recognise. After that it shows a dialog that cannot be cancelled.
     * For example, a SetupFailureException with code 6 on a DeviceType.SAHARA lock gets the
     * no-internet title together with the hub no-devices message.
     */
    public Consumer<Throwable> errorHandler = new Consumer<Throwable>() {

        @Override
        public void accept(Throwable error) throws Exception {
            LOGGER.error("Error during lock setup", error);
            SetupLockStepsMetrics.INSTANCE.setupLockStatus(LockSetupStepEventType.AGLOCKSETUPSTEPSHOWWAITINGANDREGISTERDEVICE, KibanaEventOutcome.FAILED, getCapabilitiesInput(SmartLockSetupActivity.this));
            String title = getString(R.string.smart_lock_setup_error_title);
            String content = getString(R.string.smart_lock_setup_error_caption);
            String neutralText = getString(R.string.smart_lock_gatekeeper_exit);
            String positiveText = getString(R.string.smart_lock_gatekeeper_retry);
            // Retry reruns runSetupFlow through exitSetup(false). Exit goes through
            // exitSetup(true), which quits, or first syncs the house if setup had already
            // completed.
            MaterialDialog.SingleButtonCallback onForcePositive = this::onRetry;
            MaterialDialog.SingleButtonCallback onForceNegative = this::onExit;
            // Codes raised in this class: 0 means several candidates while the chooser is
            // disabled, 1 and 2 mean no locks, 3 means permission denied, 4 means the lock is
            // already owned, 5 means a remote factory reset has started, and 6 means the server
            // found no devices.
            if (error instanceof SetupFailureException) {
                LOGGER.debug("Known error case. Handling.");
                // The device type is derived from capabilitiesInput, so it reflects the serial
                // number, UDID and host passed in the intent.
                DeviceType deviceType = DeviceType.Companion.fromCapabilitiesInput(capabilitiesInput);
                switch (((SetupFailureException) error).errorCode) {
                    // Comes from mapSetupError when the server reports error type 2.
                    case 6:
                        LOGGER.debug("no devices found");
                        title = getString(R.string.error_title_no_internet);
                        content = deviceType == DeviceType.SAHARA ? getString(R.string.hub_error_message_no_devices_found) :
                                deviceType == DeviceType.KALAHARI ? getString(R.string.error_title_no_devices_found_new) :
                                        getString(R.string.error_message_no_internet);

                        break;

                    // The activity has already set RESULT_REMOTE_FACTORY_RESET and called finish,
                    // so only a debug log is written and no dialog is shown.
                    case 5:
                        LOGGER.debug("Setup Terminated:" + error.getMessage(), error);
                        return;
                    // Shows a single OK dialog whose button dismisses it and exits the setup; the
                    // generic retry dialog is skipped.
                    case 4:
                        final String title1 = getString(R.string.error_title_lock_owned);
                        final String content1 = getString(R.string.error_content_lock_owned);
                        BrabeFenUtils.runOnUiThread(SmartLockSetupActivity.this, () -> showSingleButtonDialog(title1, content1));
                        return;

                    // Location permission was denied. exitSetup(true) runs first, and the break
                    // then still leads to the generic two-button dialog below.
                    case 3:
                        exitSetupOrRetry(SmartLockSetupActivity.this, true);
                        break;

                    // Codes 1 and 2 both mean no usable lock; the message is chosen by device
                    // type, and ALLEGRO and FORTE share one text.
                    case 2:
                    case 1:
                        LOGGER.debug("No Locks found");
                        title = getString(R.string.error_title_no_devices_found);

                        content = deviceType == DeviceType.SAHARA ? getString(R.string.hub_error_message_no_devices_found) :
                                deviceType == DeviceType.KALAHARI ? getString(R.string.error_title_no_devices_found_new) :
                                        deviceType == DeviceType.ALLEGRO || deviceType == DeviceType.FORTE ? getString(R.string.allegro_error_message_no_devices_found) :
                                                getString(R.string.error_message_no_devices_found);
                        break;
                    // Raised by chooseLockFromList when more than one candidate exists and the
                    // lock chooser preference is off.
                    case 0:
                        LOGGER.debug("Multiple locks detected.");
                        title = getString(R.string.error_title_multiple_locks);
                        content = getString(R.string.error_message_multiple_locks);
                        break;

                }

            } else if (error instanceof HttpException) {
                LOGGER.debug("HTTP error during lock setup: {}", BrabeFenUtils.getStringFromResponse((HttpException) error), error);
                title = getString(R.string.smart_lock_setup_network_error_title);
                content = getString(R.string.smart_lock_setup_network_error_caption);
            } else if (error instanceof IOException || error instanceof ConnectException) {
                LOGGER.debug("Network error, showing network error dialog.", error);
                title = getString(R.string.smart_lock_network_error_title);
                content = getString(R.string.smart_lock_network_error_caption);
            }
            // Copied into final locals so the UI-thread lambda can capture them.
            final String finalTitle = title;
            final String finalContent = content;
            // The dialog is built on the UI thread whichever thread delivered the error, because
            // some chains, such as the one in onLockSelectionConfirmed, subscribe without
            // switching to the main thread.
            BrabeFenUtils.runOnUiThread(SmartLockSetupActivity.this, () -> {
                showTwoButtonDialog(finalTitle, finalContent, neutralText, positiveText, onForcePositive, onForceNegative);
            });
        }

        // Dialog callback that asks exitSetup to rerun the setup flow instead of leaving.
        public final void onRetry(MaterialDialog materialDialog, DialogAction dialogAction) {
            exitSetupOrRetry(SmartLockSetupActivity.this, false);
        }

        public final void onExit(MaterialDialog materialDialog, DialogAction dialogAction) {
            exitSetupOrRetry(SmartLockSetupActivity.this, true);
        }

        // Used by the OK button of the single-button dialog, which has to be dismissed explicitly
        // before exiting.
        public final void onExitAfterDismiss(MaterialDialog materialDialog, DialogAction dialogAction) {
            materialDialog.dismiss();
            exitSetupOrRetry(SmartLockSetupActivity.this, true);
        }

        // Non-cancelable, so the only way out of this dialog is its OK button, which leads to
        // exitSetup(true).
        public final void showSingleButtonDialog(String title, String content) {
            new MaterialDialog.Builder(SmartLockSetupActivity.this)
                    .title(title)
                    .content(content)
                    .positiveText(getString(R.string.dialog_ok))
                    .onPositive(this::onExitAfterDismiss)
                    .cancelable(false)
                    .show();
        }

        // Non-cancelable, so the user has to pick one of the two actions; each button runs the
        // callback passed in for its slot.
        public final void showTwoButtonDialog(String finalTitle, String finalContent, String neutralText, String positiveText, MaterialDialog.SingleButtonCallback onForcePositive,
                                         MaterialDialog.SingleButtonCallback onForceNegative) {
            new MaterialDialog.Builder(SmartLockSetupActivity.this)
                    .title(finalTitle)
                    .content(finalContent)
                    .positiveText(neutralText)
                    .negativeText(positiveText)
                    .onPositive(onForcePositive)
                    .onNegative(onForceNegative)
                    .cancelable(false)
                    .show();
        }
    };


    /**
     * Map supplier for toMultimap. It seeds an empty ArrayList for each LockOwnership value, so a
     * get for any category returns a list even when the scan found nothing in it. Example: one
     * unowned lock gives NONE=[lock], CURRENT_USER=[] and OTHER_USER=[].
     */
    public static Map<LockOwnership, Collection<Lock>> createOwnershipMap() throws Exception {
        Map<LockOwnership, Collection<Lock>> ownerMap = new HashMap<>();
        for (LockOwnership ownership : LockOwnership.values()) {
            ownerMap.put(ownership, new ArrayList<>());
        }
        return ownerMap;
    }

    /**
     * Static accessor used by the anonymous errorHandler to read the activity's capabilitiesInput.
     */
    public static CapabilitiesInput getCapabilitiesInput(SmartLockSetupActivity smartLockSetupActivity) {
        return smartLockSetupActivity.capabilitiesInput;
    }

    public static void exitSetupOrRetry(SmartLockSetupActivity smartLockSetupActivity, boolean exit) {
        smartLockSetupActivity.exitSetup(exit);
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * After the server adds the lock, fetches the full Lock using the lock ID from its response.
     */
    public static SingleSource<Lock> fetchLockInfo(LockInfoResponse lockInfoResponse) throws Exception {
        return BrabeFenAPIClient.getLockInfo(lockInfoResponse.getLockID());
    }

    /**
     * Queries ownership for one scanned lock. RetryWithDelay.RetryNetworkWithDelay is configured
     * with 3 and a one-second unit, so transient network failures are retried before the error
     * reaches the scan pipeline.
     */
    public static SingleSource<Pair<Lock, LockOwnership>> checkLockOwnership(Lock lock) throws Exception {
        return BrabeFenAPIClient.isLockOwned(lock).retryWhen(new RetryWithDelay.RetryNetworkWithDelay(3, 1, TimeUnit.SECONDS));
    }

    /**
     * Key selector for toMultimap: groups each checked lock by the ownership in the pair's second
     * element.
     */
    public static LockOwnership getOwnership(Pair pair) throws Exception {
        return (LockOwnership) pair.second;
    }

    /**
     * Value selector for toMultimap: keeps the Lock from the pair's first element.
     */
    public static Lock getLock(Pair pair) throws Exception {
        return (Lock) pair.first;
    }

    /**
     * Hilt creation callback that builds the DeviceResourceViewModel through its factory, passing
     * null for all three arguments.
     */
    public static ViewModel createDeviceResourceViewModel(DeviceResourceViewModelFactory deviceResourceViewModelFactory) {
        return deviceResourceViewModelFactory.create(null, null, null);
    }

    /**
     * Intent without a UDID or serial number, so the activity runs the ownership flow with
     * capabilitiesInput holding only the host ID.
     */
    public static Intent createIntent(Context context, @OnboardingType int onboardingFlow, String hostHardwareID) {
        return new Intent(context, SmartLockSetupActivity.class)
                .putExtra("onboardingType", onboardingFlow)
                .putExtra("hostHardwareID", hostHardwareID);
    }

    /**
     * Intent carrying a UDID, a serial number and the onboarding flow; a non-null serial puts the
     * activity in serial-number mode.
     */
    public static Intent createIntent(Context context, String udId, String serialNum, int onboardingFlow) {
        return new Intent(context, SmartLockSetupActivity.class).putExtra(UDID_KEY, udId)
                .putExtra("onboardingType", onboardingFlow)
                .putExtra(SERIAL_KEY, serialNum);
    }

    /**
     * This variant sets no onboardingType extra, so onCreate falls back to 212.
     */
    public static Intent createIntent(Context context, String udId, String hostHardwareID, String serialNum) {
        return new Intent(context, SmartLockSetupActivity.class).putExtra(UDID_KEY, udId)
                .putExtra("hostHardwareID", hostHardwareID)
                .putExtra(SERIAL_KEY, serialNum);
    }

    /**
     * Turns server-side setup errors into SetupFailureException codes: error type 1 becomes code 4
     * (already owned) and type 2 becomes code 6 (no devices). Any other error passes through
     * unchanged. It is generic so it fits onErrorResumeNext for any Single type.
     */
    public static <T> SingleSource<T> mapSetupError(Throwable error) throws Exception {

        if (error instanceof SmartLockSetupException) {
            SmartLockSetupException smartLockError = (SmartLockSetupException) error;
            switch (smartLockError.getErrorType()) {
                case 1: {
                    return Single.error(new SetupFailureException("Your Lock is already Owned", 4));
                }
                case 2: {
                    return Single.error(new SetupFailureException("no devices found", 6));
                }
                default: {
                    return Single.error(error);
                }
            }
        }

        return Single.error(error);
    }

    /**
     * Scan results without a lock ID yield an empty Flowable and drop out of the pipeline. For the
     * rest, the Bluetooth address is upper-cased, so "aa:bb:cc:dd:ee:ff" is stored as
     * "AA:BB:CC:DD:EE:FF".
     */
    public static Publisher<Lock> toLockFlowable(BrabeFenScanResult aaeScanResult) throws Exception {
        String id = aaeScanResult.getLockId();
        if (id != null) {
            Lock lock = new Lock(id);
            lock.setMacAddress(aaeScanResult.device.getAddress().toUpperCase());
            return Flowable.just(lock);
        } else {
            return Flowable.empty();
        }
    }

    /**
     * Each click builds a fresh setup chain and replaces loadDisposable; the button is hidden
     * while scanForLocks runs.
     */
    private void onPositiveClicked(View v) {
        logBeginSetupClick();
        this.runSetupFlow();
    }

    /**
     * The flag is set before the shared back handling, so analytics can tell the header button
     * apart from a system back press.
     */
    private void onBackClicked(View v) {
        backPressed = true;
        onPerformBackPress();
    }

    /**
     * Leaves by resetting the task to the keychain screen instead of returning a result to the
     * caller.
     */
    private void onExitConfirmed(final MaterialDialog materialDialog, final DialogAction dialogAction) {
        startActivity(LunaIntents.INSTANCE.clearActivityStackToKeychainIntent(SmartLockSetupActivity.this));
    }

    /**
     * Logs the page duration only when the tracked page is the begin or register-module page,
     * always under BEGIN_SET_UP_LOCK_PAGE, while keeping the current page tracked.
     */
    private void logBeginSetupPageDuration() {
        PageTracking currentPage = SetupDevicesFlowAnalytic.getCurrentTrackingPage();
        if (currentPage != null) {
            boolean isValidPage = currentPage == PageTracking.BEGIN_SET_UP_LOCK_PAGE
                    || currentPage == PageTracking.REGISTER_MODULE_PAGE;

            if (isValidPage) SetupDevicesFlowAnalytic.logEventPageDurationKeepCurrentPage(PageTracking.BEGIN_SET_UP_LOCK_PAGE, EventId.BEGIN_SET_UP_PAGE_DURATION);
        }
    }


    /**
     * NONE marks a lock that can be added. Locks owned by this or another user are routed to the
     * remote factory reset result.
     */
    public enum LockOwnership {
        NONE,
        CURRENT_USER,
        OTHER_USER
    }

    /**
     * Carries a numeric code that errorHandler switches on to choose the dialog.
     */
    public static class SetupFailureException extends Exception {

        public int errorCode;

        public SetupFailureException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * Order matters here: the extras are read before the ViewModel request and capabilitiesInput
     * are built from them, and the hero stays hidden until capability content is assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySetupSmartLockBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        binding.smartlockSetupHeader.headerActionBarTitle.setText(R.string.set_up_your_device);

        disposables = new CompositeDisposable();
        // 212 is the fallback onboarding type when the caller did not pass one.
        onboardingType = this.getIntent().getIntExtra("onboardingType", 212);
        hostHardwareId = getIntent().getStringExtra("hostHardwareID");
        String udId = getIntent().getStringExtra(UDID_KEY);
        serialNumber = getIntent().getStringExtra(SERIAL_KEY);
        // Scoped to this activity's ViewModelStore and created through the Hilt factory callback,
        // so the same instance is returned on later lookups from this store.
        resourceViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(), HiltViewModelExtensions.withCreationCallback(getDefaultViewModelCreationExtras(), (DeviceResourceViewModelFactory factory) -> {
            return createDeviceResourceViewModel(factory);
        })).get(DeviceResourceViewModel.class);
        binding.smartlockSetupHero.setVisibility(View.INVISIBLE);
        // Starts the resource request. Its result triggers the image loading and the capability
        // lookup in showDeviceResources.
        observeDeviceResources(udId, serialNumber);
        // Identifies the lock by serial number, UDID and host for metrics and device-type lookup;
        // the remaining fields stay null.
        capabilitiesInput = new CapabilitiesInput(AAEDeviceType.LOCK.toQueryString(),
                null,
                serialNumber,
                udId,
                null,
                hostHardwareId,
                null,
                null,
                null);

        // The positive button starts the whole setup chain, and the header back button goes
        // through the confirmation dialog.
        binding.smartlockSetupPositive.setOnClickListener(this::onPositiveClicked);
        binding.smartlockSetupHeader.headerBackButtonRipple.setOnClickListener(this::onBackClicked);
    }

    /**
     * Disposing first stops setup callbacks from touching views after destruction; the dialog is
     * dismissed so its window does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        disposables.dispose();
        if (backDialog != null) {
            backDialog.dismiss();
            backDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new extras; the fields set in
     * onCreate are not reread.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * Handles a back press by asking the user to confirm leaving the setup.
     */
    @Override
    public void onPerformBackPress() {
        // Analytics are logged before the dialog shows, using the page that is current at the
        // moment of the press.
        logBackPressAnalytics();
        // confirming aborts the setup and returns to the keychain screen
        if (backDialog == null) {
            backDialog = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_are_you_sure_q)
                    .content(R.string.dialog_are_you_sure_message)
                    .positiveText(R.string.dialog_stop)
                    .negativeText(R.string.dialog_continue)
                    .onPositive(this::onExitConfirmed)
                    .build();
        }
        backDialog.show();
    }

    /**
     * Logs a page start only when the tracked page is the begin or register-module page.
     */
    @Override
    public void onResume() {
        super.onResume();

        PageTracking currentPage = SetupDevicesFlowAnalytic.getCurrentTrackingPage();
        if  (currentPage != null) {
            boolean isValidPage = currentPage == PageTracking.BEGIN_SET_UP_LOCK_PAGE
                    || currentPage == PageTracking.REGISTER_MODULE_PAGE;

            if (isValidPage) SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.BEGIN_SET_UP_LOCK_PAGE, EventId.BEGIN_SET_UP_PAGE);
        }
    }

    /**
     * Pairs with the page start logged in onResume by logging the duration when the screen leaves
     * view.
     */
    @Override
    public void onStop() {
        super.onStop();
        logBeginSetupPageDuration();
    }

    /**
     * Scan callback. A non-empty set completes the Single; a null or empty set records the no-lock
     * metric and fails with code 1.
     */
    public final void onScanResults(SingleEmitter emitter, SortedSet foundLocks) {

        if (foundLocks != null && !foundLocks.isEmpty()) {
            LOGGER.info("Scan found {} results", foundLocks.size());
            emitter.onSuccess(foundLocks);
        } else {
            logBleScanOutcome(KibanaBLEScanEventOutcome.NO_LOCK_FOUND);
            emitter.onError(new SetupFailureException(getString(R.string.device_no_smart_device_found_message), 1));
        }

    }

    /**
     * Body of the Single.create used by scanForLocks. If the manager reports Bluetooth disabled
     * and the adapter is off, it asks the adapter to enable. The scan for all locks is started in
     * every case, and its results are delivered through onScanResults.
     */
    public final void startBleScan(SingleEmitter emitter) throws Exception {
        BrabeFenBluetoothManager.State state = BrabeFenBluetoothManager.getInstance().getState();
        if (state != null && state == BrabeFenBluetoothManager.State.BluetoothDisabled) {
            BluetoothAdapter bluetoothAdapter = BrabeFenBluetoothManager.getInstance().bluetoothAdapter;
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
        }
        BrabeFenBluetoothManager.getInstance()
                .scanForDevices(new BrabeFenBluetoothManager.ScanOptions.AllLocks(foundLocks -> onScanResults(emitter, foundLocks)));
    }

    /**
     * Logs the count and guards once more against an empty set, failing with code 1, before the
     * set is flattened into individual results.
     */
    public final Iterable<BrabeFenScanResult> requireLocksFound(Set<BrabeFenScanResult> foundLocks) throws Exception {
        LOGGER.info("Filtered scan found {} locks. Querying server for ownership...", foundLocks.size());
        if (foundLocks.isEmpty()) {
            throw new SetupFailureException(getString(R.string.device_no_smart_device_found_message), 1);
        }
        return foundLocks;
    }

    /**
     * Relies on createOwnershipMap seeding every category; otherwise a get could return null and
     * the size calls would fail. Also logs the found-lock metric and closes the scanning page
     * duration.
     */
    public final void logOwnershipCounts(Map ownerMap) throws Exception {
        logBleScanOutcome(KibanaBLEScanEventOutcome.CONFIGURED_LOCK_FOUND);
        LOGGER.debug("found {} locks owned by user", ((Collection<Lock>) ownerMap.get(LockOwnership.CURRENT_USER)).size());
        LOGGER.debug("Found {} candidates for setup", ((Collection<Lock>) ownerMap.get(LockOwnership.NONE)).size());
        LOGGER.debug("Found {} locks owned by another user", ((Collection<Lock>) ownerMap.get(LockOwnership.OTHER_USER)).size());
        SetupDevicesFlowAnalytic.logEventPageDuration(PageTracking.SCANNING_DEVICE_PAGE, EventId.SCANNING_DEVICE_PAGE_DURATION);
    }

    /**
     * Hides the scanning spinner; it is run on the UI thread when the scan fails.
     */
    public final void hideProgress() {
        logBleScanOutcome(KibanaBLEScanEventOutcome.CONFIGURED_LOCK_FOUND);
        binding.smartlockSetupProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread because scan and ownership errors may arrive on a background thread.
     */
    public final void onScanError(Throwable throwable) throws Exception {
        BrabeFenUtils.runOnUiThread(SmartLockSetupActivity.this, this::hideProgress);
    }

    /**
     * Serial-number mode registration. The server call runs on io and results come back on the
     * main thread. Errors are mapped through mapSetupError, the full lock is fetched by the
     * returned ID, and registerLockForHouse records it while emitting the house that was passed
     * in.
     */
    public final Single<House> addLockToHouseWithHost(String serialNumber, String deviceName, House house, List<String> lockIds) {
        SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.REGISTERING_DEVICE_PAGE, EventId.REGISTERING_DEVICE_PAGE);
        return BrabeFenAPIClient.addLockToHouse(deviceName, house, serialNumber, lockIds, hostHardwareId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(SmartLockSetupActivity::mapSetupError)
                .flatMap(SmartLockSetupActivity::fetchLockInfo)
                .flatMap(lock -> registerLockForHouse(house, lock));
    }


    /**
     * The fragment is created when chooseHouse is called; justCallable only hands it back at
     * subscription. The chain shows it on the main thread, waits for the user's choice, stores the
     * house and name, and then completes.
     */
    public Completable chooseHouse() {
        return Single.fromCallable(Functions.justCallable(ChooseHouseFragment.newInstance(AAEDeviceType.LOCK))).observeOn(AndroidSchedulers.mainThread()).flatMap(this::showHouseFragment).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(this::onHouseChosen).toCompletable();
    }

    /**
     * The chooser's positive button rescans from scratch and reruns ownership selection. A
     * selected lock completes the original chooser's emitter, and errors go to errorHandler.
     */
    public final void onLockSelectionConfirmed(SingleEmitter emitter, MaterialDialog materialDialog, DialogAction dialogAction) {
        Disposable dispo = this.scanForLocks().toMaybe().flatMap(this::selectLockFromOwnership).subscribe(emitter::onSuccess, errorHandler);
        disposables.add(dispo);
    }


    /**
     * Main setup chain. It runs permission, scan, selection, ownership, house choice,
     * registration, sync, capabilities, database refresh and finish, with failures at any stage
     * reaching errorHandler.
     */
    public void runSetupFlow() {
        PageTracking currentPage = SetupDevicesFlowAnalytic.getCurrentTrackingPage();
        if (currentPage == PageTracking.BEGIN_SET_UP_LOCK_PAGE) {
            SetupDevicesFlowAnalytic.logEventPageDuration(PageTracking.BEGIN_SET_UP_LOCK_PAGE,
                    EventId.BEGIN_SET_UP_PAGE_DURATION);
        }

        // Maybe.using creates the permission prompt, shows it and dismisses it when the chain ends
        // or is disposed. With eager set to true, the dismissal happens before the terminal event
        // goes downstream. A prompt that completes without a value becomes false through
        // defaultIfEmpty and then fails with code 3.
        loadDisposable = Maybe.using(
                this::createLocationPromptForSetup,
                this::showPermissionPrompt,
                DialogFragment::dismissAllowingStateLoss,
                true)
                .subscribeOn(AndroidSchedulers.mainThread())
                .defaultIfEmpty(false)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::awaitScanAfterPermission)
                .flatMap(this::selectLockForSetup)
                .flatMapSingle(this::confirmOwnership)
                .flatMapCompletable(this::handleOwnershipOutcome)
                .doOnComplete(this::logAddingLockToHouse)
                .andThen(Single.defer(this::addLockToHouse))
                .flatMap(this::syncHouse)
                .observeOn(Schedulers.io())
                .map(this::updateLockCapabilities)
                .observeOn(Schedulers.io()) // refresh the lock and house from the database
                .map(this::refreshLockAndHouse)
                .doOnSuccess(this::markSetupComplete)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishWithLock, errorHandler);
        // Also kept in loadDisposable, so exitSetup can stop this chain alone while onDestroy
        // stops everything.
        disposables.add(loadDisposable);
    }

    /**
     * Lists the lock IDs. Tapping an item emits that lock, while the positive button rescans.
     * Disposing the emitter dismisses the dialog, so it closes when the chain ends.
     */
    public final void showLockChooser(List<String> lockNames, List<Lock> locks, SingleEmitter emitter) throws Exception {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.choose)
                .items(lockNames)
                .itemsCallback((dialog1, view, which, text) -> onLockChosen(lockNames, emitter, locks, dialog1, view, which, text))
                .positiveText(R.string.connect)
                .onPositive((dialog1, which) -> this.onLockSelectionConfirmed(emitter, dialog1, which))
                .show();
        emitter.setDisposable(Disposables.fromAction(dialog::dismiss));
    }

    /**
     * The item index matches the lock index because the names were built from locks in the same
     * order.
     */
    public static void onLockChosen(List lockNames, SingleEmitter emitter, List locks, MaterialDialog dialog, View view, int which, CharSequence text) {
        LOGGER.debug("User selected lock {}", lockNames.get(which));
        emitter.onSuccess((Lock) locks.get(which));
    }

    /**
     * Requires deviceResources to be loaded already, since it is only set by onResourcesResult. On
     * API 31 (S) and later it uses a different pair of message strings; both branches pass the
     * product and background images.
     */
    public final LocationPermissionPromptDialogFragment createLocationPrompt(@OnboardingType int onboardingFlow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return LocationPermissionPromptDialogFragment.newInstance(false,
                    getString(R.string.device_permission_fuli_message_caption),
                    getString(R.string.device_permission_fuli_message,
                            getString(R.string.coredeviceapp_string_my_smart_device),
                            getString(R.string.app_full_name),
                            getString(R.string.tsl_site_fresh_please_understand)),
                    getString(R.string.fuli_permission_message,
                            getString(R.string.coredeviceapp_string_my_smart_device),
                            getString(R.string.app_full_name)),
                    deviceResources.getMainImageUrls().getProductImage(), deviceResources.getBackgroundImage(), false, getString(R.string.skip_intro_now));
        } else {
            return LocationPermissionPromptDialogFragment.newInstance(false,
                    getString(R.string.device_permission_fuli_message_caption),
                    getString(R.string.device_permission_old_message,
                            getString(R.string.coredeviceapp_string_my_smart_device),
                            getString(R.string.app_full_name),
                            getString(R.string.tsl_site_fresh_please_understand)),
                    getString(R.string.fuli_permission_message_old,
                            getString(R.string.coredeviceapp_string_my_smart_device),
                            getString(R.string.app_full_name)),
                    deviceResources.getMainImageUrls().getProductImage(), deviceResources.getBackgroundImage(), false, getString(R.string.skip_intro_now));
        }
    }

    /**
     * Values are the ArrayLists seeded by createOwnershipMap, so the casts to List hold.
     */
    public Maybe<Lock> selectLockFromOwnership(Map<LockOwnership, Collection<Lock>> ownerMap) {
        if (ownerMap.isEmpty()) {
            return Maybe.error(new SmartLockSetupActivity.SetupFailureException("No locks found", 1));
        }
        return selectLocks(
                (List) ownerMap.get(LockOwnership.NONE),
                (List) ownerMap.get(LockOwnership.CURRENT_USER),
                (List) ownerMap.get(LockOwnership.OTHER_USER),
                serialNumber);
    }

    /**
     * Loads the product and background images with Glide. It then builds a capabilities query from
     * the serial number and the UDID, without the host ID. On success it fills the instruction
     * content; on failure it shows a toast.
     */
    public final void showDeviceResources(DeviceResourcesResponse resources) {
        Glide.with(binding.deviceImage)
                .asBitmap()
                .load(resources.getMainImageUrls().getProductImage())
                .into(binding.deviceImage);
        Glide.with(binding.backgroundImage)
                .asBitmap()
                .load(resources.getBackgroundImage())
                .into(binding.backgroundImage);

        CapabilitiesInput capabilitiesInput = new CapabilitiesInput(AAEDeviceType.LOCK.toQueryString(),
                null,
                serialNumber,
                this.capabilitiesInput.getUniversalDeviceID(),
                null,
                null,
                null,
                null,
                null);

        disposables.add(lockCapabilitiesRepository.getDeviceCapabilities(capabilitiesInput)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lockCapabilities -> {
                    showCapabilityContent(resources, lockCapabilities);
                }, throwable -> {
                    onCapabilityError(throwable);
                })
        );
    }

    /**
     * When confirm is true the user leaves; when it is false the setup is retried. After
     * completion both cases sync the house and finish with RESULT_CANCELED. Before completion, a
     * retry reruns runSetupFlow and an exit finishes with RESULT_QUIT.
     */
    public final void exitSetup(final boolean confirm) {
        final MaterialDialog progress = new MaterialDialog.Builder(this)
                .title(R.string.dialog_please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();

        // Stops the running chain first, so a retry does not run alongside the old one.
        BrabeFenUtils.safeUnsubscribe(loadDisposable);

        if (setupComplete) {
            // Skips the sync when the activity is already finishing or destroyed, since the
            // progress dialog needs a live window.
            if (!isFinishing() && !isDestroyed()) {
                progress.show();

                // The sync subscription is tied to this activity through Rx.autoDispose. On
                // failure, onCleanupError calls exitSetup again with the same confirm value.
                DatabaseSyncProxy.performHouseSync(this, house.getHouseID())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(Rx.autoDispose(this))
                        .subscribe(response -> dismissAndFinish(progress, response),
                                error -> onCleanupError(confirm, error));
            }
        } else {
            if (!confirm) {
                runSetupFlow();
                return;
            }

            this.setResult(RESULT_QUIT);
            this.finish();
        }
    }

    /**
     * Logs the begin-setup click only while the tracked page is the begin setup page.
     */
    public final void logBeginSetupClick() {
        PageTracking currentPage = SetupDevicesFlowAnalytic.getCurrentTrackingPage();
        if (currentPage == PageTracking.BEGIN_SET_UP_LOCK_PAGE) {
            SetupDevicesFlowAnalytic.logEventButtonClicked(PageTracking.BEGIN_SET_UP_LOCK_PAGE,
                    EventId.BEGIN_SET_UP_PAGE_CLICK_BEGIN_SET_UP,
                    getString(R.string.button_begin_setup));
        }
    }


    /**
     * Only the configured-lock-found and no-lock-found outcomes send a scan metric; any other
     * outcome is ignored.
     */
    public final void logBleScanOutcome(KibanaBLEScanEventOutcome outcome) {
        switch (outcome) {
            case CONFIGURED_LOCK_FOUND:
                SetupLockStepsMetrics.INSTANCE.setupLockBLEScanStatus(LockSetupStepEventType.AGCONFIGUREDLOCKFOUNDDURINGBLESCAN
                        , KibanaBLEScanEventOutcome.CONFIGURED_LOCK_FOUND,
                        capabilitiesInput);
                break;
            case NO_LOCK_FOUND:
                SetupLockStepsMetrics.INSTANCE.setupLockBLEScanStatus(LockSetupStepEventType.AGNOLOCKFOUNDDURINGBLESCAN,
                        KibanaBLEScanEventOutcome.NO_LOCK_FOUND,
                        capabilitiesInput);
                break;

            default:
                break;
        }
    }


    /**
     * Expects the two owned-lock lists to be non-null, while noneLocks may be null. With no
     * unowned lock and some owned ones, it finishes with RESULT_REMOTE_FACTORY_RESET and code 5.
     * With nothing at all it fails with code 1. One unowned lock is selected directly, and several
     * go to the chooser. Example: none=[], current=[A], other=[B] gives lockIds [B, A] and the
     * reset result.
     */
    public final Maybe<Lock> selectLocks(List<Lock> noneLocks, List<Lock> currentUserLocks, List<Lock> otherUserLocks, String serialNumber) {
        lockIds = new ArrayList<String>();
        for (int i = 0; i < otherUserLocks.size(); i++) {
            lockIds.add(otherUserLocks.get(i).getID());
        }
        for (int i = 0; i < currentUserLocks.size(); i++) {
            lockIds.add(currentUserLocks.get(i).getID());
        }
        if (noneLocks == null || noneLocks.isEmpty()) {
            if (hasAnyLocks(currentUserLocks, otherUserLocks) && lockIds.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("lock_list", lockIds);
                intent.putExtra("lock_serialNumber", serialNumber);
                setResult(RESULT_REMOTE_FACTORY_RESET, intent);
                finish();
                return Maybe.error((new SmartLockSetupActivity.SetupFailureException("Remote Factory Reset Flow Started.", 5)));
            } else {
                return Maybe.error(new SmartLockSetupActivity.SetupFailureException("No locks found", 1));
            }
        }
        if (noneLocks.size() == 1) {
            foundLockIds.add(noneLocks.get(0).getID());
            return Maybe.just(noneLocks.get(0));
        }
        for (Lock lock : noneLocks) {
            foundLockIds.add(lock.getID());
        }
        return chooseLockFromList(noneLocks).toMaybe();
    }

    /**
     * True when at least one of the two lists is non-null and non-empty.
     */
    public final boolean hasAnyLocks(List<Lock> none, List<Lock> ownedCurrent) {
        return (none != null && !none.isEmpty()) || (ownedCurrent != null && !ownedCurrent.isEmpty());
    }

    /**
     * Maps the tracked page to its close event; only the create-new-house page tells a
     * header-button close apart from a system back press. Pages not listed log nothing, and the
     * flag is always reset afterwards.
     */
    public final void logBackPressAnalytics() {
        PageTracking currentPage = SetupDevicesFlowAnalytic.getCurrentTrackingPage();
        EventId eventId = null;
        String xUiEvent = getString(R.string.click_close);
        if (currentPage != null) {
            switch (currentPage) {
                case SELECT_HOUSE_PAGE: {
                    eventId = EventId.SELECT_HOUSE_PAGE_CLICK_CLOSE;
                    break;
                }
                case SCANNING_DEVICE_PAGE: {
                    eventId = EventId.SCANNING_DEVICE_PAGE_CLICK_CLOSE;
                    break;
                }
                case REGISTERING_DEVICE_PAGE: {
                    eventId = EventId.REGISTERING_DEVICE_PAGE_CLICK_CLOSE;
                    break;
                }
                case CREATE_NEW_HOUSE_PAGE: {
                    if (backPressed) {
                        eventId = EventId.CREATE_NEW_HOUSE_PAGE_CLICK_CLOSE;
                    } else {
                        eventId = EventId.CREATE_NEW_HOUSE_PAGE_CLICK_BACK;
                        xUiEvent = getString(R.string.click_back);
                    }
                    break;
                }
            }
            if (eventId != null)
                SetupDevicesFlowAnalytic.logEventButtonClicked(currentPage, eventId, xUiEvent);
        }
        backPressed = false;
    }

    /**
     * Make a request for device resources, observing on the response for the main thread since we
     * directly refer to the UI during processing results.
     */
    public final void observeDeviceResources(String udId, String serialNumber) {
        // The observation is tied to this activity's lifecycle, so the callbacks stop once it is
        // destroyed.
        resourceViewModel.getResourceByUDIDorSerialNumber(udId, serialNumber).observe(this, this::onResourcesResult);
    }

    /**
     * Serial-number mode. It calls selectLocks for its side effects only (lockIds, foundLockIds,
     * and the reset result when only owned locks exist) without subscribing to the Maybe it
     * returns, and then emits foundLockIds.
     */
    public Single<List<String>> selectLockIdsOnly(final Map<LockOwnership, Collection<Lock>> ownerShipMap) {
        if (ownerShipMap.isEmpty()) {
            return Single.error(new SmartLockSetupActivity.SetupFailureException("No locks found", 1));
        }
        selectLocks(
                (List) ownerShipMap.get(LockOwnership.NONE),
                (List) ownerShipMap.get(LockOwnership.CURRENT_USER),
                (List) ownerShipMap.get(LockOwnership.OTHER_USER),
                serialNumber);
        return Single.just(foundLockIds);
    }

    /**
     * Scans for Smart Locks nearby using the Bluetooth manager.
     *
     * @return A single with a map detailing which locks can be added by the user and which cannot.
     */
    public Single<Map<LockOwnership, Collection<Lock>>> scanForLocks() {

        // Switches the screen to a scanning state by showing the progress view and hiding the
        // buttons before the scan starts.
        SetupDevicesFlowAnalytic.logEventPageStart(PageTracking.SCANNING_DEVICE_PAGE,
                EventId.SCANNING_DEVICE_PAGE);
        binding.smartlockSetupProgressContainer.setVisibility(View.VISIBLE);
        binding.smartlockSetupPositive.setVisibility(View.GONE);
        binding.smartlockSetupNeutralLight.setVisibility(View.GONE);

        binding.smartlockSetupContent.setText(getText(R.string.looking_for_nearby_locks_waiting));
        SetupLockStepsMetrics.INSTANCE.setupLockStatus(LockSetupStepEventType.AGLOCKSETUPSTEPSHOWWAITINGANDINDENTIFYLOCK, KibanaEventOutcome.SUCCESS,
                capabilitiesInput);
        // Cancels any earlier scan, so a retry does not overlap a scan that is still running.
        BrabeFenBluetoothManager.getInstance().cancelScan();

        // Up to five results are converted and ownership-checked at once. delayErrors is set, so
        // one failed check does not cancel the others, and the error is reported after all of them
        // finish. The results are grouped into the seeded ownership map.
        return Single.<SortedSet<BrabeFenScanResult>>create(this::startBleScan)
                .flattenAsFlowable(this::requireLocksFound)
                .flatMap(SmartLockSetupActivity::toLockFlowable, 5)
                .flatMapSingle(SmartLockSetupActivity::checkLockOwnership, true, 5) // delayErrors=true
                .toMultimap(SmartLockSetupActivity::getOwnership, SmartLockSetupActivity::getLock, SmartLockSetupActivity::createOwnershipMap)
                .doOnSuccess(this::logOwnershipCounts)
                .doOnError(this::onScanError);
    }


    /**
     * Debug path. It merges unowned, current-user and other-user locks in that order, records all
     * their IDs and always goes through chooseLockFromList. Example: a single unowned lock with
     * the chooser preference off fails with code 0.
     */
    public final Maybe<Lock> collectLocksAndSelect(Map<LockOwnership, Collection<Lock>> ownershipMap) {
        List<Lock> noneLocks = (List) ownershipMap.get(LockOwnership.NONE);
        List<Lock> currentUserLocks = (List) ownershipMap.get(LockOwnership.CURRENT_USER);
        List<Lock> otherUserLocks = (List) ownershipMap.get(LockOwnership.OTHER_USER);
        if (noneLocks.isEmpty() && currentUserLocks.isEmpty() && otherUserLocks.isEmpty()) {
            return Maybe.error(new SmartLockSetupActivity.SetupFailureException("No locks found", 1));
        }
        ArrayList<Lock> locks = new ArrayList();
        locks.addAll(noneLocks);
        locks.addAll(currentUserLocks);
        locks.addAll(otherUserLocks);
        if (!noneLocks.isEmpty()) {
            for (Lock lock : noneLocks) {
                foundLockIds.add(lock.getID());
            }
        }
        if (!currentUserLocks.isEmpty()) {
            for (Lock lock : currentUserLocks) {
                foundLockIds.add(lock.getID());
            }
        }

        if (!otherUserLocks.isEmpty()) {
            for (Lock lock : otherUserLocks) {
                foundLockIds.add(lock.getID());
            }
        }

        return chooseLockFromList(locks).toMaybe();
    }


    /**
     * Records the fetched lock as the selected one and passes on the house given by the caller.
     */
    public final SingleSource<House> registerLockForHouse(House house, Lock lock) throws Exception {
        SetupDevicesFlowAnalytic.logEventPageDuration(PageTracking.REGISTERING_DEVICE_PAGE, EventId.REGISTERING_DEVICE_PAGE_DURATION);
        this.selectedLock = lock;
        return Single.just(house);
    }

    /**
     * Fails with code 0 when the chooser preference is off, whatever the number of locks.
     * Otherwise the dialog lists the lock IDs in list order.
     */
    public final Single<Lock> chooseLockFromList(List<Lock> locks) {
        if (!Prefs.getChooseLock()) {
            return Single.error(new SmartLockSetupActivity.SetupFailureException("Multiple Devices Found", 0));
        }

        List<String> items = new ArrayList(locks.size());
        for (Lock lock : locks) {
            items.add(lock.getID());
        }

        // The chooser dialog is created on the main thread because of the subscribeOn below.
        return Single.<Lock>create(emitter -> showLockChooser(items, locks, emitter)).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Removes the house chooser once it has produced a response.
     */
    public final void removeHouseFragment(ChooseHouseFragment fragment, ChooseHouseFragment.ChooseHouseResponse response) throws Exception {
        getSupportFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
    }


    /**
     * Makes the container visible with 80dp of top padding, swaps in the chooser and records the
     * select-house step. It returns the fragment's signal, which removes the fragment when a
     * choice arrives.
     */
    public final SingleSource<ChooseHouseFragment.ChooseHouseResponse> showHouseFragment(ChooseHouseFragment fragment) throws Exception {
        binding.smartlockSetupFrame.setVisibility(View.VISIBLE);

        int offset = BrabeFenUtils.dpToPx(80, this.getResources().getDisplayMetrics());
        binding.smartlockSetupFrame.setPadding(0, offset, 0, 0);

        getSupportFragmentManager().beginTransaction().replace(binding.smartlockSetupFrame.getId(), fragment).commit();
        SetupLockStepsMetrics.INSTANCE.setupLockStatus(LockSetupStepEventType.AGLOCKSETUPSTEPSHOWSELECTHOUSEANDNAMEDEVICE,
                KibanaEventOutcome.SUCCESS,
                capabilitiesInput);
        return fragment.getSignal().doOnSuccess((response) -> {
            removeHouseFragment(fragment, response);
        });

    }

    /**
     * Restores the container state. In serial-number mode no Lock has been selected yet, so the
     * name is kept in deviceName; otherwise it is applied to selectedLock.
     */
    public final void onHouseChosen(ChooseHouseFragment.ChooseHouseResponse response) throws Exception {
        binding.smartlockSetupFrame.setVisibility(View.GONE);
        binding.smartlockSetupFrame.setPadding(0, 0, 0, 0);
        if (serialNumber != null) {
            deviceName = response.getDeviceName();
        } else {
            selectedLock.setName(response.getDeviceName());
        }
        house = response.getHouse();
    }

    /**
     * Same effect as onLockSelected with a different log line: it stores the lock and stamps
     * hostHardwareId on it before it is added.
     */
    public final void onDebugLockChosen(Lock lock) throws Exception {
        LOGGER.debug("lock {} has been chosen for automation or Debug", BrabeFenUtils.idLogHash(lock.getID()));
        this.selectedLock = lock;
        lock.setHostHardwareID(this.hostHardwareId);
    }

    /**
     * Logs only a hash of the lock ID, then stores the lock and stamps the host hardware ID on it.
     */
    public final void onLockSelected(Lock lock) throws Exception {
        LOGGER.debug("lock {} has been chosen", BrabeFenUtils.idLogHash(lock.getID()));
        this.selectedLock = lock;
        lock.setHostHardwareID(this.hostHardwareId);
    }

    /**
     * Debug mode takes priority over serial-number mode. Only the debug and ownership branches set
     * selectedLock; the serial-number branch emits a list of IDs.
     */
    public final MaybeSource<?> selectLockForSetup(final Map<LockOwnership, Collection<Lock>> ownerShipMap) throws Exception {
        if (AppFeaturesModel.isDebugModeEnabled()) return collectLocksAndSelect(ownerShipMap).doOnSuccess(this::onDebugLockChosen);
        else if (serialNumber != null) return selectLockIdsOnly(ownerShipMap).toMaybe();
        else return selectLockFromOwnership(ownerShipMap).doOnSuccess(this::onLockSelected);
    }

    /**
     * In debug mode it asks the server again about selectedLock. Otherwise it emits a NONE pair,
     * since the scan already classified the locks. The argument is not used.
     */
    public final SingleSource<Pair<Lock, LockOwnership>> confirmOwnership(Object lock) throws Exception {
        if (AppFeaturesModel.isDebugModeEnabled())
            return BrabeFenAPIClient.isLockOwned(this.selectedLock);
        else
            return Single.just(new Pair<Lock, LockOwnership>(null, LockOwnership.NONE));
    }

    /**
     * NONE leads to the house chooser. Any other ownership finishes with
     * RESULT_REMOTE_FACTORY_RESET and raises code 5, which errorHandler handles without a dialog.
     */
    public final CompletableSource handleOwnershipOutcome(Pair pair) throws Exception {

        if (pair.second == LockOwnership.NONE) {
            return chooseHouse();
        } else {
            Intent intent = new Intent();
            intent.putExtra("lock_list", this.lockIds);
            this.setResult(SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET, intent);
            this.finish();
            return Completable.error((new SmartLockSetupActivity.SetupFailureException("Remote Factory Reset Flow Started.", 5)));
        }
    }

    /**
     * Only serial-number mode records the registration metric and logs a hash of the house ID.
     */
    public final void logAddingLockToHouse() throws Exception {
        if (serialNumber != null) {
            SetupLockStepsMetrics.INSTANCE.setupLockStatus(LockSetupStepEventType.AGLOCKSETUPSTEPSHOWWAITINGANDREGISTERDEVICE, KibanaEventOutcome.SUCCESS,
                    capabilitiesInput);
            LOGGER.debug("Adding lock to the house {}", BrabeFenUtils.idLogHash(house.getHouseID()));
        }
    }

    /**
     * Called inside Single.defer, so the fields set by the house chooser are read when this stage
     * is subscribed rather than when the chain is built.
     */
    public final SingleSource<House> addLockToHouse() throws Exception {
        return this.serialNumber != null ? addLockToHouseWithHost(serialNumber, this.deviceName, this.house, this.foundLockIds) : BrabeFenAPIClient.addLockToHouse(selectedLock, house);
    }

    /**
     * selectedLock is non-null here in both modes; in serial-number mode registerLockForHouse has
     * set it before the sync.
     */
    public final void showHouseSyncProgress(House house1) {
        binding.smartlockSetupProgressContainer.setVisibility(View.VISIBLE);
        binding.smartlockSetupContent.setText(getString(R.string.synced_lock_to_house_waiting, selectedLock.getName(), house1.getName()));
    }

    /**
     * The UI update is posted to the main thread because this step runs on whichever thread
     * delivered the add-to-house result.
     */
    public final SingleSource<Boolean> syncHouse(final House house1) throws Exception {
        AndroidSchedulers.mainThread().scheduleDirect(() -> showHouseSyncProgress(house1));

        return DatabaseSyncProxy.performHouseSync(this, house1.getHouseID(), true);
    }

    /**
     * Builds the query from the selected lock's ID, serial number and host; the Boolean from the
     * sync is ignored.
     */
    public final LockCapabilities updateLockCapabilities(Boolean aBoolean) throws Exception {
        LOGGER.debug("Adding the capabilities of the lock {}", BrabeFenUtils.idLogHash(selectedLock.getID()));
        String hostID = selectedLock.getHostHardwareID();

        CapabilitiesInput input = new CapabilitiesInput(AAEDeviceType.LOCK.toQueryString(),
                selectedLock.getID(),
                selectedLock.getSerial(),
                null,
                null,
                hostID,
                null,
                null,
                null);

        // Block here as this already runs on an io() thread.
        return lockCapabilitiesRepository.updateDeviceCapabilities(input).blockingGet();
    }

    /**
     * Merges the database copies, as written by the preceding sync, into the in-memory lock and
     * house objects used for the result.
     */
    public final Lock refreshLockAndHouse(LockCapabilities lockCapabilities) throws Exception {
        selectedLock.update(lockRepository.lockFromDB(selectedLock.getID()));
        house.updateHouse(houseRepository.houseFromDB(house.getHouseID()));
        return selectedLock;
    }

    /**
     * From here on, exitSetup syncs the house instead of quitting or retrying.
     */
    public final void markSetupComplete(Lock lock) throws Exception {
        LOGGER.debug("house");
        setupComplete = true;
    }

    /**
     * The caller reads the lock ID under "com.brabefen.lock_extras_key". A firmware update is
     * flagged as mandatory for this lock.
     */
    public final void finishWithLock(Lock lock) throws Exception {
        Prefs.setFirmwareUpdateMandatory(selectedLock.getID(), true);
        // Stored as epoch milliseconds taken when the setup finishes.
        Prefs.setLockInstallDate(System.currentTimeMillis());
        setResult(RESULT_OK, new Intent().putExtra("com.brabefen.lock_extras_key", selectedLock.getID()));
        finish();
    }

    /**
     * Resource factory for the Maybe.using call in runSetupFlow.
     */
    public final LocationPermissionPromptDialogFragment createLocationPromptForSetup() throws Exception {
        return this.createLocationPrompt(this.onboardingType);
    }

    /**
     * Shown under the tag "permission". Its signal supplies the granted flag, and completing
     * without a value is read as denial.
     */
    public final MaybeSource<Boolean> showPermissionPrompt(LocationPermissionPromptDialogFragment locationPermissionPrompt) throws Exception {
        locationPermissionPrompt.show(getSupportFragmentManager(), "permission");
        return locationPermissionPrompt.getSignal();
    }

    /**
     * Denial fails with code 3, which leads errorHandler to exit the setup.
     */
    public final MaybeSource<Map<LockOwnership, Collection<Lock>>> awaitScanAfterPermission(Boolean permissionsGranted) throws Exception {
        if (permissionsGranted) {
            return scanForLocks().toMaybe();
        } else {
            return Maybe.error(new SmartLockSetupActivity.SetupFailureException("User denied location permissions request", 3));
        }
    }

    /**
     * Used after a completed setup is exited: it dismisses the progress dialog and finishes with
     * RESULT_CANCELED.
     */
    public final void dismissAndFinish(MaterialDialog progress, Boolean aBoolean) throws Exception {
        progress.dismiss();
        SmartLockSetupActivity.this.setResult(RESULT_CANCELED);
        SmartLockSetupActivity.this.finish();
    }

    /**
     * Wrapper posted from onCleanupError so exitSetup runs on the UI thread.
     */
    public final void exitSetupFromUi(boolean confirm) {
        exitSetup(confirm);
    }

    /**
     * Runs exitSetup again with the same confirm flag. Since setupComplete stays true, each sync
     * failure starts another sync attempt.
     */
    public final void onCleanupError(boolean confirm, Throwable throwable) throws Exception {
        LOGGER.error("Error during cleanup", throwable);
        SmartLockSetupActivity.this.runOnUiThread(() -> exitSetupFromUi(confirm));
    }

    /**
     * Observe on any changes to the resource response from the ViewModel.
     * <p>
     * We process the response and then make a request for the device capabilities if it's a success.
     */
    public final void onResourcesResult(ViewModelResult result) {
        // On success it stores the resources used later by the permission prompt and starts the
        // image and capability loading.
        if (result instanceof ViewModelResult.Success) {
            deviceResources = (DeviceResourcesResponse) ((ViewModelResult.Success) result).getValue();
            showDeviceResources(deviceResources);
        } else if (result instanceof ViewModelResult.Failure) {
            // Failure is only logged, so the hero stays invisible and deviceResources stays null.
            ViewModelResult.Failure failure = (ViewModelResult.Failure) result;
            LOGGER.error(failure.getError().getMessage());
        }
    }

    /**
     * Show the content for the Smart Lock setup step based on the response from the device capabilities
     */
    public final void showCapabilityContent(DeviceResourcesResponse resources, LockCapabilities lockCapabilities) throws Exception {
        LOGGER.info("Success get lock capability");
        DeviceType deviceType = DeviceType.Companion.fromCapabilitiesInput(capabilitiesInput);
        Pair<Integer, Integer> content = null;

        // The battery type is checked before the device type. Example: a DeviceType.SAHARA lock
        // reporting Battery.YBPR1 gets the front label and the begin setup button.
        if (lockCapabilities.getBatteryType() == Battery.YBPR1) {
            content = new Pair<>(R.string.smart_lock_setup_front_label, R.string.button_begin_setup);
        } else if (deviceType == DeviceType.SAHARA) {
            content = new Pair<>(R.string.hub_setup_instructions_one, R.string.smart_hub_setup_instructions_one_button);
        } else if (deviceType == DeviceType.KALAHARI) {
            content = new Pair<>(R.string.hub_setup_instructions_one_new, R.string.smart_hub_setup_instructions_one_button);
        } else if (deviceType == DeviceType.FORTE || deviceType == DeviceType.ALLEGRO) {
            content = new Pair<>(R.string.battery_hub_instructions_one, R.string.button_begin_setup);
        } else {
            content = new Pair<>(R.string.smart_lock_setup_simple_label, R.string.smart_lock_setup_simple_button);
        }

        // Fills the hero image, the instruction text and the positive button label, and passes
        // null for the neutral button.
        new ViewAssignmentHelper(binding.smartlockSetupHero,
                binding.smartlockSetupContent,
                binding.smartlockSetupPositive,
                binding.smartlockSetupNeutralLight)
                .hero(resources.getMainImageUrls().getProductImage())
                .content(getText(content.first))
                .posButton(content.second)
                .neutralButton(null)
                .assign();
    }

    /**
     * If an error occurred when making a request for lock capabilities, show an error message.
     */
    public final void onCapabilityError(Throwable throwable) throws Exception {
        LOGGER.error("Error get lock capability", throwable);
        // Only a short toast appears, so the screen keeps its earlier content and the hero stays
        // hidden.
        Toast.makeText(this, getString(R.string.generic_unknown_error_message), Toast.LENGTH_SHORT).show();
    }
}
