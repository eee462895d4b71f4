package com.quabevan.ble.configurators.calibration

import com.quabevan.model.supporting.position.MechanismPosition

/**
 * Interface for a class that wishes to get calibration progress from an implementor of
 * [Calibrator].
 */
public interface CalibrationDelegate {
  /**
   * Called when an error is encountered during calibration.
   *
   * @param error An error that was encountered during the calibration.
   */
  public fun didEncounter(error: Throwable)

  /**
   * Called when a calibration aborts or completes.
   *
   * @param success true if the calibration was fully successful, false otherwise.
   */
  public fun didFinish(success: Boolean)

  /**
   * Called when a calibration step is recorded.
   *
   * @param position Recorded position.
   */
  public fun didRecord(position: MechanismPosition)

  /**
   * Called when a calibration step requests a position.
   *
   * @param position Requested position.
   */
  public fun didRequest(position: MechanismPosition)
}
