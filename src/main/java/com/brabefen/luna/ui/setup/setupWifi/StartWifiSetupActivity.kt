/*
 * Starts Wi-Fi setup for a lock. When the view model publishes the lock, this activity makes sure
 * a BL connection to it is open and authorized, runs a region check where supported, and then
 * branches by lock series. For 400-series locks it runs an Rx module flow, and the subscription is
 * held in a single disposable. Other locks go to a Wi-Fi option chooser, whose result leads to
 * bridge setup, connecting through another device, integrated provisioning or barcode scanning.
 * Each child screen is started through its own result launcher, and that launcher's handler either
 * chains the next screen or sets a result and finishes. The isOpeningBLConnection flag is shared
 * by onStart and openBLConnectionAndWait, so an attempt cut off at ON_STOP is retried on the next
 * start.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle

import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.databinding.ActivityStartWifiSetupBinding
import com.brabefen.luna.model.CheckUserRegionResponse
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.multiprotocolgateway.wifi.LockConnectToRemoteDeviceActivity
import com.brabefen.luna.ui.setup.SetupLockFlow400Series
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupActivity
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.chooseWifi.ChooseWifiOptionActivity
import com.brabefen.luna.ui.setup.common.wifiProvision.view.WifiProvisionActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound.DeviceFoundActivity
import com.brabefen.luna.ui.setup.reskin.BarcodeScannerActivity
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.checkuserregion.CheckUserRegionHelper
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.brabefen.luna.viewmodel.CheckUserRegionViewModel
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupHubActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import org.slf4j.LoggerFactory

@AndroidEntryPoint
class StartWifiSetupActivity : AppCompatActivity() {

  companion object {

    private val logger = LoggerFactory.getLogger(StartWifiSetupActivity::class.java)

    /**
     * Extra key under which createIntent stores the lock id; handleProvisionResult also reads this
     * key, together with SERIAL_NUMBER, from the provisioning result.
     */
    const val LOCK_ID = "lock_id"
    const val SERIAL_NUMBER = "serial_number"
    const val START_FROM_PROVISION_ACTION = "START_FROM_PROVISION_ACTION"
    /**
     * A result code from the provisioning screen that handleProvisionResult turns into a
     * new-bridge setup instead of finishing.
     */
    const val START_FROM_PROVISION = 1010

    @JvmStatic
    fun createIntent(context: Context, lockId: String) = Intent(context, StartWifiSetupActivity::class.java)
        .putExtra(LOCK_ID, lockId)
  }

  /**
   * Supplies the lock LiveData and currentLock; several result handlers read currentLock and do
   * nothing, or finish, when it is null.
   */
  private val startWifiSetupViewModel: StartWifiSetupViewModel by viewModels()

  /**
   * Holds only the 400-series flow subscription; replaceDisposable disposes any earlier one before
   * storing the new one.
   */
  private var disposable: Disposable? = null

  private lateinit var binding: ActivityStartWifiSetupBinding

  /**
   * Set while a BL open attempt is running, and left set if that attempt is disposed at ON_STOP,
   * so onStart knows to start it again.
   */
  private var isOpeningBLConnection = false

  private val checkUserRegionViewModel: CheckUserRegionViewModel by viewModels()

  private val checkUserRegionHelper = CheckUserRegionHelper()

  /**
   * Launchers are registered as field initializers because registerForActivityResult has to be
   * called before the activity reaches STARTED.
   */
  private val bridgeSetupLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) { result ->
    handleBridgeSetupV2Result(result)
  }

  /**
   * The window actuator hub result code is passed straight through as this activity's result.
   */
  private val windowActuatorSetupLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) {
    finishWithResult(it)
  }

  private val wifiProvisionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) {
    handleProvisionResult(it)
  }

  private val chooseWifiOptionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) {
    handleChooseWifiOptionResult(it)
  }

  /**
   * DeviceFound results are handled by handleChooseWifiResult.
   */
  private val deviceFoundLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) {
    handleChooseWifiResult(it)
  }

  private val barcodeScannerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) {
    handleSerialNumberScanResult(it)
  }

  /**
   * Results from the legacy new-bridge flow go through the same handler as bridge setup V2.
   */
  private val newBridgeLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) {
    handleNewBridgeResult(it)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = ActivityStartWifiSetupBinding.inflate(layoutInflater)

    setContentView(binding.root)

    // Each emitted lock restarts the connection check; a null emission fails the non-null
    // assertion.
    startWifiSetupViewModel.lock.observe(this) { onLockLoaded(it!!) }

    startWifiSetupViewModel.initLockLiveData()
  }

  private fun onLockLoaded(lock: Lock) {
    checkBLConnectionAndProceed(lock)
  }

  /**
   * If the connection is not open yet, openBLConnectionAndWait calls back into this method once
   * the lock reports an authorized connection, so the region check or the series branch runs only
   * with an open connection.
   */
  private fun checkBLConnectionAndProceed(lock: Lock) {
    if (lock.hasOpenBLConnection()) {
      if (BrabeFenUtils.supportCheckRegion()) {
        checkUserRegionViewModel.checkUserRegion()
        observeCheckUserRegion(lock)
      } else {
        continueSetupForLock(lock)
      }
    } else {
      openBLConnectionAndWait(lock)
    }
  }

  /**
   * Routes the barcode scanner result by device type. Bridges go to DeviceFound or to the legacy
   * bridge flow, depending on the feature flag. Window actuator hubs get their own setup, and any
   * other type goes to ISS new-device setup.
   */
  private fun handleSerialNumberScanResult(result: ActivityResult) {
    when (result.resultCode) {
      // Serial number validated
      SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_VALIDATED.code -> {
        // With no current lock, a validated serial number is ignored and the activity stays open.
        startWifiSetupViewModel.currentLock?.let { lock ->
          result.data?.extras?.getString("serialNumber")?.let { serialNumber ->
            val deviceType = result.data?.extras?.let { Compatibility.getParcelableCompat(it, "SetupResourceIdentifier", SetupResourcesResponse::class.java) }?.deviceType

            if (deviceType != null) {
              if (deviceType == SetupResourceDeviceTypes.BRIDGE) {
                if (AppFeaturesModel.isBridgeSetupEnabled()) {
                  launchDeviceFound(lock, serialNumber, result.data?.extras?.let { Compatibility.getParcelableCompat(it, "SetupResourceIdentifier", SetupResourcesResponse::class.java) })
                } else {
                  launchNewBridgeSetup(lock, serialNumber)
                }
              } else if (deviceType == SetupResourceDeviceTypes.WINDOW_ACTUATOR_HUB) {
                launchWindowActuatorSetup(lock, serialNumber)
              } else {
                launchIssNewDeviceSetup(serialNumber)
              }
            } else {
              // Only logged; the activity stays open with nothing launched.
              logger.error("device type is null from scan barcode")
            }
          } ?: kotlin.run {
            logger.error("no serial number from scan barcode")
          }
        }
      }
      // Serial number collection canceled
      SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_COLLECTION_CANCELED.code -> {
        // Cancelling the scan returns to the Wi-Fi option chooser instead of finishing.
        startWifiSetupViewModel.currentLock?.let {
          chooseWifiOptionLauncher.launch(ChooseWifiOptionActivity.createIntent(this, it.id, true))
        }
      }
      // Next intent from the device picker
      9 -> {
        // The returned intent is started with the lock id added under the lock extras key, and
        // this activity finishes. Without data, it finishes as cancelled.
        result.data?.let {
          startWifiSetupViewModel.currentLock?.let { lock ->
            it.putExtra("com.brabefen.lock_extras_key", lock.id)
          }
          startActivity(it)
          finish()
        } ?: kotlin.run {
          logger.debug("not next intent from device picker")
          setResult(RESULT_CANCELED)
          finish()
        }
      }
      else -> {
        // Any unhandled code finishes this activity as cancelled.
        logger.debug("We haven't handle this result code ${result.resultCode}")
        setResult(RESULT_CANCELED)
        finish()
      }
    }
  }

  /**
   * A missing payload finishes without calling setResult, so the caller receives the default
   * cancelled result.
   */
  private fun handleBridgeSetupV2Result(result: ActivityResult) {
    val bridgeSetupResult = result.data?.getParcelableExtra<BridgeSetupType.SetupNewBridge>("bridgeSetup:result") ?: kotlin.run {
      logger.error("Result form bridge setup V2 is null")
      finish()
      return
    }

    // Only BRIDGE_SETUP_RESULT_OK continues, and only when serial number, SSID, BSSID and lock id are
    // all present. Any other code, or a missing field, leaves this activity open with nothing
    // launched.
    if (result.resultCode == BridgeSetupActivity.BRIDGE_SETUP_RESULT_OK) {
      bridgeSetupResult.serialNumber?.let { serialNumber ->
        bridgeSetupResult.ssid?.let { ssid ->
          bridgeSetupResult.bssid?.let { bssid ->
            bridgeSetupResult.lockId?.let { lockId ->
              wifiProvisionLauncher.launch(WifiProvisionActivity.newIntent(
                  this, serialNumber, bridgeSetupResult.bridgeId, ConnectedDeviceType.VENUS, ssid, bssid, bridgeSetupResult.bridgeId, lockId, true))
            }
          }
        }
      }
    }
  }

  private fun handleNewBridgeResult(result: ActivityResult){
    handleBridgeSetupV2Result(result)
  }


  /**
   * OK finishes without setting a result. Cancel goes back to the chooser, or finishes if there is
   * no current lock, and any other code finishes.
   */
  private fun handleChooseWifiResult(result: ActivityResult) {
    when (result.resultCode) {
      RESULT_OK -> {
        finish()
      }
      RESULT_CANCELED -> {
        startWifiSetupViewModel.currentLock?.let {
          chooseWifiOptionLauncher.launch(ChooseWifiOptionActivity.createIntent(this, it.id, true))
        } ?: kotlin.run {
          finish()
        }
      }
      else -> {
        finish()
      }
    }
  }

  private fun handleProvisionResult(result: ActivityResult) {
    when (result.resultCode) {
      START_FROM_PROVISION -> {
        // Bridge setup is restarted with the serial number and lock id that provisioning returned.
        // Its result comes back through handleBridgeSetupV2Result, which can launch provisioning
        // again.
        val intent = BridgeSetupActivity.newIntentForNewBridge(this, result.data?.getStringExtra(SERIAL_NUMBER), result.data?.getStringExtra(LOCK_ID), null, true)
        bridgeSetupLauncher.launch(intent)
      }
      else -> {
        // Any other code, including RESULT_OK, is forwarded as this activity's result.
        setResult(result.resultCode)
        finish()
      }
    }
  }

  /**
   * Maps each chooser option to the next screen. Only an explicit cancel finishes here; an unknown
   * code is logged and the activity stays open.
   */
  private fun handleChooseWifiOptionResult(result: ActivityResult) {
    when (result.resultCode) {
      RESULT_CANCELED -> {
        setResult(RESULT_CANCELED)
        finish()
      }
      // existing bridge
      ChooseWifiOptionActivity.START_EXISTING_BRIDGE_SETUP -> {
        val bridgeSetupExtras = result.data?.extras
        val bridgeSerialNumber = bridgeSetupExtras?.getString("ChooseWifiOptionActivity:bridgeSerialNumber")
        val bridgeID = bridgeSetupExtras?.getString("ChooseWifiOptionActivity:bridgeID")
        // Stays null when the result has no extras or there is no current lock, and then only an
        // error is logged.
        val startBridgeSetupBundle = bridgeSetupExtras?.let {
          startWifiSetupViewModel.currentLock?.let {
            BridgeSetupActivity.newIntentForExistBridge(this, bridgeSerialNumber, it.id, bridgeID)
          }
        }
        if (startBridgeSetupBundle != null) {
          // The existing-bridge intent goes through the provisioning launcher, so its result is
          // handled by handleProvisionResult.
          wifiProvisionLauncher.launch(startBridgeSetupBundle)
        } else {
          logger.error("start bridge set up bundle is null")
        }
      }
      // connect through another device
      ChooseWifiOptionActivity.START_EXIST_BRIDGE_AND_HUB -> {
        val connectToDeviceBundle = result.data?.extras
        val lockId = connectToDeviceBundle?.getString("ChooseWifiOptionActivity:lockID")
        if (null != connectToDeviceBundle) {
          // A missing lock id extra is passed on as an empty string; only missing extras stop the
          // launch.
          wifiProvisionLauncher.launch(LockConnectToRemoteDeviceActivity.createIntent(this, lockId
              ?: ""))
        } else {
          logger.error("start bridge or hub set up bundle is null")
        }
      }
      // provision the lock itself
      ChooseWifiOptionActivity.SETUP_INTEGRATED_WIFI -> {
        startWifiSetupViewModel.currentLock?.let {
          launchWifiProvisioning(it)
        }
      }
      // scan a device barcode
      ChooseWifiOptionActivity.START_NEW_BRIDGE_SETUP -> {
        startWifiSetupViewModel.currentLock?.let {
          launchBarcodeScanner(it)
        }
      }
      else -> logger.error("handle connect to wifi NOT support result code")
    }
  }

  private fun launchWifiProvisioning(lock: Lock) {
    // A bridge on the lock is only logged here; provisioning continues as a LOCK device either
    // way.
    if (null != lock.bridge) {
      logger.error("Bridge should not exist at this point anyway.")
    }

    // The BL connection opened by this screen is closed before the lock is handed to the
    // provisioning screen.
    lock.closeBLConnection()

    val provisionWifi = WifiProvisionActivity.newIntent(this, lock.serial, lock.id, null, ConnectedDeviceType.LOCK)

    wifiProvisionLauncher.launch(provisionWifi)
  }

  private fun launchIssNewDeviceSetup(deviceSerialNumber: String) {
    // This activity finishes at once, so the ISS setup result is not returned here.
    startActivity(ISSNewDeviceSetupActivity.createIntent(this, CapabilitiesInput(serialNumber = deviceSerialNumber)))
    finish()
  }

  private fun launchWindowActuatorSetup(lock: Lock, deviceSerialNumber: String) {
    val windowActuatorHubSetupIntent = WindowActuatorSetupHubActivity.createIntent(this, deviceSerialNumber, UniversalDeviceId.WINDOW_ACTUATOR_HUB.value, lock.id)
    windowActuatorSetupLauncher.launch(windowActuatorHubSetupIntent)
  }

  private fun launchNewBridgeSetup(lock: Lock, deviceSerialNumber: String) {
    newBridgeLauncher.launch(BridgeSetupActivity.newIntentForNewBridge(this, deviceSerialNumber, lock.id, null))
  }

  private fun launchBarcodeScanner(lock: Lock) {
    // With bridge setup enabled, the scanner runs in AddDeviceFromLockSetting mode for this lock,
    // limited to bridges and window actuator hubs.
    if (AppFeaturesModel.isBridgeSetupEnabled()) {
      barcodeScannerLauncher.launch(BarcodeScannerActivity.createIntent(this, false, SetupMode.AddDeviceFromLockSetting(lock.id, listOf(AAEDeviceType.BRIDGE, AAEDeviceType.WINDOW_ACTUATOR_HUB))))
    } else {
      barcodeScannerLauncher.launch(BarcodeScannerActivity.createIntent(this, false))
    }
  }

  private fun launchDeviceFound(lock: Lock, serialNumber: String, deviceIdentifier: SetupResourcesResponse?) {
    deviceFoundLauncher.launch(DeviceFoundActivity.createIntent(this, deviceIdentifier, serialNumber, 200,
        lock.id, SetupMode.AddDeviceFromLockSetting(lock.id, listOf(AAEDeviceType.BRIDGE, AAEDeviceType.WINDOW_ACTUATOR_HUB))))
  }

  private fun startSetupFor400Series(lock: Lock) {
    // The flow's outcome is only logged, and this activity does not finish or set a result here.
    // flatMapCompletable also completes when the Maybe is empty, so an empty result logs success.
    val maybe = SetupLockFlow400Series(this, lock.id, null, lock.serial, lock.hasBridge())
        .start400SeriesModuleFlow()
    val setupWifiCompletable =
        maybe
            .flatMapCompletable { Completable.complete() }

    val subscription = setupWifiCompletable
        .subscribe({ logger.info("connect wifi successful") },
            { throwable -> logger.error("connect wifi fail $throwable") })

    replaceDisposable(subscription)
  }

  /**
   * The chooser result lands in handleChooseWifiOptionResult.
   */
  private fun startSetupFor100And200Series(lockId: String) {
    chooseWifiOptionLauncher.launch(ChooseWifiOptionActivity.createIntent(this, lockId, true))
  }


  private fun replaceDisposable(disposable: Disposable) {
    disposeFlow()
    this.disposable = disposable
  }

  private fun disposeFlow() {
    disposable?.let {
      it.dispose()
      disposable = null
    }
  }

  override fun onStart() {
    super.onStart()
    // Consumes the flag before reopening, because openBLConnectionAndWait returns early while the
    // flag is set.
    if (isOpeningBLConnection) {
      isOpeningBLConnection = false
      startWifiSetupViewModel.currentLock?.let { openBLConnectionAndWait(it) }
    }
  }

  override fun onDestroy() {
    // Ends any running 400-series flow so it does not outlive the activity.
    disposeFlow()
    super.onDestroy()
  }

  override fun onStop() {
    super.onStop()
    // Paired with the AutoDispose ON_STOP scope in openBLConnectionAndWait: stopping ends a
    // pending open attempt and closes any connection already open.
    closeBLConnectionIfOpen()
  }

  private fun closeBLConnectionIfOpen() {
    val lock = startWifiSetupViewModel.currentLock
    lock?.let {
      if (it.hasOpenBLConnection()) {
        it.closeBLConnection(0)
      }
    }
  }

  private fun openBLConnectionAndWait(lock: Lock) {
    // Show modal
    val dialog = MaterialDialog.Builder(this)
        .title(R.string.app_common_connecting_title)
        .content(R.string.app_common_please_wait)
        .progress(true, 100).show()

    // Guards against starting a second open attempt while one is running.
    if (isOpeningBLConnection) {
      return
    }

    isOpeningBLConnection = true

    lock
        .openBLConnection(null)
        .observeOn(AndroidSchedulers.mainThread())
        .retryWhen(RetryWithDelay(3, 1L, TimeUnit.SECONDS))
        .filter(Lock::hasAuthorizedConnection)
        .firstOrError()
        // The flag stays set on disposal so that onStart opens the connection again.
        .doOnDispose { dialog.dismiss() }
        .`as`(AutoDispose.autoDisposable<Lock>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
        .subscribe(
            { theLock ->
              logger.info("[UnlockAtATime] openBLConnection open")
              dialog.dismiss()
              isOpeningBLConnection = false
              // Re-enters the check, which now finds the connection open and moves on to the
              // region check or the series branch.
              checkBLConnectionAndProceed(lock)
            },
            { throwable ->
              dialog.dismiss()
              // On failure, the flag is cleared and the error is logged, with no retry or finish,
              // so the screen stays open without a next step.
              isOpeningBLConnection = false
              logger.error("[UnlockAtATime] Error loading lock settings $throwable")
            }
        )
  }

  /**
   * Forwards only the result code; any data intent from the child screen is dropped.
   */
  private fun finishWithResult(result: ActivityResult) {
    setResult(result.resultCode)
    finish()
  }

  private fun observeCheckUserRegion(lock: Lock) {
    checkUserRegionViewModel.getCheckUserRegionState.observe(this) { result ->
      when (result) {
        is AuResult.Success<*> -> {
          val response = result.value as CheckUserRegionResponse
          // A matched region blocks setup with an unavailable dialog whose learn-more action opens
          // the response link. An unmatched region continues setup.
          if (response.matched) {
            checkUserRegionHelper.displaySetupUnavailableDialog(response, this, this) {
              openLearnMoreLink(response, this)
            }
          } else {
            continueSetupForLock(lock)
          }
        }
        else -> {
          // Any non-success state, including loading or error, shows the server error dialog.
          checkUserRegionHelper.serverErrorDialog(this, this)
        }
      }
    }
  }

  private fun openLearnMoreLink(response: CheckUserRegionResponse, activity: Activity) {
    val learnMoreLink = response.learnMoreLink
    // TextUtils.isEmpty is true for both null and empty strings, so no viewer is opened without a
    // link.
    if (!TextUtils.isEmpty(learnMoreLink)) {
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreLink)))
    }
  }

  private fun continueSetupForLock(lock: Lock) {
    // 400-series locks run the module flow in place; all other locks go to the Wi-Fi option
    // chooser.
    if (lock.is400SeriesLock) {
      startSetupFor400Series(lock)
    } else {
      startSetupFor100And200Series(lock.id)
    }
  }
}
