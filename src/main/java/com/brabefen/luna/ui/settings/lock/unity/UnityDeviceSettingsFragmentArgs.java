/*
 * Holds the lockId argument that the unity device settings screen requires, and moves it between
 * Bundle, SavedStateHandle and typed access through a string-keyed map. fromBundle and
 * fromSavedStateHandle throw IllegalArgumentException when the key is missing or holds null. An
 * instance read through either of them therefore has a non-null lockId. The Builder takes the id
 * up front, and setLockId can replace it later. Both reject null.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnityDeviceSettingsFragmentArgs implements NavArgs {
  /**
   * Values are stored under "lockId", the same key used in the Bundle and the SavedStateHandle.
   */
  public final HashMap argumentMap = new HashMap();

  public UnityDeviceSettingsFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public UnityDeviceSettingsFragmentArgs(HashMap argumentMap) {
    // Copies the entries, so later Builder changes do not reach this instance.
    this.argumentMap.putAll(argumentMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityDeviceSettingsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    UnityDeviceSettingsFragmentArgs __result = new UnityDeviceSettingsFragmentArgs();
    // Gives the bundle this class's loader to unparcel values with before any read.
    bundle.setClassLoader(UnityDeviceSettingsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("lockId")) {
      String lockId;
      lockId = bundle.getString("lockId");
      // A key that is present can still map to null, e.g. after putString("lockId", null), so that
      // case is rejected apart from a missing key.
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      __result.argumentMap.put("lockId", lockId);
    } else {
      // The argument has no default, so an absent id is an error rather than a fallback.
      throw new IllegalArgumentException("Required argument \"lockId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityDeviceSettingsFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    UnityDeviceSettingsFragmentArgs __result = new UnityDeviceSettingsFragmentArgs();
    if (savedStateHandle.contains("lockId")) {
      String lockId;
      // The generic get takes String from the assignment; a stored value of another type fails
      // here with ClassCastException.
      lockId = savedStateHandle.get("lockId");
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      __result.argumentMap.put("lockId", lockId);
    } else {
      throw new IllegalArgumentException("Required argument \"lockId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getLockId() {
    // Non-null for instances from fromBundle, fromSavedStateHandle or Builder(String), each of
    // which checks the id on entry.
    return (String) argumentMap.get("lockId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Writes nothing when the key is absent, which leaves the bundle empty; reading that bundle
    // with fromBundle would then throw.
    if (argumentMap.containsKey("lockId")) {
      String lockId = (String) argumentMap.get("lockId");
      __result.putString("lockId", lockId);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (argumentMap.containsKey("lockId")) {
      String lockId = (String) argumentMap.get("lockId");
      __result.set("lockId", lockId);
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
    UnityDeviceSettingsFragmentArgs that = (UnityDeviceSettingsFragmentArgs) object;
    // Instances differ when only one holds the key, before the values are compared null-safely.
    if (argumentMap.containsKey("lockId") != that.argumentMap.containsKey("lockId")) {
      return false;
    }
    if (getLockId() != null ? !getLockId().equals(that.getLockId()) : that.getLockId() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int hashCode() {
    int result = 1;
    // E.g. 31 * 1 + lockId.hashCode(), or 31 when the id is null.
    result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toString() {
    return "UnityDeviceSettingsFragmentArgs{"
        + "lockId=" + getLockId()
        + "}";
  }

  public static final class Builder {
    public final HashMap argumentMap = new HashMap();

    /**
     * Starts from a copy of an existing instance's arguments, so some can be changed and a new
     * instance built.
     */
    public Builder(@NonNull UnityDeviceSettingsFragmentArgs original) {
      this.argumentMap.putAll(original.argumentMap);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String lockId) {
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("lockId", lockId);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public UnityDeviceSettingsFragmentArgs build() {
      UnityDeviceSettingsFragmentArgs result = new UnityDeviceSettingsFragmentArgs(argumentMap);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setLockId(@NonNull String lockId) {
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("lockId", lockId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getLockId() {
      return (String) argumentMap.get("lockId");
    }
  }
}
