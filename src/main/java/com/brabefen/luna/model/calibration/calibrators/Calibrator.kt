/*
 * Drives a lock's calibration over BLE: it holds the calibrated locked and unlocked angles and a
 * list of calibration steps, and exposes suspend operations that each wrap an Rx request in
 * persistentLockConnection.ensureBLEConnection, log the outcome and return an AuResult. Finishing
 * runs completeCalibration, then setTargetAndStallAngles, which validates the angles with
 * checkForInvalidAngles. For standalone locks it then calls calculateTargetAndStallAngles, which
 * derives an orientation plus stall and target positions and writes them one after another.
 * Auto-lock state is shared between calls: getAutoLockDuration saves the setting that
 * resetAutoLockDuration later writes back, so the read must come before turnOffAutoLock for the
 * original value to be restored.
 */
package com.brabefen.luna.model.calibration.calibrators

import androidx.core.util.Pair
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.LockActionResult
import com.brabefen.ble2.LockInfo
import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.ble2.PersistentLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStep
import com.brabefen.luna.model.calibration.util.LockError
import com.brabefen.luna.model.capability.LockCapabilities
import com.quabevan.model.data.capabilities.LockPositionDetection
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.abs

/**
 * Calibrates a lock and communicates with it over BLE.
 */

open class Calibrator(val lock: Lock, val lockCapabilities: LockCapabilities) {
    /** Used to keep a persistent connection over the calibration process.*/
    val persistentLockConnection = PersistentLockConnection(lock)

    var lockType: LockInfo.LockType = LockInfo.LockType.Unknown

    /**
     * Steps of the calibration flow. removeDoorsenseSteps assigns a new filtered list here, so
     * code that kept a reference to the previous list does not see the removal.
     */
    var steps: MutableList<CalibrationStep> = mutableListOf()

    @JvmField
    var angleLocked: Int = 0
    @JvmField
    var angleUnlocked: Int = 0

    /**
     * Not read by this class: setOrientationRx and calculateTargetAndStallAngles use their own
     * argument or local value instead.
     */
    @JvmField
    var orientation: Int = 0

    /**
     * Holds the enabled flag first and the duration second, as last read by getAutoLockDuration.
     * It starts as (false, 0), so calling resetAutoLockDuration before a successful read writes
     * duration 0 with the flag false.
     */
    private var autoLockSetting: Pair<Boolean, Int> = Pair(false, 0)

    companion object {
        // Minimum difference between the locked and unlocked angles
        private const val MINIMUM_DEGREES = 5000

        // State codes passed to sendCalibrateHPSAndWait: 1 when the handle is closed, 0 when it is
        // opened.
        private const val HPS_CALIBRATE_CLOSED = 1
        private const val HPS_CALIBRATE_OPENED = 0

        private val LOG = LoggerFactory.getLogger(Calibrator::class.java)
    }

    /**
     * Doorsense steps that are kept for M4 modules when doorsense steps are removed.
     */
    val noUseDoorSensePreserveStepsForM4Module = listOf<CalibrationStep>(CalibrationStep.ManualLock, CalibrationStep.ManualUnlock)

