/*
 * Builds the navigation requests for the break-in sensor settings screen. The moves to sensitivity
 * and to chime tones carry only an action id. The shared global moves are forwarded to
 * NavDeviceSettingsDirections. The move to the contact-mode screen uses the nested class, which
 * must be given a SensorContactMode and stores it in a map under contactMode. getArguments turns
 * that map into a Bundle, and equals and hashCode combine the mode with this class's own action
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
import com.brabefen.luna.alarms.SensorContactMode;

import java.io.Serializable;
import java.util.HashMap;

public class BreakInSensorSettingsFragmentDirections {
  /**
   * This move carries no argument, so the target receives an empty Bundle.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDeviceSettingsBreakInSensorSensitivity(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_breakInSensorSettings_to_alarmDeviceSettings_breakInSensorSensitivity);
  }

  /**
   * A null contactMode makes the nested constructor throw IllegalArgumentException.
   */
  @NonNull
  public static ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment actionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment(
      @NonNull SensorContactMode contactMode) {
    return new ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment(contactMode);
  }

  /**
   * This also carries no argument and differs from the sensitivity move only by its action id.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsBreakInSensorSettingsToDeviceSettingsChangeChimeTones(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_breakInSensorSettings_to_deviceSettings_changeChimeTones);
  }

  /**
   * This and the following factories return the objects built by NavDeviceSettingsDirections
   * without changing them.
   */
  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return NavDeviceSettingsDirections.actionGlobalAlarmDeviceSettingsSystemSettings();
  }

  /**
   * deviceId is passed on as given, with no check added here.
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
   * The key string contactMode appears in the constructor, setter, getter, getArguments and
   * equals, so a change to it must be made in all of them.
   */
  public static class ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment implements NavDirections {
    /**
     * This raw map is keyed by argument name. The field is final, so the reference stays fixed
     * while its contents can change.
     */
    public final HashMap arguments = new HashMap();

    public ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment(
        @NonNull SensorContactMode contactMode) {
      if (contactMode == null) {
        throw new IllegalArgumentException("Argument \"contactMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("contactMode", contactMode);
    }

    /**
     * Replaces the stored mode and returns this same instance for chaining. Null is refused just
     * as in the constructor.
     */
    @NonNull
    public ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment setContactMode(
        @NonNull SensorContactMode contactMode) {
      if (contactMode == null) {
        throw new IllegalArgumentException("Argument \"contactMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("contactMode", contactMode);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is made on every call, so edits to it never reach the map.
      Bundle __result = new Bundle();
      // If the key is absent, an empty Bundle is returned.
      if (arguments.containsKey("contactMode")) {
        SensorContactMode contactMode = (SensorContactMode) arguments.get("contactMode");
        // The storage form depends on the declared type. A Parcelable type goes through
        // putParcelable. Otherwise a Serializable type, which includes any Java enum, goes through
        // putSerializable. A type that is neither throws UnsupportedOperationException.
        if (Parcelable.class.isAssignableFrom(SensorContactMode.class) || contactMode == null) {
          __result.putParcelable("contactMode", (Parcelable) Parcelable.class.cast(contactMode));
        } else if (Serializable.class.isAssignableFrom(SensorContactMode.class)) {
          __result.putSerializable("contactMode", (Serializable) Serializable.class.cast(contactMode));
        } else {
          throw new UnsupportedOperationException(SensorContactMode.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // This id differs from the door-contact screen's move to the same contact-mode screen, so
      // the destination can tell which screen it came from only if the navigation graph sets them
      // apart.
      return R.id.action_alarmDeviceSettings_breakInSensorSettings_to_alarmDoorContactModeFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SensorContactMode getContactMode() {
      // This gives null only if the entry was removed from the public map, because the constructor
      // and setter always store a non-null mode.
      return (SensorContactMode) arguments.get("contactMode");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment that = (ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment) object;
      // Key presence is checked before the values, so a missing entry is not treated as equal to a
      // stored null.
      if (arguments.containsKey("contactMode") != that.arguments.containsKey("contactMode")) {
        return false;
      }
      // The modes are compared with SensorContactMode.equals, and two null modes count as equal.
      if (getContactMode() != null ? !getContactMode().equals(that.getContactMode()) : that.getContactMode() != null) {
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
      // Example: the result begins at 1 and becomes 31 + h after adding the mode hash h (0 when
      // null). It then becomes 961 + 31h + actionId, wrapping on int overflow.
      result = 31 * result + (getContactMode() != null ? getContactMode().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The text shows both the action id and the mode, which helps tell this move apart from
      // others in logs.
      return "ActionAlarmDeviceSettingsBreakInSensorSettingsToAlarmDoorContactModeFragment(actionId=" + getActionId() + "){"
          + "contactMode=" + getContactMode()
          + "}";
    }
  }
}
