/*
 * Builds the NavDirections that the motion sensor settings screen navigates with. Its own three
 * actions are created here from their action ids, and the contact mode action also carries the
 * mode as a Serializable argument. The global actions only delegate to
 * NavDeviceSettingsDirections, so their ids and arguments are defined there.
 */
package com.brabefen.luna.alarms.deviceSettings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavDeviceSettingsDirections;
import com.brabefen.luna.R;
import com.brabefen.luna.alarms.SensorContactMode;

/**
 * Navigation entry points from the motion sensor settings screen: its own actions (chime tones, contact
 * mode with the mode to show, detection sensitivity) and the settings graph's global actions, forwarded to
 * NavDeviceSettingsDirections.
 */
public class MotionSensorSettingsFragmentDirections {
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsMotionSensorSettingsToDeviceSettingsChangeChimeTones() {
    // ActionOnlyNavDirections carries the action id and no arguments.
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_motionSensorSettings_to_deviceSettings_changeChimeTones);
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDoorContactModeFragment(
      @NonNull SensorContactMode contactMode) {
    // An anonymous NavDirections is used because this action needs an argument; it captures
    // contactMode from the method parameter.
    return new NavDirections() {
      @Override
      public int getActionId() {
        return R.id.action_alarmDeviceSettings_motionSensorSettings_to_alarmDoorContactModeFragment;
      }

      @NonNull
      @Override
      public Bundle getArguments() {
        // A new Bundle is built on every call, so a caller that changes the returned bundle does
        // not affect later calls. The destination must read the mode under the key "contactMode".
        Bundle arguments = new Bundle();
        arguments.putSerializable("contactMode", contactMode);
        return arguments;
      }
    };
  }

  @NonNull
  public static NavDirections actionAlarmDeviceSettingsMotionSensorSettingsToAlarmDeviceSettingsMotionDetectionSensitivity() {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_motionSensorSettings_to_alarmDeviceSettings_motionDetectionSensitivity);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsDisconnectDevice() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsDisconnectDevice();
  }

  /**
   * Returns the specific action type instead of NavDirections, so its own members stay available
   * to the caller.
   */
  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalDeviceSettingsEditDeviceLocation actionGlobalDeviceSettingsEditDeviceLocation() {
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

  /**
   * The private constructor keeps the class from being instantiated elsewhere; it only holds
   * static factories.
   */
  private MotionSensorSettingsFragmentDirections() {
  }
}
