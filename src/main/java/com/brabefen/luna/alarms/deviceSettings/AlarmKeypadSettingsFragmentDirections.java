/*
 * Gives the keypad settings screen typed navigation actions. Each static method returns the
 * matching global action from the shared device-settings directions, so every settings screen can
 * reach the same destinations.
 */
package com.brabefen.luna.alarms.deviceSettings;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavDeviceSettingsDirections;

/**
 * Navigation entry points from the keypad settings screen: the settings graph's global actions,
 * forwarded to NavDeviceSettingsDirections.
 */
public class AlarmKeypadSettingsFragmentDirections {
  @NonNull
  public static NavDirections actionGlobalDeviceSettingsDisconnectDevice() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsDisconnectDevice();
  }

  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalDeviceSettingsEditDeviceLocation actionGlobalDeviceSettingsEditDeviceLocation() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceLocation();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsEditDeviceName() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceName();
  }

  /**
   * The private constructor stops instantiation, so the class is used only through its static
   * methods.
   */
  private AlarmKeypadSettingsFragmentDirections() {
  }
}
