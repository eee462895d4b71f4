/*
 * Gives the three global actions of the alarm hub setup graph. None of them takes an argument, so
 * each is a plain ActionOnlyNavDirections holding just its action id.
 */
package com.brabefen.luna;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;
import com.brabefen.luna.R;
import java.util.HashMap;

/**
 * Global actions of the alarm hub setup navigation graph.
 */
public class NavAlarmHubSetupXmlDirections {
  private NavAlarmHubSetupXmlDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalButtonConfigSelection() {
    // Each call makes a new object whose arguments Bundle is empty.
    return new ActionOnlyNavDirections(R.id.action_global_button_config_selection);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSetup() {
    return new ActionOnlyNavDirections(R.id.action_global_device_setup);
  }

  @NonNull
  public static NavDirections actionGlobalPositionAlarmHub() {
    return new ActionOnlyNavDirections(R.id.action_global_position_alarm_hub);
  }
}
