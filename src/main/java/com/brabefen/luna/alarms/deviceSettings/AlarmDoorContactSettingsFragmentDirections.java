/*
 * Builds the navigation requests that the door-contact settings screen passes to an AndroidX
 * NavController. Each static factory returns a NavDirections object that pairs an action id from
 * R.id with a Bundle of arguments. Plain moves use ActionOnlyNavDirections and carry no arguments.
 * The global moves are forwarded to NavDeviceSettingsDirections. The move to the contact-mode
 * screen uses the nested class, which holds one required SensorContactMode in a map until
 * getArguments copies it into a Bundle.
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

public class AlarmDoorContactSettingsFragmentDirections {
  /**
   * The mode must not be null: the nested constructor throws IllegalArgumentException before any
   * object is returned.
   */
  @NonNull
  public static ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment actionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(
      @NonNull SensorContactMode contactMode) {
    return new ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(contactMode);
  }

  /**
   * Nothing travels with this move, because ActionOnlyNavDirections holds only the action id and
   * gives an empty Bundle.
   */
  @NonNull
  public static NavDirections actionAlarmDeviceSettingsDoorContactSettingsToDeviceSettingsChangeChimeTones(
      ) {
    return new ActionOnlyNavDirections(R.id.action_alarmDeviceSettings_doorContactSettings_to_deviceSettings_changeChimeTones);
  }

  /**
   * The global factories from here down only forward the call, so their ids and arguments are
   * decided in NavDeviceSettingsDirections.
   */
  @NonNull
  public static NavDirections actionGlobalAlarmDeviceSettingsSystemSettings() {
    return NavDeviceSettingsDirections.actionGlobalAlarmDeviceSettingsSystemSettings();
  }

  /**
   * deviceId goes to NavDeviceSettingsDirections unchanged; this method adds no check of its own.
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
   * The key string contactMode is repeated in the constructor, setter, getter, getArguments and
   * equals, so renaming the argument means changing every one of them.
   */
  public static class ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment implements NavDirections {
    /**
     * This raw map is keyed by argument name; the field is final, so the map reference stays fixed
     * while its entries can still change.
     */
    public final HashMap arguments = new HashMap();

    public ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(
        @NonNull SensorContactMode contactMode) {
      if (contactMode == null) {
        throw new IllegalArgumentException("Argument \"contactMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("contactMode", contactMode);
    }

    /**
     * Replaces the stored mode and returns this same instance, so calls can be chained; null is
     * refused here just as in the constructor.
     */
    @NonNull
    public ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment setContactMode(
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
      // A new Bundle is built on each call, so later edits to the returned Bundle do not reach the
      // map.
      Bundle __result = new Bundle();
      // If the key is missing, the method returns an empty Bundle instead of failing.
      if (arguments.containsKey("contactMode")) {
        SensorContactMode contactMode = (SensorContactMode) arguments.get("contactMode");
        // The storage form follows the declared type, not the runtime value. A Parcelable type is
        // stored with putParcelable. Otherwise a Serializable type is stored with putSerializable,
        // and every Java enum counts as Serializable. Any other type throws
        // UnsupportedOperationException.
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
      // This fixed id feeds into equals, hashCode and toString along with the mode.
      return R.id.action_alarmDeviceSettings_doorContactSettings_to_alarmDoorContactModeFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SensorContactMode getContactMode() {
      // This can return null only if the entry was removed from the public map, because the
      // constructor always stores a value and the setter refuses null.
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
      ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment that = (ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment) object;
      // Key presence is compared first, so a missing entry and an entry holding null are treated
      // as different.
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
      // Example: result starts at 1 and becomes 31 + h after adding the mode hash h (0 for null).
      // It then becomes 961 + 31h + actionId once the action id is added. Int overflow simply
      // wraps.
      result = 31 * result + (getContactMode() != null ? getContactMode().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmDeviceSettingsDoorContactSettingsToAlarmDoorContactModeFragment(actionId=" + getActionId() + "){"
          + "contactMode=" + getContactMode()
          + "}";
    }
  }
}
