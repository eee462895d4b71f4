package com.brabefen.luna.alarms.devices;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/**
 * Actions from the paired page: a shock sensor's type, a keypad's code, or any other device's
 * installation guide.
 */
public class DeviceSuccessfullyPairedToTheHubFragmentDirections {
  private DeviceSuccessfullyPairedToTheHubFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionDeviceSuccessfullyPairedToTheHubToBreakInSensorTypeConfigurationFragment() {
    return new ActionOnlyNavDirections(R.id.action_deviceSuccessfullyPairedToTheHub_to_breakInSensorTypeConfigurationFragment);
  }

  @NonNull
  public static NavDirections actionDeviceSuccessfullyPairedToInstallationGuideFragment() {
    return new ActionOnlyNavDirections(R.id.action_deviceSuccessfullyPaired_to_installationGuideFragment);
  }

  /**
   * The keypad's code page for the user on the alarm, with the code page's two flags (as the credentials flow
   * names them: opened from the access management, editing a code).
   */
  @NonNull
  public static ActionDeviceSuccessfullyPairedWithHubToCreateACodeFragment actionDeviceSuccessfullyPairedWithHubToCreateACodeFragment(
      @NonNull String alarmId, @NonNull String userId, boolean fromAccessManagement, boolean isEditCode) {
    return new ActionDeviceSuccessfullyPairedWithHubToCreateACodeFragment(alarmId, userId, fromAccessManagement, isEditCode);
  }

  public static class ActionDeviceSuccessfullyPairedWithHubToCreateACodeFragment implements NavDirections {
    private final String alarmId;
    private final String userId;
    private final boolean fromAccessManagement;
    private final boolean isEditCode;

    private ActionDeviceSuccessfullyPairedWithHubToCreateACodeFragment(String alarmId, String userId, boolean fromAccessManagement, boolean isEditCode) {
      this.alarmId = alarmId;
      this.userId = userId;
      this.fromAccessManagement = fromAccessManagement;
      this.isEditCode = isEditCode;
    }

    @Override
    public int getActionId() {
      return R.id.action_deviceSuccessfullyPairedWithHub_to_createACodeFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle result = new Bundle();
      result.putString("alarmId", alarmId);
      result.putString("userId", userId);
      result.putBoolean("fromAccessManagement", fromAccessManagement);
      result.putBoolean("isEditCode", isEditCode);
      return result;
    }
  }
}
