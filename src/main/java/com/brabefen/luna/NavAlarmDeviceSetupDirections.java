/*
 * Builds the one global action of the alarm device setup graph, which carries an optional device
 * name. The factory method makes the action, the setter can change the name, and getArguments
 * turns it into the Bundle that goes with the navigation.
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
 * Global actions of the alarm device setup navigation graph.
 */
public class NavAlarmDeviceSetupDirections {
  private NavAlarmDeviceSetupDirections() {
  }

  @NonNull
  public static ActionGlobalSetupDeviceFragment actionGlobalSetupDeviceFragment(@Nullable String deviceName) {
    return new ActionGlobalSetupDeviceFragment(deviceName);
  }

  public static class ActionGlobalSetupDeviceFragment implements NavDirections {
    /**
     * Holds the arguments by key; a key counts as present once put, even with a null value, and
     * getArguments and equals both look at that.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalSetupDeviceFragment(@Nullable String deviceName) {
      this.arguments.put("deviceName", deviceName);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalSetupDeviceFragment setDeviceName(@Nullable String deviceName) {
      this.arguments.put("deviceName", deviceName);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always puts deviceName, so the Bundle always has the key, possibly with a
      // null string.
      if (arguments.containsKey("deviceName")) {
        String deviceName = (String) arguments.get("deviceName");
        __result.putString("deviceName", deviceName);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_setup_device_fragment;
    }

    @SuppressWarnings("unchecked")
    public String getDeviceName() {
      return (String) arguments.get("deviceName");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionGlobalSetupDeviceFragment that = (ActionGlobalSetupDeviceFragment) object;
      if (arguments.containsKey("deviceName") != that.arguments.containsKey("deviceName")) {
        return false;
      }
      // Null-aware comparison: two null names are equal, while one null and one set name are not.
      if (getDeviceName() != null ? !getDeviceName().equals(that.getDeviceName()) : that.getDeviceName() != null) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For a null name the result is 31 * (31 * 1 + 0) + actionId, that is 961 plus the action
      // id.
      result = 31 * result + (getDeviceName() != null ? getDeviceName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalSetupDeviceFragment(actionId=" + getActionId() + "){"
          + "deviceName=" + getDeviceName()
          + "}";
    }
  }
}
