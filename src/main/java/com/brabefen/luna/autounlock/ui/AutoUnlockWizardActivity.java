/*
 * Guides the user through turning on automatic unlocking or opening for one lock. It clears
 * location and battery-optimisation requirements, records the home Wi‑Fi network, reads the
 * phone's position once a Bluetooth connection to the lock succeeds, lets the user adjust that
 * point on a map, and finally enables the feature on the stored DeviceLocation. Control moves
 * through the WizardStep values: handlers set currentStep and call runCurrentStep, which redraws
 * the shared title, text, image and buttons and turns any thrown error into showErrorState.
 * Dialogs, permission launchers and settings results feed back into these handlers, and most of
 * them end by changing currentStep or rebinding the bottom button. The lock, its DeviceLocation
 * and a DeviceNetwork are set up in onCreate and shared by every later step, and each lifecycle
 * call is forwarded to the map view.
 */
package com.brabefen.luna.autounlock.ui;

import base.BaseActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.R;
import com.brabefen.luna.analytics.LunaEvent;
import com.brabefen.luna.autounlock.AuAux;
import com.brabefen.luna.autounlock.AutoUnlockJobService;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.database.DeviceLocation;
import com.brabefen.luna.database.DeviceLocation_Table;
import com.brabefen.luna.database.DeviceNetwork;
import com.brabefen.luna.database.UserLocation;
import com.brabefen.luna.databinding.ActivityAutounlockWizardBinding;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.ui.adapters.StringListAdapter;
import com.brabefen.luna.ui.main.house.PermissionDelegate;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.ContextExtensionsKt;
import com.brabefen.luna.utils.LocationUtils;
import com.brabefen.luna.utils.RxLocationManager;
import com.brabefen.luna.utils.RxWifiManager;
import com.brabefen.luna.utils.rx.Rx;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import dagger.hilt.android.AndroidEntryPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public class AutoUnlockWizardActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Error codes handed to showErrorState, either directly or through
     * WizardException.getErrorCode. runCurrentStep also maps any other exception from a step to
     * UNKNOWN_ERROR.
     */
    public static final int CONNECTION_FAILED = 2;
    public static final int LOCATION_READING_FAILED = 1;
    /**
     * Request code for the app-details settings screen opened by openAppDetailsSettings.
     * onActivityResult routes it to checkLocationPermissionAfterSettings so that permissions are
     * checked again on return.
     */
    public static final int SETTINGS_REQUEST_CODE = 103;
    public static final int UNKNOWN_ERROR = 0;
    public static final int WIFI_DISABLED = 3;
    public static final Logger LOGGER = LoggerFactory.getLogger(AutoUnlockWizardActivity.class);
    /**
     * Negative action of the changed-network warning in confirmNetworkSelection. It only dismisses
     * the dialog, so the wizard stays on the Wi‑Fi step with the picked name still shown.
     */
    public static void closeDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }
    /**
     * Negative action of the exit warning in onPerformBackPress. Dismissing it keeps the wizard
     * open and leaves the stored record as it is.
     */
    public static void closeDialogQuietly(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }
    /**
     * Retry action used when a scan found no named networks. retryButton is the picker container,
     * so after the dialog closes, callOnClick runs its listener, startWifiScan, and a new scan
     * starts.
     */
    public static void dismissAndClick(View retryButton, MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        retryButton.callOnClick();
    }
    /**
     * Retry action of the scan-failure dialog. It works like dismissAndClick: the picker container
     * is clicked again, which restarts startWifiScan.
     */
    public static void dismissAndClickRetry(View retryButton, MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        retryButton.callOnClick();
    }
    /**
     * Negative action of the not-on-Wi‑Fi prompt. By this point showWifiStep has already switched
     * the bottom button to retry, so the user can join a network and tap it.
     */
    public static void dismissWifiPrompt(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Error handler for the location request in onMapReady. The failure is only logged, and the
     * camera stays where the map first placed it.
     */
    public static void logMapError(Throwable throwable) throws Exception {
        LOGGER.error("Error showing map", throwable);
    }
    /**
     * Orders scan results by signal level in dBm, where a value nearer zero is stronger. For
     * example, -45 ranks above -70. Collections.max uses this to pick the strongest access point
     * of one network name.
     */
    public static int compareByLevel(ScanResult left, ScanResult right) {
        return Integer.compare(left.level, right.level);
    }

    /**
     * Wizard stages in their forward order. currentStep holds the active one, and runCurrentStep
     * draws the screen for it.
     */
    public enum WizardStep {
        STEP_CLEAR_REQUIREMENTS(0),
        STEP_GET_WIFI(1),
        STEP_GET_LOCATION(2),
        STEP_CONFIRM_LOCATION(3),
        STEP_SHOW_FINISHED(4);

        private final int step;

        WizardStep(int stepValue) {
            step = stepValue;
        }
    }

    /**
     * View binding inflated in onCreate. Every step rewrites the same title, text, hero image,
     * picker and two buttons, so each screen must set every part it depends on.
     */
    public ActivityAutounlockWizardBinding binding;
    /**
     * True only when the lock's capabilities exist and report auto-open. It picks the auto-open
     * strings and the analytics label throughout, while both variants change the same
     * enableAutoUnlock flag on the record.
     */
    public boolean autoOpen;
    /**
     * Stored location record for this lock, loaded or created in onCreate and saved after each
     * change. It receives the position and house ID, and the enable flag is set in
     * showFinishedStep.
     */
    public DeviceLocation deviceLocation;
    /**
     * Home network being chosen. showWifiStep or onNetworkSelected fill it, but it is saved only
     * when confirmNetworkSelection accepts the choice.
     */
    public DeviceNetwork deviceNetwork;
    /**
     * Set in onMapReady. onSetLocationClick reads its camera target, which is why that button is
     * wired only after the map arrives.
     */
    public GoogleMap googleMap;
    /**
     * Lock named by the intent extra. onCreate finishes the activity when the lock is missing, so
     * every later method reads it without a null check.
     */
    public Lock lock;
    @Inject
    public LockRepository lockRepository;
    /**
     * The wizard starts at the requirements stage. restartWizard returns here after an unknown
     * error.
     */
    public WizardStep currentStep = WizardStep.STEP_CLEAR_REQUIREMENTS;
    /**
     * Registered as a field initialiser because activity-result launchers must be registered
     * before the activity starts. It requests coarse and fine location together, and
     * onFineLocationResult handles the answer.
     */
    public final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onFineLocationResult
    );
    /**
     * Requests background location on its own, only after fine location has been granted on Q or
     * later. onBackgroundLocationResult handles the answer.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public final ActivityResultLauncher<String[]> backgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onBackgroundLocationResult
    );
    /**
     * Opens the battery-optimisation request screen. On return, onBatteryOptimizationResult runs
     * whatever the user chose there and checks the state again.
     */
    public final ActivityResultLauncher<Intent> batterySettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onBatteryOptimizationResult
    );
    /**
     * Given request code 101, which onActivityResult routes to onLocationServiceRequestComplete,
     * and the callback onLocationServiceReady.
     */
    @Inject
    public AutoUnlockWizardDelegate wizardDelegate;
    /**
     * Routes results by request code. 101 comes from the location-service request, and
     * SETTINGS_REQUEST_CODE comes from the app-details screen; any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Location service request started in requestLocationService()
            case 101 ->
                    onLocationServiceRequestComplete(resultCode);
            case SETTINGS_REQUEST_CODE -> checkLocationPermissionAfterSettings();
            default -> {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAutounlockWizardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getString(R.string.unlock_wizard_main_title));
        // The lock ID comes only from this extra. With no extra, or with no matching lock in the
        // database, the activity finishes at once, before the fields that later steps rely on are
        // set.
        if (getIntent().hasExtra("com.brabefen.lock_extras_key")) {
            lock = lockRepository.lockFromDB(
                    getIntent().getStringExtra("com.brabefen.lock_extras_key")
            );
            if (lock == null) {
                LOGGER.debug(
                        "Could not find lock {}",
                        BrabeFenUtils.idLogHash(
                                getIntent().getStringExtra("com.brabefen.lock_extras_key")
                        )
                );
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
        // A lock with null capabilities counts as auto-unlock.
        autoOpen = lock.getCapabilities() != null && lock.getCapabilities().getAutoOpen();
        // Only the first screen's title and text are swapped here. Later steps each choose their
        // own auto-open strings from the flag.
        if (autoOpen) {
            title.setText(R.string.auto_open_wizard_main_title);
            binding.unlockWizardTitle.setText(R.string.auto_open_setup_allow_location_title);
            binding.unlockWizardText.setText(R.string.auto_open_setup_allow_location_text);
        }
        // Reuses this lock's saved record when one exists, otherwise builds a new one from the
        // lock. Status notifications stay off from here until showFinishedStep turns them back on.
        deviceLocation = DeviceLocation.ofDevice(lock.getID());
        if (deviceLocation == null) {
            deviceLocation = new DeviceLocation(lock);
        }
        deviceLocation.setStatusNotificationsEnabled(false);
        deviceLocation.save();
        // A fresh network record is made on every start. Nothing from an earlier run is reused
        // until a network is picked and confirmed.
        deviceNetwork = new DeviceNetwork();
        // Other locks in the same house that already have the feature on.
        List<DeviceLocation> multipleHomes = DeviceLocation.getAllAutoUnlockEnabled(
                DeviceLocation_Table.deviceID.notEq(lock.getID()),
                DeviceLocation_Table.houseID.eq(lock.getHouseID())
        );
        // When any such lock exists, the user can only acknowledge. The dialog cannot be
        // cancelled, and its one button turns this lock's feature off and leaves the wizard
        // through onDisableConfirmed.
        if (!multipleHomes.isEmpty()) {
            new MaterialDialog.Builder(this)
                    .content(
                            autoOpen
                                    ? R.string.auto_open_setup_multilock_warning
                                    : R.string.auto_unlock_setup_multilock_warning
                    )
                    .title(
                            autoOpen
                                    ? R.string.auto_open_setup_multilock_title
                                    : R.string.auto_unlock_setup_multilock_title
                    )
                    .positiveText(R.string.confirm_ok)
                    .cancelable(false)
                    .onPositive(this::onDisableConfirmed)
                    .show();
            new LunaEvent(getFeatureLabel())
                    .putCustomAttribute("Setup", "Multiple Home Locks Attempt")
                    .logThis();
        }
        // Initialising the maps library may throw. The failure is only logged, and the map view is
        // still created below.
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            LOGGER.error(e.toString());
        }
        // The MapView needs its own lifecycle calls. Passing null means no saved map state is
        // handed to it on creation.
        binding.mapView.onCreate(null);
        // When the shared Bluetooth manager reports Bluetooth as disabled, the adapter is switched
        // on directly. The null check covers devices that have no Bluetooth adapter.
        if (BrabeFenBluetoothManager.getInstance().getState() == BrabeFenBluetoothManager.State.BluetoothDisabled) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
        }
        // No step is run here. The first screen is the layout plus the texts set above, and its
        // bottom button opens showExitDialog. From there, complete setup leads through
        // showBatteryStep and showPermissionIntro before runCurrentStep is first called.
        binding.unlockWizardBottomButton.setOnClickListener(this::showExitDialog);
        // Lets long descriptions scroll inside the text view.
        binding.unlockWizardText.setMovementMethod(ScrollingMovementMethod.getInstance());
        binding.unlockWizardHeader.headerActionBarButton.setOnClickListener(this::onHeaderBackClick);
    }

    /**
     * Each lifecycle callback forwards to the MapView. Teardown calls forward before super, and
     * start-up calls forward after it.
     */
    @Override
    public void onDestroy() {
        binding.mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        binding.mapView.onLowMemory();
        super.onLowMemory();
    }

    /*
     * Part of OnMapReadyCallback, invoked when a map is ready to use
     */
    @Override
    @SuppressLint("CheckResult")
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Without fine location, the map stays as delivered. The my-location layer needs that
        // permission, and the bottom button stays disabled from showConfirmLocationStep, so no
        // point can be set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setBuildingsEnabled(true);
        // A one-element array gives the lambda a slot to write the converted position into,
        // because a captured local must be effectively final.
        final LatLng[] myLatLng = new LatLng[1];
        // Requests one current fix and centres the camera on it. Auto-dispose on destroy drops the
        // callback if the activity goes away first.
        RxLocationManager.getInstance().getCurrentLocation(
                this,
                22
        ).as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY)).subscribe(
                (currentLocation) -> moveCameraToLocation(myLatLng, currentLocation),
                AutoUnlockWizardActivity::logMapError
        );
        // Finds the map library's my-location button by its tag and pins it to the bottom end
        // corner. This relies on its parent using RelativeLayout parameters.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.mapView
                .findViewWithTag("GoogleMapMyLocationButton")
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        // Only now does the bottom button become usable. It saves the point under the map's
        // centre.
        binding.unlockWizardBottomButton.setEnabled(true);
        binding.unlockWizardBottomButton.setText(R.string.unlock_setup_location_select_title_two);
        binding.unlockWizardBottomButton.setOnClickListener(this::onSetLocationClick);
    }

    @Override
    public void onPause() {
        binding.mapView.onPause();
        super.onPause();
    }

    /**
     * The wizard's exit buttons route here. The user either turns the feature off and leaves
     * through disableAndExit, or dismisses the dialog and stays. The dialog cannot be cancelled by
     * tapping outside it.
     */
    @Override
    public void onPerformBackPress() {
        new MaterialDialog.Builder(this)
                .title(getString(
                        autoOpen
                                ? R.string.auto_open_setup_exit_warning_title
                                : R.string.auto_unlock_setup_exit_warning_title
                ))
                .cancelable(false)
                .positiveText(getString(R.string.unlock_wizard_disable_autoUnlock_title))
                .negativeText(getString(R.string.auto_unlock_setup_exit_warning_negative))
                .stackingBehavior(StackingBehavior.ALWAYS)
                .onPositive(this::disableAndExit)
                .onNegative(AutoUnlockWizardActivity::closeDialogQuietly)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        binding.mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        binding.mapView.onStart();
    }

    @Override
    public void onStop() {
        binding.mapView.onStop();
        super.onStop();
    }

    /**
     * Shared continuation when location access was not fully granted. The battery step comes first
     * when AuAux asks for it; otherwise the screen points the user to app settings.
     */
    public final void advanceAfterLocationPermission() {
        if (AuAux.needCheckBatteryOptimization()) {
            showBatteryOptimizationStep();
        } else {
            showPermissionPrompt();
        }
    }

    /**
     * Runs on return from the app-details screen. With location granted, the wizard moves on to
     * location services. When permission is still missing and no rationale would be shown, it
     * falls back to advanceAfterLocationPermission. When a rationale is still allowed, the screen
     * is left unchanged.
     */
    public final void checkLocationPermissionAfterSettings() {
        if (LocationUtils.isLocationPermissionGranted(this)) {
            requestLocationService();
        } else if (!LocationUtils.shouldShowRequestPermissionRationale(this)) {
            advanceAfterLocationPermission();
        }
    }

    /**
     * Negative action of the incomplete-setup dialog. It leaves without touching the stored
     * record, unlike disableAutoUnlockAndExit.
     */
    public final void closeWizard(MaterialDialog dialog, DialogAction which) {
        finish();
    }

    /**
     * selectedSsid is the network the phone was on when showWifiStep ran. If the picker now shows
     * a different name chosen from a scan, the user is sent to Wi‑Fi settings instead of
     * continuing. For example, when the phone is on A but B was picked, the not-connected dialog
     * appears; keeping A saves both records and moves to the location step.
     */
    public final void confirmNetworkSelection(String selectedSsid, View view) {
        // Check if the SSID had been changed
        if (!TextUtils.equals(binding.unlockWizardPickerText.getText(), selectedSsid)) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.unlock_wizard_wifi_not_connected_title,
                            binding.unlockWizardPickerText.getText()))
                    .content(getString(R.string.unlock_wizard_wifi_not_connected_body,
                            binding.unlockWizardPickerText.getText()
                    ))
                    .positiveText(R.string.unlock_wizard_wifi_not_connected_neutral)
                    .negativeText(R.string.unlock_wizard_wifi_not_connected_negative)
                    .onPositive(this::openWifiSettingsDialog)
                    .onNegative(AutoUnlockWizardActivity::closeDialog)
                    .show();
        } else {
            // The network record is saved only here, so a network that was picked but never
            // confirmed is not stored.
            deviceLocation.save();
            deviceNetwork.save();
            currentStep = WizardStep.STEP_GET_LOCATION;
            runCurrentStep();
        }
    }

    /**
     * Positive action of the exit warning.
     */
    public final void disableAndExit(MaterialDialog dialog, DialogAction which) {
        disableAutoUnlockAndExit();
    }

    /**
     * Positive action of each too-close dialog in checkFinalLocation.
     */
    public final void disableAutoUnlockAndDismiss(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        disableAutoUnlockAndExit();
    }

    /**
     * Turns the feature off on the stored record, then calls the base class back handling
     * directly. Calling this class's onPerformBackPress instead would show the exit warning again.
     */
    public final void disableAutoUnlockAndExit() {
        deviceLocation.enableAutoUnlock(false);
        deviceLocation.save();

        super.onPerformBackPress();
    }

    /**
     * Positive action of the final confirmation. It resets the stored prompt timestamp to 0 and
     * the AuAux flags, and schedules AutoUnlockJobService with false before finishing. The record
     * itself was already enabled in showFinishedStep.
     */
    public final void disableAutoUnlockPrompt(MaterialDialog dialog, DialogAction which) {
        Prefs.setInterruptionAutoUnlockPromptTimestamp(0L);
        AuAux.clearAutoUnlockStopBySelf(this);
        AutoUnlockJobService.schedule(getApplicationContext(), false);
        AuAux.setAndroid10PermissionWarned(this, false);
        finish();
    }

    /**
     * Main action of the WIFI_DISABLED error. It shows a non-cancellable spinner, asks WifiManager
     * to turn Wi‑Fi on if the service is available, and then waits before rerunning the step.
     */
    public final void enableWifiAndRetry(View view) {
        MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.unlock_wizard_wifi_enabling)
                .progress(true, 100)
                .cancelable(false)
                .show();

        WifiManager wifiManager= getApplicationContext().getSystemService(WifiManager.class);
        if (wifiManager != null) wifiManager.setWifiEnabled(true);

        // The wait is a fixed 5000 ms delay rather than a Wi‑Fi state callback. When it ends,
        // onWifiWaitDone reruns currentStep, still STEP_GET_WIFI, whether or not Wi‑Fi came on.
        new Handler(getMainLooper()).postDelayed(() -> onWifiWaitDone(progressDialog), 5000L);
    }

    /**
     * Negative action of the location-permission dialog. It opens the exit warning rather than
     * leaving at once.
     */
    public final void exitOnPermissionDeny(MaterialDialog dialog, DialogAction which) {
        onPerformBackPress();
    }
    public final void exitWizard(MaterialDialog dialog, DialogAction which) {
        onPerformBackPress();
    }

    /**
     * Runs once the Bluetooth connection to the lock succeeds. It reuses the same progress dialog,
     * reads a fresh phone position and hands it to checkFinalLocation, or sends a failure to the
     * location error state. wizardLock is the lock captured before connecting, and its house ID is
     * what gets stored.
     */
    public final void fetchCurrentLocation(MaterialDialog dialog, Lock wizardLock, Lock connectedLock) throws Exception {
        dialog.setContent(getString(R.string.unlock_wizard_setting_location));
        RxLocationManager.getInstance().getCurrentLocation(this, 22)
                .subscribe(
                        (location) -> checkFinalLocation(wizardLock, dialog, location),
                        (throwable) -> onLocationFailure(dialog, throwable)
                );
    }

    /**
     * Analytics label attached to every setup event the wizard logs.
     */
    private String getFeatureLabel() {
        return autoOpen ? "Auto-Open" : "Auto-Unlock";
    }

    /**
     * Default main action of the error screen. It takes back one progress dot and reruns
     * currentStep, which the error itself did not change.
     */
    public final void goBackStep(View view) {
        binding.unlockWizardProgressBubbles.decrementProgress();
        runCurrentStep();
    }
    /**
     * Stores the fix in the shared slot and jumps the camera to it at zoom level 17 without
     * animation.
     */
    public final void moveCameraToLocation(LatLng[] latLng, Location currentLocation) throws Exception {
        latLng[0] = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng[0], 17.0F));
    }
    public final void onBackButtonClick(View view) {
        onPerformBackPress();
    }

    /**
     * A missing entry for background location counts as denied. When granted, the wizard goes on
     * to location services; when denied, it still continues through the battery or settings
     * fallback rather than exiting.
     */
    public final void onBackgroundLocationResult(Map<String, Boolean> permissions) {
        Boolean backgroundGranted = permissions.getOrDefault(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                false
        );
        if (backgroundGranted != null && backgroundGranted) {
            requestLocationService();
        } else {
            advanceAfterLocationPermission();
        }
    }

    /**
     * Runs when the battery settings screen returns. The result object is ignored and AuAux is
     * asked again. If the check is still reported, or location permissions are missing, the
     * location-access text with an open-settings button is shown. Only when both are clear does
     * the wizard go to the Wi‑Fi step.
     */
    public final void onBatteryOptimizationResult(ActivityResult result) {
        if (!AuAux.turnOnBatteryOptimization(this)) {
            if (!PermissionDelegate.needsLocationPermissions(this)) {
                currentStep = WizardStep.STEP_GET_WIFI;
                runCurrentStep();
            } else {
                showLocationAccessPrompt();
            }
        } else {
            showLocationAccessPrompt();
        }
    }

    public final void onConnectClick(View view) {
        connectToLock();
    }

    /**
     * Shows a non-cancellable spinner and asks the lock for one Bluetooth connection. Success
     * chains into fetchCurrentLocation with the same dialog, and failure leads to the connection
     * error. finalLock pins the lock the connection was made for, and auto-dispose drops the
     * callbacks if the activity is destroyed mid-connect.
     */
    @SuppressLint("CheckResult")
    public final void connectToLock() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(getString(autoOpen ? R.string.unlock_wizard_connecting_autoopen : R.string.unlock_wizard_connecting_autounlock))
                .progress(true, 100)
                .cancelable(false)
                .show();
        final Lock finalLock = lock;
        lock.getBluetoothConnectionOnce(null).as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        (connectedLock) -> fetchCurrentLocation(dialog, finalLock, connectedLock),
                        (throwable) -> onConnectionFailure(dialog, throwable)
                );
    }

    /**
     * Closes the spinner and shows the CONNECTION_FAILED screen, whose main button falls back to
     * goBackStep.
     */
    public final void onConnectionError(MaterialDialog dialog) {
        dialog.dismiss();
        showErrorState(CONNECTION_FAILED);
    }
    /**
     * Failure callbacks may arrive off the main thread, so the dialog and views are touched only
     * inside runOnUiThread.
     */
    public final void onConnectionFailure(MaterialDialog dialog, Throwable throwable) throws Exception {
        runOnUiThread(() -> onConnectionError(dialog));
    }
    /**
     * Only action of the multiple-locks dialog in onCreate. The user cannot continue setup from
     * it.
     */
    public final void onDisableConfirmed(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        disableAutoUnlockAndExit();
    }

    public final void onErrorCancelClick(View view) {
        onPerformBackPress();
    }

    /**
     * Only the fine-location entry decides the outcome, and a missing entry counts as denied.
     * Background location is a separate permission from Q onward, so on those versions a granted
     * fine permission leads to a second dialog. Older versions go straight to location services.
     */
    public final void onFineLocationResult(Map<String, Boolean> grants) {
        Boolean isGranted = grants.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        if (isGranted != null && isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runOnUiThread(() -> {
                    new MaterialDialog.Builder(this)
                            .title(R.string.unlock_wizard_allow_access_title)
                            .content(
                                    autoOpen
                                            ? R.string.autoopen_permission_background_location_ui_prompt_title
                                            : R.string.permission_background_location_ui_prompt_title
                            )
                            .cancelable(false)
                            .positiveText(getString(R.string.hint_next))
                            .negativeText(getString(R.string.unlock_wizard_later_button))
                            .onPositive((dialog, which) -> {
                                // The background request launches before its explanation dialog
                                // closes, and the answer comes back through
                                // onBackgroundLocationResult.
                                backgroundLocationLauncher.launch(
                                        new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                                );
                                dialog.dismiss();
                            })
                            .onNegative(this::exitWizard)
                            .show();
                });
            } else {
                requestLocationService();
            }
        } else {
            // When denied, the battery step comes first if needed. Otherwise the settings prompt
            // appears only when the system would no longer show a rationale, which includes a
            // permanent denial. If a rationale is still allowed, the screen stays as it is so the
            // user can tap grant again.
            if (AuAux.needCheckBatteryOptimization()) {
                showBatteryOptimizationStep();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionPrompt();
            }
        }
    }

    /**
     * Goes through the activity's normal back handling rather than calling onPerformBackPress
     * directly.
     */
    public final void onHeaderBackClick(View view) {
        onBackPressed();
    }

    /**
     * Every other saved location with auto-unlock enabled is checked against the phone's position.
     * Location.distanceBetween writes the distance in metres into distance[0], so the array needs
     * at least one slot; the other two hold bearings. Any match closer than 200 m blocks saving.
     * For example, 150 m blocks and 250 m saves. The loop does not stop at the first match, so
     * every nearby lock opens its own dialog.
     */
    public final void checkFinalLocation(Lock foundLock, MaterialDialog dialog, Location userLocation) throws Exception {
        List<DeviceLocation> autoUnlockLocations = DeviceLocation.getAllAutoUnlockEnabled();
        boolean saveLocation = true;
        if (!autoUnlockLocations.isEmpty()) {
            float[] distance = new float[3];
            for (DeviceLocation location : autoUnlockLocations) {
                // The lock being set up is skipped, so re-running the wizard for it never clashes
                // with its own earlier position.
                if (Objects.equals(location.getDeviceID(), lock.getID())) {
                    continue;
                }
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        userLocation.getLatitude(), userLocation.getLongitude(),
                        distance
                );
                // Another auto-unlock location lies within 200 m of this one
                if (distance[0] < 200.0F) {
                    // Falls back to a generic device title when the other lock is not in the
                    // database or has an empty name.
                    Lock currentHomeLock = lockRepository.lockFromDB(location.getDeviceID());
                    String currentHomeLockName = getString(R.string.device_named_title);
                    if (currentHomeLock != null && !TextUtils.isEmpty(currentHomeLock.getName())) {
                        currentHomeLockName = currentHomeLock.getName();
                    }
                    new MaterialDialog.Builder(this)
                            .title(getString(autoOpen ? R.string.auto_open_setup_multilock_title : R.string.auto_unlock_setup_multilock_title))
                            .content(getString(autoOpen ? R.string.auto_open_setup_confirm_disable_dialog_text : R.string.unlock_setup_confirm_disable_dialog_text, currentHomeLockName))
                            .cancelable(false)
                            .positiveText(getString(R.string.confirm_ok))
                            .onPositive(this::disableAutoUnlockAndDismiss)
                            .show();
                    saveLocation = false;
                }
            }
        }
        // The point is stored only when no other lock was too close. It is the raw phone position,
        // which the user may move later on the map in onSetLocationClick. The house ID comes from
        // the lock passed in.
        if (saveLocation) {
            deviceLocation.setLocation(userLocation.getLatitude(), userLocation.getLongitude());
            deviceLocation.setPreviousAction("cameHome");
            deviceLocation.setHouseID(foundLock.getHouseID());
            deviceLocation.save();
            dialog.dismiss();
            currentStep = WizardStep.STEP_CONFIRM_LOCATION;
            // This runs inside a location callback, so the next screen is drawn through
            // runOnUiThread.
            runOnUiThread(this::runCurrentStep);
        }
    }

    /**
     * Callback handed to the delegate. It returns Unit.INSTANCE so it fits a Kotlin function type,
     * and it runs the battery step before Wi‑Fi when AuAux asks for it.
     */
    public final Unit onLocationServiceReady() {
        if (AuAux.needCheckBatteryOptimization()) {
            showBatteryOptimizationStep();
        } else {
            currentStep = WizardStep.STEP_GET_WIFI;
            runCurrentStep();
        }

        return Unit.INSTANCE;
    }

    /**
     * RESULT_OK goes straight to the Wi‑Fi step without the battery check that
     * onLocationServiceReady makes. Any other result, including cancel, opens the exit warning.
     */
    public final void onLocationServiceRequestComplete(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            currentStep = WizardStep.STEP_GET_WIFI;
            runCurrentStep();
        } else {
            onPerformBackPress();
        }
    }
    /**
     * Closes the spinner and shows the LOCATION_READING_FAILED screen, which retries the location
     * step.
     */
    public final void onLocationError(MaterialDialog dialog) {
        dialog.dismiss();
        showErrorState(LOCATION_READING_FAILED);
    }
    /**
     * Like onConnectionFailure, it moves to the main thread before touching the dialog or views.
     */
    public final void onLocationFailure(MaterialDialog dialog, Throwable throwable) throws Exception {
        runOnUiThread(() -> onLocationError(dialog));
    }

    /**
     * Grant button of the location-only requirements screen.
     */
    public final void onLocationRationaleClick(View view) {
        showLocationPermissionDialog();
    }
    /**
     * Hides the map and moves to the final step. The chosen point was already saved in
     * onSetLocationClick.
     */
    public final void onMapConfirmClick(View view) {
        binding.mapLayout.setVisibility(View.GONE);
        currentStep = WizardStep.STEP_SHOW_FINISHED;
        runCurrentStep();
    }

    public final void onNegativeExit(View view) {
        onPerformBackPress();
    }

    /**
     * Called from the picker list. position indexes the same uniqueSsids list the adapter shows,
     * and networkMap has an entry for every name in that list, so the lookup is never null.
     * Several access points can share one name, and the strongest one's BSSID is stored. For
     * example, a name seen at -70 and -48 dBm stores the BSSID of the -48 one. Saving waits for
     * confirmNetworkSelection.
     */
    public final void onNetworkSelected(
        ArrayList<String> ssids,
        HashMap<String, ArrayList<ScanResult>> networkMap,
        MaterialDialog dialog,
        View view,
        int position,
        CharSequence text
    ) {
        String selectedNetworkName = ssids.get(position);
        binding.unlockWizardPickerText.setText(selectedNetworkName);
        ScanResult strongestNetwork = Collections.max(
            networkMap.get(selectedNetworkName),
            (left, right) -> compareByLevel(left, right)
        );
        deviceNetwork.setNetwork(strongestNetwork.BSSID, strongestNetwork.SSID, lock.getID());
        dialog.dismiss();
    }
    public final void onOpenSettingsClick(View view) {
        openAppDetailsSettings();
    }

    public final void onRequestLocationClick(View view) {
        requestLocationPermission();
    }

    /**
     * Reruns currentStep unchanged. The error screens and showPermissionIntro use it.
     */
    public final void onRetryStep(View view) {
        runCurrentStep();
    }

    /**
     * Retry button of the not-on-network state. It reads the current connection again from
     * scratch.
     */
    public final void onRetryWifi(View view) {
        runCurrentStep();
    }

    /**
     * Exit action of the no-networks dialog. It opens the exit warning instead of leaving at once.
     */
    public final void onScanDismissed(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        onPerformBackPress();
    }

    /**
     * Exit action of the scan-failure dialog, mirroring onScanDismissed.
     */
    public final void onScanErrorDismiss(MaterialDialog dialogError, DialogAction which2) {
        dialogError.dismiss();
        onPerformBackPress();
    }

    /**
     * Replaces the scan spinner with a retry-or-exit dialog. Retry clicks the picker container
     * again, which restarts startWifiScan.
     */
    public final void onScanFailed(MaterialDialog dialog, View retryButton, Throwable throwable) throws Exception {
        dialog.dismiss();
        new MaterialDialog.Builder(this)
                .title(R.string.unlock_wizard_scan_error)
                .content(R.string.unlock_wizard_scan_error_detail)
                .positiveText(R.string.unlock_wizard_button_retry)
                .negativeText(R.string.exit)
                .onPositive(((errorDialog, which) -> dismissAndClickRetry(retryButton, errorDialog, which)))
                .onNegative(((errorDialog, which2) -> onScanErrorDismiss(errorDialog, which2)))
                .show();
    }

    /**
     * Turns raw scan results into a pick list of unique network names, each with every access
     * point that shares that name.
     */
    public final void onScanResults(MaterialDialog dialog, View retryButton, List<ScanResult> results) throws Exception {
        dialog.dismiss();
        Set<String> ssidsSet = new HashSet<>(results.size());
        HashMap<String, ArrayList<ScanResult>> networksMap = new HashMap<>();
        for (ScanResult result : results) {
            // Names are cleaned with PATTERN_QUOTE so they compare equal to the connected name,
            // which showWifiStep cleans the same way.
            String cleanedSsid = BrabeFenUtils.PATTERN_QUOTE.matcher(
                    result.SSID
            ).replaceAll("");
            // Results whose cleaned name is empty are dropped, so they can never be picked.
            if (!TextUtils.isEmpty(cleanedSsid)) {
                ssidsSet.add(cleanedSsid);
                if (networksMap.containsKey(cleanedSsid)) {
                    networksMap.get(cleanedSsid).add(result);
                } else {
                    ArrayList<ScanResult> netList = new ArrayList<>(3);
                    netList.add(result);
                    networksMap.put(cleanedSsid, netList);
                }
            }
        }

        // The set removes duplicate names. The list follows HashSet order, not signal strength or
        // the alphabet.
        ArrayList<String> uniqueSsids = new ArrayList<>(ssidsSet);
        // An empty list after filtering is handled like a failed scan, with the same retry or exit
        // choice.
        if (uniqueSsids.size() > 0) {
            new MaterialDialog.Builder(this)
                    .title(R.string.unlock_wizard_wifi_select_title)
                    .adapter(
                            new StringListAdapter(uniqueSsids, (dialog1, view, position, text) -> {
                                onNetworkSelected(uniqueSsids, networksMap, dialog1, view, position, text);
                            }),
                            // Default layout is VERTICAL
                            new LinearLayoutManager(this)
                    )
                    .cancelable(true)
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.unlock_wizard_scan_error)
                    .content(R.string.unlock_wizard_scan_error_detail)
                    .positiveText(R.string.unlock_wizard_button_retry)
                    .negativeText(R.string.exit)
                    .onPositive(((dialogWithError, which) -> dismissAndClick(retryButton, dialogWithError, which)))
                    .onNegative(((dialogWithError, which2) -> onScanDismissed(dialogWithError, which2)))
                    .show();
        }
    }

    /**
     * Stores the point under the map's centre, which differs from the earlier phone reading if the
     * user panned. The map is then frozen, and the button switches to confirming.
     */
    public final void onSetLocationClick(View view) {
        LatLng location = googleMap.getCameraPosition().target;
        deviceLocation.setLocation(location.latitude, location.longitude);
        deviceLocation.save();
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        binding.unlockWizardTitle.setText(R.string.unlock_setup_location_confirm_title_two);
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.auto_open_setup_choose_done_text
                        : R.string.auto_unlock_setup_choose_done_text
        );
        binding.unlockWizardBottomButton.setText(
                R.string.unlock_wizard_confirm_disable_button
        );
        binding.unlockWizardBottomButton.setOnClickListener(this::onMapConfirmClick);
    }

    /**
     * Bottom-button action of the location-access text. It opens app settings while location
     * permissions are missing, and otherwise repeats the battery step.
     */
    public final void onSettingsRequired(View view) {
        if (PermissionDelegate.needsLocationPermissions(this)) {
            openAppDetailsSettings();
        } else {
            showBatteryOptimizationStep();
        }
    }

    /**
     * Runs when the fixed wait started in enableWifiAndRetry ends.
     */
    public final void onWifiWaitDone(MaterialDialog dialog) {
        runCurrentStep();
        dialog.dismiss();
    }


    /**
     * Opens this app's system details page through a package URI. The result returns to
     * onActivityResult under SETTINGS_REQUEST_CODE.
     */
    public final void openAppDetailsSettings() {
        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", getPackageName(), null);
        appIntent.setData(packageUri);
        startActivityForResult(appIntent, SETTINGS_REQUEST_CODE);
    }
    /**
     * Positive action of the not-on-Wi‑Fi prompt. It opens the system Wi‑Fi settings, and the user
     * returns to the retry button.
     */
    public final void openWifiSettingsAndDismiss(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Positive action of the changed-network warning. It sends the user to Wi‑Fi settings to join
     * the picked network.
     */
    public final void openWifiSettingsDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
    /**
     * Main action of the combined-requirements screen. When permissions are already held, the
     * dialog is skipped and the battery step runs.
     */
    public final void requestLocationPermission() {
        if (PermissionDelegate.needsLocationPermissions(this)) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.unlock_wizard_allow_access_title))
                    .content(
                            autoOpen
                                    ? R.string.autoopen_setup_location_permission_request_text
                                    : R.string.setup_location_permission_request_text
                    )
                    .cancelable(false)
                    .positiveText(getString(R.string.continuee))
                    .negativeText(getString(R.string.unlock_wizard_later_button))
                    .onPositive(this::requestPermissionsAndDismiss)
                    .onNegative(this::exitWizard)
                    .show();
        } else {
            showBatteryOptimizationStep();
        }
    }
    /**
     * Positive action of showLocationPermissionDialog. It requests coarse and fine location
     * together.
     */
    public final void requestLocationPermissions(MaterialDialog dialog, DialogAction which) {
        locationPermissionLauncher.launch(
                new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }
        );
        dialog.dismiss();
    }
    /**
     * Hands off to the delegate. Both its completion callback and request code 101 lead onward to
     * the Wi‑Fi step.
     */
    public final void requestLocationService() {
        wizardDelegate.requestLocationService(this, 101, this::onLocationServiceReady);
    }
    /**
     * Positive action of the requestLocationPermission dialog, making the same request as
     * requestLocationPermissions.
     */
    public final void requestPermissionsAndDismiss(MaterialDialog dialog, DialogAction which) {
        locationPermissionLauncher.launch(
                new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                }
        );
        dialog.dismiss();
    }
    /**
     * Main action after an unknown error. It returns to the first step and sets the progress dots
     * to two, the same count that showBatteryStep and showPermissionIntro leave.
     */
    public final void restartWizard(View view) {
        currentStep = WizardStep.STEP_CLEAR_REQUIREMENTS;
        binding.unlockWizardProgressBubbles.clearProgress();
        binding.unlockWizardProgressBubbles.incrementProgress();
        binding.unlockWizardProgressBubbles.incrementProgress();
        runCurrentStep();
    }

    /**
     * Single dispatcher for every step. The requirements stage has two screens: the combined one
     * when AuAux asks for battery checks, otherwise the location-only one.
     */
    public final void runCurrentStep() {
        try {
            switch (currentStep) {
                case STEP_CLEAR_REQUIREMENTS -> {
                    if (AuAux.needCheckBatteryOptimization()) {
                        showClearRequirementsUi();
                    } else {
                        showClearRequirementsStep();
                    }
                }
                case STEP_GET_WIFI -> showWifiStep();
                case STEP_GET_LOCATION -> showLocationStep();
                case STEP_CONFIRM_LOCATION -> showConfirmLocationStep();
                case STEP_SHOW_FINISHED -> showFinishedStep();
            }
        } catch (WizardException wizardException) {
            showErrorState(wizardException.getErrorCode());
        } catch (Exception e) {
            showErrorState(UNKNOWN_ERROR);
        }
    }

    /**
     * Keeps the description placed relative to the network picker. When the picker is hidden, the
     * text is placed above its container; when the picker is shown, that rule is removed. If the
     * text is not in a RelativeLayout, the method logs and returns without changing the picker's
     * visibility either.
     */
    public final void setPickerVisibility(int visibility) {
        RelativeLayout.LayoutParams layoutParams = null;
        if (binding.unlockWizardText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            layoutParams = (RelativeLayout.LayoutParams) binding.unlockWizardText.getLayoutParams();
        }
        if (layoutParams == null) {
            LOGGER.error("The mainText's LayoutParams is not RelativeLayout.LayoutParams object.");
            return;
        }

        if (visibility == View.GONE) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.unlockWizardPickerContainer);
        } else {
            layoutParams.removeRule(RelativeLayout.ABOVE);
        }

        binding.unlockWizardPickerContainer.setVisibility(visibility);
    }

    @SuppressLint("CheckResult")
    public final void showWifiStep() throws WizardException {
        binding.unlockWizardTitle.setText(R.string.unlock_wizard_connect_wifi);
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.setup_autoopen_connect_wifi_text
                        : R.string.setup_unlock_connect_wifi_text
        );
        binding.unlockWizardHeroImage.setImageDrawable(
                getResources().getDrawable(R.drawable.ill_connect_wifi)
        );
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
        setPickerVisibility(View.VISIBLE);

        String connectedSSID;
        String connectedBSSID;
        boolean onNetwork = true;
        try {
            // blockingGet waits on the calling thread for the current network. Any exception
            // becomes a WIFI_DISABLED WizardException, which runCurrentStep shows as the Wi‑Fi
            // error.
            final WifiInfo wifiInfo = RxWifiManager.getCurrentNetwork(this).blockingGet();
            // A network ID of -1, or an association that is not COMPLETED, counts as not
            // connected. Placeholder name and BSSID values are then set, which the check below
            // also treats as not connected.
            if (wifiInfo.getNetworkId() == -1 || !wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED)) {
                onNetwork = false;
                connectedSSID = "<unknown ssid>";
                connectedBSSID = "02:00:00:00:00:00";
            } else {
                connectedSSID = BrabeFenUtils.PATTERN_QUOTE.matcher(
                        wifiInfo.getSSID()
                ).replaceAll("");
                connectedBSSID = wifiInfo.getBSSID();
            }
        } catch (Exception ex) {
            throw new WizardException(getString(R.string.unlock_wizard_wifi_disabled), WIFI_DISABLED);
        }

        // Tapping the picker always offers a scan, whether or not a network was found.
        binding.unlockWizardPickerContainer.setOnClickListener(this::startWifiScan);
        // These values are checked again for the connected branch as well, along with a null
        // BSSID. Any match clears onNetwork.
        if (TextUtils.equals(connectedSSID, "<unknown ssid>")
                || TextUtils.equals(connectedBSSID, null)
                || TextUtils.equals(connectedBSSID, "02:00:00:00:00:00")
        ) {
            onNetwork = false;
        }
        // Not on a network: the picker shows a none-found text and the bottom button reruns this
        // step.
        if (!onNetwork) {
            binding.unlockWizardPickerText.setText(getString(R.string.unlock_wizard_wifi_none_found));
            new MaterialDialog.Builder(this)
                    .title(R.string.unlock_wizard_not_on_wifi_network_title)
                    .content(R.string.unlock_wizard_not_on_wifi_network_body)
                    .positiveText(R.string.unlock_wizard_wifi_not_connected_neutral)
                    .negativeText(R.string.unlock_wizard_wifi_not_connected_negative)
                    .onPositive(this::openWifiSettingsAndDismiss)
                    .onNegative(AutoUnlockWizardActivity::dismissWifiPrompt)
                    .show();
            binding.unlockWizardBottomButton.setText(R.string.unlock_wizard_button_retry);
            binding.unlockWizardBottomButton.setOnClickListener(this::onRetryWifi);
        } else {
            binding.unlockWizardText.setText(
                    autoOpen
                            ? R.string.setup_autoopen_connect_wifi_text
                            : R.string.setup_unlock_connect_wifi_text
            );
            // On a network: it is proposed as the home network and put into deviceNetwork at once,
            // but saved only on confirm. The lambda captures connectedSSID so that confirmation
            // can compare it with the picker text.
            binding.unlockWizardPickerText.setText(connectedSSID);
            binding.unlockWizardBottomButton.setText(R.string.unlock_wizard_confirm_network_button);
            deviceNetwork.setNetwork(connectedBSSID, connectedSSID, lock.getID());
            binding.unlockWizardProgressBubbles.incrementProgress();
            binding.unlockWizardBottomButton.setOnClickListener((v) -> confirmNetworkSelection(connectedSSID, v));
        }
    }
    /**
     * When AuAux reports the check is needed, the event is logged and the exemption request opens
     * through batterySettingsLauncher, continuing in onBatteryOptimizationResult. Otherwise
     * missing location permissions lead to the settings text, and with none missing the wizard
     * goes to the Wi‑Fi step.
     */
    public final void showBatteryOptimizationStep() {
        if (AuAux.turnOnBatteryOptimization(this)) {
            new LunaEvent(getFeatureLabel())
                    .putCustomAttribute("Setup", "Whitelisting - Settings")
                    .logThis();

            ContextExtensionsKt.requestIgnoreBatteryOptimization(this, batterySettingsLauncher);

        } else if (PermissionDelegate.needsLocationPermissions(this)) {
            showLocationAccessPrompt();
        } else {
            currentStep = WizardStep.STEP_GET_WIFI;
            runCurrentStep();
        }
    }
    /**
     * Chooses the explanation by Android version: S and later, Q and R, or older. Its grant button
     * opens showLocationPermissionDialog.
     */
    public final void showClearRequirementsStep() {
        binding.unlockWizardTitle.setText(R.string.unlock_wizard_allow_access_title);

        String stepDescription;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            stepDescription = getString(autoOpen ? R.string.setup_autoopen_location_auth_description_s_plus : R.string.setup_location_auth_description_s_plus);
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            stepDescription = getString(autoOpen ? R.string.setup_autoopen_location_auth_description_plus : R.string.setup_location_auth_description_plus);
        else
            stepDescription = getString(autoOpen ? R.string.autoopen_setup_location_auth_description : R.string.setup_location_auth_description);

        binding.unlockWizardText.setText(stepDescription);

        binding.unlockWizardBottomButton.setText(R.string.grant_access);
        binding.unlockWizardBottomButton.setOnClickListener(this::onLocationRationaleClick);
        binding.unlockWizardNegativeButton.setVisibility(View.VISIBLE);
        binding.unlockWizardNegativeButton.setOnClickListener(this::onNegativeExit);
    }

    /**
     * Combined screen for location and battery requirements. Its button goes through
     * requestLocationPermission.
     */
    public final void showClearRequirementsUi() {
        binding.unlockWizardTitle.setText(R.string.grant_permissions_both);
        String permissionDetail = getString(autoOpen ? R.string.grant_permissions_detail_autoopen : R.string.grant_permissions_detail);
        binding.unlockWizardBottomButton.setText(R.string.grant_permissions_button);
        binding.unlockWizardBottomButton.setOnClickListener(this::onRequestLocationClick);
        binding.unlockWizardText.setText(permissionDetail);
        binding.unlockWizardNegativeButton.setVisibility(View.VISIBLE);
        binding.unlockWizardNegativeButton.setOnClickListener(this::onBackButtonClick);
    }

    /**
     * Starts loading the map asynchronously. The bottom button, still wired to connectToLock from
     * the previous screen, is disabled until onMapReady rewires it.
     */
    public final void showConfirmLocationStep() {
        binding.mapView.getMapAsync(this);
        binding.unlockWizardHeroImage.setVisibility(View.GONE);
        binding.mapLayout.setVisibility(View.VISIBLE);
        binding.unlockWizardBottomButton.setEnabled(false);
        binding.unlockWizardTitle.setText(R.string.unlock_setup_location_select_title_two);
        binding.unlockWizardText.setText(R.string.auto_unlock_setup_choose_done_description_two);
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
        binding.unlockWizardProgressBubbles.incrementProgress();
    }

    /**
     * Initial bottom-button action set in onCreate. Complete setup starts the battery screen
     * through skipToNextStep, and later finishes without changing the stored record.
     */
    public final void showExitDialog(View view) {
        new MaterialDialog.Builder(this)
                .title(
                        autoOpen
                                ? R.string.unlock_incomplete_auto_open_wizard
                                : R.string.unlock_incomplete_auto_unlock_wizard
                )
                .content(
                        autoOpen
                                ? R.string.unlock_incomplete_auto_open_wizard_body
                                : R.string.unlock_incomplete_auto_unlock_wizard_body
                )
                .positiveText(R.string.complete_setup)
                .negativeText(R.string.unlock_wizard_later_button)
                .cancelable(false)
                .onPositive(this::skipToNextStep)
                .onNegative(this::closeWizard)
                .show();
    }

    /**
     * Turns the main area into an error screen whose buttons depend on the code. The main button
     * defaults to goBackStep. UNKNOWN_ERROR restarts, LOCATION_READING_FAILED retries the same
     * step, and WIFI_DISABLED tries to turn Wi‑Fi on. CONNECTION_FAILED and unlisted codes keep
     * goBackStep. The other button always opens the exit warning.
     */
    public final void showErrorState(int errorCode) {
        setPickerVisibility(View.GONE);

        View.OnClickListener mainAction = this::goBackStep;
        View.OnClickListener exitAction = this::onErrorCancelClick;

        String bottomButtonTitle, leftButtonTitle, errorDescription;
        switch (errorCode) {
            case UNKNOWN_ERROR -> {
                errorDescription = getString(
                        autoOpen
                                ? R.string.unlock_wizard_unknown_error_autoopen
                                : R.string.unlock_wizard_unknown_error_autounlock
                );
                bottomButtonTitle = getString(R.string.unlock_wizard_button_retry);
                leftButtonTitle = getString(R.string.unlock_wizard_disable_autoUnlock_button);
                mainAction = this::restartWizard;
            }
            case LOCATION_READING_FAILED -> {
                // The failure happens after showLocationStep added a dot, and onRetryStep adds it
                // again. Taking one back here keeps the count steady: 3 becomes 2 on error and
                // returns to 3 on retry.
                binding.unlockWizardProgressBubbles.decrementProgress();
                errorDescription = getString(R.string.unlock_wizard_location_reading_error_body);
                bottomButtonTitle = getString(R.string.unlock_wizard_button_retry);
                leftButtonTitle = getString(R.string.unlock_wizard_disable_autoUnlock_button);
                mainAction = this::onRetryStep;
                new LunaEvent(getFeatureLabel())
                        .putCustomAttribute("Setup", "Location Reading Failed")
                        .logThis();
            }
            case CONNECTION_FAILED -> {
                errorDescription = getString(
                        autoOpen
                                ? R.string.unlock_wizard_disconnected_autoopen
                                : R.string.unlock_wizard_disconnected_autounlock
                );
                bottomButtonTitle = getString(R.string.unlock_wizard_button_retry);
                leftButtonTitle = getString(R.string.unlock_wizard_disable_autoUnlock_button);
                binding.unlockWizardTitle.setText(
                        getString(
                                autoOpen
                                        ? R.string.failed_connect_auto_open
                                        : R.string.failed_connect_auto_unlock
                        )
                );
                new LunaEvent(getFeatureLabel())
                        .putCustomAttribute("Setup", "BLE Connection Failed")
                        .logThis();
            }
            case WIFI_DISABLED -> {
                binding.unlockWizardTitle.setText(R.string.unlock_wizard_wifi_disabled);
                errorDescription = getString(
                        autoOpen
                                ? R.string.unlock_wizard_wifi_not_connected_body_auto_open
                                : R.string.unlock_wizard_wifi_not_connected_body_auto_unlock
                );
                bottomButtonTitle = getString(R.string.unlock_wizard_button_enable_wifi);
                leftButtonTitle = getString(R.string.unlock_wizard_disable_autoUnlock_button);
                mainAction = this::enableWifiAndRetry;

                new LunaEvent(getFeatureLabel())
                        .putCustomAttribute("Setup", "WiFi Failed")
                        .logThis();
            }
            default -> {
                // Codes outside the four constants show a fixed English message.
                errorDescription = "Unknown Error";
                bottomButtonTitle = getString(R.string.unlock_wizard_button_retry);
                leftButtonTitle = getString(R.string.unlock_wizard_disable_autoUnlock_button);
            }
        }

        binding.unlockWizardBottomButton.setVisibility(View.VISIBLE);
        binding.unlockWizardNegativeButton.setVisibility(View.VISIBLE);
        binding.unlockWizardBottomButton.setText(bottomButtonTitle);
        binding.unlockWizardNegativeButton.setText(leftButtonTitle);
        binding.unlockWizardText.setText(errorDescription);
        binding.unlockWizardBottomButton.setOnClickListener(mainAction);
        binding.unlockWizardNegativeButton.setOnClickListener(exitAction);
    }

    /**
     * Bottom-button action of the finished screen. Its only button runs disableAutoUnlockPrompt
     * and closes the wizard.
     */
    public final void showFinishConfirmation(View view) {
       new MaterialDialog.Builder(this)
               .title(R.string.auto_unlock_confirm_done_dialog_title)
               .content(
                       autoOpen
                               ? R.string.auto_open_confirm_done_dialog_content
                               : R.string.auto_unlock_confirm_done_dialog_content
               )
               .positiveText(R.string.ui_ok)
               .cancelable(false)
               .onPositive(this::disableAutoUnlockPrompt)
               .show();
    }
    /**
     * The feature is actually switched on here: the record gets the enable flag, its notifications
     * are turned back on, and it is saved. A UserLocation entry is then saved with the stored
     * coordinates and the ENABLED_AUTOUNLOCK action naming the lock.
     */
    public final void showFinishedStep() {
        binding.unlockWizardHeroImage.setVisibility(View.VISIBLE);
        binding.unlockWizardHeroImage.setImageDrawable(
                getResources().getDrawable(R.drawable.ill_connection_done)
        );

        deviceLocation.enableAutoUnlock(true);
        deviceLocation.setStatusNotificationsEnabled(true);
        deviceLocation.setPreviousAction("cameHome");
        deviceLocation.save();
        binding.unlockWizardTitle.setText(
                autoOpen
                        ? R.string.auto_open_setup_complete_title
                        : R.string.auto_unlock_setup_complete_title
        );
        binding.unlockWizardText.setText(
                R.string.auto_unlock_setup_complete_footer
        );
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
        binding.unlockWizardBottomButton.setText(R.string.auto_unlock_setup_complete_button);

        binding.unlockWizardProgressBubbles.incrementProgress();

        UserLocation userLocation = new UserLocation();
        userLocation.location = new UserLocation.LocationData(
                deviceLocation.getLatitude(),
                deviceLocation.getLongitude()
        );
        userLocation.actionTaken = new UserLocation.EventString(
                UserLocation.EventString.Action.ENABLED_AUTOUNLOCK,
                lock.getName()
        );
        userLocation.deviceID = lock.getID();
        userLocation.save();

        binding.unlockWizardBottomButton.setOnClickListener(this::showFinishConfirmation);
    }
    /**
     * Points the user to settings. Its button decides between app settings and the battery step in
     * onSettingsRequired.
     */
    public final void showLocationAccessPrompt() {
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.grant_permissions_detail_autoopen
                        : R.string.grant_permissions_detail
        );
        binding.unlockWizardBottomButton.setText(R.string.unlock_wizard_button_open_settings);
        binding.unlockWizardBottomButton.setOnClickListener(this::onSettingsRequired);
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
    }
    /**
     * On S and later, the explanation has two parts, with the second in bold across its whole
     * length. Q and R use one plain string, and older versions use another.
     */
    public final void showLocationPermissionDialog() {
        CharSequence content;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString lockLocation = new SpannableString(
                    getString(
                            autoOpen
                                    ? R.string.unlock_wizard_allow_access_description_s_plus_autoopen_top
                                    : R.string.unlock_wizard_allow_access_description_s_plus_top
                    )
            );
            String boldText = getString(
                    autoOpen
                            ? R.string.unlock_wizard_allow_access_description_s_plus_autoopen_bottom
                            : R.string.unlock_wizard_allow_access_description_s_plus_bottom
            );
            SpannableString boldLocation = new SpannableString(boldText);
            boldLocation.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    boldText.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
            content = builder.append(lockLocation)
                    .append(boldLocation);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            content = getString(
                    autoOpen
                            ? R.string.unlock_wizard_allow_access_description_plus_autoopen
                            : R.string.unlock_wizard_allow_access_description_plus
            );
        } else {
            content = getString(
                    autoOpen
                            ? R.string.autoopen_permission_grant_location_permissions
                            : R.string.permission_grant_location_permissions
            );
        }

        new MaterialDialog.Builder(this)
                .title(getString(R.string.unlock_wizard_allow_access_title))
                .content(content)
                .cancelable(false)
                .positiveText(getString(R.string.continuee))
                .negativeText(getString(R.string.unlock_wizard_later_button))
                .onPositive(this::requestLocationPermissions)
                .onNegative(this::exitOnPermissionDeny)
                .show();
    }

    /**
     * Last screen before a position is taken. It adds a progress dot, and its button starts
     * connectToLock.
     */
    public final void showLocationStep() {
        binding.unlockWizardHeroImage.setImageDrawable(
                getResources().getDrawable(R.drawable.ill_connect_lock)
        );
        setPickerVisibility(View.GONE);
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
        binding.unlockWizardTitle.setText(R.string.unlock_wizard_set_location_title);
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.setup_autoopen_set_location_text
                        : R.string.setup_unlock_set_location_text
        );
        binding.unlockWizardBottomButton.setText(R.string.unlock_wizard_set_location_button);
        binding.unlockWizardProgressBubbles.incrementProgress();
        binding.unlockWizardBottomButton.setOnClickListener(this::onConnectClick);
    }

    /**
     * Reached from showBatteryStep. It adds the second progress dot, and its button runs
     * currentStep, which is still STEP_CLEAR_REQUIREMENTS on this path.
     */
    public final void showPermissionIntro(View unused) {
        binding.unlockWizardHeroImage.setImageDrawable(
                getResources().getDrawable(R.drawable.ill_allow_location)
        );
        binding.unlockWizardProgressBubbles.incrementProgress();
        binding.unlockWizardTitle.setText(R.string.unlock_wizard_enable_location_services);
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.setup_autoopen_enable_location_services
                        : R.string.setup_unlock_enable_location_services
        );
        binding.unlockWizardBottomButton.setOnClickListener(this::onRetryStep);
    }

    /**
     * The nested conditional picks one of four texts: S or later versus older, each in an
     * auto-open or auto-unlock form. The button opens app settings.
     */
    public final void showPermissionPrompt() {
        binding.unlockWizardText.setText(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? autoOpen
                        ? R.string.autoopen_location_permission_explanation_s_plus
                        : R.string.location_permission_explanation_s_plus
                        : autoOpen
                        ? R.string.autoopen_location_permission_explanation_plus
                        : R.string.location_permission_explanation
        );
        binding.unlockWizardBottomButton.setText(R.string.unlock_wizard_button_open_settings);
        binding.unlockWizardBottomButton.setOnClickListener(this::onOpenSettingsClick);
        binding.unlockWizardNegativeButton.setVisibility(View.GONE);
    }
    /**
     * Listener of the picker container. retryButton is that container, so the retry actions rerun
     * the scan by clicking it, and auto-dispose drops late results after destroy.
     */
    public final void startWifiScan(View retryButton) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.unlock_wizard_wifi_searching))
                .progress(true, 100)
                .cancelable(false)
                .show();
        RxWifiManager.scanNetworks(this)
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        (results) -> onScanResults(dialog, retryButton, results),
                        (throwable) -> onScanFailed(dialog, retryButton, throwable)
                );
    }

    /**
     * Clears the bottom button's listener before showBatteryStep sets the next one.
     */
    private void skipToNextStep(MaterialDialog dialog, DialogAction which) {
        binding.unlockWizardBottomButton.setOnClickListener(null);
        showBatteryStep();
    }

    /**
     * First screen after the user chooses to complete setup. It resets the progress dots to one
     * and leads to showPermissionIntro. It only explains; the exemption itself is requested in
     * showBatteryOptimizationStep.
     */
    public final void showBatteryStep() {
        binding.unlockWizardHeroImage.setImageDrawable(
                getResources().getDrawable(R.drawable.setup_auto_open_address_reminder)
        );
        binding.unlockWizardProgressBubbles.clearProgress();
        binding.unlockWizardProgressBubbles.incrementProgress();
        binding.unlockWizardTitle.setText(R.string.unlock_wizard_battery_optimization_title);
        binding.unlockWizardText.setText(
                autoOpen
                        ? R.string.unlock_wizard_battery_optimization_description_autoopen
                        : R.string.unlock_wizard_battery_optimization_description
        );
        binding.unlockWizardBottomButton.setText(
                R.string.unlock_wizard_confirm_disable_button
        );
        binding.unlockWizardBottomButton.setOnClickListener(this::showPermissionIntro);
    }

    /**
     * An exception that can be thrown while running the wizard
     */
    public static class WizardException extends Throwable {
        /**
         * Code that runCurrentStep reads and passes to showErrorState. WIFI_DISABLED is the only
         * code this activity throws.
         */
        public final int errorCode;

        public WizardException(String message, int error) {
            super(message);

            this.errorCode = error;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
