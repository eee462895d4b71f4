/*
 * Runs a keypad firmware update from one screen. It looks up the keypad by the ID in the intent
 * extra or saved state, then shows an update button. A click starts an Rx chain that opens a BLE
 * connection, checks for updates, installs firmware through the shared OTA connection and shows
 * the progress on the main thread. A progress value of 1 or more means completion: the new version
 * is set on the keypad and saved in the background, the keypad is removed from the user's
 * pending-update map, and a BLE-only OTA check reports back. Errors close the BLE connection and
 * then either offer a retry dialog or, for an empty firmware file, treat the update as finished.
 */
package com.brabefen.luna.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import base.BaseLunaActivity;

import com.brabefen.luna.R;
import com.brabefen.luna.ble2.ManagedKeypadOtaConnection;
import com.brabefen.luna.databinding.ActivityKeypadFirmwareUpdateBinding;
import com.brabefen.luna.model.Keypad;
import com.brabefen.luna.model.KeypadOTACheckType;
import com.brabefen.luna.model.User;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.repository.KeypadOTACheckRepository;
import com.brabefen.luna.repository.KeypadRepository;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.errors.FirmwareUpdateException;
import com.brabefen.luna.utils.rx.Rx;
import com.quabevan.util.ThreadUtil;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Flowable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Map;

import javax.inject.Inject;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen that installs a pending keypad firmware update over BLE.
 */
@AndroidEntryPoint
public class KeypadFirmwareUpdateActivity extends BaseLunaActivity {
    public static final Logger LOG = LoggerFactory.getLogger(KeypadFirmwareUpdateActivity.class);

    /**
     * Inflated in onCreate; every handler after that reads it without a null check.
     */
    public ActivityKeypadFirmwareUpdateBinding binding;

    @Inject
    public KeypadRepository keypadRepository;

    @Inject
    public KeypadOTACheckRepository otaCheckRepository;

    /**
     * Starts as the current user's copy of the keypad, then is replaced by the instance that the
     * BLE open emits, so later callbacks use the connected keypad.
     */
    public Keypad keypad;
    /**
     * Created with the activity, given to installFirmware, and closed in onDestroy only for OTA v2
     * keypads.
     */
    public final ManagedKeypadOtaConnection otaConnection = new ManagedKeypadOtaConnection();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("Beginning Keypad Firmware Update");
        binding = ActivityKeypadFirmwareUpdateBinding.inflate(getLayoutInflater());

        String id = null;
        // The intent extra wins over saved state, and both use the key that createIntent writes.
        if (getIntent().hasExtra("com.brabefen.luna.keypad_extras_key")) {
            id = getIntent().getStringExtra("com.brabefen.luna.keypad_extras_key");
        } else if (savedInstanceState.containsKey("com.brabefen.luna.keypad_extras_key")) {
            id = savedInstanceState.getString("com.brabefen.luna.keypad_extras_key");
        }

        keypad = User.currentUser().getKeypad(id);
        // If the current user's data has no such keypad, the screen finishes before any view is
        // set.
        if (keypad == null) {
            LOG.warn("No keypad for ID {} found in the current user's data. Fatal Error.",
                    BrabeFenUtils.idLogHash(id));
            finish();
            return;
        }

        String pendingUpdate = keypad.getPendingFirmwareVersion();
        // With no pending version, a server-only OTA check starts and is disposed on destroy;
        // nothing waits for it, and the screen still shows the update button.
        if (pendingUpdate == null) {
            LOG.warn("Missing pending firmware update, rechecking.");
            otaCheckRepository.checkUpdateRx(new KeypadOTACheckType.OnlyServer(keypad))
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(BrabeFenAPIClient.getDefaultSingleObserver());
        }
        setContentView(binding.getRoot());

        // Set the title of the screen.
        binding.header.headerActionBarTitle.setText(R.string.lockscreen_firmware_settings_name);
        Glide.with(this)
                .load(R.drawable.ic_menu_keypad)
                .apply(RequestOptions.circleCropTransform())
                .into(binding.kpdfirmwareImage);

        binding.kpdfirmwareFooter.footerRightButton.setText(R.string.update_now_caption);
        // The update button leads to beginUpdate; the completion and finished paths later swap
        // this listener for one that finishes the screen.
        binding.kpdfirmwareFooter.footerRightButton.setOnClickListener(this::onUpdateClicked);

