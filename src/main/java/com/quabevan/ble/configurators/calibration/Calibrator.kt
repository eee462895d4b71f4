package com.quabevan.ble.configurators.calibration

import com.quabevan.model.supporting.position.MechanismPosition

/**
 * recordRequestedPosition needs a prior requestNextPosition; CalibratorError.NoRequestedPosition
 * covers recording without one. All steps suspend, so they must be called from a coroutine.
 */
public abstract class Calibrator {
  /**
   * Gets the delegate for feedback from the calibration.
   *
   * @return A delegate implementation.
   */
  public abstract fun getCalibrator(): CalibrationDelegate

  /**
   * Sets the requested position.
   *
   * @param requestedPosition A position.
   */
  public abstract fun setRequestedPosition(requestedPosition: MechanismPosition?)

  /**
   * Gets the next requested position.
   *
   * @return A position.
   */
  public abstract fun getRequestedPosition(): MechanismPosition?

  /**
   * Starts calibration.
   */
  public abstract suspend fun start()

  /**
   * Requests the next calibration position.
   */
  public abstract suspend fun requestNextPosition()

  /**
   * Records the currently requested position.
   */
  public abstract suspend fun recordRequestedPosition()
}
