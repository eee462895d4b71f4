package com.quabevan.ble.configurators.calibration

/**
 * An error occurring in calibration.
 */
public sealed class CalibratorError : Error() {
  /**
   * Failed to start the calibrator.
   */
  object FailedToStart : CalibratorError()

  /**
   * Could not read current mechanism position.
   */
  object CouldNotReadPosition : CalibratorError()

  /**
   * Failed to disable auto-relock.
   */
  object FailedToDisableAutoLock : CalibratorError()

  /**
   * Positions given were not valid for calibration requests or recordings.
   */
  object InvalidPositions : CalibratorError()

  /**
   * Attempt to record calibration before a position was requested.
   */
  object NoRequestedPosition : CalibratorError()
}
