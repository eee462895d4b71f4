/*
 * Runs Wi-Fi setup for a lock's external module over Bluetooth and exposes its progress as a
 * single UI state flow. The steps run in a fixed order: initXMConfigure opens the lock connection
 * and reads the module serial number, then the code fetches a Wi-Fi key, puts the lock into setup
 * mode, and scans for and connects to the module through the XMBleManager SDK. Once connected, the
 * module's notifications fill an SSID list that a 10-second timer publishes. configXmWifiSetup
 * then encrypts the chosen credentials with the fetched key and sends them. A matching data-stream
 * event or a delayed lock info refresh confirms the outcome, and both end in updateLockInfo; the
 * flags configuringWifi, bleConnected and cancelled are shared by SDK callbacks and coroutines to
 * choose which error, if any, to show.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import android.bluetooth.BluetoothGatt
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.remoteDevice.RemoteDeviceType
import com.brabefen.luna.model.xmWifiSetup.VendorinfosResponse
import com.brabefen.luna.model.xmWifiSetup.XmWifiSetupResponse
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.encrypt.remoteEncrypt.CipherType
import com.brabefen.luna.utils.encrypt.remoteEncrypt.RemoteDataEncrypter
import com.google.gson.JsonObject
import com.xm.ble.XMBleManager
import com.xm.ble.bean.AssaConfigWifiBean
import com.xm.ble.bean.BleData
import com.xm.ble.callback.BleGattCallback
import com.xm.ble.callback.BleScanCallback
import com.xm.ble.callback.XMBlePackageNotifyCallback
import com.xm.ble.callback.XMWriteCallback
import com.xm.ble.data.BleDevice
import com.xm.ble.exception.BleException
import com.xm.ble.scan.BleScanRuleConfig
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.util.Base64
import java.util.HashMap

/**
 * XmWifiSetupViewModelFactory supplies lockSerialNumber and lockId for each instance, and Hilt
 * injects the other dependencies. The injected dispatcher runs the lock connection and the
 * data-stream flow.
 */