        binding.header.headerBackButtonRipple.setOnClickListener(this::onBackClicked);
    }

    @Override
    public void onDestroy() {
        // keypad is null here when onCreate finished early.
        if (keypad != null && keypad.isOtaV2()) {
            otaConnection.close();
        }
        super.onDestroy();
    }

    @Override
    public void onPerformBackPress() {
        // Closes the BLE connection before the normal back handling; the null check covers the
        // early-finish path in onCreate.
        if (keypad != null) {
            keypad.closeBLConnection();
        }
        super.onPerformBackPress();
    }

    /**
     * Packs only the keypad ID; onCreate looks the keypad up again in the current user's data.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull Keypad keypad) {
        Intent intent = new Intent(context, KeypadFirmwareUpdateActivity.class);
        intent.putExtra("com.brabefen.luna.keypad_extras_key", keypad.getID());
        return intent;
    }

    private void onBackClicked(View v) {
        onPerformBackPress();
    }

    private void onUpdateClicked(View v) {
        LOG.debug("Starting keypad firmware update for {}", BrabeFenUtils.idLogHash(keypad.getID()));
        beginUpdate();
    }

    /**
     * Swaps the footer for a progress bar reset to 0 and builds a new chain on each call,
     * including retries from the error dialog.
     */
    public final void beginUpdate() {
        LOG.debug("Beginning update for {}. Current Firmware = {}; Available Firmware = {}",
                BrabeFenUtils.idLogHash(keypad.getID()),
                keypad.getFirmwareVersion(), keypad.getPendingFirmwareVersion());
        binding.kpdfirmwareFooter.getRoot().setVisibility(View.GONE);
        binding.keypadFirmwareProgressLayout.setVisibility(View.VISIBLE);
        binding.keypadFirmwareProgressBar.setProgress(0);
        binding.keypadFirmwareProgressText.setText(getString(2132086483));
        binding.kpdfirmwareMessageText.setText(R.string.dialog_installing_firmware_message);
        // Taken once per run, so the success and error callbacks remove entries from the same map.
        Map<String, String> pendingUpdates = User.currentUser().getPendingUpdates();

        // openBLConnection emits the opened keypad, flatMapSingle turns it into an update-check
        // Boolean, and switchMap turns that into a progress stream. switchMap drops an earlier
        // install stream if a new Boolean arrives. Handlers run on the main thread because they
        // touch views.
        keypad.openBLConnection()   // Connect to the BLE keypad
                .flatMapSingle(this::onKeypadOpened) // Check for firmware updates
                .switchMap(this::installFirmwareIfConnected) // Install firmware, if we're open.
                .observeOn(AndroidSchedulers.mainThread())  // Run in main thread.
                .as(Rx.autoDispose(this))
                .subscribe(
                        progress -> onUpdateProgress(pendingUpdates, progress),
                        throwable -> onUpdateError(pendingUpdates, throwable)
                );
    }

    /**
     * Maps the check result to progress. True with an open connection gives the install stream.
     * True with a closed connection gives a single 0, which leaves the UI at 0%. False gives a
     * single 1, which onUpdateProgress treats as a finished update.
     */
    public final Publisher<Float> installFirmwareIfConnected(Boolean openSuccess) throws Exception {
        if (openSuccess) {
            // Install the firmware only while the BLE connection is still open.
            if (keypad.hasOpenBLConnection()) {
                return keypad.installFirmware(otaConnection);
            } else {
                return Flowable.just(0F);
            }
        } else {
            // Otherwise claim that everything is done.
            return Flowable.just(1F);
        }

    }

    public final SingleSource<Boolean> onKeypadOpened(Keypad keypad) throws Exception {
        // Keeps the connected instance, which the later steps and callbacks use.
        this.keypad = keypad;
        return keypad.checkForFirmwareUpdates();
    }

    /**
     * Progress is a fraction scaled to a percent and truncated, e.g. 0.425 → 42.5 → 42 for both
     * the bar and the text.
     */
    public final void onUpdateProgress(Map<String, String> pendingUpdates, Float progress) throws Exception {
        binding.keypadFirmwareProgressBar.setProgress((int) (progress * 100));
        binding.keypadFirmwareProgressText.setText(
                getString(R.string.pending_update_progress_fmt, (int) (progress * 100)));
        // Any emission at or above 1 runs the completion branch.
        if (progress >= 1.0f) {
            LOG.debug("Firmware update complete.");

            // Persist the new firmware version.
            markUpdateComplete();
            pendingUpdates.remove(keypad.getID());

            binding.kpdfirmwareMessageText.setText(R.string.dialog_firmware_installed_message);
            binding.keypadFirmwareProgressLayout.setVisibility(View.GONE);

            binding.kpdfirmwareFooter.getRoot().setVisibility(View.VISIBLE);
            binding.kpdfirmwareFooter.footerRightButton.setText(R.string.dialog_action_done);
            // After this, a second tap finishes the screen instead of starting another update.
            binding.kpdfirmwareFooter.footerRightButton.setOnClickListener(this::onDoneClicked);

            LOG.debug("Notifying server that the keypad is now at version {}", keypad.getFirmwareVersion());
            // Reports the new version with a BLE-only check; the result is only logged.
            otaCheckRepository.checkUpdateRx(new KeypadOTACheckType.OnlyBle(keypad))
                    .as(Rx.autoDispose(this))
                    .subscribe(this::onServerNotified, this::onServerNotifyError);
        }
    }

    public final void onUpdateError(Map<String, String> pendingUpdates, Throwable throwable) throws Exception {
        LOG.error("Error updating firmware for {}", BrabeFenUtils.idLogHash(keypad.getID()), throwable);
        // Closes the connection on every error before choosing a branch.
        keypad.closeBLConnection();
        if (throwable instanceof FirmwareUpdateException) {
            FirmwareUpdateException updateException = (FirmwareUpdateException) throwable;
            // Empty firmware is treated as success: the server is told through a BLE-only check
            // and the screen shows the finished state. All other errors show the retry dialog.
            if (updateException.getErrorCode() != FirmwareUpdateException.EMPTY_FIRMWARE) {
                showErrorDialog(throwable.getLocalizedMessage());
            } else {
                LOG.warn("Attempted to update with an empty firmware file");
                otaCheckRepository.checkUpdateRx(new KeypadOTACheckType.OnlyBle(keypad))
                        .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                        .subscribe(BrabeFenAPIClient.getDefaultSingleObserver());
                runOnUiThread(() -> onUpdateFinished(pendingUpdates));
            }
        } else {
            showErrorDialog(throwable.getLocalizedMessage());
        }
    }

    public final void onServerNotified(Boolean b) throws Exception {
        // Just logging for now.
        LOG.debug("Notified the server that the keypad is now at version {}", keypad.getFirmwareVersion());
    }

    public final void onServerNotifyError(Throwable throwable) throws Exception {
        // Again, just logging for now.
        LOG.error("An error occurred while notifying the server of the new firmware version for {}",
                BrabeFenUtils.idLogHash(keypad.getID()), throwable);
    }

    public final void onDoneClicked(View view) {
        finish();
    }

    public final void onFinishClicked(View v) {
        finish();
    }

    /**
     * Matches the completion branch of onUpdateProgress, but sets the version only in memory, with
     * no background save.
     */
    public final void onUpdateFinished(Map<String, String> pendingUpdates) {
        keypad.setCurrentFirmwareVersion(keypad.getPendingFirmwareVersion());
        pendingUpdates.remove(keypad.getID());
        binding.kpdfirmwareMessageText.setText(R.string.dialog_firmware_installed_message);
        binding.keypadFirmwareProgressLayout.setVisibility(View.GONE);

        binding.kpdfirmwareFooter.getRoot().setVisibility(View.VISIBLE);
        binding.kpdfirmwareFooter.footerRightButton.setText(R.string.dialog_action_done);
        binding.kpdfirmwareFooter.footerRightButton.setOnClickListener(this::onFinishClicked);
    }

    /**
     * Static entry used by the dialog's retry button to rerun beginUpdate on this activity.
     */
    public static void retryUpdate(KeypadFirmwareUpdateActivity activity) {
        activity.beginUpdate();
    }

    /**
     * Retry reruns beginUpdate, which rebuilds the whole chain; Cancel finishes the screen.
     */
    public final void showErrorDialog(String errorMsg) {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_settings_more_thermostat_error_title)
                .content(R.string.firmware_update_error_content)
                .positiveText(R.string.dialog_action_retry)
                .negativeText(R.string.dialog_action_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        retryUpdate(KeypadFirmwareUpdateActivity.this);
                    }
                })
                .build()
                .show();
    }

    public final void markUpdateComplete() {
        // Updates the model on the calling thread; the database write is handed to
        // ThreadUtil.runNowInBackground.
        keypad.setCurrentFirmwareVersion(keypad.getPendingFirmwareVersion());
        ThreadUtil.runNowInBackground(this::persistFirmwareVersion);
    }

    public final void persistFirmwareVersion() {
        // Runs off the main thread and saves the keypad's pending version as its firmware version.
        keypadRepository.saveFirmwareVersion(keypad, keypad.getPendingFirmwareVersion());
    }
}
