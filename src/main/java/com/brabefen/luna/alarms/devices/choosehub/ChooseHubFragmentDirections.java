package com.brabefen.luna.alarms.devices.choosehub;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/**
 * Actions from the hub chooser: to the armed-alarm error (with the hub's alarm id), to the choice of the device's
 * security area, or to the choice of its location.
 */
public class ChooseHubFragmentDirections {
  private ChooseHubFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionChooseHubFragmentToErrorAlarmIsArmed(@NonNull String alarmId) {
    Bundle arguments = new Bundle();
    arguments.putString("alarmId", alarmId);
    return new NavDirections() {
      @Override
      public int getActionId() {
        return R.id.action_chooseHubFragment_to_errorAlarmIsArmed;
      }

      @NonNull
      @Override
      public Bundle getArguments() {
        return arguments;
      }
    };
  }

  @NonNull
  public static NavDirections actionChooseHubFragmentToChooseSecurityAreaFragment() {
    return new ActionOnlyNavDirections(R.id.action_chooseHubFragment_to_chooseSecurityAreaFragment);
  }

  @NonNull
  public static NavDirections actionChooseHubFragmentToDeviceLocationFragment() {
    return new ActionOnlyNavDirections(R.id.action_chooseHubFragment_to_deviceLocationFragment);
  }
}