@HiltViewModel(assistedFactory = XmWifiSetupViewModelFactory::class)
class XmWifiSetupViewModel @AssistedInject constructor(
    @Assisted("lockSerialNumber") private val lockSerialNumber: String,
    @Assisted("lockId") private val lockId: String,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val xmWifiSetupRepository: XmWifiSetupRepository,
    private val lockRepository: LockRepository,
    private val dataStream: RxDataStreamMediator
) : ViewModel() {

    /**
     * An immutable snapshot pushed through _uiState. Every setter copies it and changes only its
     * own fields, so a flag stays set until a later copy clears it. wifiKeyIsUsed and lockIsNull
     * are never reset by any method here. Every setter except setLockIsNull and updateRefreshing
     * clears isLoading.
     */
    data class WifiConfigureUiState(
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val wifiKeyIsUsed: Boolean = false,
        val xmWifiList: List<String> = emptyList(),
        val isXmBleError: Boolean = false,
        val lockIsNull: Boolean = false,
        val xmEmptyWifiList: Boolean = false,
        var configXmWifiErrorType: ConfigXmWifiErrorType? = null,
        val configureWifiSuccess: Boolean = false,
        val networkError: Boolean = false,
    ) {
        /** The module took the network: the success sheet shows. */
        val isSetupSucceed: Boolean get() = configureWifiSuccess

        /** No error: the list shows, with the sheet to enter a network by hand. */
        val isManualInputEnabled: Boolean get() = !isXmBleError && configXmWifiErrorType == null
    }

    companion object {
        /**
         * Named from the class's simple name, so log lines from this ViewModel and its SDK
         * callback objects appear under XmWifiSetupViewModel.
         */
        val logger: Logger = LoggerFactory.getLogger(XmWifiSetupViewModel::class.simpleName)
    }

    /**
     * Loaded from the database in init, then replaced by the connected instance in connectBle.
     * Because it is lateinit, any method that reads it before init has found the lock throws.
     */
    private lateinit var mLock: Lock

    /**
     * Read from the lock in xmPairingModeEntry and then compared with advertised BLE device names
     * in scanXMBle. The call order sets it before scanning starts.
     */
    private lateinit var xmWifiModuleSerialNumber: String

    /**
     * Holds the last Wi-Fi key response. Its key and ratchet encrypt the credentials, bindToken
     * goes to the module, and retryToken is sent back on the next fetchWifiKey call. It is null
     * until the first successful fetch; while it is null, configureWithVendors reports a server
     * error.
     */
    private var wifiSetupResponse: XmWifiSetupResponse? = null

    /**
     * SSIDs reported by the module, with no duplicates. The list is cleared when the module starts
     * a new scan round (cmd 3) and on cancel, and scheduleWifiListScan copies it into the UI
     * state.
     */
    private val scannedSsids = mutableListOf<String>()

    /**
     * Opened in connectBle and closed either when opening fails or in xmPairingModeEntry's finally
     * block. The lock link therefore lasts only until setup mode has been requested and the BLE
     * scan has started.
     */
    private val lockConnection = ManagedLockConnection()

    /**
     * How long to wait before checking lock info after configuration. fetchWifiKey replaces the 90
     * ms default with the time left until the key expires; for example, expiredAt 120000 ms after
     * now gives a 120 s wait. A value at or below zero makes delay return at once.
     */
    private var delayMillis = 90L

    // Set once the Wi-Fi credentials have been sent to the module
    private var configuringWifi = false

    // Whether the BLE connection to the module was established
    private var bleConnected = false

    // Set when the user cancels the configuration; suppresses the scan failure error
    private var cancelled = false

    // Delayed lock info refresh
    private var lockInfoJob: Job? = null

    // Publishes the scanned wifi list after a delay
    private var refreshWifiListJob: Job? = null

    /**
     * Changed only through update, so each callback or coroutine applies its copy atomically even
     * when several fire at the same time.
     */
    private val _uiState = MutableStateFlow(WifiConfigureUiState())

    /**
     * A read-only view of _uiState for the UI to collect.
     */
    val wifiConfigureUiState: StateFlow<WifiConfigureUiState> = _uiState.asStateFlow()

    /**
     * Shared by scanWifiList and encryptAndConfigWifi, so a failed write of either request shows
     * the BLE error. Replies from the module arrive through the notify callback instead.
     */
    private val xmWriteCallback = object : XMWriteCallback() {
        override fun onWriteFailure(exception: BleException?) {
            logger.error("Send data fail, bleException: $exception")
            // The pending list timer is cancelled after this because updateWifiList and
            // setEmptyWifiList both reset isXmBleError to false, which would hide the write
            // failure.
            setBleError()
            // cancel refresh wifi list job
            refreshWifiListJob?.cancel()
        }

        override fun onWriteSuccess(current: Int, total: Int) {
            logger.debug("Send data success")
        }
    }

    /**
     * The lock must be loaded before anything uses mLock. Data-stream observation starts only when
     * the lock exists; otherwise lockIsNull tells the UI and setup cannot proceed.
     */
    init {
        viewModelScope.launch {
            logger.debug("Start xunmei wifi setup workflow, lockId is $lockId, SerialNumber is $lockSerialNumber")
            val dbLock = lockRepository.coLockFromDB(lockId)
            if (dbLock != null) {
                mLock = dbLock
                observeConfigResult()
            } else {
                logger.error("Get lock error for xunmei wifi configure")
                setLockIsNull()
            }
        }
    }

    fun stopScan() {
        // scanXMBle calls this right after handing the matching module to connectXMBle, so no
        // later matches are reported.
        XMBleManager.getInstance().cancelScan()
    }

    fun cancelRefreshWifiList() {
        refreshWifiListJob?.cancel()
    }

    /**
     * Returns to a clean start. The flags are reset so late SDK callbacks take the quiet paths:
     * cancelled hides the scan-finished error, and bleConnected set to false makes a disconnect be
     * ignored. Only the next initXMConfigure clears cancelled again.
     */
    fun cancelWifiConfigure() {
        logger.debug("cancel Wifi configure")
        cancelRefreshWifiList()
        configuringWifi = false
        bleConnected = false
        cancelled = true
        _uiState.update {
            it.copy(
                isLoading = false,
                xmWifiList = emptyList(),
                isXmBleError = false,
                xmEmptyWifiList = false,
                configXmWifiErrorType = null,
                configureWifiSuccess = false,
                networkError = false,
            )
        }
        // Emptied so a stale list is not published by the next scheduleWifiListScan.
        scannedSsids.clear()
        // Dropping the notify callback before the scan is stopped and the manager is released
        // keeps module messages that arrive during shutdown from changing scannedSsids or the
        // state.
        XMBleManager.getInstance().notify(null)
        XMBleManager.getInstance().cancelScan()
        XMBleManager.getInstance().release()
    }

    /**
     * Listens for the server's setup-finished event for this lock's module. An event cancels any
     * pending delayed check (lockInfoJob) and refreshes lock info at once. After an error the flow
     * completes, so later events are not handled.
     */
    private fun observeConfigResult() {
        dataStream
            .getChannel(mLock)
            .filter {
                // Each has() check comes before its read, because Gson's JsonObject returns null
                // for an absent key and asString on that would fail.
                it.has("event") && it["event"].asString == "remoteDeviceSetupFinished" && it.has("remoteDeviceType") &&
                        it["remoteDeviceType"].asString == RemoteDeviceType.AZURE_DRAGON_MODULE.value
                        && it.has("deviceID") && it["deviceID"].asString == lockId
            }
            .asFlow()
            .flowOn(dispatcher)
            .onEach {
                logger.debug("Get xunmei wifi module configuration result")
                lockInfoJob?.cancel()
                updateLockInfo()
            }
            .catch {
                // The error still triggers a lock info check when credentials were already sent;
                // before that, it only ends observation.
                if (configuringWifi) {
                    logger.warn("Get xunmei wifi module configuration result error", it)
                    lockInfoJob?.cancel()
                    updateLockInfo()
                } else {
                    logger.error("not configure wifi, mqtt exception", it)
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Expected to run after a Wi-Fi key was fetched. It asks the server for vendor parameters and
     * passes them, with the user's SSID and password, to configureWithVendors; a failed request
     * shows a server error.
     */
    fun configXmWifiSetup(ssid: String, password: String) {
        viewModelScope.launch {
            val res = xmWifiSetupRepository.xmGetWifiConfigureParams(
                platform = "android",
                vendor = listOf("xunmei:sdk"),
            )
            when(res) {
                is AuResult.Success -> configureWithVendors(res.value, ssid, password)
                is AuResult.Failure -> setErrorType(ConfigXmWifiErrorType.SERVER_ERROR)
            }
        }
    }

    @VisibleForTesting
    fun connectBle() {
        // Opens the lock link on the IO dispatcher. The returned Lock replaces mLock so the serial
        // number read and the setup-mode command go through the connected instance.
        viewModelScope.launch(dispatcher) {
            when (val connection = lockConnection.open(mLock)) {
                is AuResult.Success -> {
                    mLock = connection.value
                    xmPairingModeEntry()
                }
                is AuResult.Failure -> {
                    logger.error("can't connect lock", connection.error)
                    lockConnection.close()
                    setBleError()
                }
            }
        }
    }

    @VisibleForTesting
    suspend fun xmPairingModeEntry() {
        // The whole chain of fetchWifiKey, enterPairingMode and scan start runs inside this try.
        // Any exception from it shows a BLE error, and the finally block closes the lock
        // connection only after setup mode has been requested.
        try {
            mLock.externalModuleSerialNumber.await().let {
                // A null or empty serial number leaves nothing to match during the BLE scan, so
                // setup stops here with a BLE error.
                if (!it.isNullOrEmpty()) {
                    xmWifiModuleSerialNumber = it
                    logger.debug("Xunmei wifi module serial number is $xmWifiModuleSerialNumber")
                    fetchWifiKey()
                } else {
                    setBleError()
                    logger.error("We did not read the serial number of the Xunmei module")
                }
            }
        } catch (e: Exception) {
            setBleError()
            logger.error("There are some exception when setup xunmei device $e")
        } finally {
            lockConnection.close()
        }
    }

    /**
     * Passes the retryToken from the previous response, which is null on the first call. An HTTP
     * 409 failure sets wifiKeyIsUsed; every other failure sets networkError and ends the attempt.
     */
    suspend fun fetchWifiKey() {
        val result = xmWifiSetupRepository.xmGetWifiKey(
            lockSerialNumber = lockSerialNumber,
            xmWifiModuleSerialNumber,
            wifiSetupResponse?.retryToken
        )

        when (result) {
            is AuResult.Success -> {
                wifiSetupResponse = result.value
                // Calculate the processing time
                delayMillis = result.value.expiredAt - System.currentTimeMillis()
                // Setup mode is entered only once a key is held, so configureWithVendors later
                // finds wifiSetupResponse set.
                enterPairingMode()
            }

            is AuResult.Failure -> {
                val error = result.error
                logger.error("get xunmei Wi-Fi key failed:$error")
                if (error is HttpException && error.code() == 409) {
                    setWifiKeyUsed()
                } else {
                    setNetworkError()
                }
            }
        }
    }

    /**
     * Requires a vendor entry with type sdk and vendor xunmei; first throws NoSuchElementException
     * if none matches. The server values host, address, key and regionCodeOrDefault are combined
     * with the stored key response.
     */
    fun configureWithVendors(vendors: List<VendorinfosResponse>, ssid: String, pwd: String) {
        // Filter by sdk and xunmei
        val xmConfig = vendors.first { it.type == "sdk" && it.vendor == "xunmei" }
        // Without a key response there is nothing to encrypt with or bind to, so a server error is
        // shown instead.
        wifiSetupResponse?.let {
            encryptAndConfigWifi(
                key = it.key,
                ratchet = it.ratchet,
                ssid = ssid,
                pwd = pwd,
                token = it.bindToken,
                host = xmConfig.data.host,
                address = xmConfig.data.address,
                appKey = xmConfig.data.key,
                codeRegion = xmConfig.data.regionCodeOrDefault
            )
        } ?: run { setErrorType(ConfigXmWifiErrorType.SERVER_ERROR) }
    }

    suspend fun enterPairingMode() {
        // Both arguments are passed through unchanged. Only a true result continues; false or null
        // shows a BLE error.
        if (mLock.sendWiFiSetupMode(0, 300).await() == true) {
            logger.debug("Enter Xunmei wifi pairing mode success")
            initXmSdk()
            scanXMBle()
        } else {
            setBleError()
            logger.error("Enter Xunmei module wifi setup mode failed")
        }
    }

    /**
     * Must run before scanXMBle. It sets 3 reconnect attempts, a 20 s connect timeout, a 5 s
     * operation timeout, and a 30 s scan without auto-connect.
     */
    fun initXmSdk() {
        logger.debug("Init XunMei SDK BLE configure")
        XMBleManager.getInstance().setReConnectCount(3).setConnectOverTime(20000).setOperateTimeout(5000)

        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(30000)
            .build()
        XMBleManager.getInstance().initScanRule(scanRuleConfig)
    }

    fun scanXMBle() {
        // Collected locally because onScanFinished checks this list rather than the SDK's
        // scanResultList.
        val scannedDevices = mutableListOf<BleDevice>()
        XMBleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                logger.debug(
                    "Start scan XunMei bluetooth.....",
                )
            }

            override fun onScanning(result: BleDevice) {
                logger.debug(
                    "Scan device name is " + result.name,
                )
                scannedDevices.add(result)
                // On a match, the code connects before stopping the scan. If the 30 s scan ends
                // with no match and the user has not cancelled, onScanFinished shows a BLE error.
                if (result.name.equals(xmWifiModuleSerialNumber)) {
                    logger.debug(
                        "The wifi module we need has been scanned, name is " + result.name,
                    )
                    connectXMBle(result)
                    stopScan()
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (scannedDevices.none { it.name == xmWifiModuleSerialNumber }) {
                    logger.debug("xunmei sdk no scanned available device")
                    if (!cancelled) {
                        setBleError()
                    }
                } else {
                    logger.debug("xunmei sdk scanned available device")
                }
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
                logger.debug(
                    "Scan ble device name is " + bleDevice.name,
                )
            }
        })
    }

    /**
     * @param device Device to connect
     */
    fun connectXMBle(device: BleDevice) {
        // A successful connection starts service type 2 and then registers notifications. A failed
        // attempt, after the SDK's reconnect attempts, shows a BLE error.
        XMBleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
                logger.debug(
                    "Start connect to " + device.name + " .....",
                )
            }

            override fun onConnectFail(device: BleDevice?, exception: BleException?) {
                logger.debug(
                    "Connect fail of " + device?.name + " .....",
                )
                setBleError()
            }

            override fun onConnectSuccess(
                device: BleDevice?,
                gatt: BluetoothGatt?,
                gattPackageVersion: Int
            ) {
                logger.debug(
                    "Connect success of " + device?.name + ", status is " + gattPackageVersion,
                )
                // Marking the link as established makes later disconnects count in onDisConnected.
                bleConnected = true
                startBleService(device, 2)
                registerBleNotify()
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                logger.debug("Disconnect of " + device?.name + ", status is " + status)

                // Disconnects before the connection was established are ignored
                if (bleConnected) {
                    // After credentials are sent, a disconnect is not treated as a failure; a lock
                    // info check after delayMillis decides the outcome. Losing the link before
                    // that shows a server error.
                    if (configuringWifi) {
                        logger.debug(
                            "configuring wifi, should check api after time over",
                        )
                        // Check the lock info once delayMillis has passed
                        scheduleLockInfoUpdate()
                    } else {
                        logger.debug(
                            "not configuring wifi, should show server error",
                        )
                        setErrorType(ConfigXmWifiErrorType.SERVER_ERROR)
                    }
                } else {
                    logger.debug(
                        "ignore the disconnect status",
                    )
                }
            }
        })
    }

    /**
     * Restarting cancels any earlier pending check, so at most one delayed updateLockInfo is
     * queued. It is called on a module success code and on a disconnect during configuration.
     */
    fun scheduleLockInfoUpdate() {
        lockInfoJob?.cancel()
        lockInfoJob = viewModelScope.launch {
            delay(delayMillis)
            updateLockInfo()
        }
    }

    fun startBleService(bleDevice: BleDevice?, serviceType: Int) {
        // Passes the device and service type straight to the SDK; connectXMBle calls it only after
        // a successful connection.
        XMBleManager.getInstance().startService(bleDevice, serviceType)
    }

    fun registerBleNotify() {
        // The 10 s publication timer starts before the callback is registered. Either a list or
        // the empty-list state is therefore published even if notifications fail or no SSIDs
        // arrive.
        scheduleWifiListScan()
        // Handles the Wi-Fi scan and configuration messages from the module
        XMBleManager.getInstance().notify(object : XMBlePackageNotifyCallback() {
            override fun onNotifySuccess() {
                // The Wi-Fi scan is requested only once notifications work, so its replies have a
                // receiver.
                logger.debug("Wifi configure callback is success")
                // Start scanning the Wi-Fi list
                scanWifiList()
            }

            override fun onNotifyFailure(exception: BleException?) {
                // A failure is only logged. The pending timer then shows the empty-list state
                // after 10 s unless SSIDs arrived.
                logger.error(
                    "Wifi configure callback is failure $exception",
                )
            }

            override fun onBleSignalReception(bleData: BleData?) {
                if (bleData == null) {
                    logger.error("bleData is null")
                    return
                }
                // Any cmd value other than those three is ignored.
                when (bleData.cmd) {
                    // Wi-Fi scan started
                    3 -> {
                        logger.debug("Start scan wifi list")
                        scannedSsids.clear()
                    }

                    // Scanned SSID
                    1000 -> {
                        val dataPayload = bleData.payload
                        logger.debug(
                            "scanned ssid ${dataPayload.ssid}",
                        )
                        // A repeated SSID is kept only once, so the published list has no
                        // duplicates.
                        if (!scannedSsids.contains(dataPayload.ssid)) {
                            scannedSsids.add(dataPayload.ssid)
                        }
                    }

                    // Wi-Fi configuration result
                    1001 -> {
                        if (bleData.code == 0) { // 0 means success, others mean failure
                            logger.debug("Xunmei wifi module network configuration success")
                            // The module's success is confirmed against lock info after
                            // delayMillis, unless the data-stream event arrives first and replaces
                            // this job.
                            scheduleLockInfoUpdate()
                        } else {
                            // Clearing the flag makes a later disconnect show a server error
                            // instead of scheduling a lock check. Code 100003 maps to SSID_ERROR,
                            // and any other non-zero code maps to SERVER_ERROR.
                            configuringWifi = false
                            logger.error("Xunmei wifi configure error code is ${bleData.code}")
                            if (bleData.code == 100003) {
                                setErrorType(ConfigXmWifiErrorType.SSID_ERROR)
                            } else {
                                setErrorType(ConfigXmWifiErrorType.SERVER_ERROR)
                            }
                        }
                    }
                }
            }
        })
    }

    fun scanWifiList() {
        // Results come back as cmd 3 and cmd 1000 messages in the notify callback.
        XMBleManager.getInstance().scanWifiList(xmWriteCallback)
    }

    /**
     * Builds the SDK request from the server key response, the vendor data and the user's
     * credentials. Only the SSID and password are encrypted; token, host, address, region code and
     * app_key go into the bean as given.
     */
    fun encryptAndConfigWifi(
        key: String,
        ratchet: String,
        ssid: String,
        pwd: String,
        token: String,
        host: String,
        address: String,
        appKey: String,
        codeRegion: Int
    ) {
        // 加密数据
        val cipherType = CipherType.AES_CBC_PKCS7PADDING
        // Key and IV are set on the CipherType before the encrypter is built from it, and the
        // ratchet serves as the AES-CBC IV.
        cipherType.mKey = key
        cipherType.iv = ratchet
        val encrypter = RemoteDataEncrypter(cipherType)
        val originData = JsonObject()
        originData.addProperty("ssid", ssid)
        originData.addProperty("pwd", pwd)
        // toString gives compact JSON such as {"ssid":"Home","pwd":"secret1"}, and toByteArray
        // encodes it as UTF-8 before encryption.
        val encryptionResult: ByteArray = encrypter.encrypt(originData.toString().toByteArray())

        // 组装为Sdk 的 参数

        val sdkData = AssaConfigWifiBean()
        sdkData.token = token
        sdkData.host = host
        sdkData.address = address
        sdkData.code = codeRegion
        // The basic java.util.Base64 encoder outputs padded text with no line breaks.
        sdkData.wifiCreds = String(
            Base64.getEncoder()
                .encode(encryptionResult)
        )
        // The same ratchet that served as IV is sent with the encrypted creds.
        sdkData.ratchet = ratchet
        val attached = HashMap<String, Any>()
        attached["app_key"] = appKey
        sdkData.attached = attached

        logger.debug("Encode finished, start xunmei config wifi")
        // Set before the write so that a disconnect during or after sending is handled as a
        // pending result, not as a failure.
        configuringWifi = true
        // Start configure xm wifi
        XMBleManager.getInstance().configWiFi(sdkData, xmWriteCallback)
    }

    fun refreshWifiList() {
        // Restarts the 10 s publication window before asking the module to scan again, so the
        // result is published 10 s after the refresh began.
        scheduleWifiListScan()
        scanWifiList()
    }

    fun setConfigureSuccess() {
        _uiState.update {
            it.copy(
                isLoading = false,
                configureWifiSuccess = true,
            )
        }
    }

    /**
     * Other flags stay unchanged. A non-null error type also turns off isManualInputEnabled.
     */
    fun setErrorType(type: ConfigXmWifiErrorType) {
        _uiState.update {
            it.copy(
                isLoading = false,
                configXmWifiErrorType = type,
            )
        }
    }

    /**
     * Set only when fetching the Wi-Fi key fails with something other than HTTP 409.
     */
    fun setNetworkError() {
        _uiState.update {
            it.copy(
                isLoading = false,
                networkError = true,
            )
        }
    }

    /**
     * Set only when the key request fails with HTTP 409.
     */
    fun setWifiKeyUsed() {
        _uiState.update {
            it.copy(isLoading = false, wifiKeyIsUsed = true)
        }
    }

    /**
     * Entry point for a setup attempt. It clears cancelled so a failed scan is reported again and
     * resets error and success flags with isLoading on. networkError is left as it was before the
     * lock connection opens.
     */
    fun initXMConfigure() {
        logger.debug("start init XM configure")
        cancelled = false
        _uiState.update {
            it.copy(
                isLoading = true,
                isXmBleError = false,
                xmEmptyWifiList = false,
                configXmWifiErrorType = null,
                configureWifiSuccess = false,
            )
        }
        connectBle()
    }

    /**
     * Leaves isLoading untouched; it is set only when init finds no lock in the database.
     */
    fun setLockIsNull() {
        _uiState.update {
            it.copy(
                lockIsNull = true,
            )
        }
    }

    @VisibleForTesting
    suspend fun updateLockInfo() {
        // Refreshes lock info from the repository, then decides the outcome from the refreshed
        // mLock. The result is a success only if the lock reports an Azure Dragon module.
        runCatching {
            lockRepository.coUpdateLockInfo(mLock)
        }.onSuccess {
            if (mLock.hasAzureDragonModule()) {
                setConfigureSuccess()
            } else {
                logger.error("Lock did not setup successfully Xunmei module")
                setErrorType(ConfigXmWifiErrorType.SERVER_ERROR)
            }
        }.onFailure {
            // runCatching also catches cancellation. Rethrowing it keeps a cancelled lockInfoJob
            // or collector from showing a server error.
            if (it is CancellationException) throw it
            setErrorType(ConfigXmWifiErrorType.SERVER_ERROR)
        }
    }

    fun updateRefreshing(refreshing: Boolean) {
        _uiState.update {
            it.copy(isRefreshing = refreshing)
        }
    }

    /**
     * toList copies scannedSsids, so later clears or additions do not change the list already
     * published in the state.
     */
    fun updateWifiList(wifiList: List<String>) {
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                xmWifiList = wifiList.toList(),
                isXmBleError = false,
                xmEmptyWifiList = false,
            )
        }
    }

    fun setEmptyWifiList() {
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isXmBleError = false,
                xmEmptyWifiList = true,
            )
        }
    }

    /**
     * Sets only the error flag. A pending list timer would clear it again, which is why the write
     * callback cancels that timer.
     */
    fun setBleError() {
        _uiState.update {
            it.copy(isLoading = false, isXmBleError = true)
        }
    }

    /**
     * Publishes whatever SSIDs have arrived 10 s after the call: an empty list sets
     * xmEmptyWifiList, and otherwise the list replaces xmWifiList. Each call cancels the previous
     * timer and restarts the 10 s window.
     */
    fun scheduleWifiListScan() {
        refreshWifiListJob?.cancel()
        refreshWifiListJob = viewModelScope.launch {
            delay(10_000)
            if (scannedSsids.isEmpty()) {
                setEmptyWifiList()
                logger.debug("The wifi list scanned by the Xunmei SDK is empty")
            } else {
                updateWifiList(scannedSsids)
            }
        }
    }
}
