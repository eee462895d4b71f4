package com.brabefen.luna.model;

import com.august.ble2.exceptions.BluetoothException;
import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.ble2.ManagedKeypadOtaConnection;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.repository.KeypadOTACheckRepository;
import com.brabefen.luna.utils.errors.FirmwareUpdateException;
import com.quabevan.BrabeFen;
import com.quabevan.network.AuResult;
import com.quabevan.network.BrabeFenRESTClient;
import com.quabevan.network.model.KeyConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.subjects.CompletableSubject;
import java.util.Objects;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.rx2.RxSingleKt;
import okhttp3.ResponseBody;
import org.json.JSONObject;

/** A keypad paired with a lock: its identity and the firmware it runs or is offered. */
public class Keypad implements AAEDevice {

    private String id;
    private String name;
    private String serial;
    private String lockID;
    private String currentFirmwareVersion;
    private String pendingFirmwareVersion;
    private String battery;
    /** The keypad's firmware-update protocol version (1 or 2), or null when the cloud didn't say. */
    private Integer otaVersion;

    public Keypad(String id) {
        this.id = id;
    }

    /** The keypad as the cloud describes it (inside the lock info, or on its own). */
    public static Keypad fromJson(JsonObject json) {
        Keypad keypad = new Keypad(string(json, "_id"));
        keypad.serial = string(json, "serialNumber");
        keypad.lockID = string(json, "lockID");
        keypad.currentFirmwareVersion = string(json, "currentFirmwareVersion");
        keypad.pendingFirmwareVersion = string(json, "pendingFirmwareVersion");
        keypad.battery = string(json, "batteryLevel");
        String otaVersion = string(json, KeyConstants.KEY_OTA_VERSION);
        keypad.otaVersion = otaVersion == null ? null : Integer.valueOf(otaVersion);
        return keypad;
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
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
        return AAEDeviceType.KEYPAD;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public String getFirmwareVersion() {
        return currentFirmwareVersion;
    }

    /** The battery level as the cloud words it, or null when unknown. */
    public String getBattery() {
        return battery;
    }

    public String getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public void setCurrentFirmwareVersion(String version) {
        this.currentFirmwareVersion = version;
    }

    /** The firmware the cloud offers for this keypad, or null when it is up to date. */
    public String getPendingFirmwareVersion() {
        return pendingFirmwareVersion;
    }

    public void setPendingFirmwareVersion(String version) {
        this.pendingFirmwareVersion = version;
    }

    /** Whether the keypad updates its firmware by the second protocol (over its own connection). */
    public boolean isOtaV2() {
        return otaVersion != null && otaVersion == 2;
    }

    /** The name under which the keypad reports its firmware version and takes new firmware. */
    public static final String FIRMWARE_CHIP = "keypad";
    /** The credential type of a fingerprint in the device protocol's credential commands. */
    private static final int FINGERPRINT = 1;

    private BrabeFenBluetoothManager.GenericBluetoothConnection bluetoothConnection;
    private BrabeFenBluetoothManager.GetConnectionCallback bluetoothCallback;

    /**
     * Opens the keypad's Bluetooth link (the keypad is found by its serial number), or joins the one
     * already open, and emits the keypad once it is open; when no link can be had the stream ends with
     * a {@link BluetoothException}. The link is kept until {@link #closeBLConnection()}.
     */
    public Flowable<Keypad> openBLConnection() {
        return Flowable.create(emitter -> {
            BrabeFenBluetoothManager.GetConnectionCallback callback = (connection, error) -> {
                if (connection == null) {
                    emitter.tryOnError(new BluetoothException("No Bluetooth link to the keypad: " + error));
                    return;
                }
                bluetoothConnection = connection;
                emitter.onNext(this);
            };
            bluetoothCallback = callback;
            BrabeFenBluetoothManager.getInstance().getConnection(serial,
                    new BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.KEYPAD), callback);
        }, BackpressureStrategy.LATEST);
    }

    public boolean hasOpenBLConnection() {
        return bluetoothConnection != null;
    }

    /** Gives up this keypad's link; it closes once nobody else holds it. */
    public void closeBLConnection() {
        if (bluetoothCallback != null) {
            BrabeFenBluetoothManager.getInstance().releaseConnection(serial, bluetoothCallback);
        }
        bluetoothCallback = null;
        bluetoothConnection = null;
    }

    /** Gives up the link for now; {@link #openBLConnection()} makes a new one later (as after an update). */
    public void closeBLConnectionForNow() {
        closeBLConnection();
    }

