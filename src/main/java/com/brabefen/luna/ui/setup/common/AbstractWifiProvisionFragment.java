package com.brabefen.luna.ui.setup.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brabefen.luna.Injector;
import com.brabefen.luna.commons.libextensions.Opt;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.databinding.CellNetworkBinding;
import com.brabefen.luna.model.AAEDevice;
import com.brabefen.luna.model.Bridge;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.setupMetrics.SetupMetricsViewModel;
import com.brabefen.luna.network.dataStream.RxDataStreamMediator;
import com.brabefen.luna.network.http.BrabeFenWiFiDevice;
import com.brabefen.luna.repository.DoorbellRepository;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.repository.bridge.BridgeRepository;
import com.brabefen.luna.ui.setup.lock.titan.TitanWifiProvisionFragment;
import com.brabefen.luna.ui.widgets.RippleFrameLayout;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.BasicOperationResult;
import com.brabefen.luna.utils.OperationResult;
import com.brabefen.luna.utils.RxWifiManager;
import com.brabefen.luna.utils.rx.RetryWithDelay;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.brabefen.luna.utils.wifi.NetworkConnectionWrapper;
import com.brabefen.luna.utils.wifi.WifiManagerCompat;
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactories;
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactory;
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType;
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice;
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials;
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo;
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.google.gson.JsonObject;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public abstract class AbstractWifiProvisionFragment extends BaseSetupFragment {

    /**
     * Lock whose ID came in the arguments; it may be null. It supplies the bridge ID and the
     * Bluetooth connection, and it is closed on error and in onDestroyView.
     */
    protected Lock lock;
    /**
     * Device being provisioned, looked up in onCreate from the deviceType and deviceID arguments.
     * It stays null for any type the switch there does not handle.
     */
    protected AAEDevice targetDevice;

    /** A cached instance of the network adapter. */
    public NetworkListAdapter networkAdapter;
    /** Disposable for scanning. */
    public Disposable scanDisposable;
    /** Disposable for the provisioning flow. */
    public Disposable connectionDisposable;
    /** List of available networks */
    public RecyclerView recyclerView;
    /** Refresh layout used with recyclerView */
    public SwipeRefreshLayout refreshLayout;
    /** view displayed while connecting to network. */
    public FrameLayout frame;
    /** Status notification. */
    public TextView statusText;
    /** Title of the fragment. */
    public TextView titleText;
    /** Ripple effect layer. */
    public RippleFrameLayout rippleButton;
    /* metrics logging for monitoring setup success and failure */
    public SetupMetricsViewModel metricsViewModel;

    /**
     * Shared logger, also reached from the static view holder through getLogger().
     */
    public static final Logger LOG = LoggerFactory.getLogger(AbstractWifiProvisionFragment.class);

    @Inject
    public LockRepository lockRepository;
    @Inject
    public DoorbellRepository doorbellRepository;
    @Inject
    public BridgeRepository bridgeRepository;

    /**
     * SSID of the device's own network, taken from the arguments. It is set together with bssid or
     * not at all, because both onCreate and getInstance require both values to be present.
     */
    public String ssid;
    /**
     * BSSID that goes with ssid, used to pin the device network in connectLegacy,
     * removeExistingNetwork and connectToBridgeNetwork.
     */
    public String bssid;
    /**
     * WifiManager network id the phone was on before connectLegacy switched it away. A value of -1
     * makes waitForOriginalNetwork skip waiting for the original network.
     */
    public int networkId;
    /** Auth token passed on to the device. */
    public String authToken;
    /**
     * Device type read from the arguments in onCreate. It picks the repository used to load
     * targetDevice and is passed to BrabeFenWiFiDevice.
     */
    public AAEDeviceType deviceType;
    @Inject
    public RxDataStreamMediator dataStreamMediator;

    /**
     * Terminal signal for the whole flow. It completes in onProvisionComplete and fails in
     * onProvisionError or onScanError, and callers see it only through signal().
     */
    public final CompletableSubject completionSubject = CompletableSubject.create();

    /**
     * Answers the password dialog's positive button by emitting the pair (ssid, typed password).
     * If the dialog has no input field, nothing is emitted and the Single never succeeds.
     */
    public static void onPasswordEntered(SingleEmitter<Pair<String, String>> emitter, @NonNull String ssid, @Nullable MaterialDialog materialDialog, @Nullable DialogAction dialogAction) {
        if (materialDialog.getInputEditText() != null) {
            emitter.onSuccess(Pair.create(ssid, materialDialog.getInputEditText().getText().toString()));
        }
    }

    /**
     * Enables the positive button once the entered password is long enough.
     */
    public static void updatePasswordButtonState(@Nullable MaterialDialog materialDialog, @NonNull CharSequence charSequence) {
        //noinspection ConstantConditions
        materialDialog.getActionButton(DialogAction.POSITIVE)
                .setEnabled(charSequence.length() >= 8);
    }

    /**
     * Shows a password prompt titled with the ssid and prefilled with password when one is given.
     * The positive button calls onPasswordEntered, and updatePasswordButtonState keeps that button
     * disabled until at least 8 characters are typed; for example, 7 characters leave it off and 8
     * turn it on.
     */
    public final void showPasswordDialog(@NonNull final String ssid, @Nullable String password, final SingleEmitter<Pair<String, String>> emitter) throws Exception {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .positiveText(2132082916)
                .title(getString(2132084659, ssid))
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input("BlueberrySpiceHead", password, false, AbstractWifiProvisionFragment::updatePasswordButtonState)
                .onPositive((dialog1, which) -> onPasswordEntered(emitter, ssid, dialog1, which))
                .show();
        // Disposing the Single, for instance when the chain is auto-disposed on ON_DESTROY,
        // dismisses the dialog so it does not outlive the flow.
        emitter.setDisposable(Disposables.fromAction(dialog::dismiss));
    }

    /**
     * Logs information about the current system, such as API level and whether system settings can be written.
     *
     * @return a single emitting false
     */
    @SuppressLint("NewApi")
    @UiThread
    public final Single<?> logDeviceInfo() {
        FragmentActivity activity = getActivity();
        LOG.debug("Phone is running Android API {}; Release Version {}", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        // Settings.System.canWrite needs API 23, which is why the method carries the NewApi
        // suppression.
        boolean canWrite = Settings.System.canWrite(activity);
        LOG.debug("System.canWrite is {}", canWrite);
        // The false value carries no meaning; checkWatchdogs discards it through keepPair and
        // passes the credentials on.
        return Single.just(false);
    }

    /**
     * Finds phone features that could move the phone off a network that has no internet. If one is
     * active, it blocks the flow with a non-cancelable dialog until the watched setting changes or
     * the user backs out. It completes at once when neither feature is on.
     */
    public final Completable checkWatchdogSettings() {
        final ContentResolver contentResolver = getActivity().getContentResolver();
        final boolean isWatchdogEnabled;
        final boolean isConnectivityEnabled;
        final String googleNetworkWatchdog;

        // Only phones whose Build.MANUFACTURER matches this string are checked for the
        // poor-network-test setting. On all other phones that check counts as off.
        if (Build.MANUFACTURER.trim().equalsIgnoreCase("Samsung")) {
            // Samsung's smart network switch setting
            googleNetworkWatchdog = getSettingsConstant(Settings.Secure.class,
                    "WIFI_WATCHDOG_POOR_NETWORK_TEST_ENABLED", "wifi_watchdog_poor_network_test_enabled");
            // The -2 default means a missing setting reads as off; only a stored value above 0
            // counts as enabled.
            isWatchdogEnabled = Settings.Secure.getInt(contentResolver, googleNetworkWatchdog, -2) > 0;
        } else {
            googleNetworkWatchdog = null;
            isWatchdogEnabled = false;
        }

        // The key is read by reflection with a literal fallback, because getSettingsConstant
        // returns the fallback when the field cannot be read.
        final String googleNetworkConnectivity = getSettingsConstant(Settings.Global.class,
                "NETWORK_SCORER_APP", "network_scorer_app");
        // Any stored network scorer package, whatever its value, counts as the connectivity
        // feature being on.
        isConnectivityEnabled = Settings.Global.getString(contentResolver, googleNetworkConnectivity) != null;

        if (!isWatchdogEnabled && !isConnectivityEnabled) {
            return Completable.complete();
        }

        final Intent settingsIntent;
        final Uri settingUri;
        final String settingName;

        // When both features are on, the watchdog branch wins, so a single dialog is shown. Its
        // settingUri is the one watched for changes.
        if (isWatchdogEnabled) {
            settingName = getResources().getString(2132087190);
            settingsIntent = new Intent()
                    .setAction(Settings.ACTION_WIFI_SETTINGS);
            settingUri = Settings.Secure.getUriFor(googleNetworkWatchdog);

            LOG.debug("smart network switch is enabled!");
        } else {
            settingName = getResources().getString(2132084973);
            settingsIntent = new Intent()
                    .setAction("com.google.android.apps.gcs.action.NETWORKING_SETTINGS");
            settingUri = Settings.Global.getUriFor(googleNetworkConnectivity);

            LOG.debug("Google Connectivity Services is enabled!");
        }

        // The dialog is built but not shown here. showNetworkSwitchDialog shows it once the
        // Completable is subscribed. The positive button opens the chosen settings screen without
        // completing the flow, and the content text names the device kind from targetDevice.
        MaterialDialog watchdogDialog = new MaterialDialog
                .Builder(getActivity())
                .cancelable(false)
                .title(getString(2132088131, settingName))
                .content(getString(2132088130, settingName, targetDevice.getDeviceType() == AAEDeviceType.BRIDGE ? getString(2132083791) : getString(2132084483)))
                .positiveText(2132086149)
                .onPositive((dialog, which) -> startSettingsIntent(settingsIntent, dialog, which))
                .negativeText(2132083285)
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .build();

        // Each subscription shows the dialog and registers a new observer, which completes the
        // Completable when the setting changes.
        return Completable.create(emitter -> showNetworkSwitchDialog(watchdogDialog, settingUri, contentResolver, emitter));
    }

    /**
     * Handles one button press on the timeout dialog. Positive opens Wi-Fi settings and succeeds
     * once the phone reports a connection to ssid, then dismisses the dialog. Any other button
     * triggers the activity's back press and returns an empty Maybe. The context must be an
     * AppCompatActivity, or the cast throws.
     */
    public static MaybeSource<NetworkInfo> onNetworkSwitchAction(@NonNull Context activity, @NonNull final String ssid, Pair<MaterialDialog, DialogAction> configAction) throws Exception {
        if (configAction.second == DialogAction.POSITIVE) {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return RxWifiManager.waitUntilConnected(activity, ssid, true)
                    .doOnSuccess(wifiInfo -> onWifiSwitched(configAction, wifiInfo));
        } else {
            ((AppCompatActivity) activity).getOnBackPressedDispatcher().onBackPressed();
            return Maybe.empty();
        }
    }

    /**
     * Used as the retryWhen handler. Each upstream error is moved to the main thread, because
     * retryOnTimeout may show a dialog, and an emission from it resubscribes the source.
     */
    public static Publisher<?> retryWithNetworkPrompt(@NonNull final Context activity, @NonNull final String ssid, Flowable<Throwable> errors) throws Exception {
        return errors.observeOn(AndroidSchedulers.mainThread())
                .flatMap(throwable -> retryOnTimeout(activity, ssid, throwable));
    }

    /**
     * The success path of onNetworkSwitchAction dismisses the timeout dialog it came from; the
     * NetworkInfo is only logged.
     */
    public static void onWifiSwitched(Pair<MaterialDialog, DialogAction> configAction, NetworkInfo ninfo) throws Exception {
        LOG.debug("user successfully switched the wifi for us! yay!");
        configAction.first.dismiss();
    }

    /**
     * Fallback for devices before Android 10: switches the phone onto the device's network, posts the
     * home network credentials to the device and then waits until the phone is back on its original network.
     *
     * @param ssid     the home network to assign to the device
     * @param password the home network password
     * @return a single emitting the ssid, or an error
     */
    public final Single<String> connectLegacy(@NonNull FragmentActivity activity, @NonNull final String ssid, @NonNull final String password, @NonNull Function<Throwable, Single<JsonObject>> onConnectError) {
        // Builds an open (KeyMgmt.NONE) configuration for the device network. WifiManager expects
        // the SSID wrapped in double quotes, which is also the form getConfiguredNetworks reports
        // and the loop below compares against.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        if (this.ssid != null) {
            wifiConfig.SSID = "\"" + this.ssid + "\"";
            wifiConfig.BSSID = this.bssid;
        }
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo currentConnection = wifiManager.getConnectionInfo();
        // Records the phone's current network so waitForOriginalNetwork can decide whether there
        // is a network to return to.
        networkId = currentConnection.getNetworkId();

        // Saved with its quotes stripped; the bare name is passed to the wait-for-network step and
        // shown in the timeout prompt.
        String connectedSsid = BrabeFenUtils.PATTERN_QUOTE.matcher(currentConnection.getSSID()).replaceAll("");

        // -2 marks that no configuration was found, distinct from -1, which addNetwork returns on
        // failure.
        int net = -2;
        // First look if we already have a configuration for this network, and if so,
        // disable it before continuing
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration i : list) {
            if (i.SSID.equals(wifiConfig.SSID)) {
                LOG.debug("Phone is already configured for the current network address, disabling network before continuing.");
                net = i.networkId;
                wifiManager.disableNetwork(net);
                break;
            }
        }

        // otherwise, add a network configuration for it
        if (net == -2) {
            // Adding a configuration can enable it, so it is disabled straight away, as in the
            // branch above, before the controlled reconnect below.
            net = wifiManager.addNetwork(wifiConfig);
            wifiManager.disableNetwork(net);
        }

        // Disconnecting first and then calling enableNetwork with true, which asks to disable the
        // other networks, steers the reconnect onto the device network and not back to the saved
        // home network.
        wifiManager.disconnect();

        // enable and reconnect using options set
        wifiManager.enableNetwork(net, true);
        wifiManager.reconnect();

        // Asks for a Wi-Fi network that need not have internet or be trusted. The device's access
        // point offers neither, so a request with the default capabilities would not be met by it.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        // The request for the way back asks only for a network with internet, which the phone's
        // original network is expected to provide.
        NetworkRequest originNetworkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        int finalNet = net;
        // Order of the chain: join the device network (30 s per attempt, with a user prompt on
        // timeout), post the home credentials over that network, wait to be back on an internet
        // network, and map the result to the home ssid. If posting fails, onConnectError decides
        // whether the failure turns into an empty response or stays an error.
        return withTimeoutAndRetry(RxWifiManager.requestNetwork(getActivity(), request, this.ssid), getActivity(), this.ssid)
                .doOnSubscribe(disposable -> onBridgeConnectionRequested(activity, ssid, disposable))
                .doOnSuccess(network -> onNetworkAvailable(activity, ssid, network))
                .flatMap(network -> postWifiInfoOnNetwork(ssid, password, onConnectError, network))
                .flatMap(response -> waitForOriginalNetwork(originNetworkRequest, connectedSsid, activity, wifiManager, finalNet, response))
                .map(ignored -> restoreOriginalNetwork(activity, ssid, ignored));
    }

    /** Bind retry button. */
    public final void bindRetryClick() {
        // Every provisioning attempt starts from a tap on rippleButton. The chain reads the
        // selection and password, runs the phone-setting checks on the main thread, provisions on
        // the io scheduler, and waits for the device on the main thread. The data stream is
        // re-enabled on every ending. Errors other than RETRY go to the subclass's
        // onWifiConfigError, and the subscription ends at ON_DESTROY.
        connectionDisposable = Rx.clickRxSingle(rippleButton)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::selectCurrentNetwork)
                .flatMap(this::checkWatchdogs)
                .observeOn(Schedulers.io())
                .flatMap(this::provisionSelected)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::awaitDeviceOnlineStep)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::resumeDataStream)
                .onErrorResumeNext(this::handleProvisionError)
                .as(Rx.autoDispose(AbstractWifiProvisionFragment.this, Lifecycle.Event.ON_DESTROY))
                .subscribe(this::onProvisionComplete, this::onProvisionError);
    }

    /**
     * The Boolean is ignored; any success of the chain completes completionSubject, including a
     * false from handleOnlineResult.
     */
    public final void onProvisionComplete(Boolean result) throws Exception {
        completionSubject.onComplete();
    }

    /**
     * RETRY errors pass through to the subscriber's error handler unchanged. Every other error is
     * given to the subclass, whose Single replaces the failed result.
     */
    public final SingleSource<Boolean> handleProvisionError(Throwable throwable) throws Exception {
        if (isRetryError(throwable)) {
            return Single.error(throwable);
        } else {
            return onWifiConfigError(throwable);
        }
    }

    /**
     * True only for a VenusSetupError carrying the RETRY code (7).
     */
    public final boolean isRetryError(Throwable error) {
        return error instanceof VenusSetupError
                && ((VenusSetupError) error).getErrorCode() == VenusSetupError.VenusError.RETRY;
    }

    /**
     * Fails completionSubject and closes the lock's Bluetooth connection, which the lock-model
     * path may have opened.
     */
    public final void onProvisionError(Throwable error) throws Exception {
        LOG.error("Error while provision bridge", error);
        completionSubject.onError(error);
        if (lock != null) {
            lock.closeBLConnection(0);
        }
    }

    /**
     * Runs in doFinally, so it also re-enables the stream after errors and disposal that skipped
     * the other enable() calls.
     */
    public final void resumeDataStream() throws Exception {
        dataStreamMediator.enable();
    }

    /**
     * The Boolean from awaitDeviceOnline is handed to handleOnlineResult. Whenever that Single
     * fails with ADJUST_BRIDGE, the whole wait is resubscribed, with no limit on the number of
     * retries.
     */
    public final SingleSource<Boolean> awaitDeviceOnlineStep(String result) throws Exception {
        metricsViewModel.setCurrentEvent("ProvisionWifiDeviceAwaitDeviceOnline");

        return awaitDeviceOnline(lock, targetDevice)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::handleOnlineResult)
                .retry(this::shouldRetryBridgeSetup);
    }

    /**
     * Predicate for retry(): despite the log line, it returns true only for ADJUST_BRIDGE errors,
     * and every other error stops the retries.
     */
    public final boolean shouldRetryBridgeSetup(Throwable throwable) throws Exception {
        LOG.debug("Use retry the bridge setup flow because of VenusSetupError");

        return isAdjustBridgeError(throwable);
    }

    /**
     * True only for a VenusSetupError carrying the ADJUST_BRIDGE code (8).
     */
    public final boolean isAdjustBridgeError(Throwable e) {
        return e instanceof VenusSetupError
                && ((VenusSetupError) e).getErrorCode() == VenusSetupError.VenusError.ADJUST_BRIDGE;
    }

    /**
     * True logs success and passes through. False fails with BRIDGE_OFFLINE through
     * onWifiConfigError when deviceType is BRIDGE, and passes through as false for every other
     * device type.
     */
    public final SingleSource<Boolean> handleOnlineResult(Boolean result) throws Exception {
        if (result) {
            metricsViewModel.logNextSetupEvent("Success");

            return Single.just(result);
        } else if (deviceType == AAEDeviceType.BRIDGE) {
            final VenusSetupError error = new VenusSetupError(getString(2132083447), VenusSetupError.VenusError.BRIDGE_OFFLINE);
            return onWifiConfigError(error);
        } else {
            return Single.just(false);
        }
    }

    /**
     * Runs when the device-network request is subscribed. The data stream is turned off before the
     * phone leaves its network, and the status shows 1 on the UI thread.
     */
    public final void onBridgeConnectionRequested(FragmentActivity activity, String ssid, Disposable disposable) throws Exception {
        dataStreamMediator.disable();

        BrabeFenUtils.runOnUiThread(activity, () -> notifyConnectingStatus(ssid));
    }

    /**
     * Shows the status with code 1 on the UI thread once the device network is available; the
     * Network itself is used by the next step.
     */
    public final void onNetworkAvailable(FragmentActivity activity, String ssid, Network network) throws Exception {
        BrabeFenUtils.runOnUiThread(activity, () -> notifyConnectedStatus(ssid));
    }

    /**
     * Sends the home ssid and password to the device's HTTP API bound to Network n. Failures are
     * retried through RetryWithDelay(3, 1 s) and then passed to onConnectError, which may turn
     * them into success.
     */
    public final SingleSource<JsonObject> postWifiInfoOnNetwork(String ssid, String password, Function<Throwable, Single<JsonObject>> onConnectError, Network n) throws Exception {
        return new BrabeFenWiFiDevice(BrabeFenWiFiDevice.BrabeFenBridgeAPI.createBridgeAPI(n), deviceType, authToken)
                .postWifiInfo(ssid, password)
                .retryWhen(new RetryWithDelay(3, 1, TimeUnit.SECONDS))
                .onErrorResumeNext(onConnectError);
    }

    /**
     * Runs when the request for the original network is subscribed. It removes the temporary
     * device configuration so the phone can fall back to a saved network.
     */
    public final void onOriginalNetworkRequested(FragmentActivity activity, WifiManager wifiManager, int finalNet, String ssid, Disposable disposable) throws Exception {
        BrabeFenUtils.runOnUiThread(activity, () -> removeWifiNetwork(wifiManager, finalNet, ssid));
    }

    /**
     * With networkId -1 the phone had no network to return to, so an empty Opt is emitted at once.
     * Otherwise the method waits up to 30 s per attempt for an internet network and then adds 1.5
     * s before the result goes downstream.
     */
    public final Single<Opt<Network>> waitForOriginalNetwork(NetworkRequest originNetworkRequest, String connectedSsid, FragmentActivity activity, WifiManager wifiManager, int finalNet, JsonObject response) throws Exception {
        if (networkId == -1) {
            return Single.just(Opt.empty());
        }

        return withTimeoutAndRetry(RxWifiManager.requestNetwork(getActivity(), originNetworkRequest, connectedSsid), activity, connectedSsid)
                .doOnSubscribe(disposable -> onOriginalNetworkRequested(activity, wifiManager, finalNet, connectedSsid, disposable))
                .map(Opt::of)
                .delay(1500, TimeUnit.MILLISECONDS);
    }

    /**
     * The Opt is not read. Reaching this step is enough to re-enable the data stream, report
     * completion on the UI thread and emit the home ssid.
     */
    public final String restoreOriginalNetwork(FragmentActivity activity, String ssid, Opt<Network> o) throws Exception {
        LOG.debug("Returned to original network. Connection info");
        dataStreamMediator.enable();

        BrabeFenUtils.runOnUiThread(activity, this::completeSetupAfterRestore);

        return ssid;
    }

    @NonNull
    public final SingleSource<String> onDevicePostSuccess(final @NonNull FragmentActivity activity, final @NonNull String ssid, JsonObject json) throws Exception {
        metricsViewModel.logNextSetupEvent("Success");

        // tell the view that we're done!
        BrabeFenUtils.runOnUiThread(activity, this::completeSetupAfterConnect);
        return Single.just(ssid);
    }

    /**
     * Handle errors from connecting directly to the newly configured network and sending the wifi credentials to Venus.
     * For <code>SocketException</code> and <code>SocketTimeoutException</code>, we assume success.
     *
     * @param t any throwable
     * @return an empty {@link JsonObject} response for a dropped socket, otherwise an error
     */
    public final Single<JsonObject> handleConnectError(Throwable t) throws Exception {
        // ConnectException fails with CONNECTION_REFUSED for bridges and stays the original error
        // for other device types. Socket errors become an empty success, and any other error stays
        // an error.
        LOG.debug("Posting WiFi details to the device failed with error", t);

        if (t instanceof ConnectException) {
            AAEDeviceType deviceType = targetDevice.getDeviceType();
            // A device type of null throws NullPointerException here instead of falling through to
            // the non-bridge branch.
            Objects.requireNonNull(deviceType);
            return Single.error(deviceType == AAEDeviceType.BRIDGE
                    ? new VenusSetupError(getString(2132087795), VenusSetupError.VenusError.CONNECTION_REFUSED) : t);
        }
        // Both types are listed because SocketTimeoutException does not extend SocketException.
        if (!(t instanceof SocketException) && !(t instanceof SocketTimeoutException)) {
            return Single.error(t);
        }

        // a dropped socket is treated as success
        return Single.just(new JsonObject());
    }

    /**
     * Show the "begin wifi" view for the configured SSID and hide the select button.
     */
    public final void showBeginWifiConfigNoName() {
        // Shows the connecting frame for the device network named by the ssid field, not for the
        // home network.
        showConnectingView();
        // show feedback to hold on for setup
        onBeginWifiConfig(LayoutInflater.from(getActivity()), frame, this.ssid);

        // hide the "tap to select" button
        rippleButton.setVisibility(View.GONE);
    }

    /**
     * Same as showBeginWifiConfigNoName, but for the home ssid passed in; it is used on the
     * lock-model path.
     */
    public final void beginConfigFor(String ssid) {
        showConnectingView();
        onBeginWifiConfig(LayoutInflater.from(getActivity()), frame, ssid);
        // hide the button
        rippleButton.setVisibility(View.GONE);
    }

    /**
     * Positive button of the exit dialog: finishing the activity ends the whole setup.
     */
    public final void exitSetup(MaterialDialog ignore, DialogAction i) {
        getActivity().finish();
    }

    /**
     * Negative button of the exit dialog: it dismisses the network-switch dialog and completes its
     * emitter, so the flow goes on even though the setting is unchanged.
     */
    public static void onDialogCancelled(MaterialDialog sourceDialog, CompletableEmitter emitter, MaterialDialog ignore, DialogAction action) {
        sourceDialog.dismiss();
        emitter.onComplete();
    }

    /**
     * Second step of the negative button on the network-switch dialog: it asks whether to leave
     * setup or keep going.
     */
    public final void showExitDialog(final MaterialDialog sourceDialog, final CompletableEmitter emitter, final View view) {
        new MaterialDialog.Builder(getActivity())
                .title(2132083794)
                .content(2132083795)
                .positiveText(2132082958)
                .negativeText(2132082931)
                .onPositive(this::exitSetup)
                .onNegative((dialog, which) -> onDialogCancelled(sourceDialog, emitter, dialog, which))
                .show();
    }

    public final void showNetworkSwitchDialog(@NonNull MaterialDialog materialDialog, @NonNull Uri uri, ContentResolver contentResolver, CompletableEmitter emitter) throws Exception {
        // Setting a click listener directly on the negative button replaces the dialog's own
        // handling, so tapping it opens the exit dialog and does not dismiss anything by itself.
        final View view = materialDialog.getActionButton(DialogAction.NEGATIVE);
        view.setOnClickListener(v -> showExitDialog(materialDialog, emitter, v));

        // Any change under the watched URI counts as the user having changed the setting; the new
        // value is not read back.
        ContentObserver contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // the watched setting changed, let the flow continue
                materialDialog.dismiss();
                emitter.onComplete();
            }
        };

        // The observer is registered before the dialog is shown, and the emitter's disposable
        // unregisters it. The observer therefore lives exactly as long as the Completable
        // subscription.
        contentResolver.registerContentObserver(uri, true, contentObserver);
        materialDialog.show();
        emitter.setDisposable(Disposables.fromAction(() -> unregisterSettingsObserver(contentResolver, contentObserver)));
    }

    /**
     * Positive button of the network-switch dialog. It does not complete the flow; only the
     * content observer or the exit dialog does.
     */
    public final void startSettingsIntent(Intent settingsIntent, @Nullable MaterialDialog dialog, @Nullable DialogAction pw) {
        try {
            startActivity(settingsIntent);
        } catch (Exception notFound) {
            LOG.error("Error starting {}", settingsIntent, notFound);

            // the settings activity might not exist on this phone, fall back to the main settings
            if (getActivity() != null && isAdded()) {
                Intent alt = new Intent()
                        .setAction(Settings.ACTION_SETTINGS);
                startActivity(alt);
            }
        }
    }

    /**
     * Attempt to open location settings
     *
     * @return completable that completes right away if location is enabled, otherwise after the user is sent to the location settings
     */
    public static Completable checkGPSEnabled(@NonNull Context activity) {
        // Off and sensors-only both count as off; any other mode completes at once without a
        // dialog.
        final ContentResolver contentResolver = activity.getContentResolver();
        final int locationMode = Settings.Secure.getInt(contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // sensors-only mode counts as disabled
        if (locationMode == Settings.Secure.LOCATION_MODE_OFF ||
                locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
            LOG.debug("Location is not enabled!");
            // Deferred until subscribed, so the receiver is registered only after a dialog button
            // is pressed.
            final Completable locationChanges = Completable.create(emitter -> registerLocationReceiver(contentResolver, activity, emitter));
            // Every button press opens the location settings screen and waits on locationChanges,
            // since openLocationSettings ignores which button was pressed.
            return new RxMaterialDialogBuilder(activity)
                    .title(2132085482)
                    .content(2132086683)
                    .positiveText(2132085483)
                    .cancelable(false)
                    .observeButtonAction()
                    .flatMapCompletable(action -> openLocationSettings(activity, locationChanges, action));
        }

        LOG.debug("Location is enabled!");
        return Completable.complete();
    }

    /**
     * Completes the emitter on the first MODE_CHANGED broadcast whose mode is not off.
     * Sensors-only mode counts as enabled here, unlike the first check in checkGPSEnabled.
     */
    public static void registerLocationReceiver(ContentResolver contentResolver, Context activity, CompletableEmitter completableEmitter) throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean enabled = Settings.Secure.getInt(contentResolver,
                        Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
                if (enabled) {
                    completableEmitter.onComplete();
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("android.location.MODE_CHANGED"));
        // Disposing the Completable unregisters the receiver. It stays registered until then, even
        // after completion.
        completableEmitter.setDisposable(Disposables.fromAction(() -> unregisterLocationReceiver(activity, receiver)));
    }

    /**
     * Opens the location source settings and returns the Completable that completes once location
     * is turned on.
     */
    public static CompletableSource openLocationSettings(final @NonNull Context activity, final Completable completable, final Pair<MaterialDialog, DialogAction> configAction) throws Exception {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        return completable;
    }

    /**
     * Keeps the credentials across a step whose own result is thrown away.
     */
    public static Pair<String, String> keepPair(Pair<String, String> networkCredentials, Object ignore) throws Exception {
        return networkCredentials;
    }

    /**
     * Reads the row chosen in the list. The tap button becomes visible only after onItemSelected
     * sets selectedPosition, but a value of -1 would make get throw.
     */
    public final SingleSource<Pair<String, String>> selectCurrentNetwork(Boolean ignore) throws Exception {
        // handle ripple button click
        final ScanResult network = networkAdapter.networks.get(networkAdapter.selectedPosition);
        return selectNetwork(network);
    }

    /**
     * Lock-model bridges skip every phone-setting check, because that path does not switch the
     * phone's Wi-Fi. Other devices run the watchdog dialog, then removal of a stale device-network
     * configuration, then the device log, and finally emit the credentials unchanged.
     */
    public final SingleSource<Pair<String, String>> checkWatchdogs(Pair<String, String> networkCredentials) throws Exception {
        if (targetDevice.isBridge() && targetDevice.getAsBridge().getModel() == Bridge.Model.LOCK) {
            return Single.just(networkCredentials);
        }
        LOG.debug("checking watchdogs...");
        return checkWatchdogSettings()
                .andThen(Completable.defer(this::removeExistingNetwork))
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Single.defer(this::logDeviceInfo))
                .map(o -> keepPair(networkCredentials, o));
    }

    /**
     * A non-null lock whose bridge model is not LOCK takes the orchestrator path. A null lock, or
     * a lock-model bridge, goes to provisionDevice, which either connects directly or uses
     * Bluetooth.
     */
    public final SingleSource<String> provisionSelected(Pair<String, String> networkCredentials) throws Exception {
        if (lock != null && lock.getBridge().getModel() != Bridge.Model.LOCK) {
            return provisionForDeviceType(networkCredentials.first, networkCredentials.second);
        }
        return provisionDevice(networkCredentials.first, networkCredentials.second);
    }

    /**
     * Removes any saved configuration for the device network, so the connection made later starts
     * fresh. The SSID is set only when both ssid and bssid are known; otherwise nothing matches
     * and the method completes at once.
     */
    public final Completable removeExistingNetwork() {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        if (this.bssid != null && this.ssid != null) {
            wifiConfig.SSID = "\"" + this.ssid + "\"";
            wifiConfig.BSSID = this.bssid;
        }
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        for (WifiConfiguration i : list) {
            if (wifiConfig.SSID != null && i.SSID.equals(wifiConfig.SSID)) {
                // Removal can fail for configurations the app is not allowed to change. In that
                // case the user is asked to remove the network by hand.
                boolean removedOldDirectNetwork = wifiManager.removeNetwork(i.networkId);
                if (!removedOldDirectNetwork) {
                    // could not remove network directly, prompt user to remove
                    LOG.debug("Phone is already configured for {}; and we couldn't remove it!", BrabeFenUtils.idLogHash(i.SSID));
                    LOG.debug("Prompting user to remove network");
                    // The dialog stays up after button presses (autoDismiss false). Only its first
                    // button press is handled, and onSettingsPrompt decides what happens next.
                    return new RxMaterialDialogBuilder(getActivity())
                            .title(getString(2132088120, wifiConfig.SSID))
                            .content(2132088119, wifiConfig.SSID)
                            .cancelable(false)
                            .autoDismiss(false)
                            .positiveText(2132084974)
                            .neutralText(2132086120)
                            .stackingBehavior(StackingBehavior.ADAPTIVE)
                            .observeButtonAction()
                            .firstElement()
                            .flatMapCompletable(this::onSettingsPrompt);
                }
            }
        }
        // Reached when nothing matched or every match was removed.
        return Completable.complete();
    }

    /**
     * Positive opens Wi-Fi settings, with the main settings screen as fallback, and completes
     * without checking whether the network is gone. Any other button dismisses the dialog and runs
     * the removal again, which may show the prompt once more.
     */
    public final CompletableSource onSettingsPrompt(Pair<MaterialDialog, DialogAction> action) throws Exception {
        if (action.second == DialogAction.POSITIVE) {
            try {
                startActivity(new Intent()
                        .setAction(Settings.ACTION_WIFI_SETTINGS));
            } catch (Exception ex) {
                LOG.error("Error starting Wifi Settings", ex);
                startActivity(new Intent()
                        .setAction(Settings.ACTION_SETTINGS));
            }
            return Completable.complete();
        } else {
            action.first.dismiss();
            return removeExistingNetwork();
        }
    }

    /**
     * Unregister location receiver.
     */
    public static void unregisterLocationReceiver(@NonNull final Context activity, @NonNull final BroadcastReceiver broadcastReceiver) throws Exception {
        // Paired with registerLocationReceiver through the emitter's disposable.
        activity.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Unregister settings observer
     */
    public static void unregisterSettingsObserver(@NonNull ContentResolver contentResolver, @NonNull ContentObserver contentObserver) throws Exception {
        // Paired with the registration in showNetworkSwitchDialog through the emitter's
        // disposable.
        contentResolver.unregisterContentObserver(contentObserver);
    }

    /**
     * hacky way to get Settings value, some values don't seem to be exposed by the official Android SDK.
     *
     * @param settingsClass Settings class e.g Settings.Global.class to extract strings from
     * @param constantName  Java name for Android Settings constant name
     * @param defaultValue  default value to use if constant could not be found
     * @return Settings constant for key, or defaultValue if the field could not be read
     */
    public static String getSettingsConstant(final Class<? extends Settings.NameValueTable> settingsClass, @NonNull final String constantName, final String defaultValue) {
        // Reads the static String field named constantName from settingsClass by reflection. A
        // missing or inaccessible field returns defaultValue; a field that is not a String would
        // throw ClassCastException, which is not caught.
        try {
            final Field field = settingsClass.getDeclaredField(constantName);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException nsf) {
            LOG.warn("Wasn't able to access field {}", nsf.getMessage());
            return defaultValue;
        }
    }

    /**
     * Filters, sorts and shows the scanned networks, preselecting the one the phone is connected to.
     *
     * @param progressDialog the progress dialog to dismiss
     * @param scanResults    the scanned networks
     */
    public final void onNetworksLoaded(MaterialDialog progressDialog, List<ScanResult> scanResults) throws Exception {
        // skip if the fragment is already detached
        if (BrabeFenUtils.isFragmentDetached(this)) {
            // The scan can finish after the fragment is detached; touching its views then would
            // fail.
            return;
        }
        refreshLayout.setRefreshing(false);
        progressDialog.dismiss();

        // Removes entries from scanResults in place, so the list passed in must allow removal.
        // Entries are dropped when the SSID is empty or when containsAugustDevice flags it, which
        // keeps the device networks out of the list.
        Iterator<ScanResult> iter = scanResults.iterator();
        for (; iter.hasNext(); ) {
            ScanResult next = iter.next();
            // drop networks without a name and the devices' own networks
            if (!TextUtils.isEmpty(next.SSID) && !BrabeFenUtils.containsAugustDevice(next.SSID)) {
                //noinspection UnnecessaryContinue
                continue;
            } else {
                iter.remove();
            }
        }
        // After this log the list is sorted by level in descending order; for example, levels -70,
        // -40 and -55 become -40, -55, -70.
        LOG.debug("after filtering, we have {} candidate networks", scanResults.size());

        // we sort by descending signal
        Collections.sort(scanResults, (scanResult, other) -> -Integer.compare(scanResult.level, other.level));

        // blockingGet waits on the calling thread, which here is the main thread, for the current
        // connection's BSSID.
        String currentNetworkBssid = RxWifiManager.getCurrentNetwork(getActivity())
                .blockingGet()
                .getBSSID();

        int selectedPosition;
        if (currentNetworkBssid == null) {
            selectedPosition = -1;
        } else {
            selectedPosition = -1;
            final int len = scanResults.size();
            // Picks the first entry whose BSSID equals the phone's current one; otherwise the
            // position stays -1.
            for (int i = 0; i < len && selectedPosition == -1; i++) {
                if (currentNetworkBssid.equals(scanResults.get(i).BSSID)) {
                    selectedPosition = i;
                }
            }
        }
        if (selectedPosition != -1) {
            // The current network is moved to the top by a swap, so the entry that was on top
            // takes its old place. For example, with [A, B, C] and C current, the result is [C, B,
            // A] and the list is no longer in strict signal order.
            Collections.swap(scanResults, 0, selectedPosition);
            selectedPosition = 0;
        }

        networkAdapter.setNetworks(scanResults);
        // Preselects the current network in the adapter without showing the tap button; that
        // button appears only after onItemSelected.
        networkAdapter.selectedPosition = selectedPosition;
        // After the swap selectedPosition is 0 or -1, so the list always scrolls to the top.
        recyclerView.smoothScrollToPosition(selectedPosition > 0 ? selectedPosition : 0);
    }

    /**
     * Logs a scan failure and fails the completion signal.
     *
     * @param ignore1 the progress dialog to dismiss
     * @param logSink the scan error
     */
    public final void onScanError(MaterialDialog ignore1, Throwable logSink) throws Exception {
        // A scan failure ends the whole flow by failing completionSubject, not just this scan.
        LOG.error("error while refreshing Wifi networks", logSink);
        ignore1.dismiss();
        completionSubject.onError(logSink);
    }

    /**
     * Rescan the networks after a pull to refresh.
     */
    public final void onRefresh() {
        // Pull-to-refresh shows the spinner, logs "Retry" as the next setup event, and rescans;
        // onNetworksLoaded turns the spinner off again.
        refreshLayout.setRefreshing(true);
        metricsViewModel.logNextSetupEvent("Retry");
        scanNetworks();
    }

    /**
     * Discover the networks we can connect to and show them in the list.
     */
    public final void scanNetworks() {
        metricsViewModel.setCurrentEvent("ProvisionWifiDeviceScanNetwork");
        // The tap button stays hidden until the user picks a network in the new list.
        rippleButton.setVisibility(View.GONE);
        final View currentView = getView();

        if (currentView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            // Adds 80 dp of top padding while the list is shown; showConnectingView sets it back
            // to 0.
            currentView.setPadding(0, BrabeFenUtils.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
            currentView.invalidate();
        }

        // Hides the connecting frame only when it is visible, so a first scan does not animate a
        // view that was never shown.
        if (frame.getVisibility() == View.VISIBLE) {
            BrabeFenUtils.animateOut(frame, getResources().getInteger(android.R.integer.config_shortAnimTime));
        }

        // A progress dialog with an indeterminate bar; onNetworksLoaded or onScanError dismisses
        // it.
        MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .title(2132083757)
                .content(2132087388)
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .show();

        // Any scan still running is cancelled first, so only the latest scan reaches the list.
        BrabeFenUtils.safeUnsubscribe(scanDisposable);

        // The scan runs until results arrive, each scan counts as a successful metrics event, and
        // the subclass's filter runs before results are delivered on the main thread.
        scanDisposable = RxWifiManager.scanNetworks(getActivity())
                .flatMap(scanResults -> {
                    metricsViewModel.logNextSetupEvent("Success");
                    LOG.debug("discovered {} networks", scanResults.size());
                    return filterScanResults(scanResults);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(AbstractWifiProvisionFragment.this, Lifecycle.Event.ON_DESTROY))
                .subscribe(s -> onNetworksLoaded(progressDialog, s), e -> onScanError(progressDialog, e));
    }

    /**
     * Same connecting view as beginConfigFor, but it leaves the tap button as it is.
     */
    public final void showConfigFor(FragmentActivity activity, String ssid) {
        showConnectingView();
        onBeginWifiConfig(LayoutInflater.from(activity), frame, ssid);
    }

    /**
     * Swaps the network list for the connecting frame and clears the scan padding. getView() must
     * not be null here, or setPadding throws.
     */
    public final void showConnectingView() {
        BrabeFenUtils.animateIn(frame);
        View view = getView();
        view.setPadding(0, 0, 0, 0);
        view.invalidate();
        recyclerView.setVisibility(View.GONE);
        statusText.setVisibility(View.INVISIBLE);
    }

    /**
     * Show the "begin wifi" view for the configured SSID.
     */
    public final void showBeginWifiConfig() {
        // Uses the device-network ssid field for the connecting view and leaves the tap button as
        // it is.
        showConnectingView();
        // show feedback to hold on for setup
        onBeginWifiConfig(LayoutInflater.from(getActivity()), frame, this.ssid);
    }

    /**
     * Initiates the connection to a device
     *
     * @param ssid     the home network to assign to the device
     * @param password the home network password
     * @return a single emitting the ssid, or an error
     */
    public final Single<String> provisionForDeviceType(@NonNull final String ssid, @NonNull final String password) {
        // Reached from provisionSelected only when a lock is present and its bridge model is not
        // LOCK.
        LOG.debug("Starting provisioning process!");
        metricsViewModel.setCurrentEvent("ProvisionWifiDevice");
        // A lock-model target goes through the orchestrator over Bluetooth; any other target goes
        // through the orchestrator over the device's Wi-Fi.
        if (targetDevice.isBridge() && targetDevice.getAsBridge().getModel() == Bridge.Model.LOCK) {
            return pushCredentialsToLock(ssid, password);
        }
        return pushCredentialsToVenus(ssid, password);
    }

    /**
     * 400-series locks use their own credential command; every other lock uses the general one.
     */
    public static SingleSource<String> sendCredentialsToLock(String ssid, String password, Lock lock) throws Exception {
        if (lock.is400SeriesLock()) {
            return lock.sendNetworkCredentialTo400SeriesLock(ssid, password);
        }
        return lock.sendNetworkCredentialToLock(ssid, password);
    }

    /**
     * Initiates the connection to a device
     *
     * @param ssid     the home network to assign to the device
     * @param password the home network password
     * @return a single emitting the ssid, or an error
     */
    public final Single<String> provisionDevice(@NonNull final String ssid, @NonNull final String password) {
        // Reached when there is no lock, or when the lock's bridge is lock-model.
        LOG.debug("Starting provisioning process!");
        metricsViewModel.setCurrentEvent("ProvisionWifiDevice");
        final FragmentActivity activity = getActivity();

        // For a lock-model target, credentials travel over the lock's Bluetooth connection. The
        // first emission that has an open connection is used, and the whole step fails with a
        // timeout after 80 seconds.
        if (targetDevice.isBridge() && targetDevice.getAsBridge().getModel() == Bridge.Model.LOCK) {
            BrabeFenUtils.runOnUiThread(activity,
                    () -> beginConfigFor(ssid));
            return lock.openBLConnection(User.currentUser())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .filter(Lock::hasOpenBLConnection)
                    .firstOrError()
                    .flatMap(lock -> sendCredentialsToLock(ssid, password, lock))
                    .timeout(80, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            // Any other target is reached over its own Wi-Fi network: the network suggestion API
            // on Android 10 (Q) and newer, and the WifiManager configuration calls below that.
            BrabeFenUtils.runOnUiThread(activity, this::showBeginWifiConfigNoName);
            // Lets connection errors be treated as success or failure according to
            // handleConnectError's rules.
            final Function<Throwable, Single<JsonObject>> onConnectError = this::handleConnectError;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return connectToBridgeNetwork(activity, ssid, password, onConnectError);
            } else {
                return connectLegacy(activity, ssid, password, onConnectError);
            }
        }
    }

    /**
     * Status code 1, the same code notifyConnectingStatus and notifyConnectedStatus pass.
     */
    public final void notifyConnectingMessage(@NonNull String ssid) {
        onWifiConfigStatusUpdate(ssid, 1);
    }

    /**
     * Called from doOnEvent, so it runs after both success and failure of the post. It disconnects
     * the phone from the device network, turns the data stream back on, and reports status 0
     * whatever the outcome.
     */
    public final void closeBridgeConnection(NetworkConnectionWrapper networkConnection, FragmentActivity activity, @NonNull String ssid, JsonObject response, Throwable error) throws Exception {
        networkConnection.close(); // disconnects from the device
        LOG.debug("Disconnected from device");

        dataStreamMediator.enable();

        BrabeFenUtils.runOnUiThread(activity, () -> notifyFailedStatus(ssid));
    }

    /**
     * Status code 0, the same code removeWifiNetwork passes.
     */
    public final void notifyFailedStatus(@NonNull String ssid) {
        onWifiConfigStatusUpdate(ssid, 0);
    }

    /**
     * Status code 1 when the device network is requested on the legacy path.
     */
    public final void notifyConnectingStatus(String ssid) {
        onWifiConfigStatusUpdate(ssid, 1);
    }

    /**
     * Disables and then forgets the temporary device configuration added or found in
     * connectLegacy, and reports status 0.
     */
    public final void removeWifiNetwork(WifiManager wifiManager, int finalNet, String ssid) {
        wifiManager.disableNetwork(finalNet);
        wifiManager.removeNetwork(finalNet);
        onWifiConfigStatusUpdate(ssid, 0);
    }

    /**
     * Status code 1 once the device network becomes available on the legacy path.
     */
    public final void notifyConnectedStatus(@NonNull String ssid) {
        onWifiConfigStatusUpdate(ssid, 1);
    }

    /**
     * Sends the home credentials to a bridge target through the setup orchestrator. The data
     * stream is off only around the push call.
     */
    public final Single<String> pushCredentialsToVenus(@NonNull String ssid, @NonNull String password) {
        final FragmentActivity activity = getActivity();
        final ConnectedDeviceSetupFactory setupFactory = Injector.getAppEntryPoint().connectedDeviceSetupFactory();

        BrabeFenUtils.runOnUiThread(getActivity(), this::showBeginWifiConfig);

        dataStreamMediator.disable();

        // A bridge ID is passed only when a lock is present; otherwise it is null.
        String bridgeID = lock != null ? lock.getID() : null;

        DeviceInfo deviceInfo;
        // Only bridge targets are supported. Other types throw here, and inside the provisioning
        // chain's flatMap that throw becomes an error of the chain.
        if (targetDevice.isBridge()) {
            deviceInfo = ConnectedDeviceSetupFactories.newDeviceInfo(
                    new ConnectedDevice.WifiLocalWifiRemote(
                            targetDevice.getSerial(),
                            targetDevice.getID(),
                            targetDevice.getID(),
                            bridgeID,
                            ConnectedDeviceType.VENUS,
                            this.ssid,
                            this.bssid),
                    lock,
                    authToken);
        } else {
            throw new IllegalArgumentException("Target device is not a valid type");
        }

        // The middle argument is passed as null; only the ssid and password are supplied.
        ConnectionCredentials.WifiCredentials credentials = new ConnectionCredentials.WifiCredentials(ssid, null, password);

        BasicOperationResult<Unit, ConnectionProvisioningErrorCode, Throwable> operationResult = setupFactory.newWifiSetupOrchestrator(requireActivity(), deviceInfo)
                .pushConnectionCredentials(deviceInfo, credentials, 0);

        // The result starts as success with the ssid, and the error callback may replace it. The
        // Single returned is whatever output holds when the method returns.
        AtomicReference<Single<String>> output = new AtomicReference<>(Single.just(ssid));
        operationResult.doOnError((code, error) -> onPushError(output, code, error))
                .doOnSuccess(deviceConnection -> onCredentialsPushed(activity, deviceConnection));
        dataStreamMediator.enable();

        return output.get();
    }

    /**
     * A ConnectException becomes CONNECTION_REFUSED for bridges and stays the original error
     * otherwise. A SocketException becomes a success that emits "DEFAULT_IGNORE" instead of the
     * ssid. Any other error is emitted as it is. The error code argument is not read.
     */
    public final Unit onPushError(AtomicReference<Single<String>> output, ConnectionProvisioningErrorCode code, Throwable error) {
        LOG.debug("Posting WiFi details to the device failed with error", error);

        if (error instanceof ConnectException) {
            AAEDeviceType deviceType = targetDevice.getDeviceType();
            Objects.requireNonNull(deviceType);
            output.set(Single.error(deviceType == AAEDeviceType.BRIDGE
                    ? new VenusSetupError(getString(2132087795), VenusSetupError.VenusError.CONNECTION_REFUSED) : error));
        } else if (error instanceof SocketException) {
            // a dropped socket is treated as success
            output.set(Single.just("DEFAULT_IGNORE"));
        } else {
            output.set(Single.error(error));
        }
        return Unit.INSTANCE;
    }

    /**
     * Completion hook for the legacy path: logs success, then hands the device-network ssid to the
     * subclass.
     */
    public final void completeSetupAfterRestore() {
        metricsViewModel.logNextSetupEvent("Success");

        onWifiConfigComplete(ssid);
    }

    /**
     * Completion hook for connectToBridgeNetwork. It logs nothing, because onDevicePostSuccess has
     * already logged success.
     */
    public final void completeSetupAfterConnect() {
        onWifiConfigComplete(ssid);
    }

    /**
     * Completion hook used by the lock-model orchestrator path through onPushSuccess.
     */
    public final void completeSetup() {
        metricsViewModel.logNextSetupEvent("Success");

        // tell the view that we're done!
        onWifiConfigComplete(ssid);
    }

    /**
     * Success callback of the orchestrator push in pushCredentialsToVenus; it moves completion to
     * the UI thread.
     */
    public final Unit onCredentialsPushed(FragmentActivity activity, Unit deviceConnection) {
        // tell the view that we're done!
        LOG.debug("Successfully sent wifi credentials to device");

        BrabeFenUtils.runOnUiThread(activity, this::completeSetupAfterPush);
        return Unit.INSTANCE;
    }

    /**
     * Logs success and reports completion for the device-network ssid field.
     */
    public final void completeSetupAfterPush() {
        metricsViewModel.logNextSetupEvent("Success");

        // tell the view that we're done!
        onWifiConfigComplete(ssid);
    }

    /**
     * Success callback of the lock-model push; it returns its input unchanged to satisfy the
     * callback's return type.
     */
    public final Unit onPushSuccess(FragmentActivity activity, Unit deviceInfo) {
        BrabeFenUtils.runOnUiThread(activity, this::completeSetup);

        return deviceInfo;
    }

    /**
     * Sends the home credentials to the lock through the orchestrator using a Bluetooth-local,
     * Wi-Fi-remote device description. The lock must not be null, because its ID and serial are
     * read directly.
     */
    public final Single<String> pushCredentialsToLock(@NonNull String ssid, @NonNull String password) {
        final FragmentActivity activity = getActivity();
        final ConnectedDeviceSetupFactory setupFactory = Injector.getAppEntryPoint().connectedDeviceSetupFactory();

        BrabeFenUtils.runOnUiThread(activity,
                () -> showConfigFor(activity, ssid));

        DeviceInfo deviceInfo = setupFactory.newDeviceInfo(
                new ConnectedDevice.BleLocalWifiRemote(
                        lock.getSerial(),
                        lock.getID(),
                        targetDevice.getID(),
                        lock.getID(),
                        ConnectedDeviceType.LOCK
                ),
                lock.getID());

        ConnectionCredentials.WifiCredentials credentials = new ConnectionCredentials.WifiCredentials(ssid, null, password);

        BasicOperationResult<Unit, ConnectionProvisioningErrorCode, Throwable> result = setupFactory.newWifiSetupOrchestrator(requireActivity(), deviceInfo)
                .pushConnectionCredentials(deviceInfo, credentials, 0);
        // Starts as success with the ssid; setReferenceError replaces it with the failure. The
        // value is read once when the method returns.
        AtomicReference<Single<String>> output = new AtomicReference<>(Single.just(ssid));
        result.doOnError((error, success) -> setReferenceError(output, error, success))
                .doOnSuccess(info -> onPushSuccess(activity, info));

        return output.get();
    }

    /**
     * Sets a failing Single built from the Throwable argument (named success); the code argument
     * (named error) is not used.
     */
    public static Unit setReferenceError(AtomicReference<Single<String>> output, ConnectionProvisioningErrorCode error, Throwable success) {
        output.set(Single.error(success));
        return Unit.INSTANCE;
    }

    /**
     * Each attempt is limited to 30 seconds. A timeout prompts the user to switch networks
     * manually and, after a confirmed switch, subscribes to the request again; any other error
     * ends the retries with that error.
     */
    public static <T> Single<T> withTimeoutAndRetry(Single<T> observable, Context activity, @NonNull final String ssid) {
        return observable
                .timeout(30, TimeUnit.SECONDS)
                .retryWhen(errors -> retryWithNetworkPrompt(activity, ssid, errors));
    }

    /**
     * Only TimeoutException leads to a retry. The prompt's button presses are handled in turn, and
     * once the dialog's action stream finishes, one true is emitted, which resubscribes the source
     * inside retryWhen.
     */
    public static Publisher<?> retryOnTimeout(@NonNull final Context context, @NonNull final String ssid, Throwable throwable) throws Exception {
        LOG.error("Retry throwable:", throwable);
        if (throwable instanceof TimeoutException) {
            LOG.warn("switching network ,  timed out; having user manually switch");

            // prompt to change network
            return new RxMaterialDialogBuilder(context).title(2132085773)
                    .content(2132088132, ssid)
                    .positiveText(2132084974)
                    .negativeText(2132086520)
                    .autoDismiss(false)
                    .observeButtonAction()
                    .flatMapMaybe(configAction -> onNetworkSwitchAction(context, ssid, configAction))
                    .ignoreElements()
                    .andThen(Flowable.just(true));
        }
        return Flowable.error(throwable);
    }

    /**
     * Bolds from the first quote up to, but not including, the last one. For `Join "Home" now`,
     * firstQuote=5 and lastQuote=10, so `"Home` is bold. The text must contain a quote, because setSpan rejects a
     * negative start.
     */
    public static void setFormattedText(TextView textView, String text) {
        final int firstQuote = text.indexOf('"');
        final int lastQuote = text.lastIndexOf('"');
        final SpannableStringBuilder formatted = new SpannableStringBuilder(text);
        formatted.setSpan(new StyleSpan(Typeface.BOLD), firstQuote, lastQuote, 0);
        textView.setText(formatted);
    }

    /**
     * Waits until the device is online after provisioning.
     */
    public abstract Single<Boolean> awaitDeviceOnline(@Nullable Lock lock, AAEDevice device);

    /**
     * Called when the process is completed.
     */
    public abstract void onWifiConfigComplete(@NonNull final String ssid);

    /**
     * Called when there's an error
     */
    public abstract Single<Boolean> onWifiConfigError(Throwable t);

    /**
     * Status codes used here: 1 while connecting or connected, and 0 after failure or after the
     * temporary network has been removed.
     */
    public abstract void onWifiConfigStatusUpdate(@NonNull final String ssid, final int status);

    /**
     * Implement this method to filter the scanned networks however you see fit.
     *
     * @param networks networks to filter
     * @return filtered networks
     */
    public abstract Single<List<ScanResult>> filterScanResults(List<ScanResult> networks);

    /**
     * Receives the connecting frame as the container into which the subclass inflates its progress
     * view.
     */
    public abstract void onBeginWifiConfig(LayoutInflater inflater, ViewGroup frame, @NonNull String ssid);

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; getInstance always sets them, and a fragment created any other
        // way would throw here.
        Bundle b = getArguments();
        // ssid and bssid are kept only as a pair, so both fields stay null when either value is
        // missing.
        if (b.getString("wifisetup.bssid") != null && b.getString("wifisetup.ssid") != null) {
            this.ssid = b.getString("wifisetup.ssid");
            this.bssid = b.getString("wifisetup.bssid");
        }
        this.authToken = b.getString("wifisetup.authToken");
        this.lock = lockRepository.lockFromDB(b.getString("com.brabefen.lock_extras_key"));
        String deviceID = b.getString("wifisetup.deviceID");
        this.deviceType = b.getParcelable("com.brabefen.luna:deviceType");
        // A null deviceType throws NullPointerException in the switch. Types without a case leave
        // targetDevice null.
        switch (deviceType) {

            case DOORBELL:
                this.targetDevice = this.doorbellRepository.doorbellFromDB(deviceID);
                break;
            case BRIDGE:
                this.targetDevice = this.bridgeRepository.getBridgeByBridgeID(deviceID);
                break;

            case LOCK:
                this.targetDevice = this.lockRepository.lockFromDB(deviceID);
                break;
        }

        // Scoped to the activity, so setup metrics are shared with the other fragments of the same
        // activity.
        metricsViewModel = ViewModelProviders.of(getActivity()).get(SetupMetricsViewModel.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(2131624187, container, false);

        recyclerView = view.findViewById(2131427956);
        refreshLayout = view.findViewById(2131427957);
        frame = view.findViewById(2131427959);
        statusText = view.findViewById(2131427958);
        titleText = view.findViewById(2131428617);
        rippleButton = view.findViewById(2131428618);
        // Hidden until the user selects a network.
        rippleButton.setVisibility(View.GONE);
        int deviceStringRes;
        // Only doorbells and bridges get a status string; any other type stops creation of the
        // view with an exception. Lock-model bridges use a string of their own.
        switch (targetDevice.getDeviceType()) {
            case DOORBELL:
                deviceStringRes = 2132084483;
                break;
            case BRIDGE:
                if (targetDevice.getAsBridge().getModel() == Bridge.Model.LOCK) {
                    deviceStringRes = 2132087391;
                } else
                    deviceStringRes = 2132083791;
                break;

            default:
                throw new IllegalArgumentException("Can only provision Venus, Mars and Titan.");

        }
        statusText.setText(getString(2132082712, getString(deviceStringRes)));

        networkAdapter = new NetworkListAdapter();
        // An empty list is set before the adapter is attached, because getItemCount reads
        // networks.size() and would throw on null.
        networkAdapter.setNetworks(Collections.emptyList());
        recyclerView.setAdapter(networkAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        refreshLayout.setRefreshing(true);
        // The first scan starts as soon as the view exists, and the tap handler is bound right
        // after. Both subscriptions are disposed in onDestroyView.
        scanNetworks();
        refreshLayout.setOnRefreshListener(this::onRefresh);
        bindRetryClick();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops any scan or provisioning still running and closes the lock's Bluetooth connection
        // before the views go away.
        BrabeFenUtils.safeUnsubscribe(scanDisposable, connectionDisposable);
        if (lock != null) {
            lock.closeBLConnection(0);
        }
        super.onDestroyView();
    }

    /**
     * Gives callers only the Completable view, so they can observe the result but cannot complete
     * or fail it.
     */
    public Completable signal() {
        return completionSubject.hide();
    }

    /**
     * Presents dialog for user to enter the network password if the network is secured.
     * @param networkScanResult the network selected by user
     * @return a single emitting the SSID and the entered password
     */
    public Single<Pair<String, String>> selectNetwork(@NonNull final ScanResult networkScanResult) {
        // The SSID is passed on as the scan reports it, without the quote stripping used for
        // display.
        final String SSID = networkScanResult.SSID;
        final String password;

        final boolean isSecured = BrabeFenUtils.getScanResultSecurity(networkScanResult);
        // An open network skips the dialog and emits an empty password.
        if (!isSecured) {
            return Single.just(Pair.create(SSID, ""));
        }

        // prefill the password for a known network
        switch (SSID) {
            case "AMD-Jetpack":
                password = "<wifi-password>";
                break;
            default:
                password = null;
        }
        // Each subscription opens a new password dialog; password is a prefill that is null for
        // every other network.
        return Single.create(emitter -> showPasswordDialog(SSID, password, emitter));
    }

    /**
     * Error type used by this flow; the int code selects how the error is handled, for example
     * RETRY, ADJUST_BRIDGE or BRIDGE_OFFLINE.
     */
    public static class VenusSetupError extends Exception {
        public final int errorCode;

        /**
         * Define the class of errors that we might get.
         */
        public @interface VenusError {
            /**
             * Codes run from 0 to 8 with no gaps; isAdjustBridgeError and isRetryError compare
             * against 8 and 7.
             */
            int ADJUST_BRIDGE = 8;
            int API_ERROR = 5;
            int BRIDGE_OFFLINE = 6;
            int CONNECTION_REFUSED = 2;
            int MULTIPLE_VENUS_FOUND = 1;
            int NO_CONNECT_FOUND = 0;
            int NO_HOUSE_PERMISSION = 4;
            int NO_LOCATION_PERMISSION = 3;
            int RETRY = 7;
        }

        public VenusSetupError(String message, @VenusError int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Adapter for the filtered scan results. It tracks one selected row, and the provisioning
     * chain reads that row when the tap button is pressed.
     */
    public class NetworkListAdapter extends RecyclerView.Adapter<NetworkViewHolder> {
        public List<ScanResult> networks;
        /**
         * Keep track of selected button. Selected position starts off at -1 (default) for none
         */
        public int selectedPosition = -1;

        public void setNetworks(List<ScanResult> networks) {
            this.networks = networks;
            notifyDataSetChanged();
        }

        /**
         * Signature matches AdapterView.OnItemClickListener so the holder can call it; parent is
         * never read. It shows the tap button and redraws both the old and the new selection so
         * only one check mark stays visible.
         */
        public final void onItemSelected(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
            getRippleButton(AbstractWifiProvisionFragment.this).setVisibility(View.VISIBLE);

            final int lastPosition = selectedPosition;

            selectedPosition = position;

            notifyItemChanged(selectedPosition);
            notifyItemChanged(lastPosition);
        }

        @Override
        public void onBindViewHolder(@NotNull NetworkViewHolder holder, int position) {
            // Each row is rebound with its own selection state and with onItemSelected as its
            // click target.
            final ScanResult scanResult = this.networks.get(position);
            final boolean selected = selectedPosition == position;

            holder.bind(scanResult, selected, this::onItemSelected);
        }

        @Override
        public int getItemCount() {
            return this.networks.size();
        }

        @NotNull
        @Override
        public NetworkViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            // inflate a layout from a parent
            final CellNetworkBinding cellBinding = CellNetworkBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new NetworkViewHolder(cellBinding);
        }
    }

    // view holder to bind a ScanResult
    public static class NetworkViewHolder extends RecyclerView.ViewHolder {
        /**
         * Binding for one network row.
         */
        public final CellNetworkBinding binding;

        /**
         * The check mark starts hidden; bind turns it on only for the selected row.
         */
        public NetworkViewHolder(@NonNull CellNetworkBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            this.binding.networkCellSelectedIcon.setVisibility(View.GONE);
        }

        /**
         * Fills one row: the name without quotes, a signal icon, the lock icon for secured
         * networks, and the selection mark.
         */
        public void bind(@NonNull ScanResult scanResult, final boolean isHighlighted, final AdapterView.OnItemClickListener onItemClickListener) {
            final String replacement = BrabeFenUtils.PATTERN_QUOTE.matcher(scanResult.SSID).replaceAll("");
            this.binding.networkCellName.setText(replacement);
            // display appropriate network icon based on signal strength of this network
            if (scanResult.level > -60) {
                // Levels above -60 dBm get this icon; for example -55 uses it, while -60 and -72
                // get the other one.
                this.binding.networkCellWifi.setImageDrawable(ContextCompat.getDrawable(binding.getRoot().getContext(), 2131231304));
            } else {
                this.binding.networkCellWifi.setImageDrawable(ContextCompat.getDrawable(binding.getRoot().getContext(), 2131231563));
            }

            // display lock icon if password is enabled on this network
            if (BrabeFenUtils.getScanResultSecurity(scanResult)) {
                this.binding.networkCellSecurity.setVisibility(View.VISIBLE);
            } else {
                this.binding.networkCellSecurity.setVisibility(View.GONE);
            }

            // display selected cell
            this.binding.networkCellSelectedIcon.setVisibility(isHighlighted ? View.VISIBLE : View.GONE);

            // The listener is set on every bind, so a recycled row always reports its current
            // click target.
            this.itemView.setOnClickListener(v -> this.onItemClick(onItemClickListener, v));
        }

        /**
         * Notify the adapter of a click notification.
         */
        public final void onItemClick(AdapterView.OnItemClickListener onItemClickListener, View v) {
            getLogger().debug("User clicked network");
            // getAdapterPosition is read when the tap happens, so the position reported matches
            // the current list.
            onItemClickListener.onItemClick(null, v, NetworkViewHolder.this.getAdapterPosition(), NetworkViewHolder.this.getItemId());
        }
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Lets the inner adapter reach the fragment's tap button.
     */
    public static RippleFrameLayout getRippleButton(AbstractWifiProvisionFragment f) {
        return f.rippleButton;
    }

    /**
     * Builds the argument bundle onCreate expects. Only BRIDGE devices are accepted, and they
     * always get TitanWifiProvisionFragment; the unchecked cast throws at the call site if T is
     * not a supertype of that class.
     */
    public static <T extends AbstractWifiProvisionFragment> T getInstance(@NonNull final AAEDevice device, @Nullable String ssid, @Nullable String bssid, @Nullable Lock lock, @Nullable String authToken) {
        Bundle b = new Bundle();
        AbstractWifiProvisionFragment fragment;

        switch (device.getDeviceType()) {
            case BRIDGE:
                fragment = new TitanWifiProvisionFragment();
                break;
            default:
                throw new IllegalArgumentException("Can only provision Venus, Mars and Titan.");
        }
        if (lock != null) {
            b.putString("com.brabefen.lock_extras_key", lock.getID());
        }
        b.putParcelable("com.brabefen.luna:deviceType", device.getDeviceType());
        b.putString("wifisetup.deviceID", device.getID());
        // Stored only as a pair, so onCreate finds both values or neither.
        if (ssid != null && bssid != null) {
            b.putString("wifisetup.ssid", ssid);
            b.putString("wifisetup.bssid", bssid);
        }
        b.putString("wifisetup.authToken", authToken);

        fragment.setArguments(b);

        //noinspection unchecked
        return (T) fragment;
    }

    /**
     * Connects to the device's network on Android 10 and newer and posts the home network credentials to the device.
     *
     * @param ssid     the home network to assign to the device
     * @param password the home network password
     * @return a single emitting the ssid, or an error
     */
    @RequiresApi(29)
    public final Single<String> connectToBridgeNetwork(@NonNull FragmentActivity activity, @NonNull final String ssid, @NonNull final String password, @NonNull Function<Throwable, Single<JsonObject>> onConnectError) {

        // Joins the device's own network by its ssid and bssid fields; the ssid parameter is the
        // home network sent later.
        BasicOperationResult<NetworkConnectionWrapper, ?, Throwable> connectResult = WifiManagerCompat.create(requireContext())
                .connectToDeviceNetwork(this.ssid, this.bssid, false, 0);

        NetworkConnectionWrapper networkConnection;
        if (connectResult.isError()) {
            LOG.error("Failed to connect to device: errorCode={}, error={}", connectResult.getErrorCode(), connectResult.getError());
            // A failed join is logged with its code and ends the flow with an
            // IllegalStateException; the original error is only logged.
            return Single.error(new IllegalStateException("Could not connect to bridge network"));
        } else {
            networkConnection = connectResult.requireSuccess();
        }
        BrabeFenUtils.runOnUiThread(activity, () -> notifyConnectingMessage(ssid));

        LOG.info("connected with network: {}", networkConnection.getNetwork());
        // The stream is off while the phone is bound to the device network, and
        // closeBridgeConnection turns it on again.
        dataStreamMediator.disable();

        // Posts the home credentials over the device network, retried through RetryWithDelay(3, 1
        // s). The device connection is closed once the post ends either way, and only after that
        // does onConnectError map failures.
        Single<JsonObject> connection = new BrabeFenWiFiDevice(BrabeFenWiFiDevice.BrabeFenBridgeAPI.createBridgeAPI(networkConnection.getNetwork()), deviceType, authToken)
                .postWifiInfo(ssid, password)
                .retryWhen(new RetryWithDelay(3, 1, TimeUnit.SECONDS))
                .doOnEvent((response, error) -> closeBridgeConnection(networkConnection, activity, ssid, response, error))
                .onErrorResumeNext(onConnectError);

        // A successful post, or a socket error turned into an empty response, logs success,
        // reports completion and emits the home ssid.
        return connection.flatMap(jsonObject -> onDevicePostSuccess(activity, ssid, jsonObject));
    }
}
