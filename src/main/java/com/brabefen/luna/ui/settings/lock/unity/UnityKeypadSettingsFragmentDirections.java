/*
 * Builds argument-free navigation actions for the two destinations reachable from the keypad
 * settings screen, each wrapping one action id in ActionOnlyNavDirections.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

public class UnityKeypadSettingsFragmentDirections {
  @NonNull
  public static NavDirections actionKeypadToOperatingMode() {
    return new ActionOnlyNavDirections(R.id.action_keypad_to_operatingMode);
  }

  @NonNull
  public static NavDirections actionKeypadToSecurity() {
    return new ActionOnlyNavDirections(R.id.action_keypad_to_security);
  }
}
