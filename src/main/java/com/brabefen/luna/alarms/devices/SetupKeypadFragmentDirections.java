package com.brabefen.luna.alarms.devices;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** Actions from the keypad's setup offer: on to setting up another device. */
public class SetupKeypadFragmentDirections {
  private SetupKeypadFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSetupKeypadFragmentToSetupAnotherDeviceFragment() {
    return new ActionOnlyNavDirections(R.id.action_setupKeypadFragment_to_setupAnotherDeviceFragment);
  }
}
