package com.brabefen.luna.cameras.livestream

import android.app.Activity
import android.content.pm.ActivityInfo
import android.hardware.SensorManager
import android.view.OrientationEventListener

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.brabefen.luna.cameras.livestream.DeviceSensorManager.SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD
import com.brabefen.luna.cameras.livestream.DeviceSensorManager.SensorStateChangeActions.SWITCH_FROM_PORTRAIT_TO_STANDARD
import com.brabefen.luna.cameras.livestream.DeviceSensorManager.SensorStateChangeActions.WATCH_FOR_CHANGES_FROM_LANDSCAPE
import com.brabefen.luna.cameras.livestream.DeviceSensorManager.SensorStateChangeActions.WATCH_FOR_CHANGES_FROM_PORTRAIT

import kotlin.math.abs

@StabilityInferred(parameters = 0)
class DeviceSensorManager(private val activity: Activity) {

    private var pendingStateChange: SensorStateChangeActions? = null

    @VisibleForTesting
    val sensorStateChanges: SensorStateChangeActions?
        get() = pendingStateChange

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // The listener is re-enabled only while a state change is pending, so a finished switch
        // stays idle after returning to the foreground.
        override fun onStart(owner: LifecycleOwner) {
            if (sensorStateChanges != null) {
                registerSensorListener()
            }
        }

        // This always disables the listener, so no orientation callbacks arrive while stopped;
        // onStart restores it if a state is still pending.
        override fun onStop(owner: LifecycleOwner) {
            unregisterSensorListener()
        }
    }

    private fun checkLifecycleOwner() {
        if (activity !is LifecycleOwner) {
            throw IllegalArgumentException("Activity should be a LifeCycleOwner")
        }
    }

    private fun registerLifecycleObserver() {
        (activity as LifecycleOwner).lifecycle.addObserver(lifecycleObserver)
    }

    private fun lockOrientation(orientation: Int) {
        activity.requestedOrientation = orientation
    }

    /**
     * Listens for changes to the device's orientation after the screen orientation was locked by switchToLandscape() or
     * switchToPortrait(), to detect the moment to unlock screen rotation again.
     */
    private val orientationListener = object : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
        val angleRangeEnter = 30 // how close to the target angle the device must be to count as having reached the locked orientation
        val angleRangeExit = 20 // how close to the target angle the device must be to leave the current state (hysteresis)
        override fun onOrientationChanged(orientation: Int) {
            // Two steps per switch: wait until the device physically reaches the locked
            // orientation (30°), then wait until it is turned back to the other one (20°) before
            // unlocking. Example after switchToLandscape: 100° enters the switch state because
            // |100-90| = 10 < 30; a later 10° unlocks.
            sensorStateChanges?.also { previousState ->
                when (previousState) {
                    WATCH_FOR_CHANGES_FROM_LANDSCAPE -> {
                        if (isOrientationNearLandscape(orientation, angleRangeEnter)) {
                            pendingStateChange = SWITCH_FROM_LANDSCAPE_TO_STANDARD
                        }
                    }
                    SWITCH_FROM_LANDSCAPE_TO_STANDARD -> {
                        if (isOrientationNearPortrait(orientation, angleRangeExit)) {
                            // Unlocking returns rotation to the system, and clearing the state
                            // plus disabling the listener ends the cycle until the next switch
                            // call.
                            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            pendingStateChange = null
                            unregisterSensorListener()
                        }
                    }
                    WATCH_FOR_CHANGES_FROM_PORTRAIT -> {
                        if (isOrientationNearPortrait(orientation, angleRangeEnter)) {
                            pendingStateChange = SWITCH_FROM_PORTRAIT_TO_STANDARD
                        }
                    }
                    SWITCH_FROM_PORTRAIT_TO_STANDARD -> {
                        if (isOrientationNearLandscape(orientation, angleRangeExit)) {
                            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            pendingStateChange = null
                            unregisterSensorListener()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the property initializers, so both listeners exist when the observer is added.
     * The check must come first so the cast below cannot fail.
     */
    init {
        checkLifecycleOwner()
        registerLifecycleObserver()
    }

    fun registerSensorListener() = orientationListener.enable()

    /**
     * Rotate the device to a given orientation, where the orientation is represented as the device's angle, 0=portrait, 90=landscape etc.
     */
    @VisibleForTesting
    fun rotateDeviceTo(angle: Int) {
        // Only 0..359 is accepted, matching the range the listener callback is handled with here.
        if (angle < 0 || angle >= 360) throw IllegalArgumentException("Orientation angle should be between 0 and 359")
        orientationListener.onOrientationChanged(angle)
    }

    fun switchToLandscape() {
        // Sensor landscape accepts either landscape direction, while portrait is fixed upright.
        lockOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        pendingStateChange = WATCH_FOR_CHANGES_FROM_LANDSCAPE
        registerSensorListener()
    }

    fun switchToPortrait() {
        lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        pendingStateChange = WATCH_FOR_CHANGES_FROM_PORTRAIT
        registerSensorListener()
    }

    /**
     * Determines whether a given orientation is near "landscape", i.e. when the angle is within fuzziness of 90 or 270
     * (using the degrees/angle convention where the device being held in the standard orientation is 0/360).
     */
    @VisibleForTesting
    fun isOrientationNearLandscape(orientation: Int, fuzziness: Int): Boolean {
        // Comparison is strict: with fuzziness 30, 260 counts (|260-270| = 10) but 120 does not
        // (|120-90| = 30).
        return abs(orientation - 90) < fuzziness ||
                abs(orientation - 270) < fuzziness
    }

    /**
     * Determines whether a given orientation is near "portrait", i.e. when the angle is within fuzziness of 0/360.
     */
    @VisibleForTesting
    fun isOrientationNearPortrait(orientation: Int, fuzziness: Int): Boolean {
        // Both ends are checked because portrait wraps around: 350 counts with fuzziness 20 since
        // |350-360| = 10.
        return orientation < fuzziness ||
                abs(orientation - 360) < fuzziness
    }

    fun unregisterSensorListener(): Unit = orientationListener.disable()


    /**
     * WATCH_* means locked and waiting to reach that orientation; SWITCH_* means reached and
     * waiting to leave it.
     */
    @VisibleForTesting
    enum class SensorStateChangeActions {
        WATCH_FOR_CHANGES_FROM_LANDSCAPE,
        SWITCH_FROM_LANDSCAPE_TO_STANDARD,
        WATCH_FOR_CHANGES_FROM_PORTRAIT,
        SWITCH_FROM_PORTRAIT_TO_STANDARD,
    }
}
