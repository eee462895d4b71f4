/*
 * Supplies the navigation requests available from the security areas introduction screen. One
 * action carries no arguments. The other two hand off to NavSecurityAreasDirections so this screen
 * can reach the volume and mode settings destinations.
 */
package com.brabefen.luna.alarms.security_areas;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

public class SecurityAreasIntroductionFragmentDirections {
  @NonNull
  public static NavDirections actionNameSecurityArea() {
    // The action has no arguments, so only its id is passed.
    return new ActionOnlyNavDirections(R.id.action_name_security_area);
  }

  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(
      @NonNull VolumeSettings arg, @NonNull ModeSettings parentGraphArg) {
    return NavSecurityAreasDirections.actionGlobalToVolumeSettings(arg, parentGraphArg);
    }

  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(
      @NonNull ModeSettings arg) {
    return NavSecurityAreasDirections.actionGlobalToModeSettings(arg);
    }
}
