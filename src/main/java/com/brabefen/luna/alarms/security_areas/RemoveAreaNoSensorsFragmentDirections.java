/*
 * Lists the navigation actions available from the no-sensors remove-area screen. There is a local
 * action to the security area home carrying an alarm id, and a local action to area selection
 * carrying a banner flag. Two global actions are forwarded to NavSecurityAreasDirections. Each
 * local action keeps its arguments in a map, builds a fresh Bundle on request, and reports a fixed
 * action id to the navigator.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class RemoveAreaNoSensorsFragmentDirections {
  /**
   * Has the same action name as in RemoveAreaFragmentDirections but returns a separate nested
   * class, so instances of the two never compare equal.
   */
  @NonNull
  public static ActionSecurityAreaHome actionSecurityAreaHome(@NonNull String alarmId) {
    return new ActionSecurityAreaHome(alarmId);
  }

  /**
   * The flag must be given at construction; no factory here creates this action without it.
   */
  @NonNull
  public static ActionSelectSecurityArea actionSelectSecurityArea(boolean showNegativeBanner) {
    return new ActionSelectSecurityArea(showNegativeBanner);
  }

  /**
   * Forwarded unchanged, so both remove-area screens produce the same kind of global action.
   */
  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(
      @NonNull ModeSettings fragmentInputModeSettings) {
    return NavSecurityAreasDirections.actionGlobalToModeSettings(fragmentInputModeSettings);
  }

  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(
      @NonNull VolumeSettings fragmentVolumeSettings,
      @NonNull ModeSettings fragmentInputModeSettings) {
    return NavSecurityAreasDirections.actionGlobalToVolumeSettings(fragmentVolumeSettings, fragmentInputModeSettings);
  }

  /**
   * Holds the alarm id under "alarmId". The constructor and setAlarmId both reject null before
   * storing.
   */
  public static class ActionSecurityAreaHome implements NavDirections {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionSecurityAreaHome(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSecurityAreaHome setAlarmId(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
      return this;
    }

    @SuppressWarnings({"unchecked", "GenerallyCachedArrayHashCode"})
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
      // Adding the action id keeps hashes consistent with equals, which compares the action id
      // too.
      result = 31 * result + getActionId();
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSecurityAreaHome that = (ActionSecurityAreaHome) object;
      if (arguments.containsKey("alarmId") != that.arguments.containsKey("alarmId")) {
        return false;
      }
      // Strings are compared by value, so two separately built actions with equal ids are equal.
      if (getAlarmId() != null ? !getAlarmId().equals(that.getAlarmId()) : that.getAlarmId() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "ActionSecurityAreaHome(actionId=" + getActionId() + "){"
          + "alarmId=" + getAlarmId()
          + "}";
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public Bundle getArguments() {
      // A fresh Bundle per call, holding only the alarm id under the key that
      // SecurityAreaHomeFragmentArgs.fromBundle requires.
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("alarmId")) {
        String alarmId = (String) arguments.get("alarmId");
        __outBundle.putString("alarmId", alarmId);
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_securityAreaHome;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getAlarmId() {
      return (String) arguments.get("alarmId");
    }
  }

  /**
   * Carries the showNegativeBanner flag, boxed in the map, to the area selection destination.
   */
  public static class ActionSelectSecurityArea implements NavDirections {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionSelectSecurityArea(boolean showNegativeBanner) {
      this.arguments.put("showNegativeBanner", showNegativeBanner);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectSecurityArea setShowNegativeBanner(boolean showNegativeBanner) {
      // Returns this, so the call can be chained before the action is passed to the navigator.
      this.arguments.put("showNegativeBanner", showNegativeBanner);
      return this;
    }

    @SuppressWarnings({"unchecked", "GenerallyCachedArrayHashCode"})
    @Override
    public int hashCode() {
      int result = 1;
      // With the flag true the running value is 31 + 1 = 32, giving 992 plus the action id. With
      // the flag false it is 961 plus the action id.
      result = 31 * result + (getShowNegativeBanner() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSelectSecurityArea that = (ActionSelectSecurityArea) object;
      // Flag presence is compared first, so an action lacking the flag never equals one that has
      // it.
      if (arguments.containsKey("showNegativeBanner") != that.arguments.containsKey("showNegativeBanner")) {
        return false;
      }
      if (getShowNegativeBanner() != that.getShowNegativeBanner()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "ActionSelectSecurityArea(actionId=" + getActionId() + "){"
          + "showNegativeBanner=" + getShowNegativeBanner()
          + "}";
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("showNegativeBanner")) {
        // The constructor always stores the flag, so this branch is taken for every action it
        // creates.
        boolean showNegativeBanner = (boolean) arguments.get("showNegativeBanner");
        __outBundle.putBoolean("showNegativeBanner", showNegativeBanner);
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      // This resource id is the action the navigator follows. equals and hashCode both use it.
      return R.id.action_selectSecurityArea;
    }

    @SuppressWarnings("unchecked")
    public boolean getShowNegativeBanner() {
      return (boolean) arguments.get("showNegativeBanner");
    }
  }
}
