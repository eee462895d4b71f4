/*
 * Runs one Bluetooth LE session with a device as a single shared instance. After a connect,
 * startService picks a GATT service and a write/read characteristic pair by UUID prefix for a
 * numeric service type. notify then subscribes to the read characteristic, and commands go out as
 * JSON {"cmd", "payload"} in chunked write tasks, with at most one task per service. Incoming
 * notifications are rebuilt from packets with a 5-byte header, optionally passed through
 * aesCipher, parsed into BleData and handed to the registered callback. A cmd 6 exchange builds
 * the AES key, and a 5-second timer reports if no reply comes; because currentDevice, the
 * characteristics, aesCipher and notifyCallback are shared, the expected order is connect,
 * startService, notify, then commands.
 */
package com.xm.ble;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.xm.ble.bean.AssaConfigWifiBean;
import com.xm.ble.bean.BleData;
import com.xm.ble.bean.ConfigWifiBean;
import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleIndicateCallback;
import com.xm.ble.callback.BleReadCallback;
import com.xm.ble.callback.BleRssiCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.callback.XMBleNotifyCallback;
import com.xm.ble.callback.XMBlePackageNotifyCallback;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;
import com.xm.ble.utils.BleLog;
import com.xm.ble.utils.HexUtil;
import com.xm.xm_log_lib.LogFileManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XMBleManager {

    /**
     * Four random characters made on each connect(BleDevice, ...); sendProbeAES sends them as
     * "random" and they open the AES key built in handleNotifyData.
     */
    private String code;
    /**
     * GATT service found by startServiceConnect; it is reset to null before each search, so a
     * failed search never keeps the previous device's service.
     */
    private BluetoothGattService service;
    /**
     * Set by startServiceConnect and cleared by stopService; every command helper, notify and
     * stopNotify do nothing useful while it is null.
     */
    private BleDevice currentDevice;
    /**
     * Chosen by findCharacteristics; its write type is set from writeResponse before each command
     * or custom buffer, and its service UUID is the key in pendingWrites.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristic whose notifications feed bleCallback; stopNotify needs it together with
     * currentDevice.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * When non-null, outgoing payloads pass through aesCipher.c before chunking, and each
     * completed incoming message passes through aesCipher.b before delivery.
     */
    private AesCipher aesCipher;
    private BleCore bleCore;

    private Gson gson;

    /**
     * Receiver of incoming data; while null, bleCallback drops every notification and onReady
     * skips the cmd 6 probe.
     */
    private XMBleNotifyCallback notifyCallback;

    /**
     * Becomes true when the probe times out or when setAES is called with a nonzero isEntry; every
     * change also fires onNotifySuccess if a callback is set.
     */
    private boolean scanEach;

    private static XMBleManager instance;

    /**
     * Fixed middle part of the AES key, placed between the connect code and the device name.
     */
    private static String aesSalt = "examplecorp";


    /**
     * Main-looper handler that runs the 200 ms delayed service search and subscription, and the
     * probe timeout.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Recorded on each writeData call: true from writeCustomBuffer, false from writeCommand.
     */
    private boolean writeFlag;

    /**
     * true selects WRITE_TYPE_DEFAULT (write with response), false selects WRITE_TYPE_NO_RESPONSE,
     * applied before each JSON command or custom buffer write.
     */
    private boolean writeResponse = false;

    public void setWriteResponseState(boolean state){
        writeResponse = state;
    }

    /**
     * Each pair is write prefix then read prefix, matched with contains() against characteristic
     * UUID strings; for uuids360 and uuids22 the third entry is the service UUID prefix that
     * startServiceConnect looks for.
     */
    private final String[] configUuids = new String[]{"0000feca", "0000fec9"};
    private final String[] wifiUuids = new String[]{"0000fec7", "0000fec8"};
    private final String[] uuidsType4 = new String[]{"00002b11", "00002b10"};
    private final String[] uuidsType3 = new String[]{"0000fea8", "0000fea7"};
    private final String[] defaultUuids = new String[]{"0000feca", "0000fec8"};
    private final String[] uuids360 = new String[]{"36000002", "36000003","36000001"};

    private final String[] uuids21 = new String[]{"00002b10", "00002b11"};
    /**
     * Write and read prefixes are the same here, so one characteristic serves both roles.
     */
    private final String[] uuids22 = new String[]{"0000fff6", "0000fff6","0000fff0"};


    /**
     * Created lazily; the synchronized method makes concurrent first calls share one instance.
     */
    public static synchronized XMBleManager getInstance() {

        if (instance == null) {
            instance = new XMBleManager();
        }
        return instance;
    }

    private XMBleManager() {
    }

    /**
     * Must run before most other methods, because they call bleCore without a null check.
     */
    public void init(Application application) {

        bleCore = BleCore.i();
        bleCore.a(application);
        log("init");
    }

    public void scan(BleScanCallback callback) {
        bleCore.a(callback);
        log("start scan ");
    }

    public void cancelScan() {
        BleScanner.a().b();
    }

    /**
     * When true, WriteTask puts a 5-byte header on each chunk; when false, chunks carry only
     * payload bytes.
     */
    boolean packMode = true;

    public boolean isAes() {
        return aesCipher != null;
    }

    public void setPack(boolean isPack) {
        this.packMode = isPack;
    }


    /**
     * A null key turns encryption off. The call always cancels a pending probe timeout, so the cmd
     * 6 reply, which calls setAES(key, 1), stops the timer and also sets scanEach to true.
     */
    public void setAES(String aesKey, int isEntry) {

        if (aesKey == null) {
            aesCipher = null;
        } else {
            aesCipher = new AesCipher(aesKey);
        }

        log("setAES:" + isEntry);
        mainHandler.removeCallbacks(probeTimeoutTask);
        if (isEntry != 0) {
            setScanEach(true);
        }
    }

    /**
     * When true, onCharacteristicChanged hands raw notification bytes to the callback and skips
     * header parsing, decryption and JSON handling.
     */
    private boolean productionTest;

    public void setProductionTest(boolean productionTest) {

        this.productionTest = productionTest;
    }

    public boolean isSupportBle() {
        return bleCore.r();
    }

    public boolean isBlueEnable() {
        return bleCore.q();
    }

    public void enableBluetooth() {
        bleCore.d();
    }

    public void disableBluetooth() {
        bleCore.b();
    }

    public void initScanRule(BleScanRuleConfig scanRuleConfig) {

        bleCore.a(scanRuleConfig);
    }

    public boolean isConnected(String mac) {
        return bleCore.a(mac);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleCore.g(bleDevice);
    }

    public int getConnectState(BleDevice bleDevice) {
        return bleCore.f(bleDevice);
    }

    /**
     * Makes a fresh code and clears aesCipher before connecting, so the new session starts
     * unencrypted; isEntry 0 leaves scanEach unchanged.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {

        code = generateRandomCode();
        getInstance().setAES(null, 0);
        log("start connect:" + getSDKVersion());
        return bleCore.a(bleDevice, callback);
    }

    /**
     * Unlike the BleDevice overload, this keeps the current code and aesCipher.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {


        log("connect:" + mac);
        return bleCore.a(mac, callback);
    }

    public void disconnect(final BleDevice bleDevice) {

        if (bleCore != null) {
            bleCore.b(bleDevice);
        }
        log("disconnect:" );
    }

    /**
     * Stops notifications and pending writes before bleCore.c, because stopService needs
     * currentDevice, which it clears; any exception is swallowed.
     */
    @Deprecated
    public void disconnectAllDevice() {

        log("disconnectAllDevice:" );
        try {
            stopService();

           if(bleCore!=null){
               bleCore.c();
           }
        }catch (Exception e){}
    }

    /**
     * notifyCallback is cleared first, so setScanEach(false) fires no onNotifySuccess during
     * teardown.
     */
    public void release() {

        log("release:");
        try {
            notifyCallback = null;
            setScanEach(false);
            disconnectAllDevice();
            if (bleCore != null)
                bleCore.a();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {

        return bleCore.d(bleDevice);
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        return bleCore.e(bleDevice);
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleCore.c(bleDevice);
    }

    public List<BleDevice> getAllConnectedDevice() {
        return bleCore.e();
    }

    public BleDevice getCurrentDevice() {
        return currentDevice;
    }


    public boolean requestConnectionPriority(BleDevice bleDevice, int connectionPriority) {

        return bleCore.a(bleDevice, connectionPriority);
    }


    public XMBleManager enableLog(boolean enable) {
        bleCore.a(enable);
        return this;
    }


    public XMBleManager setSplitWriteNum(int splitWriteNum) {
        bleCore.d(splitWriteNum);
        return this;
    }

    public XMBleManager setConnectOverTime(long connectOverTime) {
        bleCore.a(connectOverTime);
        return this;
    }

    public XMBleManager setOperateTimeout(int operateTimeout) {
        bleCore.b(operateTimeout);
        return this;
    }

    public XMBleManager setReConnectCount(int reConnectCount) {
        bleCore.c(reConnectCount);
        return this;
    }


    public XMBleManager setMaxConnectCount(int maxConnectCount) {
        bleCore.a(maxConnectCount);
        return this;
    }


    /**
     * Forwards the four connection events to delegate when one is set and ignores them otherwise.
     */
    public class CallbackDelegate extends BleGattCallback {

        BleGattCallback delegate;

        private CallbackDelegate() {
        }

        @Override
        public void onStartConnect() {
            if (delegate != null) {
                delegate.onStartConnect();
            }
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            if (delegate != null) {
                delegate.onConnectFail(bleDevice, exception);
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
            if (delegate != null) {
                delegate.onConnectSuccess(bleDevice, bluetoothGatt, status);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
            if (delegate != null) {
                delegate.onDisConnected(isActiveDisConnected, bleDevice, bluetoothGatt, status);
            }
        }
    }

    private CallbackDelegate delegateCallback = new CallbackDelegate();


    public BleDevice convertBleDevice(ScanResult scanResult) {

        return bleCore.a(scanResult);
    }


    public BleDevice convertBleDevice(BluetoothDevice bluetoothDevice) {

        return bleCore.a(bluetoothDevice);
    }

    /**
     * Writes bleCore.l directly; WriteTask.run subtracts 8 from that value to get the payload size
     * of each chunk.
     */
    @Deprecated
    public void updateMtu(int splitWriteNum) {

        bleCore.l = splitWriteNum;
    }

    /**
     * A null device is ignored. After stopService clears the old device and writes, the service
     * search runs 200 ms later on the main handler, and its boolean result is not returned.
     */
    public void startService(final BleDevice bleDevice, final int serviceType) {

        if(bleDevice == null) return;
        log("startService");
        stopService();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                startServiceConnect(bleDevice, serviceType);
            }
        },200);
    }

    /**
     * currentDevice is nulled last, because stopNotify needs it and readCharacteristic to find the
     * subscription to cancel.
     */
    public void stopService() {

        log("stopService:"+ (this.delegateCallback == null ? "" : bleCore.m));
        stopNotify();
        cancelWriter();
        currentDevice = null;
    }


    public boolean stopIndicate(BleDevice bleDevice, String uuid_service, String uuid_Indicate) {

        return bleCore.a(bleDevice, uuid_service, uuid_Indicate);
    }


    public void indicate(BleDevice bleDevice, String uuid_service, String uuid_indicate, BleIndicateCallback callback) {

        bleCore.a(bleDevice, uuid_service, uuid_indicate, callback);
    }


    /**
     * The callback is stored at once, but the subscription happens 200 ms later. If by then the
     * device or read characteristic is missing, it reports onNotifyFailure with code 0; if the
     * callback was cleared in the meantime, nothing happens.
     */
    public void notify(final XMBleNotifyCallback callback) {

        log("notify1 callback=null:"+(callback == null));

        this.notifyCallback = callback;

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                log( " bluetoothGattServiceNotify == null "+(readCharacteristic == null));
                if (currentDevice != null && readCharacteristic != null) {

                    if (notifyCallback == null) {
                        return;
                    }
                    log("notify2 ");
                    boolean isNotify = bleCore.a(currentDevice, readCharacteristic.getService().getUuid().toString()
                            , readCharacteristic.getUuid().toString(), bleCallback);
                    log("notify note 3 isNotify:"+isNotify);

                } else {
                    if (notifyCallback != null) {
                        notifyCallback.onNotifyFailure(new BleException(0, "bleDevice==null"));
                    }
                }
            }
        }, 200);


    }

    /**
     * Does nothing unless both currentDevice and readCharacteristic are set.
     */
    public void stopNotify() {
        log("stopNotify");
        if (currentDevice != null && readCharacteristic != null) {

            XMBleManager.getInstance().stopNotify(currentDevice, readCharacteristic.getService().getUuid().toString(),
                    readCharacteristic.getUuid().toString()
            );
        }
    }


    public boolean stopNotify(final BleDevice bleDevice, final String service_uuid, final String characteristic_uuid) {
        log("stopNotify:" + bleDevice.getName());
        return bleCore.b(bleDevice, service_uuid, characteristic_uuid);

    }


    public void read(BleDevice bleDevice, String serviceUuid, String charaterUuid, BleReadCallback readCallback) {

        bleCore.a(bleDevice, serviceUuid, charaterUuid, readCallback);

    }


    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {

        bleCore.a(bleDevice, callback);
    }

    /**
     * Maps a service UUID string to its active WriteTask, so at most one write runs per service.
     * An entry leaves on the last chunk's success, on a chunk failure or in cancelWriter.
     */
    Map pendingWrites = new HashMap();
    private boolean test = false;

    public void setTest(boolean test) {

        this.test = test;
    }


    /**
     * 登记写任务；同一 key 已有任务时回调失败并返回 false。
     *
     * @param key       服务 UUID
     * @param task      任务
     * @param overTimer 写回调
     * @return 是否登记成功
     */
    private boolean registerPendingWrite(String key, WriteTask task, XMWriteCallback overTimer) {

        // Null arguments return false without any callback. A busy key reports code 102 through
        // onWriteFailure synchronously before returning false.
        if (key == null || task == null || overTimer == null) return false;

        if (pendingWrites.containsKey(key)) {
            overTimer.onWriteFailure(new BleException(102, "uuid is busy") {
            });
            return false;
        }
        pendingWrites.put(key, task);
        return true;
    }

    public void cancelWriter() {

        try {
            if (pendingWrites.isEmpty()) return;//会出线程安全
            // Each task is marked cancelled so writeChunk stops at its next step, passed to
            // TaskQueue.b, and then the whole map is cleared.
            Iterator iter = pendingWrites.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                WriteTask task = (WriteTask) entry.getValue();
                task.setCancelled(true);
                TaskQueue.b((Runnable) entry.getValue());
            }

            pendingWrites.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入底层入口
     *
     * @return
     */
    public int writeData(boolean flag, BleDevice bleDevice, String serviceUuid, String writeUUid, byte[] sourceData, XMWriteCallback callback) {

        // Returns 1 when the task is queued and -1 when the service already has a write. A null
        // callback also gives -1, because registration rejects it. Encryption applies to the whole
        // payload before chunking, so chunk counts follow the encrypted length.
        writeFlag = flag;
        byte[] data = sourceData;
        if (aesCipher != null) {
            log("加密数据 len:" + data.length + " w:" + writeUUid);
            data = aesCipher.c(data);
        } else {
            log("不加密数据 len:" + data.length + " w:" + writeUUid);
        }


        WriteTask task = new WriteTask(bleDevice, serviceUuid, writeUUid, callback, data, 2);

        if (registerPendingWrite(serviceUuid, task, callback)) {
            TaskQueue.a(task);
            return 1;
        } else {
            if (callback != null) {
                log("消息发送频繁");
            }
        }
        return -1;
    }

    /**
     * Also passes the task to TaskQueue.b before dropping the entry, so a finished or failed
     * service slot is free for the next write.
     */
    private void removePendingWrite(String key) {

        if (pendingWrites.containsKey(key)) {
            TaskQueue.b((Runnable) pendingWrites.get(key));
            pendingWrites.remove(key);
        }
    }


    private String cmdKey = "cmd";

    /**
     * Returns 0 without any callback when no device or write characteristic is set. Example:
     * getVersion sends {"cmd":0}, and setDeviceLanguage("en") sends
     * {"cmd":9,"payload":{"language":"en"}}. The callback is wrapped with its cmd, and
     * ProtocolRecorder is called even when nothing was sent.
     */
    private int writeCommand(JSONObject request, int bleCmd, BleDevice bleDevice, BluetoothGattCharacteristic writeCharacteristic
            , XMWriteCallback callback) {

        String jsonString = null;
        int flag = 0;
        if (bleDevice != null && writeCharacteristic != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(cmdKey, bleCmd);
                if (request != null)
                    jsonObject.put("payload", request);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            log("write cmd:" + bleCmd);
            // JSON commands and custom buffers share the same service key, so one blocks the other
            // until it finishes.
            writeCharacteristic.setWriteType( writeResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            jsonString = jsonObject.toString();
            flag = writeData(false, bleDevice, writeCharacteristic.getService().getUuid().toString(),
                    writeCharacteristic.getUuid().toString(), jsonString.getBytes(),
                    new WriteCallbackWrapper(bleCmd, callback));
        }
        ProtocolRecorder.a().a(bleCmd, null);
        return flag;
    }

    public int sendTestData(JSONObject jsonObject, int cmd, XMWriteCallback callback) {

        return writeCommand(jsonObject, cmd, getCurrentDevice(), writeCharacteristic, callback);
    }


    /**
     * Sends cmd 6 with {"random": code}. When a device is set, it first clears bleCore.m and
     * records the model name, the scan-record MAC and the SDK version.
     */
    public int sendProbeAES(XMWriteCallback callback) {

        JSONObject request = new JSONObject();
        String code = this.code;
        try {
            request.put("random", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (currentDevice != null) {
            if(bleCore!=null) bleCore.m = null;
            String sn = currentDevice.getMac();
            String mac = getWiFiMac(currentDevice);
            String model = currentDevice.getName();

            ProtocolRecorder.a().a(model, mac, getSDKVersion());
        }

        return writeCommand(request, 6, getCurrentDevice(), writeCharacteristic, callback);

    }

    // 日志文件写入状态：-1 未检测，1 可用，0 不可用
    int logFileReady = -1;

    /**
     * Prints to logcat only when BleLog.isPrint is set. The first call enables file logging, and
     * any exception from the file logger turns it off for the rest of the singleton's life.
     */
    public void log(String msg) {


        if (BleLog.isPrint)
            Log.e("XM-Ble", msg);

        if (logFileReady == -1) {
            logFileReady = 1;
        }
        try {

            if (logFileReady == 1)
                LogFileManager.get().putBleLog(msg);
        } catch (Exception e) {
            logFileReady = 0;
            e.printStackTrace();
        }

    }

    /**
     * Posted 5 s after the probe, or at once in test mode. It gives only package callbacks a
     * BleData with code -1 and cmd 6, then sets scanEach to true unless it is already true.
     */
    private Runnable probeTimeoutTask = new Runnable() {
        @Override
        public void run() {

            if (!test) {

                log("探索加密5秒 已超时");
            }
            if (notifyCallback != null) {

                if (notifyCallback instanceof XMBlePackageNotifyCallback) {
                    XMBlePackageNotifyCallback callback = (XMBlePackageNotifyCallback) notifyCallback;
                    BleData bleData = new BleData();
                    bleData.setCode(-1);
                    bleData.setCmd(6);
                    callback.onBleSignalReception(bleData);
                }
            }
            if (scanEach) return;
            setScanEach(true);
        }
    };


    /**
     * 用于蓝牙状态探测过程
     */
    public void setScanEach(boolean scanEach) {
        // Every call, including setting false, fires onNotifySuccess when a callback is
        // registered.
        this.scanEach = scanEach;
        log("mXMBleNotifyCallback==null?:"+(notifyCallback == null));
        if (notifyCallback != null) {
            notifyCallback.onNotifySuccess();
        }
    }

    public void clearCharacterCallback(BleDevice bleDevice) {

        bleCore.a(bleDevice);
    }

    /**
     * Fixed string, logged on connect and recorded with the probe.
     */
    public String getSDKVersion() {

        return "ble_v1.3.1-20240926";
    }


    /**
     * Listener passed to the notify subscription; it owns the reassembly buffer shared by all
     * incoming packets.
     */
    private BleResponseListener bleCallback = new BleResponseListener() {

        // A packet shorter than 5 bytes, or shorter than its declared length, throws in arraycopy
        // and is dropped by the catch.
        @Override
        public void onCharacteristicChanged(final byte[] data) {

            log("onCharacteristicChanged:" + HexUtil.encodeHexStr(data));

            if (notifyCallback == null) return;

            if (data == null) {
                return;
            }
            try {
                if (productionTest) {
                    notifyCallback.onBleSignalReception(data);
                    return;
                }

                    // 包头 5 字节：[2] 总包数，[3] 当前包序号，[4] 数据长度
                    byte[] recentPack = new byte[5];
                    System.arraycopy(data, 0, recentPack, 0, 5);
                    log(" total:" + recentPack[2] + " cur:" + recentPack[3] + " size:" + data.length + " len" + (recentPack[4] & 0xff));
                    // The mask reads the length byte as 0 to 255 instead of a signed value.
                    int dataLen = (recentPack[4] & 0xff);
                    byte[] packetData = new byte[dataLen];
                    System.arraycopy(data, 5, packetData, 0, dataLen);

                    // Packet number 1 starts a new message, so any unfinished earlier message is
                    // discarded.
                    if (recentPack[3] == 1) {
                        buffer.reset();
                    }
                    buffer.append(packetData);

                    // Example: three packets with lengths 15, 15 and 4 reach total == index on the
                    // third, and 34 bytes are assembled and delivered.
                    if (recentPack[2] == recentPack[3]) {
                        int count = buffer.count();
                        byte[] message = buffer.assemble(count, true);
                        if (aesCipher != null) {
                            log("解密前:" + HexUtil.encodeHexStr(message));
                            message = aesCipher.b(message);
                            log("解密后:" + HexUtil.encodeHexStr(message));
                        }
                        // The callback first gets the decrypted bytes, then handleNotifyData
                        // parses the same bytes and may deliver a BleData as well.
                        notifyCallback.onBleSignalReception(message);
                        handleNotifyData(notifyCallback, message);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Outside test mode, it sends the cmd 6 probe and arms the 5-second timeout. In test mode,
        // it runs the timeout at once without probing.
        @Override
        public void onReady() {

            if (notifyCallback == null) return;
            if (!test) {
                sendProbeAES(new XMWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException e) {
                        log("探索加密 error：" + e.getDescription());
                    }

                    @Override
                    public void onWriteSuccess(int cruPage, int totalPage) {

                        log("探索加密：cruPage：" + cruPage + " totalPage：" + totalPage);
                    }
                });
                mainHandler.postDelayed(probeTimeoutTask, 5 * 1000);
            } else { //测试同步

                mainHandler.post(probeTimeoutTask);
            }
        }

        // Resets the buffer so a later message does not join a half-received one.
        @Override
        public void onNotifyFailure(BleException exception) {

            if (notifyCallback == null) return;
            notifyCallback.onNotifyFailure(exception);
            buffer.reset();
        }


        ChunkBuffer buffer = new ChunkBuffer();
    };


    /**
     * Gson parses the bytes as JSON into BleData, and gson is created on first use. Any exception,
     * such as bad JSON, a null payload or a null device, makes a cmd -99 "Data parsing error" for
     * package callbacks.
     */
    private void handleNotifyData(XMBleNotifyCallback callback, byte[] data) {

        try {
            String json;
            BleData bleData;
            if (gson == null) {
                gson = new Gson();
            }
            json = new String(data);

            getInstance().log("收到消息：" + json);
            bleData = gson.fromJson(json, BleData.class);
            bleData.setMsg(json);
            if (ProtocolRecorder.a().b() ) {
                if (bleData.getCmd() == 1000 ) {

                } else if(bleData.getCmd() == 1003 || bleData.getCmd()==1002){
                    // For cmd 1003 or 1002, the payload's sn is stored in bleCore.m, which
                    // stopService logs and sendProbeAES clears.
                    if(bleCore!=null) bleCore.m = bleData.getPayload().getSn();
                }
                ProtocolRecorder.a().a(bleData.getCmd(), bleData.getMsg(), "succeed");
            }
            // A cmd 6 reply is used up here and never forwarded to the callback.
            if (bleData.getCmd() == 6) {

                //aes协议
                String entrySalt = getInstance().getCode();
                BleDevice device = getInstance().getCurrentDevice();
                String randomStr = bleData.getPayload().getRandom();

                // Example: code "aB3x", device name "D1" and random "r9" give "aB3x" + aesSalt +
                // "D1" + "r9".
                String aesKey = entrySalt + aesSalt + device.getName() + randomStr;
                getInstance().setAES(aesKey, 1);
                return;

            }
            // Only XMBlePackageNotifyCallback receives the parsed BleData; a plain
            // XMBleNotifyCallback gets only the raw bytes.
            if (callback instanceof XMBlePackageNotifyCallback) {
                XMBlePackageNotifyCallback notifyCallback = (XMBlePackageNotifyCallback) callback;
                notifyCallback.onBleSignalReception(bleData);
            }
        } catch (Exception e) {

            try {
                e.printStackTrace();
                BleData bleData = new BleData();
                bleData.setCmd(-99);
                bleData.setMsg("Data parsing error");
                if (callback instanceof XMBlePackageNotifyCallback) {
                    XMBlePackageNotifyCallback notifyCallback = (XMBlePackageNotifyCallback) callback;
                    notifyCallback.onBleSignalReception(bleData);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    public String getCode() {
        return code;
    }

    /**
     * Returns "" for a null device and for a null scan record. It starts at index bs[0]+2 and
     * reads bs[mac_start-1] bytes; for example, bs[0]=2 and bs[3]=7 read indexes 4 to 10. Each
     * byte becomes lowercase hex without zero padding (0x0a becomes "a"), bytes joined by ':', and
     * 0xff bytes skipped.
     */
    public String getWiFiMac(BleDevice device) {
        if(device == null) return "";
        StringBuffer sb = new StringBuffer();
        byte[] bs = device.getScanRecord();
        if (bs != null) {
            int mac_start = bs[0] + 2;
            int mac_end = mac_start + bs[mac_start - 1];
            for (int i = mac_start; i < mac_end; i++) {
                if (bs[i] == (byte) 0xff) continue;
                String str = sb.length() == 0 ? Integer.toHexString(bs[i] & 0xff)
                        : ":" + Integer.toHexString(bs[i] & 0xff);
                sb.append(str);
            }
        }
        return sb.toString();
    }


    /**
     * cmd 2 with no payload; the return value follows writeCommand (1 queued, -1 busy, 0 no
     * session).
     */
    public int closeWifi(XMWriteCallback callback) {

        return writeCommand(null, 2, currentDevice, writeCharacteristic, callback);
    }

    /**
     * cmd 0 with no payload.
     */
    public int getVersion(XMWriteCallback callback) {

        return writeCommand(null, 0, currentDevice, writeCharacteristic, callback);
    }

    /**
     * cmd 5 with no payload.
     */
    public int getWifiState(XMWriteCallback callback) {

        return writeCommand(null, 5, currentDevice, writeCharacteristic, callback);
    }

    /**
     * cmd 3 with no payload.
     */
    public int scanWifiList(XMWriteCallback callback) {

        return writeCommand(null, 3, currentDevice, writeCharacteristic, callback);
    }

    /**
     * cmd 7 with no payload.
     */
    public int sendEndBinding(XMWriteCallback callback){

        return writeCommand(null, 7, currentDevice, writeCharacteristic, callback);
    }

    /**
     * cmd 8 with no payload.
     */
    public int sendRestInputWiFi(XMWriteCallback callback) {

        return writeCommand(null, 8, currentDevice, writeCharacteristic, callback);
    }

    public int setDeviceLanguage(String languageType, XMWriteCallback callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language", languageType);
        }catch (Exception e){
            e.printStackTrace();
        }
        return writeCommand(jsonObject, 9, currentDevice, writeCharacteristic, callback);
    }


    /**
     * 配置WiFi-二级接口
     *
     * @param request
     */
    public int configWiFi(ConfigWifiBean request, XMWriteCallback callback) {

        // ssid and pwd are always sent; ip, token, address and host only when non-empty, and code
        // only when nonzero. Attached entries are added last, so JSONObject.put lets them replace
        // any earlier key. Sent as cmd 1.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("ssid", request.getSsid());
            jsonObject.put("pwd", request.getPwd());
            if (!TextUtils.isEmpty(request.getIp()))
                jsonObject.put("ip", request.getIp());
            if (!TextUtils.isEmpty(request.getToken()))
                jsonObject.put("token", request.getToken());
            if (request.getCode() != 0)
                jsonObject.put("code", request.getCode());
            if (!TextUtils.isEmpty(request.getAddress()))
                jsonObject.put("address", request.getAddress());
            if (!TextUtils.isEmpty(request.getHost()))
                jsonObject.put("host", request.getHost());

            if (request.getAttached() != null) {
                for (Map.Entry<String, Object> entry : request.getAttached().entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return writeCommand(jsonObject, 1, currentDevice, writeCharacteristic, callback);
    }

    /**
     * Same as the ConfigWifiBean version, but with ratchet and wifiCreds in place of ssid and pwd,
     * still as cmd 1.
     */
    public int configWiFi(AssaConfigWifiBean request, XMWriteCallback callback) {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("ratchet", request.getRatchet());
            jsonObject.put("wifiCreds", request.getWifiCreds());
            if (!TextUtils.isEmpty(request.getIp()))
                jsonObject.put("ip", request.getIp());
            if (!TextUtils.isEmpty(request.getToken()))
                jsonObject.put("token", request.getToken());
            if (request.getCode() != 0)
                jsonObject.put("code", request.getCode());
            if (!TextUtils.isEmpty(request.getAddress()))
                jsonObject.put("address", request.getAddress());
            if (!TextUtils.isEmpty(request.getHost()))
                jsonObject.put("host", request.getHost());

            if (request.getAttached() != null) {
                for (Map.Entry<String, Object> entry : request.getAttached().entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return writeCommand(jsonObject, 1, currentDevice, writeCharacteristic, callback);
    }


    /**
     * 配置WiFi-三级接口
     *
     * @param toke
     * @param deviceIp
     * @param ssid
     * @param pwd
     */
    public int configWiFi(String toke, String deviceIp, String ssid, String pwd, int code, XMWriteCallback callback) {

        // Builds only ssid, pwd, ip, token and code, with no address, host or attached entries;
        // sent as cmd 1.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("ssid", ssid);
            jsonObject.put("pwd", pwd);
            if (!TextUtils.isEmpty(deviceIp))
                jsonObject.put("ip", deviceIp);
            if (!TextUtils.isEmpty(toke))
                jsonObject.put("token", toke);
            if (code != 0)
                jsonObject.put("code", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return writeCommand(jsonObject, 1, currentDevice, writeCharacteristic, callback);

    }

    /**
     * 分包写入任务：按 MTU 拆分数据并逐包写入
     */
    public class WriteTask implements Runnable {

        /**
         * Index of the chunk waiting for its success callback; chunks go out one at a time, and
         * the next starts only after the previous reports success.
         */
        private int currentIndex;
        private int chunkCount;
        List chunks = new ArrayList();
        boolean cancelled;
        BleDevice device;
        String serviceUuid;
        String characteristicUuid;
        XMWriteCallback callback;
        byte[] data;
        public WriteTask(BleDevice device, String serviceUuid, String characteristicUuid, XMWriteCallback callback, byte[] data, int maxRetry) {
            this.device = device;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.callback = callback;
            this.data = data;

        }


        /**
         * Example: bleCore.l = 23 gives 15 bytes per chunk, so 34 bytes make 3 chunks of 15, 15
         * and 4. In pack mode each chunk gets a header with 'a'/'b'/'c', the frame byte 1, total
         * 3, number 1 to 3 and its length. The count, number and length are cast to a byte, so
         * values above 255 are truncated.
         */
        @Override
        public void run() {

            int mtu = bleCore.l - 8;
            int datalen = data.length;
            chunkCount = data.length / mtu;
            if (data.length % mtu != 0) {
                chunkCount = chunkCount + 1;
            }

            int index = 0;
            while (index < chunkCount) {
                int byteCount;
                if (index == chunkCount - 1) {

                    byteCount = datalen - index * mtu;
                } else {
                    byteCount = mtu;
                }
                byte[] chunks = new byte[packMode ? byteCount + 5 : byteCount];
                if (packMode) {
                    // The first header byte counts up from 'a' for each chunk of the same message.
                    chunks[0] = (byte) ('a' + index);
                    chunks[1] = buildHeader(1, false, false);
                    chunks[2] = (byte) chunkCount;
                    chunks[3] = (byte) (index + 1);
                    chunks[4] = (byte) byteCount;
                }
                System.arraycopy(data, index * mtu, chunks, packMode ? 5 : 0, byteCount);

                this.chunks.add(chunks);
                index++;
            }

            writeChunk(0);

        }


        /**
         * The frame starts at 3, or takes fill when fill is 1 or 2, adds 4 for isContain and 8 for
         * buffer; for example, (2, true, false) gives 6, and the call in run gives 1.
         */
        private byte buildHeader(int fill, boolean isContain, boolean buffer) {
            int frame = 3;
            if (fill == 1 || fill == 2) {
                frame = fill;
            }
            if (isContain) {
                frame = frame + 4;
            }
            if (buffer) {
                frame = frame + 8;
            }
            return (byte) frame;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Returns silently once the task is cancelled, so cancelWriter or an earlier failure stops
         * further chunks; it records the index for the listener.
         */
        private void writeChunk(int index) {

            if (cancelled) return;
            currentIndex = index;

            bleCore.a(device, serviceUuid, characteristicUuid, (byte[]) chunks.get(index), chunkListener);
            log("----->>>write:" + serviceUuid + " " + characteristicUuid + "--len:"+ ((byte[]) chunks.get(index)).length);
        }

        /**
         * A failure cancels the task, frees the service slot and reports the exception. On
         * success, it acts only when cupage equals totalPage, then writes the next chunk or frees
         * the slot. It reports progress after each chunk, for example (1,3), (2,3), (3,3), and the
         * slot is already free when the last report arrives.
         */
        public ChunkWriteListener chunkListener = new ChunkWriteListener() {
            @Override
            public void onChunkFailure(BleException exception) {

                log("onWriteFailure:"+exception.toString());
                setCancelled(true);
                removePendingWrite(serviceUuid);
                callback.onWriteFailure(exception);
            }

            @Override
            public void onChunkSuccess(int cupage, int totalPage, byte[] chunkData) {

                log("current:" + cupage + " total:" + totalPage);
                if (cupage == totalPage) {
                    int written = currentIndex + 1;
                    if (currentIndex < chunkCount - 1) {
                        writeChunk(currentIndex + 1);

                    } else {
                        removePendingWrite(serviceUuid);
                    }
                    callback.onWriteSuccess(written, chunkCount);
                }
            }

        };

    }


    /**
     * Returns -1 without a session. The raw bytes skip the JSON wrapper but are still encrypted
     * when aesCipher is set, and still chunked.
     */
    public int writeCustomBuffer(byte[] data, XMWriteCallback callback) {

        if (currentDevice == null || writeCharacteristic == null) {
            return -1;
        }
        writeCharacteristic.setWriteType( writeResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeData(true, currentDevice, writeCharacteristic.getService().getUuid().toString()
                , writeCharacteristic.getUuid().toString(), data, callback);
    }


    /**
     * currentDevice is set before the GATT check, so it stays set even when this returns false.
     * The first service matching the type's prefix wins: 360 and 22 use their own prefix, and
     * every other type uses "0000fee7" or "00001910". Types with no UUID pair of their own use
     * defaultUuids.
     */
    private boolean startServiceConnect(BleDevice bleDevice, int serviceType) {

        currentDevice = bleDevice;
        service = null;
        writeCharacteristic = null;
        readCharacteristic = null;
        log("startServiceConnect:" + String.format("name:%s", bleDevice.getName()));

        BluetoothGatt bluetoothGatt = getInstance().getBluetoothGatt(bleDevice);

        if (bluetoothGatt == null) {
            return false;
        }

        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        String serviceUindex;
        for (BluetoothGattService item : bluetoothGattServices) {
            serviceUindex = item.getUuid().toString();
            if (serviceType == 360) {
                if (serviceUindex.startsWith(uuids360[2])) {
                    service = item;
                    break;
                }
            }else if(serviceType == 22){
                if (serviceUindex.startsWith(uuids22[2])) {
                    service = item;
                    break;
                }
            }
            else if (serviceUindex.startsWith("0000fee7") || serviceUindex.startsWith("00001910")) {
                service = item;
                break;
            }

            // Only services checked before a match are logged, because a match breaks out of the
            // loop first.
            log( "uuid -->"+serviceUindex);
        }

        log("serviceType:"+serviceType+"  "+(service==null));

        if (serviceType == 1) {
            return setupCharacteristics(configUuids[0], configUuids[1]);
        } else if (serviceType == 2) {
            return setupCharacteristics(wifiUuids[0], wifiUuids[1]);
        } else if (serviceType == 4) {
            // Passing the type only changes the log line; matching works as in
            // setupCharacteristics.
            return findCharacteristics(uuidsType4[0], uuidsType4[1],serviceType);
        } else if (serviceType == 3) {
            return setupCharacteristics(uuidsType3[0], uuidsType3[1]);
        } else if (serviceType == 360) {
            return setupCharacteristics(uuids360[0], uuids360[1]);
        }else if (serviceType == 21) {
            return setupCharacteristics(uuids21[0], uuids21[1]);
        }else if (serviceType == 22) {
            return setupCharacteristics(uuids22[0], uuids22[1]);
        }

        return setupCharacteristics(defaultUuids[0], defaultUuids[1]);
    }

    private boolean setupCharacteristics(String uuidWrite, String uuidRead) {

        return findCharacteristics(uuidWrite, uuidRead, 0);
    }

    /**
     * Matching uses contains(), and later matches overwrite earlier ones, so the last matching
     * characteristic in the service's list wins. It returns true only when both a write and a read
     * characteristic were found.
     */
    private boolean findCharacteristics(String uuid_write, String uuid_read, int serviceType) {
        log("write:" + uuid_write + " read:" + uuid_read+" type:"+serviceType);
        if (service != null) {

            log( "service uuid :"+service.getUuid());
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            String characteristicStr;
            for (BluetoothGattCharacteristic item : characteristics) {

                characteristicStr = item.getUuid().toString();
                log("characteristic: " + characteristicStr +" pro:"+item.getProperties()+"  per:"+item.getPermissions());
                if (characteristicStr.contains(uuid_write)) {

                    writeCharacteristic = item;
                    log("--write:" + writeCharacteristic.getUuid());
                }

                if (characteristicStr.contains(uuid_read)) {

                    readCharacteristic = item;
                    log("--read:" + readCharacteristic.getUuid());
                }
            }
        } else {

            log(" --------  characteristic = null");
        }

        return (writeCharacteristic != null && readCharacteristic != null);
    }

    /**
     * 生成四位随机字符
     * <p>
     *
     * @return
     */

    private String generateRandomCode() {

        // nextInt(63) gives indexes 0 to 62, which covers the whole 63-character string, and
        // SecureRandom picks each of the four characters.
        SecureRandom random = new SecureRandom();
        String randomCode = "ABCDEFGHIJKLMNOBQRSTUVWXYZabcdefghijklmnobqrstuvwxyz01234567890";
        StringBuilder buffer = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            buffer.append(randomCode.charAt(random.nextInt(63)));
        }
        return buffer.toString();
    }

}
