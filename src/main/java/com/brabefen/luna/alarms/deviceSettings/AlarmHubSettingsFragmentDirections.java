/*
 * Builds the navigation requests for the hub settings screen. The moves to factory reset and to
 * network settings carry only an action id, through ActionOnlyNavDirections. The shared global
 * moves are forwarded to NavDeviceSettingsDirections. The move to the hub volume screen uses the
 * nested class, which must be given a VolumeOption. That class keeps the option in a map until
 * getArguments puts it into a Bundle, and its equality depends on both the option and the action
 * id.
 */
package com.brabefen.luna.alarms.deviceSettings;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavDeviceSettingsDirections;
import com.brabefen.luna.R;
import com.brabefen.luna.alarms.VolumeOption;

import java.io.Serializable;
import java.util.HashMap;

public class AlarmHubSettingsFragmentDirections {
  /**
   * This move carries no argument, so the target screen gets an empty Bundle.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsFactoryResetInit(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_hubSettings_to_alarmDeviceSettings_factoryResetInit);
  }

  /**
   * volumeType must not be null, or the nested constructor throws IllegalArgumentException.
   */
  @NonNull
  public static ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume(
      @NonNull VolumeOption volumeType) {
    return new ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume(volumeType);
  }

  /**
   * This also carries no argument; only the action id separates it from the factory-reset move.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsNetworkSettings(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_hubSettings_to_alarmDeviceSettings_networkSettings);
  }

  /**
   * The global factories from here on return whatever NavDeviceSettingsDirections builds, without
   * changing it.
   */
  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return NavDeviceSettingsDirections.actionGlobalAlarmDeviceSettingsSystemSettings();
  }

  /**
   * deviceId is passed straight through, with no check added in this method.
   */
  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalAlarmInstallationInstructions actionGlobalAlarmInstallationInstructions(
      @NonNull String deviceId) {
    return NavDeviceSettingsDirections.actionGlobalAlarmInstallationInstructions(deviceId);
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsDisconnectDevice() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsDisconnectDevice();
  }

  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalDeviceSettingsEditDeviceLocation actionGlobalDeviceSettingsEditDeviceLocation(
      ) {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceLocation();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsEditDeviceName() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsEditDeviceName();
  }

  @NonNull
  public static NavDirections actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea() {
    return NavDeviceSettingsDirections.actionGlobalDeviceSettingsMoveDeviceToAnotherSecurityArea();
  }

  @NonNull
  public static NavDeviceSettingsDirections.ActionGlobalNavSecurityAreas actionGlobalNavSecurityAreas(
      @NonNull String deviceId) {
    return NavDeviceSettingsDirections.actionGlobalNavSecurityAreas(deviceId);
  }

  /**
   * The string volumeType is used as the key in the constructor, setter, getter, getArguments and
   * equals, so all of them must stay in step.
   */
  public static class ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume implements NavDirections {
    /**
     * This raw map is keyed by argument name; the reference is final, but its entries can be
     * changed.
     */
    public final HashMap arguments = new HashMap();

    public ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume(
        @NonNull VolumeOption volumeType) {
      if (volumeType == null) {
        throw new IllegalArgumentException("Argument \"volumeType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("volumeType", volumeType);
    }

    /**
     * Overwrites the stored option and returns the same object so calls can be chained. Null is
     * rejected exactly as in the constructor.
     */
    @NonNull
    public ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume setVolumeType(
        @NonNull VolumeOption volumeType) {
      if (volumeType == null) {
        throw new IllegalArgumentException("Argument \"volumeType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("volumeType", volumeType);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Each call builds a fresh Bundle, so changes to the returned Bundle do not touch the map.
      Bundle __result = new Bundle();
      // Without the key, the method returns an empty Bundle.
      if (arguments.containsKey("volumeType")) {
        VolumeOption volumeType = (VolumeOption) arguments.get("volumeType");
        // The branch is chosen by the declared class. A Parcelable type is stored with
        // putParcelable; otherwise a Serializable type, which includes any Java enum, is stored
        // with putSerializable. Any other type throws UnsupportedOperationException.
        if (Parcelable.class.isAssignableFrom(VolumeOption.class) || volumeType == null) {
          __result.putParcelable("volumeType", (Parcelable) Parcelable.class.cast(volumeType));
        } else if (Serializable.class.isAssignableFrom(VolumeOption.class)) {
          __result.putSerializable("volumeType", (Serializable) Serializable.class.cast(volumeType));
        } else {
          throw new UnsupportedOperationException(VolumeOption.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // This constant id takes part in equals, hashCode and toString.
      return R.id.action_alarmDeviceSettings_hubSettings_to_alarmDeviceSettings_hubVolume;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public VolumeOption getVolumeType() {
      // This returns null only after the entry has been removed from the public map, because the
      // constructor and setter always store a non-null value.
      return (VolumeOption) arguments.get("volumeType");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume that = (ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume) object;
      // Comparing key presence first keeps a missing entry from matching an entry that holds null.
      if (arguments.containsKey("volumeType") != that.arguments.containsKey("volumeType")) {
        return false;
      }
      // The options are compared with VolumeOption.equals, and two nulls count as equal.
      if (getVolumeType() != null ? !getVolumeType().equals(that.getVolumeType()) : that.getVolumeType() != null) {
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
      // Example: starting from 1, adding the option hash h gives 31 + h. Adding the action id then
      // gives 961 + 31h + actionId, with int overflow wrapping silently.
      result = 31 * result + (getVolumeType() != null ? getVolumeType().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmDeviceSettingsHubSettingsToAlarmDeviceSettingsHubVolume(actionId=" + getActionId() + "){"
          + "volumeType=" + getVolumeType()
          + "}";
    }
  }
}
