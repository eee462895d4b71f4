/*
 * Holds the arguments of the device location screen: a single boolean, inDeviceSettings, that
 * defaults to true. fromBundle and fromSavedStateHandle read the value in, and toBundle and
 * toSavedStateHandle write it out. Builder copies an instance's map, lets it be changed and builds
 * a new instance from it. Each path that meets a missing key uses true, so the value survives a
 * round trip through a Bundle or SavedStateHandle.
 */
package com.brabefen.luna.alarms.devices;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class DeviceLocationFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; whether the key is present matters to equals even though every
   * getter reads a missing key as true.
   */
  public final HashMap arguments = new HashMap();

  public DeviceLocationFragmentArgs() {
  }

  /**
   * Copies the entries, so later changes to the given map, such as further Builder edits, do not
   * reach this instance.
   */
  public DeviceLocationFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static DeviceLocationFragmentArgs fromBundle(@NonNull Bundle bundle) {
    DeviceLocationFragmentArgs __result = new DeviceLocationFragmentArgs();
    // Sets the class loader before reading so the bundle can unparcel its values with this app's
    // classes.
    bundle.setClassLoader(DeviceLocationFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("inDeviceSettings")) {
      boolean inDeviceSettings = bundle.getBoolean("inDeviceSettings");
      __result.arguments.put("inDeviceSettings", inDeviceSettings);
    } else {
      // Storing the default explicitly means every instance built here holds the key, unlike one
      // from the no-arg constructor.
      __result.arguments.put("inDeviceSettings", true);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static DeviceLocationFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    DeviceLocationFragmentArgs __result = new DeviceLocationFragmentArgs();
    if (savedStateHandle.contains("inDeviceSettings")) {
      boolean inDeviceSettings = savedStateHandle.get("inDeviceSettings");
      __result.arguments.put("inDeviceSettings", inDeviceSettings);
    } else {
      __result.arguments.put("inDeviceSettings", true);
    }
    return __result;
  }

  /**
   * Instances from fromBundle or fromSavedStateHandle always hold the key. Instances from the
   * no-arg constructor or an empty Builder give true here, the default toBundle writes, and so do
   * equals, hashCode and toString.
   */
  @SuppressWarnings("unchecked")
  public boolean getInDeviceSettings() {
    return arguments.containsKey("inDeviceSettings") ? (boolean) arguments.get("inDeviceSettings") : true;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("inDeviceSettings")) {
      boolean inDeviceSettings = (boolean) arguments.get("inDeviceSettings");
      __result.putBoolean("inDeviceSettings", inDeviceSettings);
    } else {
      // Writes the default when the key is absent, so fromBundle on the result always finds the
      // key and restores the same value.
      __result.putBoolean("inDeviceSettings", true);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("inDeviceSettings")) {
      boolean inDeviceSettings = (boolean) arguments.get("inDeviceSettings");
      __result.set("inDeviceSettings", inDeviceSettings);
    } else {
      __result.set("inDeviceSettings", true);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    DeviceLocationFragmentArgs that = (DeviceLocationFragmentArgs) object;
    // An instance from fromBundle on an empty bundle holds true explicitly and so is unequal to
    // new DeviceLocationFragmentArgs(), even though both report true.
    if (arguments.containsKey("inDeviceSettings") != that.arguments.containsKey("inDeviceSettings")) {
      return false;
    }
    if (getInDeviceSettings() != that.getInDeviceSettings()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // true gives 31 * 1 + 1 = 32 and false gives 31, so the hash depends only on the reported
    // value, not on whether the key is present.
    result = 31 * result + (getInDeviceSettings() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "DeviceLocationFragmentArgs{"
        + "inDeviceSettings=" + getInDeviceSettings()
        + "}";
  }

  public static final class Builder {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull DeviceLocationFragmentArgs original) {
      // Copies the map so edits on the Builder leave the original instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public DeviceLocationFragmentArgs build() {
      // The constructor copies the map, so the Builder can go on being changed and reused for more
      // builds.
      DeviceLocationFragmentArgs result = new DeviceLocationFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setInDeviceSettings(boolean inDeviceSettings) {
      this.arguments.put("inDeviceSettings", inDeviceSettings);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getInDeviceSettings() {
      return arguments.containsKey("inDeviceSettings") ? (boolean) arguments.get("inDeviceSettings") : true;
    }
  }
}
