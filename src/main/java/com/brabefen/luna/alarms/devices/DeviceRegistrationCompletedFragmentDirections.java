/*
 * Supplies the navigation actions out of the device-registration-completed screen: a fixed route
 * to the remove-battery-tab screen, and the global device setup route delegated to
 * NavAlarmDeviceSetupDirections with an optional device name.
 */
package com.brabefen.luna.alarms.devices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavAlarmDeviceSetupDirections;
import com.brabefen.luna.R;

public class DeviceRegistrationCompletedFragmentDirections {
  @NonNull
  public static NavDirections actionDeviceSetupCompletedToRemoveBatteryTab() {
    return new ActionOnlyNavDirections(R.id.action_deviceSetupCompleted_to_removeBatteryTab);
  }

  @NonNull
  public static NavAlarmDeviceSetupDirections.ActionGlobalSetupDeviceFragment actionGlobalSetupDeviceFragment(
      @Nullable String deviceName) {
    return NavAlarmDeviceSetupDirections.actionGlobalSetupDeviceFragment(deviceName);
  }
}
