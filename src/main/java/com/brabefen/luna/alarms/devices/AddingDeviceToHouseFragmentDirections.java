/*
 * Builds the navigation actions that leave the adding-device-to-house screen. Routes without
 * arguments come back as ActionOnlyNavDirections with a fixed action id. The global setup route is
 * passed through to NavAlarmDeviceSetupDirections. The route to the alarm-armed error screen
 * carries a required alarm id in a nested NavDirections type, and navigation turns that type's map
 * into a Bundle when it reads the arguments.
 */
package com.brabefen.luna.alarms.devices;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavAlarmDeviceSetupDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class AddingDeviceToHouseFragmentDirections {
  @NonNull
  public static ActionAddingDeviceToHouseToErrorAlarmIsArmed actionAddingDeviceToHouseToErrorAlarmIsArmed(
      @NonNull String alarmId) {
    return new ActionAddingDeviceToHouseToErrorAlarmIsArmed(alarmId);
  }

  @NonNull
  public static NavDirections actionSettingUpDeviceFragmentToDeviceSetupCompleted() {
    return new ActionOnlyNavDirections(R.id.action_settingUpDeviceFragment_to_deviceSetupCompleted);
  }

  @NonNull
  public static NavDirections actionSettingUpDeviceFragmentToErrorAddingDeviceToHouses() {
    return new ActionOnlyNavDirections(R.id.action_settingUpDeviceFragment_to_errorAddingDeviceToHouses);
  }

  @NonNull
  public static NavAlarmDeviceSetupDirections.ActionGlobalSetupDeviceFragment actionGlobalSetupDeviceFragment(
      @Nullable String deviceName) {
    return NavAlarmDeviceSetupDirections.actionGlobalSetupDeviceFragment(deviceName);
  }

  /**
   * Keeps its argument in a raw map under "alarmId"; the constructor always puts the key, so
   * getArguments writes it for any instance built through that constructor.
   */
  public static class ActionAddingDeviceToHouseToErrorAlarmIsArmed implements NavDirections {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionAddingDeviceToHouseToErrorAlarmIsArmed(@NonNull String alarmId) {
      // A null id is rejected here with IllegalArgumentException rather than turning up later as a
      // missing argument on the destination.
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionAddingDeviceToHouseToErrorAlarmIsArmed setAlarmId(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Copies the id into a fresh Bundle on each call, so changes to the returned Bundle do not
      // reach this object.
      if (arguments.containsKey("alarmId")) {
        String alarmId = (String) arguments.get("alarmId");
        __result.putString("alarmId", alarmId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_addingDeviceToHouse_to_errorAlarmIsArmed;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getAlarmId() {
      return (String) arguments.get("alarmId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAddingDeviceToHouseToErrorAlarmIsArmed that = (ActionAddingDeviceToHouseToErrorAlarmIsArmed) object;
      // Two actions are equal only when both hold the key or neither does, their ids match by a
      // null-safe compare, and their action ids match.
      if (arguments.containsKey("alarmId") != that.arguments.containsKey("alarmId")) {
        return false;
      }
      if (getAlarmId() != null ? !getAlarmId().equals(that.getAlarmId()) : that.getAlarmId() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // A null id contributes 0; for id "a" (hashCode 97) this gives 31 + 97 = 128, and the next
      // line gives 31 * 128 + actionId = 3968 + actionId.
      result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAddingDeviceToHouseToErrorAlarmIsArmed(actionId=" + getActionId() + "){"
          + "alarmId=" + getAlarmId()
          + "}";
    }
  }
}
