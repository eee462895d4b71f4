/*
 * Builds the global actions of the alarm device settings graph. Actions without arguments come
 * back as plain ActionOnlyNavDirections. The three with arguments get their own classes; each
 * keeps its values in a map, checks required ones for null when they are set, and turns them into
 * a Bundle in getArguments. Equality and hash codes of those classes follow the stored values and
 * the action id, so two directions built with the same values compare equal.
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
 * Global actions of the alarm device settings navigation graph.
 */
public class NavDeviceSettingsDirections {
  private NavDeviceSettingsDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return new ActionOnlyNavDirections(R.id.action_global_alarm_device_settings_system_settings);
  }

  @NonNull
  public static ActionGlobalAlarmInstallationInstructions actionGlobalAlarmInstallationInstructions(@NonNull String deviceLabel) {
    return new ActionGlobalAlarmInstallationInstructions(deviceLabel);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsDisconnectDevice() {
    return new ActionOnlyNavDirections(R.id.action_global_device_settings_disconnect_device);
  }

  @NonNull
  public static ActionGlobalDeviceSettingsEditDeviceLocation actionGlobalDeviceSettingsEditDeviceLocation() {
    return new ActionGlobalDeviceSettingsEditDeviceLocation();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsEditDeviceName() {
    return new ActionOnlyNavDirections(R.id.action_global_device_settings_edit_device_name);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea() {
    return new ActionOnlyNavDirections(R.id.action_global_device_settings_move_device_to_another_security_area);
  }

  @NonNull
  public static ActionGlobalNavSecurityAreas actionGlobalNavSecurityAreas(@NonNull String alarmId) {
    return new ActionGlobalNavSecurityAreas(alarmId);
  }

  public static class ActionGlobalAlarmInstallationInstructions implements NavDirections {
    /**
     * deviceLabel is put in the constructor and can only be replaced, never removed, so it is
     * present in every instance.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalAlarmInstallationInstructions(@NonNull String deviceLabel) {
      // The NonNull annotation is not enforced at run time, so the check is made by hand before
      // anything is stored.
      if (deviceLabel == null) {
        throw new IllegalArgumentException("Argument \"deviceLabel\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("deviceLabel", deviceLabel);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalAlarmInstallationInstructions setDeviceLabel(@NonNull String deviceLabel) {
      if (deviceLabel == null) {
        throw new IllegalArgumentException("Argument \"deviceLabel\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("deviceLabel", deviceLabel);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("deviceLabel")) {
        String deviceLabel = (String) arguments.get("deviceLabel");
        __result.putString("deviceLabel", deviceLabel);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_alarm_installation_instructions;
    }

    @SuppressWarnings("unchecked")
    public String getDeviceLabel() {
      return (String) arguments.get("deviceLabel");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionGlobalAlarmInstallationInstructions that = (ActionGlobalAlarmInstallationInstructions) object;
      if (arguments.containsKey("deviceLabel") != that.arguments.containsKey("deviceLabel")) {
        return false;
      }
      if (getDeviceLabel() != null ? !getDeviceLabel().equals(that.getDeviceLabel()) : that.getDeviceLabel() != null) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For the label "a", whose String hash is 97, the result is 31 * (31 * 1 + 97) + actionId =
      // 3968 plus the action id.
      result = 31 * result + (getDeviceLabel() != null ? getDeviceLabel().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Shows the action id and the label, e.g. deviceLabel=front inside the braces.
      return "ActionGlobalAlarmInstallationInstructions(actionId=" + getActionId() + "){"
          + "deviceLabel=" + getDeviceLabel()
          + "}";
    }
  }

  public static class ActionGlobalDeviceSettingsEditDeviceLocation implements NavDirections {
    /**
     * Starts empty: unlike the other actions, this one's only argument is optional, with a default
     * of true.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalDeviceSettingsEditDeviceLocation() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalDeviceSettingsEditDeviceLocation setInDeviceSettings(boolean inDeviceSettings) {
      // The boolean is boxed into the map; getArguments and getInDeviceSettings unbox it again.
      this.arguments.put("inDeviceSettings", inDeviceSettings);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // With no value set the default true goes in, so the destination always gets the key.
      if (arguments.containsKey("inDeviceSettings")) {
        // Unboxing cannot meet a null here, since setInDeviceSettings takes a primitive boolean
        // and is the only way a value is put.
        boolean inDeviceSettings = (Boolean) arguments.get("inDeviceSettings");
        __result.putBoolean("inDeviceSettings", inDeviceSettings);
      } else {
        __result.putBoolean("inDeviceSettings", true);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_device_settings_edit_device_location;
    }

    @SuppressWarnings("unchecked")
    public boolean getInDeviceSettings() {
      // Same default as getArguments, so the getter and the Bundle agree when nothing was set.
      return arguments.containsKey("inDeviceSettings") ? (Boolean) arguments.get("inDeviceSettings") : true;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionGlobalDeviceSettingsEditDeviceLocation that = (ActionGlobalDeviceSettingsEditDeviceLocation) object;
      // Key presence counts too: a fresh action and one after setInDeviceSettings(true) both read
      // true but are not equal.
      if (arguments.containsKey("inDeviceSettings") != that.arguments.containsKey("inDeviceSettings")) {
        return false;
      }
      if (getInDeviceSettings() != that.getInDeviceSettings()) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Those two still share a hash, 31 * (31 * 1 + 1) + actionId = 992 plus the action id, since
      // only the read value goes in here.
      result = 31 * result + (getInDeviceSettings() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalDeviceSettingsEditDeviceLocation(actionId=" + getActionId() + "){"
          + "inDeviceSettings=" + getInDeviceSettings()
          + "}";
    }
  }

  public static class ActionGlobalNavSecurityAreas implements NavDirections {
    /**
     * alarmId is put in the constructor and only replaced by setAlarmId, so the key is present in
     * every instance.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalNavSecurityAreas(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalNavSecurityAreas setAlarmId(@NonNull String alarmId) {
      if (alarmId == null) {
        // Refused before the map is touched, so a failed call leaves the previous id in place.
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
      // The key is always present, so the Bundle always carries a non-null alarmId.
      if (arguments.containsKey("alarmId")) {
        String alarmId = (String) arguments.get("alarmId");
        __result.putString("alarmId", alarmId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_nav_security_areas;
    }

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
      ActionGlobalNavSecurityAreas that = (ActionGlobalNavSecurityAreas) object;
      if (arguments.containsKey("alarmId") != that.arguments.containsKey("alarmId")) {
        return false;
      }
      // Ids are compared with String.equals, so equal text held in two different string objects
      // counts as equal.
      if (getAlarmId() != null ? !getAlarmId().equals(that.getAlarmId()) : that.getAlarmId() != null) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalNavSecurityAreas(actionId=" + getActionId() + "){"
          + "alarmId=" + getAlarmId()
          + "}";
    }
  }
}
