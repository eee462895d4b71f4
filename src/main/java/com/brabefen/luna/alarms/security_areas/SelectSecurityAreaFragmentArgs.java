/*
 * Carries one required boolean, showNegativeBanner, as a navigation argument, keeping it in a
 * string-keyed map. Reading from a Bundle or SavedStateHandle fails with IllegalArgumentException
 * when the key is absent, while writing out skips the key when the map lacks it. Builder gathers
 * the value and build copies its map into a fresh instance.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SelectSecurityAreaFragmentArgs implements NavArgs {
  /**
   * Values are boxed Booleans. Each getter unboxes them, so a lookup with no entry throws
   * NullPointerException.
   */
  public final HashMap values = new HashMap();

  public SelectSecurityAreaFragmentArgs() {
    }

  /**
   * Copies the passed entries, so the caller can reuse or change its map afterwards without
   * affecting this instance.
   */
  public SelectSecurityAreaFragmentArgs(HashMap variables) {
    this.values.putAll(variables);
    }

  @SuppressWarnings("unchecked")
  @NonNull
  public static SelectSecurityAreaFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SelectSecurityAreaFragmentArgs __result = new SelectSecurityAreaFragmentArgs();
    // The class loader is set before reading so the bundle can unparcel with this app's classes.
    bundle.setClassLoader(SelectSecurityAreaFragmentArgs.class.getClassLoader());
    // There is no default value, so absence is rejected instead of being treated as false.
    if (bundle.containsKey("showNegativeBanner")) {
      boolean showNegativeBanner = bundle.getBoolean("showNegativeBanner");
      __result.values.put("showNegativeBanner", showNegativeBanner);
      } else {
      throw new IllegalArgumentException("Required argument \"showNegativeBanner\" is missing and does not have an android:defaultValue");
      }
    return __result;
    }

  @NonNull
  public static SelectSecurityAreaFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SelectSecurityAreaFragmentArgs __result = new SelectSecurityAreaFragmentArgs();
    if (savedStateHandle.contains("showNegativeBanner")) {
      // Unboxing here means a key that is present but holds null throws NullPointerException, not
      // the IllegalArgumentException below.
      boolean showNegativeBanner = savedStateHandle.get("showNegativeBanner");
      __result.values.put("showNegativeBanner", showNegativeBanner);
      } else {
      throw new IllegalArgumentException("Required argument \"showNegativeBanner\" is missing and does not have an android:defaultValue");
      }
    return __result;
    }

  public boolean getShowNegativeBanner() {
    return (boolean) values.get("showNegativeBanner");
    }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Writes the key only if present. Output from an empty instance would therefore be rejected by
    // fromBundle.
    if (values.containsKey("showNegativeBanner")) {
      boolean showNegativeBanner = (boolean) values.get("showNegativeBanner");
      __result.putBoolean("showNegativeBanner", showNegativeBanner);
      }
    return __result;
    }

  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (values.containsKey("showNegativeBanner")) {
      boolean showNegativeBanner = (boolean) values.get("showNegativeBanner");
      __result.set("showNegativeBanner", showNegativeBanner);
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
    SelectSecurityAreaFragmentArgs that = (SelectSecurityAreaFragmentArgs) object;
    // Holding the key and lacking it count as different, whatever the value.
    if (this.values.containsKey("showNegativeBanner") != that.values.containsKey("showNegativeBanner")) {
      return false;
    }
    if (getShowNegativeBanner() != that.getShowNegativeBanner()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Example: true gives 31 * 1 + 1 = 32, and false gives 31.
    result = 31 * result + (getShowNegativeBanner() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SelectSecurityAreaFragmentArgs{"
        + "showNegativeBanner=" + getShowNegativeBanner()
        + "}";
  }

  /**
   * Builds instances. The boolean constructor always puts the required key in place.
   */
  public static final class Builder {
    public final HashMap values = new HashMap();

    /**
     * Copies an existing instance's entries so a value can be changed without touching the
     * original.
     */
    public Builder(@NonNull SelectSecurityAreaFragmentArgs original) {
      this.values.putAll(original.values);
    }

    public Builder(boolean showNegativeBanner) {
      this.values.put("showNegativeBanner", showNegativeBanner);
    }


    @NonNull
    public SelectSecurityAreaFragmentArgs build() {
      // The constructor copies values, so later setter calls on this Builder leave the returned
      // object unchanged.
      SelectSecurityAreaFragmentArgs result = new SelectSecurityAreaFragmentArgs(values);
      return result;
    }

    @NonNull
    public Builder setShowNegativeBanner(boolean showNegativeBanner) {
      this.values.put("showNegativeBanner", showNegativeBanner);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getShowNegativeBanner() {
      return (boolean) values.get("showNegativeBanner");
    }
  }
}
