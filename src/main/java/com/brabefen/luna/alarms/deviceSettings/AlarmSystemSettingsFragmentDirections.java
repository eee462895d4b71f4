/*
 * Lists the moves available from the alarm system settings screen. Each per-device settings
 * screen, such as break-in sensor, button, door contact, hub, keypad, motion sensor, siren and
 * smoke sensor, is reached through an ActionOnlyNavDirections, so none of these moves carries an
 * argument. The shared global moves are forwarded to NavDeviceSettingsDirections, which returns
 * the same objects other settings screens use.
 */
package com.brabefen.luna.alarms.deviceSettings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavDeviceSettingsDirections;
import com.brabefen.luna.R;

public class AlarmSystemSettingsFragmentDirections {
  /**
   * Each call creates a new object that holds only the action id; getArguments on it gives an
   * empty Bundle.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsBreakInSensorSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_breakInSensorSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsButtonSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_buttonSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsDoorContactSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_doorContactSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsHubSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_hubSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsKeypadSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_keypadSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsMotionSensorSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_motionSensorSettings);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsSystemSettingsToAlarmDeviceSettingsSirenSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_systemSettings_to_alarmDeviceSettings_sirenSettings);
  }

  /**
   * This id uses a shorter naming pattern than its neighbours, but it is built the same way and
   * also carries no arguments.
   */
  @NonNull
  public static NavDirections actionAlarmSystemSettingsToSmokeSensorSettings() {
    return new ActionOnlyNavDirections(R.id.action_alarmSystemSettings_to_smokeSensorSettings);
  }

  /**
   * Including this global move lets the system settings screen navigate to itself through the
   * shared action.
   */
  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return NavDeviceSettingsDirections.actionGlobalAlarmDeviceSettingsSystemSettings();
  }

  /**
   * deviceId is forwarded unchanged; this method adds no check.
   */
  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalAlarmInstallationInstructions actionGlobalAlarmInstallationInstructions(
      @NonNull String deviceId) {
    return NavDeviceSettingsDirections.actionGlobalAlarmInstallationInstructions(deviceId);
  }

  /**
   * From here down, each method only forwards to NavDeviceSettingsDirections, so their targets are
   * changed there and not in this file.
   */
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
