package com.brabefen.luna.model;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.model.capability.LockCapabilities;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/** A smart lock of a house, as the app knows it from the cloud and over Bluetooth. */
public class Lock implements AAEDevice {

    /** Result of an operation the lock runs for the app. */
    public interface Callback {
        void onSuccess();

        void onFail(Throwable throwable);
    }

    /** An offline key: the slot it is stored in on the lock, and the key itself. */
    public static class Key {
        private final int slot;
        private final String key;

        public Key(int slot, String key) {
            this.slot = slot;
            this.key = key;
        }

        public int getSlot() {
            return slot;
        }

        public String getKey() {
            return key;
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
        private final String title;
        private final String message;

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

    private String id;
    private String name;
    private String serial;
    private String houseID;
    private String houseName;
    private String type;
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
    private float battery = -1f;
    private BatteryWarningPopup batteryWarningPopup;
    private final Set<Key> createdKeys = new HashSet<>();
    private final Set<Key> deletedKeys = new HashSet<>();

    public Lock() {
    }

    public Lock(String id) {
        this.id = id;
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

    /** The lock's model type as the cloud names it. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
        return user != null && user.isOwnerForLock(this);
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

    public boolean supportsExternalFingerprintCredential() {
        return capabilities != null && capabilities.getSupportsExternalFingerprintCredential();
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

    public boolean hasHub() {
        return bridge != null;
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

    public Set<Key> getDeletedKeys() {
        return deletedKeys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Lock && Objects.equals(id, ((Lock) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Lock(" + id + ", " + name + ")";
    }

    private BrabeFenBluetoothManager.GenericBluetoothConnection bluetoothConnection;
    private BrabeFenBluetoothManager.GetConnectionError bluetoothConnectionError;
    private BrabeFenBluetoothManager.GetConnectionCallback bluetoothCallback;

    /**
     * Opens this lock's Bluetooth link, or joins the one already open, and emits the lock once the
     * attempt ends: with an open connection, or with {@link #getBluetoothConnectionError()} set.
     * The link is kept until {@link #closeBLConnection()}.
     */
    public Flowable<Lock> openBLConnection(Object requester) {
        return Flowable.create(emitter -> {
            BrabeFenBluetoothManager.GetConnectionCallback callback = (connection, error) -> {
                bluetoothConnection = connection;
                bluetoothConnectionError = error;
                emitter.onNext(this);
            };
            bluetoothCallback = callback;
            BrabeFenBluetoothManager.getInstance().getConnection(id,
                    new BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK), callback);
        }, BackpressureStrategy.LATEST);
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
            BrabeFenBluetoothManager.getInstance().releaseConnection(id, bluetoothCallback, delayMillis);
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