    /**
     * Example without a mechanical encoder: with locked 9000 and unlocked 3000, rotation is 2. The
     * clockwise reference is 9000, giving stall 9800 and target 8800. The counterclockwise
     * reference is 3000, giving stall 2200 and target 3200. With a mechanical encoder both buffers
     * are 0, so each stall and target equals its reference.
     */
    private fun calculateTargetAndStallAngles(): Single<Boolean> {
        val clockWiseReferenceAngle: Int
        val clockwiseStallAngle: Int
        val clockwiseTargetAngle: Int

        val counterClockwiseStallAngle: Int
        val counterClockwiseTargetAngle: Int
        val counterClockwiseReferenceAngle: Int

        // The rotation codes 2 (clockwise) and 1 (counterclockwise) are exactly the values
        // setOrientationRx accepts, so that first write never fails its argument check.
        val rotation = when {
            angleLocked > angleUnlocked -> {
                // Clockwise
                LOG.debug("AngleLocked({}) > AngleUnlocked({}) => CLOCKWISE", angleLocked, angleUnlocked)
                2
            }
            angleLocked < angleUnlocked -> {
                // Counter-Clockwise
                LOG.debug("AngleLocked({}) < AngleUnlocked({}) => COUNTERCLOCKWISE", angleLocked, angleUnlocked)
                1
            }
            else -> {
                // Equal, Error
                LOG.debug("AngleLocked == AngleUnlocked. Error.")
                // Equal angles give no direction. On the setTargetAndStallAngles path,
                // checkForInvalidAngles already rejects them for both encoder kinds.
                return Single.error(IllegalArgumentException("angles must not be equal"))
            }
        }

        // The clockwise reference is always the larger angle. The stall position goes past it, and
        // the target stops short of it.
        clockWiseReferenceAngle = when (rotation) {
            2 -> angleLocked // Clockwise
            1 -> angleUnlocked // Counterclockwise
            else -> return Single.error(IllegalArgumentException("angles must not be equal"))
        }

        LOG.debug("Clockwise reference angle = {}", clockWiseReferenceAngle)
        clockwiseStallAngle = clockWiseReferenceAngle + getStallBuffer() // Add 800 unless the lock uses a mechanical encoder
        clockwiseTargetAngle = clockWiseReferenceAngle - getTargetBuffer() // Subtract 200 unless the lock uses a mechanical encoder
        LOG.debug("Setting stall CW to {} and target CW to {}", clockwiseStallAngle, clockwiseTargetAngle)

        // The counterclockwise reference is always the smaller angle, so the buffers are applied
        // with the opposite signs.
        counterClockwiseReferenceAngle = when (rotation) {
            2 -> angleUnlocked // Clockwise
            1 -> angleLocked // Counterclockwise
            else -> clockWiseReferenceAngle
        }
        LOG.debug("CounterClockwise reference angle = {}", counterClockwiseReferenceAngle)
        counterClockwiseStallAngle = counterClockwiseReferenceAngle - getStallBuffer() // Subtract 800 unless the lock uses a mechanical encoder
        counterClockwiseTargetAngle = counterClockwiseReferenceAngle + getTargetBuffer() // Add 200 unless the lock uses a mechanical encoder
        LOG.debug("Setting stall CCW to {} and target CCW to {}", counterClockwiseStallAngle, counterClockwiseTargetAngle)

        // concatArray subscribes to the five writes strictly in order, orientation first. Each
        // write turns its own error into -1, so a failed write does not stop the later ones and
        // all five are attempted.
        var ret = Single.concatArray(
            setOrientationRx(rotation),
            setClockwiseStallPosition(clockwiseStallAngle),
            setClockwiseTargetPosition(clockwiseTargetAngle),
            setCounterClockwiseStallPosition(counterClockwiseStallAngle),
            setCounterClockwiseTargetPosition(counterClockwiseTargetAngle)
        )

        // Each write reports a failure as -1, so any -1 among the results fails the chain.
        // Otherwise the result is mapped to true.
        return ret.toList().flatMap { results ->
            if (results.contains(-1)) {
                Single.error<Boolean>(IllegalStateException("Failed to write calibration parameters"))
            } else {
                Single.just(true)
            }
        }
    }

    /**
     * Check if the calibrated angles are usable
     * @return true if invalid angle exists, false otherwise
     */
    private fun checkForInvalidAngles(): Boolean {
        // Mechanical encoders only need distinct angles; other standalone locks need a minimum spread
        return when (lockCapabilities.lockPositionDetection) {
            // A mechanical encoder is invalid only when the two angles are equal. Otherwise a
            // standalone lock with locked 9000 and unlocked 5000 differs by 4000, which is below
            // 5000 and so invalid. A non-standalone lock is never invalid here.
            LockPositionDetection.MECHANICAL_ENCODER -> angleUnlocked == angleLocked
            else -> lockCapabilities.standalone && (abs(angleLocked - angleUnlocked) < MINIMUM_DEGREES)
        }
    }

    /**
     * 800 unless the lock uses a mechanical encoder
     */
    private fun getStallBuffer(): Int = when (lockCapabilities.lockPositionDetection) {
        // Zero for a mechanical encoder, so its stall position equals the reference angle.
        LockPositionDetection.MECHANICAL_ENCODER -> 0
        else -> 800
    }

    /**
     * 200 unless the lock uses a mechanical encoder
     */
    private fun getTargetBuffer(): Int = when (lockCapabilities.lockPositionDetection) {
        // Zero for a mechanical encoder, so its target position equals the reference angle.
        LockPositionDetection.MECHANICAL_ENCODER -> 0
        else -> 200
    }

    /**
     * The generic result type lets setTargetAndStallAngles return this failure as an
     * AuResult<Boolean>. The log shows the raw angles and the minimum spread.
     */
    private fun <T> reportTargetAndStallError(): AuResult<T> {
        LOG.error("Error - AngleLocked({}) - AngleUnlocked({}) < {}", angleLocked, angleUnlocked, MINIMUM_DEGREES)
        return AuResult.Failure(LockError.InvalidCalibrationAngleException())
    }

