/*
 * Provides the navigation moves available from the screen that starts a hub factory reset. The one
 * move specific to this screen leads to the reset progress-and-result screen and carries no
 * arguments. Every other factory forwards to NavDeviceSettingsDirections, so the shared settings
 * moves come from the same place as on other screens.
 */
package com.brabefen.luna.alarms.deviceSettings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavDeviceSettingsDirections;
import com.brabefen.luna.R;

public class AlarmHubInitFactoryResetFragmentDirections {
  /**
   * Each call returns a new object that holds only the action id, and its argument Bundle is
   * empty.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsFactoryResetInitToAlarmDeviceSettingsFactoryResetProgressAndResult(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_factoryResetInit_to_alarmDeviceSettings_factoryResetProgressAndResult);
  }

  /**
   * This and the factories below it delegate directly; changing their destinations is done in
   * NavDeviceSettingsDirections.
   */
  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return NavDeviceSettingsDirections.actionGlobalAlarmDeviceSettingsSystemSettings();
  }

  /**
   * deviceId is forwarded unchanged, and this method does no check of its own on it.
   */
  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalAlarmInstallationInstructions actionGlobalAlarmInstallationInstructions(
      @NonNull String deviceId) {
    return NavDeviceSettingsDirections.actionGlobalAlarmInstallationInstructions(deviceId);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsDisconnectDevice() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsDisconnectDevice();
  }

  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalDeviceSettingsEditDeviceLocation actionGlobalDeviceSettingsEditDeviceLocation(
      ) {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceLocation();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsEditDeviceName() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceName();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea();
  }

  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalNavSecurityAreas actionGlobalNavSecurityAreas(
      @NonNull String deviceId) {
    return NavDeviceSettingsDirections.actionGlobalNavSecurityAreas(deviceId);
  }
}
