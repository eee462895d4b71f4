package com.brabefen.luna.alarms.common;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/**
 * Actions from the first step of an alarm device's setup: to the "already registered" page, to the key fob's
 * registration, or to the device's introduction. None carries arguments.
 */
public class DeviceSetupInitFragmentDirections {
  private DeviceSetupInitFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionDeviceSetupInitToAlarmDeviceAlreadySetup() {
    return new ActionOnlyNavDirections(R.id.action_deviceSetupInit_to_alarmDeviceAlreadySetup);
  }

  @NonNull
  public static NavDirections actionDeviceSetupInitialStateToRegisterKeyFobFragment() {
    return new ActionOnlyNavDirections(R.id.action_deviceSetupInitialState_to_registerKeyFobFragment);
  }

  @NonNull
  public static NavDirections actionDeviceSetupInitToDeviceIntro() {
    return new ActionOnlyNavDirections(R.id.action_deviceSetupInit_to_deviceIntro);
  }
}
