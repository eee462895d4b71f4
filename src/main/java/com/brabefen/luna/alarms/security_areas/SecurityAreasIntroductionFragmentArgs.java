/*
 * Carries one required boolean, isCreateSecurityAreaEnabled, as a navigation argument, keeping it
 * in a string-keyed map. fromBundle and fromSavedStateHandle read the value in and throw
 * IllegalArgumentException when the key is absent. toBundle and toSavedStateHandle write it out
 * only when the map holds it. Builder fills its own map, and build copies that map into a new
 * instance.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SecurityAreasIntroductionFragmentArgs implements NavArgs {
  /**
   * Map from argument name to boxed value. Every getter casts the entry back to boolean, so
   * reading it while the key is absent throws NullPointerException on unboxing.
   */
  public final HashMap values = new HashMap();

  public SecurityAreasIntroductionFragmentArgs() {
    }

  /**
   * Copies the entries, so later changes to the caller's map do not show up in this instance.
   */
  public SecurityAreasIntroductionFragmentArgs(HashMap variables) {
    this.values.putAll(variables);
    }

  @SuppressWarnings("unchecked")
  @NonNull
  public static SecurityAreasIntroductionFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SecurityAreasIntroductionFragmentArgs __result = new SecurityAreasIntroductionFragmentArgs();
    // The class loader is set before any lookup so the bundle can unparcel its contents with this
    // app's classes.
    bundle.setClassLoader(SecurityAreasIntroductionFragmentArgs.class.getClassLoader());
    // The argument has no default value, so a missing key is an error rather than a fallback to
    // false.
    if (bundle.containsKey("isCreateSecurityAreaEnabled")) {
      boolean isCreateSecurityAreaEnabled = bundle.getBoolean("isCreateSecurityAreaEnabled");
      __result.values.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
      } else {
      throw new IllegalArgumentException("Required argument \"isCreateSecurityAreaEnabled\" is missing and does not have an android:defaultValue");
      }
    return __result;
    }

  @NonNull
  public static SecurityAreasIntroductionFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SecurityAreasIntroductionFragmentArgs __result = new SecurityAreasIntroductionFragmentArgs();
    if (savedStateHandle.contains("isCreateSecurityAreaEnabled")) {
      // The stored Boolean is unboxed here, so a key that is present but holds null throws
      // NullPointerException instead of the IllegalArgumentException below.
      boolean isCreateSecurityAreaEnabled = savedStateHandle.get("isCreateSecurityAreaEnabled");
      __result.values.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
      } else {
      throw new IllegalArgumentException("Required argument \"isCreateSecurityAreaEnabled\" is missing and does not have an android:defaultValue");
      }
    return __result;
    }

  public boolean getIsCreateSecurityAreaEnabled() {
    return (boolean) values.get("isCreateSecurityAreaEnabled");
    }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is left out rather than written with a default. An instance made with the
    // no-argument constructor therefore yields an empty Bundle, which fromBundle would reject.
    if (values.containsKey("isCreateSecurityAreaEnabled")) {
      boolean isCreateSecurityAreaEnabled = (boolean) values.get("isCreateSecurityAreaEnabled");
      __result.putBoolean("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
      }
    return __result;
    }

  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (values.containsKey("isCreateSecurityAreaEnabled")) {
      boolean isCreateSecurityAreaEnabled = (boolean) values.get("isCreateSecurityAreaEnabled");
      __result.set("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
      }
    return __result;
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
    SecurityAreasIntroductionFragmentArgs that = (SecurityAreasIntroductionFragmentArgs) object;
    // A side that holds the key never equals a side that lacks it, whatever the value.
    if (this.values.containsKey("isCreateSecurityAreaEnabled") != that.values.containsKey("isCreateSecurityAreaEnabled")) {
      return false;
    }
    if (getIsCreateSecurityAreaEnabled() != that.getIsCreateSecurityAreaEnabled()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Example: true gives 31 * 1 + 1 = 32, and false gives 31.
    result = 31 * result + (getIsCreateSecurityAreaEnabled() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SecurityAreasIntroductionFragmentArgs{"
        + "isCreateSecurityAreaEnabled=" + getIsCreateSecurityAreaEnabled()
        + "}";
  }

  /**
   * Collects argument values before build. The boolean constructor puts the required key in place
   * from the start.
   */
  public static final class Builder {
    public final HashMap values = new HashMap();

    /**
     * Starts from an existing instance's entries so one value can be changed without touching that
     * instance.
     */
    public Builder(@NonNull SecurityAreasIntroductionFragmentArgs original) {
      this.values.putAll(original.values);
    }

    public Builder(boolean isCreateSecurityAreaEnabled) {
      this.values.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
    }


    @NonNull
    public SecurityAreasIntroductionFragmentArgs build() {
      // The constructor copies the map, so later setter calls on this Builder do not change an
      // object that was already built.
      SecurityAreasIntroductionFragmentArgs result = new SecurityAreasIntroductionFragmentArgs(values);
      return result;
    }

    @NonNull
    public Builder setIsCreateSecurityAreaEnabled(boolean isCreateSecurityAreaEnabled) {
      this.values.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsCreateSecurityAreaEnabled() {
      return (boolean) values.get("isCreateSecurityAreaEnabled");
    }
  }
}
