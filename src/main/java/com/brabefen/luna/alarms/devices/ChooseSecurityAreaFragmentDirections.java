/*
 * Builds the navigation actions that leave the choose-security-area screen. The route to the
 * device location screen carries one optional boolean, inDeviceSettings. The boolean is held in a
 * map until navigation calls getArguments, which writes false when it was never set. The global
 * setup route is delegated to NavAlarmDeviceSetupDirections.
 */
package com.brabefen.luna.alarms.devices;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavAlarmDeviceSetupDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class ChooseSecurityAreaFragmentDirections {
  @NonNull
  public static ActionSecurityAreaFragmentToDeviceLocationFragment actionSecurityAreaFragmentToDeviceLocationFragment() {
    return new ActionSecurityAreaFragmentToDeviceLocationFragment();
  }

  @NonNull
  public static NavAlarmDeviceSetupDirections.ActionGlobalSetupDeviceFragment actionGlobalSetupDeviceFragment(
      @Nullable String deviceName) {
    return NavAlarmDeviceSetupDirections.actionGlobalSetupDeviceFragment(deviceName);
  }

  /**
   * Starts with an empty map, so an unset flag and an explicit false send the same Bundle but do
   * not compare equal.
   */
  public static class ActionSecurityAreaFragmentToDeviceLocationFragment implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionSecurityAreaFragmentToDeviceLocationFragment() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSecurityAreaFragmentToDeviceLocationFragment setInDeviceSettings(
        boolean inDeviceSettings) {
      // The boolean is autoboxed into the raw map and unboxed again by getArguments and
      // getInDeviceSettings.
      this.arguments.put("inDeviceSettings", inDeviceSettings);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("inDeviceSettings")) {
        boolean inDeviceSettings = (boolean) arguments.get("inDeviceSettings");
        __result.putBoolean("inDeviceSettings", inDeviceSettings);
      } else {
        // Writing false explicitly means DeviceLocationFragmentArgs.fromBundle, which uses true
        // only when the key is missing, reads false from this Bundle unless
        // setInDeviceSettings(true) was called.
        __result.putBoolean("inDeviceSettings", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_securityAreaFragment_to_deviceLocationFragment;
    }

    /**
     * Until setInDeviceSettings is called this gives false, the value getArguments sends. equals,
     * hashCode and toString call this method too.
     */
    @SuppressWarnings("unchecked")
    public boolean getInDeviceSettings() {
      return arguments.containsKey("inDeviceSettings") ? (boolean) arguments.get("inDeviceSettings") : false;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSecurityAreaFragmentToDeviceLocationFragment that = (ActionSecurityAreaFragmentToDeviceLocationFragment) object;
      // Key presence is compared first, so a fresh action and one given setInDeviceSettings(false)
      // are unequal although both report false.
      if (arguments.containsKey("inDeviceSettings") != that.arguments.containsKey("inDeviceSettings")) {
        return false;
      }
      if (getInDeviceSettings() != that.getInDeviceSettings()) {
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
      // With the flag true this is 31 * 1 + 1 = 32, and the next line gives 32 * 31 + actionId.
      result = 31 * result + (getInDeviceSettings() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSecurityAreaFragmentToDeviceLocationFragment(actionId=" + getActionId() + "){"
          + "inDeviceSettings=" + getInDeviceSettings()
          + "}";
    }
  }
}
