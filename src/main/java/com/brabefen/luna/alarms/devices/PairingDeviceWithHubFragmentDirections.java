/*
 * Builds the two navigation actions out of the pairing wait; neither carries arguments.
 */
package com.brabefen.luna.alarms.devices;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** Actions from the pairing wait: on to the paired page, or to the pairing error. */
public class PairingDeviceWithHubFragmentDirections {
  /**
   * Private, so the class serves only as a holder of its static factories.
   */
  private PairingDeviceWithHubFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPairingDeviceWithHubToDeviceSuccessfullyPairedToTheHub() {
    // Each call returns a new action-only object wrapping one fixed action id.
    return new ActionOnlyNavDirections(R.id.action_pairingDeviceWithHub_to_deviceSuccessfullyPairedToTheHub);
  }

  @NonNull
  public static NavDirections actionPairingDeviceWithHubToErrorPairingDeviceToHubFragment() {
    return new ActionOnlyNavDirections(R.id.action_pairingDeviceWithHub_to_errorPairingDeviceToHubFragment);
  }
}
