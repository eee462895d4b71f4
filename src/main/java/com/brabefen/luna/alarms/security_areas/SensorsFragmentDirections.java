/*
 * Builds the navigation actions that leave the sensors screen. actionMoveSensors returns a plain
 * ActionOnlyNavDirections with no arguments, and the two global actions forward to
 * NavSecurityAreasDirections. ActionSecurityAreaHome stores a required alarmId in a map keyed by
 * argument name, and getArguments copies it into a new Bundle on each call.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class SensorsFragmentDirections {
  /**
   * Carries only the action id from R.id; no arguments are attached.
   */
  @NonNull
  public static NavDirections actionMoveSensors() {
    return new ActionOnlyNavDirections(R.id.action_move_sensors);
  }

  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(
      @NonNull ModeSettings modeSettings) {
    return NavSecurityAreasDirections.actionGlobalToModeSettings(modeSettings );
  }

  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(
      @NonNull VolumeSettings arg, @NonNull ModeSettings modeSettings) {
    return NavSecurityAreasDirections.actionGlobalToVolumeSettings(arg, modeSettings);
  }

  @NonNull
  public static ActionSecurityAreaHome actionSecurityAreaHome(@NonNull String alarmId) {
    return new ActionSecurityAreaHome(alarmId);
  }

  public static class ActionSecurityAreaHome implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * A null alarmId throws IllegalArgumentException here and in setAlarmId, so the map always
     * holds a non-null String under this key.
     */
    private ActionSecurityAreaHome(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @NonNull
    public ActionSecurityAreaHome setAlarmId(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
      return this;
    }

    /**
     * The presence check means the bundle holds alarmId only when the map does, and the
     * constructor ensures that it always does.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("alarmId")) {
        String alarmId = (String) arguments.get("alarmId");
        __result.putString("alarmId", alarmId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_security_area_home;
    }

    @NonNull
    @SuppressWarnings("unchecked")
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
      // Presence is compared, then the string value, then the action id; two actions are equal
      // only when all three match.
      ActionSecurityAreaHome that = (ActionSecurityAreaHome) object;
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
      // For alarmId "a", whose hash is 97, this gives 31*1+97 = 128, then 31*128 + action id =
      // 3968 + action id.
      int result = 1;
      result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSecurityAreaHome(actionId=" + getActionId() + "){"
          + "alarmId=" + getAlarmId()
          + "}";
    }
  }
}
