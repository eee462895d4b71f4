/*
 * Carries the alarm id that the security area home screen receives, in a map keyed by "alarmId".
 * The ActionSecurityAreaHome actions write their Bundle under the same key, so fromBundle on that
 * Bundle yields args holding the same id. The writers emit the id only if it is present. A Builder
 * seeds or copies a separate map, and build copies that map again into new args.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SecurityAreaHomeFragmentArgs implements NavArgs {
  /**
   * Raw map read back with String casts, so only a string should be stored under "alarmId".
   */
  public final HashMap arguments = new HashMap();

  public SecurityAreaHomeFragmentArgs() {
  }

  public SecurityAreaHomeFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Throws IllegalArgumentException when "alarmId" is missing or null, so a result returned from
   * here holds a non-null id.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static SecurityAreaHomeFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SecurityAreaHomeFragmentArgs __result = new SecurityAreaHomeFragmentArgs();
    // Set before reading so that parceled values in the bundle load with this class's loader.
    bundle.setClassLoader(SecurityAreaHomeFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("alarmId")) {
      String alarmId;
      alarmId = bundle.getString("alarmId");
      // Also reached when the key holds a value that is not a string, since getString returns null
      // for it.
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("alarmId", alarmId);
    } else {
      throw new IllegalArgumentException("Required argument \"alarmId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Applies the same rules as fromBundle, reading the id through a SavedStateHandle instead.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static SecurityAreaHomeFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    SecurityAreaHomeFragmentArgs __result = new SecurityAreaHomeFragmentArgs();
    if (savedStateHandle.contains("alarmId")) {
      String alarmId;
      alarmId = savedStateHandle.get("alarmId");
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("alarmId", alarmId);
    } else {
      throw new IllegalArgumentException("Required argument \"alarmId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings({"unchecked", "GenerallyCachedArrayHashCode"})
  @Override
  public int hashCode() {
    int result = 1;
    // A single string gives 31 plus its hash. For id "a" (hash 97) that is 128.
    result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
    return result;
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
    SecurityAreaHomeFragmentArgs that = (SecurityAreaHomeFragmentArgs) object;
    // Presence is checked first, so a missing key and a key mapped to null are told apart.
    if (arguments.containsKey("alarmId") != that.arguments.containsKey("alarmId")) {
      return false;
    }
    if (getAlarmId() != null ? !getAlarmId().equals(that.getAlarmId()) : that.getAlarmId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "SecurityAreaHomeFragmentArgs{"
        + "alarmId=" + getAlarmId()
        + "}";
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    // Skipped when the key is absent, which leaves an empty Bundle that fromBundle would reject.
    if (arguments.containsKey("alarmId")) {
      String alarmId = (String) arguments.get("alarmId");
      __outBundle.putString("alarmId", alarmId);
    }
    return __outBundle;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
    // Round-trips with fromSavedStateHandle for any args that hold the id.
    if (arguments.containsKey("alarmId")) {
      String alarmId = (String) arguments.get("alarmId");
      __outSavedStateHandle.set("alarmId", alarmId);
    }
    return __outSavedStateHandle;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getAlarmId() {
    return (String) arguments.get("alarmId");
  }

  @NonNull
  public static HashMap getValues(@NonNull SecurityAreaHomeFragmentArgs args) {
    // Returns the instance's own map, so writes to it change these args.
    return args.arguments;
  }

  public static final class Builder {
    public final HashMap arguments;

    public Builder(@NonNull SecurityAreaHomeFragmentArgs original) {
      // Copies the map, so builder edits leave the original args unchanged.
      this.arguments = new HashMap(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String alarmId) {
      arguments = new HashMap();
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @NonNull
    public SecurityAreaHomeFragmentArgs build() {
      // The constructor copies the map, so the builder can keep changing after build without
      // touching the result.
      SecurityAreaHomeFragmentArgs result = new SecurityAreaHomeFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setAlarmId(@NonNull String alarmId) {
      // Null is rejected before storing, so the previous id stays in place when this throws.
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getAlarmId() {
      return (String) arguments.get("alarmId");
    }
  }
}