    /** Ends when {@link #resetPandoraFingerprintSubscriber()} gives up the fingerprint the keypad waits for. */
    private CompletableSubject pandoraFingerprintReset = CompletableSubject.create();

    /**
     * Has the keypad enrol a finger in {@code slot} over the open link ({@code keyCode}: the code it then sends the
     * lock for that finger); answers once the finger is taken, or fails when the wait is given up.
     */
    public Single<JSONObject> registerPandoraFingerprint(int slot, byte[] keyCode) {
        return Single.defer(() -> {
            BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
            return connection == null ? Single.<JSONObject>error(new BluetoothException("No Bluetooth link to the keypad"))
                    : connection.registerCredential(slot, FINGERPRINT, 0, keyCode)
                            .takeUntil(pandoraFingerprintReset);
        });
    }

    /** Has the keypad forget the finger in {@code slot} over the open link. */
    public Single<JSONObject> unregisterPandoraFingerprint(int slot) {
        return Single.defer(() -> {
            BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
            return connection == null ? Single.<JSONObject>error(new BluetoothException("No Bluetooth link to the keypad"))
                    : connection.unregisterCredential(FINGERPRINT, slot);
        });
    }

    /** Gives up a finger the keypad is waiting for; later enrolments wait anew. */
    public void resetPandoraFingerprintSubscriber() {
        CompletableSubject reset = pandoraFingerprintReset;
        pandoraFingerprintReset = CompletableSubject.create();
        reset.onComplete();
    }

    /** The firmware version the keypad reports over the open Bluetooth link. */
    public Single<String> getFirmwareVersionFromDevice() {
        return Single.defer(() -> {
            BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
            return connection == null ? Single.<String>error(new BluetoothException("No Bluetooth link to the keypad"))
                    : connection.getFirmwareVersions().flatMap(versions -> versions.containsKey(FIRMWARE_CHIP)
                            ? Single.just(versions.get(FIRMWARE_CHIP))
                            : Single.error(new BluetoothException("The keypad reported no firmware version")));
        });
    }

    /**
     * Asks the cloud whether newer firmware is offered: from the version the keypad reports when its
     * link is open (kept as the current version), else from the cloud's record. The offered version
     * is kept as pending; answers whether there is one.
     */
    public Single<Boolean> checkForFirmwareUpdates() {
        KeypadOTACheckRepository repository = new KeypadOTACheckRepository(BrabeFen.restClient());
        if (!hasOpenBLConnection()) {
            return repository.checkUpdateRx(new KeypadOTACheckType.OnlyServer(this));
        }
        return getFirmwareVersionFromDevice().flatMap(version -> {
            currentFirmwareVersion = version;
            return repository.checkUpdateRx(new KeypadOTACheckType.OnlyBle(this));
        });
    }

    /**
     * Fetches from the cloud the firmware that follows the current version and writes it to the
     * keypad: over the open link, or over {@code otaConnection} for keypads of the second update
     * protocol. Emits the share sent so far (0..1), then completes.
     */
    public Flowable<Float> installFirmware(ManagedKeypadOtaConnection otaConnection) {
        BrabeFenRESTClient client = BrabeFen.restClient();
        String version = currentFirmwareVersion;
        return RxSingleKt.<AuResult<? extends ResponseBody>>rxSingle(Dispatchers.getIO(),
                        (scope, continuation) -> client.getKeypadFirmwareBinary(id, version, continuation))
                .flatMap(Keypad::firmwareImage)
                .flatMapObservable(image -> {
                    if (isOtaV2()) {
                        return otaConnection.install(serial, FIRMWARE_CHIP, image);
                    }
                    BrabeFenBluetoothManager.GenericBluetoothConnection connection = bluetoothConnection;
                    if (connection == null) {
                        throw new BluetoothException("No Bluetooth link to the keypad");
                    }
                    return connection.installFirmware(FIRMWARE_CHIP, image);
                })
                .toFlowable(BackpressureStrategy.LATEST);
    }

    private static Single<byte[]> firmwareImage(AuResult<? extends ResponseBody> result) throws Exception {
        if (result instanceof AuResult.Failure) {
            return Single.error(((AuResult.Failure) result).getError());
        }
        try (ResponseBody body = ((AuResult.Success<? extends ResponseBody>) result).getValue()) {
            byte[] image = body.bytes();
            if (image.length == 0) {
                return Single.error(new FirmwareUpdateException(FirmwareUpdateException.EMPTY_FIRMWARE,
                        "The firmware file is empty"));
            }
            return Single.just(image);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Keypad && Objects.equals(id, ((Keypad) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
