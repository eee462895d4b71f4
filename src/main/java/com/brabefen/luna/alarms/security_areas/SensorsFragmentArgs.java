/*
 * Holds the single required boolean argument showBanner for the sensors screen and converts it
 * between a Bundle, a SavedStateHandle and this typed object. fromBundle and fromSavedStateHandle
 * read the key and throw IllegalArgumentException when it is absent, while toBundle and
 * toSavedStateHandle write it back under the same name. Builder either copies an existing
 * instance's map or starts from a flag, and build passes its map to the private constructor, which
 * copies the entries.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SensorsFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the static readers, which then fill the map themselves.
   */
  private SensorsFragmentArgs() {
  }

  private SensorsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static SensorsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SensorsFragmentArgs __result = new SensorsFragmentArgs();
    // The class loader is set before reading, so values unparcelled from the bundle resolve
    // against this app's classes.
    bundle.setClassLoader(SensorsFragmentArgs.class.getClassLoader());
    // showBanner has no default, so a missing key fails here rather than letting getBoolean
    // quietly return false.
    if (bundle.containsKey("showBanner")) {
      boolean showBanner;
      showBanner = bundle.getBoolean("showBanner");
      __result.arguments.put("showBanner", showBanner);
    } else {
      throw new IllegalArgumentException("Required argument \"showBanner\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static SensorsFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SensorsFragmentArgs __result = new SensorsFragmentArgs();
    if (savedStateHandle.contains("showBanner")) {
      boolean showBanner;
      showBanner = savedStateHandle.get("showBanner");
      __result.arguments.put("showBanner", showBanner);
    } else {
      throw new IllegalArgumentException("Required argument \"showBanner\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Every public way to get an instance stores showBanner, so this unboxing always finds a value.
   */
  public boolean getShowBanner() {
    return (boolean) arguments.get("showBanner");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("showBanner")) {
      boolean showBanner = (boolean) arguments.get("showBanner");
      __result.putBoolean("showBanner", showBanner);
    }
    return __result;
  }

  /**
   * Builds a new handle on each call with the same key that fromSavedStateHandle reads, so a round
   * trip keeps the flag.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("showBanner")) {
      boolean showBanner = (boolean) arguments.get("showBanner");
      __result.set("showBanner", showBanner);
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
    SensorsFragmentArgs that = (SensorsFragmentArgs) object;
    if (arguments.containsKey("showBanner") != that.arguments.containsKey("showBanner")) {
      return false;
    }
    if (getShowBanner() != that.getShowBanner()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Unlike the action classes, no action id is mixed in, so true hashes to 31*1+1 = 32 and false
    // to 31.
    int result = 1;
    result = 31 * result + (getShowBanner() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SensorsFragmentArgs{"
        + "showBanner=" + getShowBanner()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * putAll copies the entries, so setters on this builder leave the original args unchanged.
     */
    public Builder(@NonNull SensorsFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(boolean showBanner) {
      this.arguments.put("showBanner", showBanner);
    }

    @NonNull
    public SensorsFragmentArgs build() {
      // The constructor copies the map again, so the built args stay unchanged if this builder is
      // reused and its setters are called afterwards.
      SensorsFragmentArgs result = new SensorsFragmentArgs(arguments);
      return result;
    }

    public boolean getShowBanner() {
      return (boolean) arguments.get("showBanner");
    }

    @NonNull
    public Builder setShowBanner(boolean showBanner) {
      this.arguments.put("showBanner", showBanner);
      return this;
    }
  }
}
