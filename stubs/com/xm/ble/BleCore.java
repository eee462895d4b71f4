// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the radio core XMBleManager drives. A scan finds the module stand-ins in reach (XmModuleStandIn), a connect opens
// a GATT link to one (its services as Android's Bluetooth discovers them), and each chunk written goes to that
// module, whose answer comes back as notifications; a module not in reach fails to connect with a BleException.
// The settings XMBleManager passes are kept.
package com.xm.ble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleIndicateCallback;
import com.xm.ble.callback.BleReadCallback;
import com.xm.ble.callback.BleRssiCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;
import com.xm.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleCore {
    private static final BleCore INSTANCE = new BleCore();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    private BleScanRuleConfig scanRuleConfig;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private int reConnectCount;
    private int maxConnectCount = 7;

    /** The write unit (MTU) chunks are cut to. */
    public int l = 23;
    /** The serial number the module last reported. */
    public String m;

    public static BleCore i() {
        return INSTANCE;
    }

    public void a(Application application) {
        this.application = application;
    }

    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BleResponseListener> listeners = new HashMap<>();

    /** Starts a scan: each module in reach is seen under its serial number. */
    public void a(final BleScanCallback callback) {
        handler.post(() -> {
            callback.onScanStarted(true);
            List<BleDevice> found = new ArrayList<>();
            for (XmModuleStandIn module : XmModuleStandIn.all()) {
                BleDevice device = new BleDevice(module.device, module.name, null);
                found.add(device);
                callback.onScanning(device);
            }
            callback.onScanFinished(found);
        });
    }

    /** Whether the device has Bluetooth LE. */
    public boolean r() {
        return application != null && application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean q() {
        return false;
    }

    public void d() {
    }

    public void b() {
    }

    public void a(BleScanRuleConfig config) {
        this.scanRuleConfig = config;
    }

    public boolean a(String mac) {
        return false;
    }

    public boolean g(BleDevice device) {
        return false;
    }

    /** The connection state of the device: never connected here. */
    public int f(BleDevice device) {
        return BluetoothGatt.STATE_DISCONNECTED;
    }

    /** Connects to the module in reach at the device's address. */
    public BluetoothGatt a(final BleDevice device, final BleGattCallback callback) {
        if (XmModuleStandIn.at(device.getMac()) == null) return fail(device, callback);
        final BluetoothGatt gatt = device.getDevice().connectGatt(application, false, new BluetoothGattCallback() {
        });
        gatt.discoverServices();
        gatts.put(device.getMac(), gatt);
        handler.post(() -> {
            callback.onStartConnect();
            callback.onConnectSuccess(device, gatt, 0);
        });
        return gatt;
    }

    public BluetoothGatt a(String mac, BleGattCallback callback) {
        return fail(null, callback);
    }

    private BluetoothGatt fail(final BleDevice device, final BleGattCallback callback) {
        handler.post(() -> {
            callback.onStartConnect();
            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "No module can be reached"));
        });
        return null;
    }

    public void b(BleDevice device) {
    }

    public void c() {
    }

    public void a() {
        handler.removeCallbacksAndMessages(null);
    }

    public BluetoothGatt d(BleDevice device) {
        return gatts.get(device.getMac());
    }

    public List<BluetoothGattService> e(BleDevice device) {
        return Collections.emptyList();
    }

    public BleBluetooth c(BleDevice device) {
        return null;
    }

    public List<BleDevice> e() {
        return Collections.emptyList();
    }

    public boolean a(BleDevice device, int connectionPriority) {
        return false;
    }

    public void a(boolean enable) {
        BleLog.isPrint = enable;
    }

    public void d(int splitWriteNum) {
        this.splitWriteNum = splitWriteNum;
    }

    public void a(long connectOverTime) {
        this.connectOverTime = connectOverTime;
    }

    public void b(int operateTimeout) {
        this.operateTimeout = operateTimeout;
    }

    public void c(int reConnectCount) {
        this.reConnectCount = reConnectCount;
    }

    public void a(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
    }

    public BleDevice a(ScanResult scanResult) {
        return new BleDevice(scanResult.getDevice(),
                scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes());
    }

    public BleDevice a(BluetoothDevice device) {
        return new BleDevice(device, null);
    }

    public boolean a(BleDevice device, String serviceUuid, String indicateUuid) {
        return false;
    }

    public void a(BleDevice device, String serviceUuid, String indicateUuid, BleIndicateCallback callback) {
    }

    /** Starts notifications of a characteristic of a connected module. */
    public boolean a(BleDevice device, String serviceUuid, String notifyUuid, BleResponseListener listener) {
        if (!gatts.containsKey(device.getMac())) {
            listener.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "Not connected"));
            return false;
        }
        listeners.put(device.getMac(), listener);
        handler.post(listener::onReady);
        return true;
    }

    public boolean b(BleDevice device, String serviceUuid, String notifyUuid) {
        return false;
    }

    public void a(BleDevice device, String serviceUuid, String readUuid, BleReadCallback callback) {
    }

    public void a(BleDevice device, BleRssiCallback callback) {
    }

    /** Writes one chunk to a connected module; its answer comes as notifications. */
    public void a(BleDevice device, String serviceUuid, String writeUuid, byte[] chunk, ChunkWriteListener listener) {
        XmModuleStandIn module = XmModuleStandIn.at(device.getMac());
        if (module == null || !gatts.containsKey(device.getMac())) {
            listener.onChunkFailure(new BleException(BleException.ERROR_CODE_OTHER, "Not connected"));
            return;
        }
        final List<byte[]> answer;
        try {
            answer = module.receive(chunk);
        } catch (Exception e) {
            listener.onChunkFailure(new BleException(BleException.ERROR_CODE_OTHER, String.valueOf(e)));
            return;
        }
        handler.post(() -> {
            listener.onChunkSuccess(1, 1, chunk);
            BleResponseListener notify = listeners.get(device.getMac());
            if (notify != null) for (byte[] frame : answer) notify.onCharacteristicChanged(frame);
        });
    }

    public void a(BleDevice device) {
    }
}
