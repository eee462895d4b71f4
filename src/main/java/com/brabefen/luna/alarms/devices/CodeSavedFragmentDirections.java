/*
 * Supplies the navigation actions out of the code-saved screen: a fixed route to the installation
 * guide, and the global device setup route delegated to NavAlarmDeviceSetupDirections, which takes
 * an optional device name.
 */
package com.brabefen.luna.alarms.devices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavAlarmDeviceSetupDirections;
import com.brabefen.luna.R;

public class CodeSavedFragmentDirections {
  @NonNull
  public static NavDirections actionCodeSavedFragmentToInstallationGuideFragment() {
    return new ActionOnlyNavDirections(R.id.action_codeSavedFragment_to_installationGuideFragment);
  }

  @NonNull
  public static NavAlarmDeviceSetupDirections.ActionGlobalSetupDeviceFragment actionGlobalSetupDeviceFragment(
      @Nullable String deviceName) {
    return NavAlarmDeviceSetupDirections.actionGlobalSetupDeviceFragment(deviceName);
  }
}