    /**
     * Writes the parameter and returns the "value" field of the lock's JSON reply. Any error is
     * logged through DEFAULT_SUBSCRIBE_ERROR and becomes -1, including a reply without that field,
     * since getInt throws inside map. The other three position writers follow the same pattern.
     */
    private fun setClockwiseStallPosition(position: Int): Single<Int> {
        LOG.info("Setting clockwise stall position")
        return lock.setParameterOverBLE("STALL_POSITION_CW", position)
            .map { json -> json.getInt("value") }
            .doOnError(BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR)
            .onErrorReturn { -1 }
    }

    private fun setClockwiseTargetPosition(position: Int): Single<Int> {
        LOG.info("Setting clockwise target position")
        return lock.setParameterOverBLE("TARGET_POSITION_CW", position)
            .map { json -> json.getInt("value") }
            .doOnError(BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR)
            .onErrorReturn { -1 }
    }

    private fun setCounterClockwiseStallPosition(position: Int): Single<Int> {
        LOG.info("Setting counter clockwise stall position")
        return lock.setParameterOverBLE("STALL_POSITION_CCW", position)
            .map { json -> json.getInt("value") }
            .doOnError(BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR)
            .onErrorReturn { -1 }
    }

    private fun setCounterClockwiseTargetPosition(position: Int): Single<Int> {
        LOG.info("Setting counter clockwise target position")
        return lock.setParameterOverBLE("TARGET_POSITION_CCW", position)
            .map { json -> json.getInt("value") }
            .doOnError(BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR)
            .onErrorReturn { -1 }
    }

