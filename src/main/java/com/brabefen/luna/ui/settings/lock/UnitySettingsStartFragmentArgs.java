/*
 * Carries one integer navigation argument, startModeKey, between a Bundle or SavedStateHandle and
 * typed access. The value lives in the untyped argumentMap under the same string key that the
 * Bundle and the handle use. fromBundle and fromSavedStateHandle fill the map and fall back to -1
 * when the key is absent. toBundle and toSavedStateHandle write it back with the same fallback.
 * The Builder starts empty or from a copy of an existing instance, and build() passes whatever map
 * it holds to the map constructor.
 */
package com.brabefen.luna.ui.settings.lock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnitySettingsStartFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; the int getters unbox the stored Integer values through casts.
   */
  public final HashMap argumentMap = new HashMap();

  public UnitySettingsStartFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public UnitySettingsStartFragmentArgs(HashMap argumentMap) {
    // Copies the entries, so later changes to the Builder's map do not reach this instance.
    this.argumentMap.putAll(argumentMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnitySettingsStartFragmentArgs fromBundle(@NonNull Bundle bundle) {
    UnitySettingsStartFragmentArgs __result = new UnitySettingsStartFragmentArgs();
    // Gives the bundle this class's loader to unparcel values with before any key is read.
    bundle.setClassLoader(UnitySettingsStartFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("startModeKey")) {
      int startModeKey;
      startModeKey = bundle.getInt("startModeKey");
      __result.argumentMap.put("startModeKey", startModeKey);
    } else {
      // -1 is the value used when the caller passed no mode, e.g. an empty Bundle yields
      // getStartModeKey() == -1.
      __result.argumentMap.put("startModeKey", -1);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnitySettingsStartFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    UnitySettingsStartFragmentArgs __result = new UnitySettingsStartFragmentArgs();
    if (savedStateHandle.contains("startModeKey")) {
      int startModeKey;
      // get returns a boxed Integer that is unboxed into the int here.
      startModeKey = savedStateHandle.<Integer>get("startModeKey");
      __result.argumentMap.put("startModeKey", startModeKey);
    } else {
      __result.argumentMap.put("startModeKey", -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getStartModeKey() {
    return (int) argumentMap.get("startModeKey");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The else branch runs only when the map lacks the key, e.g. after an empty Builder, and keeps
    // the written value in step with the -1 read default.
    if (argumentMap.containsKey("startModeKey")) {
      int startModeKey = (int) argumentMap.get("startModeKey");
      __result.putInt("startModeKey", startModeKey);
    } else {
      __result.putInt("startModeKey", -1);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (argumentMap.containsKey("startModeKey")) {
      int startModeKey = (int) argumentMap.get("startModeKey");
      __result.set("startModeKey", startModeKey);
    } else {
      __result.set("startModeKey", -1);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    UnitySettingsStartFragmentArgs that = (UnitySettingsStartFragmentArgs) object;
    // Two instances differ when only one of them holds the key, before the values themselves are
    // compared.
    if (argumentMap.containsKey("startModeKey") != that.argumentMap.containsKey("startModeKey")) {
      return false;
    }
    if (getStartModeKey() != that.getStartModeKey()) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int hashCode() {
    int result = 1;
    // Hashes the single int with the usual 31 multiplier, so equal modes hash alike; startModeKey
    // 2 gives 31 * 1 + 2 = 33.
    result = 31 * result + getStartModeKey();
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toString() {
    return "UnitySettingsStartFragmentArgs{"
        + "startModeKey=" + getStartModeKey()
        + "}";
  }

  /**
   * Mutable builder that starts either empty or from a copy of an existing instance's map.
   */
  public static final class Builder {
    public final HashMap argumentMap = new HashMap();

    public Builder(@NonNull UnitySettingsStartFragmentArgs original) {
      this.argumentMap.putAll(original.argumentMap);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UnitySettingsStartFragmentArgs build() {
      UnitySettingsStartFragmentArgs result = new UnitySettingsStartFragmentArgs(argumentMap);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setStartModeKey(int startModeKey) {
      // Overwrites any earlier value and returns this, so calls can be chained before build().
      this.argumentMap.put("startModeKey", startModeKey);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getStartModeKey() {
      return (int) argumentMap.get("startModeKey");
    }
  }
}
