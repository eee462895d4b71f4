/*
 * Lists the navigation actions from the device intro screen. Two fixed routes lead to the
 * hub-installed check and to hub positioning. The three global actions are delegated to
 * NavAlarmHubSetupXmlDirections, so their ids come from that class rather than from this one.
 */
package com.brabefen.luna.alarms.devices;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavAlarmHubSetupXmlDirections;
import com.brabefen.luna.R;

public class DeviceIntroFragmentDirections {
  @NonNull
  public static NavDirections actionDeviceIntroToAlarmHubInstalledCheck() {
    return new ActionOnlyNavDirections(R.id.action_deviceIntro_to_alarmHubInstalledCheck);
  }

  @NonNull
  public static NavDirections actionDeviceIntroToPositionAlarmHub() {
    return new ActionOnlyNavDirections(R.id.action_deviceIntro_to_positionAlarmHub);
  }

  @NonNull
  public static NavDirections actionGlobalPositionAlarmHub() {
    return NavAlarmHubSetupXmlDirections.actionGlobalPositionAlarmHub();
  }

  @NonNull
  public static NavDirections actionGlobalButtonConfigSelection() {
    return NavAlarmHubSetupXmlDirections.actionGlobalButtonConfigSelection();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSetup() {
    return NavAlarmHubSetupXmlDirections.actionGlobalDeviceSetup();
  }
}