    /**
     * Writes ORIENTATION as 0, a value setOrientationRx refuses, and returns the raw JSON reply
     * from the persistent connection.
     */
    suspend fun clearOrientation(): AuResult<JSONObject> {
        return persistentLockConnection.ensureBLEConnection(lock.setParameterOverBLE("ORIENTATION", 0)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Clear orientation result: $it")
            }
        }
    }

    /**
     * Completes the calibration process by setting the target and stall angles.
     */
    open suspend fun completeCalibration(): AuResult<Boolean> {
        // This class only delegates here; being open, subclasses may replace the completion step.
        return setTargetAndStallAngles()
    }

    /**
     * delaySubscription postpones the send by one second after ensureBLEConnection subscribes. The
     * handle-position and other magnetometer calls use the same delay.
     */
    suspend fun completeMagnetometerCalibration(): AuResult<Boolean> {
        LOG.info("Completing magnetometer calibration")
        return persistentLockConnection.ensureBLEConnection(lock.sendMagnetometerCalibrationComplete().delaySubscription(1, TimeUnit.SECONDS)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Magnetometer calibration result: $it")
            }
        }
    }

    /**
     * Shared by setHandlePositionClosed and setHandlePositionOpened, which differ only in the
     * state code they pass.
     */
    private suspend fun setHandlePositionCalibrationState(state: Int): AuResult<Boolean> {
        LOG.info("Setting handle position to state=$state")
        return persistentLockConnection.ensureBLEConnection(
            lock.sendCalibrateHPSAndWait(state).delaySubscription(1, TimeUnit.SECONDS)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("HPS calibration state: $state with result: $it")
            }
        }
    }

    suspend fun setHandlePositionClosed(): AuResult<Boolean> {
        LOG.info("Setting handle position to closed")
        return setHandlePositionCalibrationState(HPS_CALIBRATE_CLOSED)
    }

    suspend fun setHandlePositionOpened(): AuResult<Boolean> {
        LOG.info("Setting handle position to opened")
        return setHandlePositionCalibrationState(HPS_CALIBRATE_OPENED)
    }

    /**
     * Reports door AJAR with lock Unlocked, always with the manual flag false. Only the two CLOSED
     * variants below pass isManual through.
     */
    suspend fun setMagCalAjarAndUnlocked(): AuResult<Boolean> {
        LOG.info("Setting magnetometer ajar")
        return persistentLockConnection.ensureBLEConnection(
            lock.sendMagnetometerCalibrationUpdate(DoorState.AJAR, LockState.Unlocked, false).delaySubscription(1, TimeUnit.SECONDS)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Magnetometer calibration ajar result: $it")
            }
        }
    }

    suspend fun setMagCalClosedAndLocked(isManual: Boolean): AuResult<Boolean> {
        LOG.info("Setting magnetometer closed and locked (manual: $isManual)")
        return persistentLockConnection.ensureBLEConnection(
            lock.sendMagnetometerCalibrationUpdate(
                DoorState.CLOSED,
                LockState.Locked,
                isManual
            ).delaySubscription(1, TimeUnit.SECONDS)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Magnetometer calibration closed and locked (manual: $isManual) result: $it")
            }
        }
    }

    suspend fun setMagCalClosedAndUnlocked(isManual: Boolean): AuResult<Boolean> {
        LOG.info("Setting magnetometer closed and unlocked (manual: $isManual)")
        return persistentLockConnection.ensureBLEConnection(
            lock.sendMagnetometerCalibrationUpdate(
                DoorState.CLOSED,
                LockState.Unlocked,
                isManual
            ).delaySubscription(1, TimeUnit.SECONDS)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Magnetometer calibration closed and unlocked (manual: $isManual) result: $it")
            }
        }
    }

    suspend fun setMagCalOpenAndUnlocked(): AuResult<Boolean> {
        LOG.info("Setting magnetometer wide open")
        return persistentLockConnection.ensureBLEConnection(
            lock.sendMagnetometerCalibrationUpdate(DoorState.OPEN, LockState.Unlocked, false).delaySubscription(1, TimeUnit.SECONDS)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Magnetometer calibration wide open result: $it")
            }
        }
    }

    /**
     * Set Orientation over BLE. Only 1 or 2 are accepted.
     */
    fun setOrientationRx(orientation: Int): Single<Int> {
        LOG.info("Setting orientation")
        // This check runs before any BLE traffic. Unlike a failed write, which becomes -1, a bad
        // argument comes back as a Single error.
        if (orientation != 1 && orientation != 2) {
            return Single.error(IllegalArgumentException("Orientation must be 1 or 2"))
        }

        return lock.setParameterOverBLE("ORIENTATION", orientation)
            .map { json -> json.getInt("value") }
            .doOnError(BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR)
            .onErrorReturn { -1 }
    }

    /**
     * If a BLE connection is already open, the lock is returned without any further call.
     * Otherwise the persistent connection opens one.
     */
    suspend fun openBLEConnection(): AuResult<Lock> {
        return if (lock.hasOpenBLConnection()) {
            AuResult.Success(lock)
        } else {
            persistentLockConnection.openBLConnection()
        }
    }

    /**
     * Writes back the pair saved by getAutoLockDuration, passing the duration first and the flag
     * second, the same order turnOffAutoLock uses.
     */
    suspend fun resetAutoLockDuration(): AuResult<Pair<Boolean, Int>> {
        LOG.info("Resetting auto lock duration to: $autoLockSetting")
        return persistentLockConnection.ensureBLEConnection(
            lock.setAutoLockDurationRx(
                autoLockSetting.second!!,
                autoLockSetting.first!!
            )
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Reset auto lock duration result: $it")
            }
        }
    }

    /**
     * Only a successful read replaces autoLockSetting, so a failed read leaves the earlier value
     * or the (false, 0) default for resetAutoLockDuration.
     */
    suspend fun getAutoLockDuration(): AuResult<Pair<Boolean, Int>> {
        LOG.info("Getting auto lock duration")
        return persistentLockConnection.ensureBLEConnection(
            lock.getAutoLockDurationRx()
        ).also {
            if (it is AuResult.Success) {
                autoLockSetting = it.value
                LOG.info("Get auto lock duration result: $it")
            } else {
                // AuResult is matched elsewhere in this class by exactly the Success and Failure
                // cases, so this branch handles Failure.
                LOG.error((it as AuResult.Failure).error.localizedMessage)
            }
        }
    }

    /**
     * Writes duration 0 with the flag false. Call getAutoLockDuration before this so
     * resetAutoLockDuration can restore the previous setting.
     */
    suspend fun turnOffAutoLock(): AuResult<Pair<Boolean, Int>> {
        LOG.info("Turning off auto lock")
        return persistentLockConnection.ensureBLEConnection(
            lock.setAutoLockDurationRx(0, false)
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Turn off auto lock result: $it")
            }
        }
    }

    /**
     * Only reads LATCH_PULL_TIME and returns its "value" field. It returns -1 when the read fails
     * or the reply has no such field.
     */
    suspend fun resetLockLatchTime(): Int {
        LOG.info("Resetting lock latch time")
        return when (val result = persistentLockConnection.ensureBLEConnection(
            lock.getParameterOverBLE("LATCH_PULL_TIME")
        )) {
            is AuResult.Failure -> -1
            is AuResult.Success -> {
                if (result.value.has("value")) {
                    result.value.getInt("value")
                } else {
                    -1
                }
            }
        }
    }

    /**
     * A non-standalone lock gets MINIMUM_DEGREES back without BLE traffic, and
     * checkForInvalidAngles never rejects such a lock in any case.
     */
    suspend fun getLockAngle(): AuResult<Int> {
        if (!lockCapabilities.standalone) {
            LOG.info("Not a standalone lock. Not getting lock angle")
            return AuResult.Success(MINIMUM_DEGREES)
        }
        LOG.info("Getting lock angle")
        return persistentLockConnection.ensureBLEConnection(
            lock.getCurrentAngleRx()
        ).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Get lock angle result: $it")
            }
        }
    }

    /**
     * Uses the same one-second delayed subscription as the other magnetometer calls.
     */
    suspend fun resetMagnetometerCalibration(): AuResult<Boolean> {
        LOG.info("Resetting magnetometer calibration")
        return persistentLockConnection.ensureBLEConnection(lock.sendMagnetometerCalibrationReset().delaySubscription(1, TimeUnit.SECONDS)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Reset magnetometer calibration: $it")
            }
        }
    }

    /**
     * Lock, unlatch and unlock differ only in the LockAction they send, and each returns the
     * lock's LockActionResult wrapped in an AuResult.
     */
    suspend fun sendLockAction(): AuResult<LockActionResult> {
        LOG.info("Sending lock action")
        return persistentLockConnection.ensureBLEConnection(lock.sendLockActionRx(LockAction.LOCK)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Lock action result: $it")
            }
        }
    }

    suspend fun sendUnlatchAction(): AuResult<LockActionResult> {
        LOG.info("Sending unlatch action")
        return persistentLockConnection.ensureBLEConnection(lock.sendLockActionRx(LockAction.UNLATCH)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Unlatch action result: $it")
            }
        }
    }

    suspend fun sendUnlockAction(): AuResult<LockActionResult> {
        LOG.info("Sending unlock action")
        return persistentLockConnection.ensureBLEConnection(lock.sendLockActionRx(LockAction.UNLOCK)).also {
            if (it is AuResult.Failure) {
                LOG.error(it.error.localizedMessage)
            } else {
                LOG.info("Unlock action result: $it")
            }
        }
    }

    suspend fun setBLETimeout(): AuResult<Int> {
        // 90 seconds, which is 90000 milliseconds.
        val timeoutValue = TimeUnit.SECONDS.toMillis(90).toInt()
        // This call subscribes directly rather than through persistentLockConnection. If
        // setBleInactivityTimeout returns null, nothing was subscribed, and the coroutine resumes
        // with a failure right away.
        return suspendCancellableCoroutine { cont ->
            val disposable = lock.setBleInactivityTimeout(timeoutValue)?.subscribe({ value ->
                // On cancellation the caller receives a failure instead
                cont.resume(AuResult.Success(value!!)) {
                    cont.resume(AuResult.Failure(Throwable("Failed to set timeout")))
                }
            }, { error ->
                cont.resume(AuResult.Failure(error))
            })
            if (disposable == null) {
                cont.resume(AuResult.Failure(Throwable("Failed to set timeout")))
            }
        }
    }

    /**
     * Validates the calibrated angles and, for standalone locks, sends the target and stall angles over BLE.
     */
    private suspend fun setTargetAndStallAngles(): AuResult<Boolean> {
        // The lock ID is logged through idLogHash rather than as is.
        LOG.debug("Lock {} unlocked angle = {}", BrabeFenUtils.idLogHash(lock.getID()), angleUnlocked)

        // Validation comes first, so rejected angles are never written to the lock. Non-standalone
        // locks pass with success and no BLE writes.
        return if (checkForInvalidAngles()) {
            reportTargetAndStallError()
        } else {
            if (lockCapabilities.standalone) {
                persistentLockConnection.ensureBLEConnection(calculateTargetAndStallAngles())
            } else {
                AuResult.Success(true)
            }
        }
    }

    fun removeDoorsenseSteps() {
        // Normally keeps only steps without doorSense. When the whole setup flow feature is on and
        // the lock serial is an M4 module, it also keeps ManualLock and ManualUnlock even if they
        // are doorSense steps. A null serial counts as not M4.
        steps = steps.filter {
            if (AppFeaturesModel.isLockSetupEntireFlowEnabled() && SerialNumberCollectorUtil.run { lock.serial?.isM4Module == true } &&
                (it in noUseDoorSensePreserveStepsForM4Module || !it.doorSense)
            ) {
                true
            } else {
                !it.doorSense
            }
        }.toMutableList()
    }
}
