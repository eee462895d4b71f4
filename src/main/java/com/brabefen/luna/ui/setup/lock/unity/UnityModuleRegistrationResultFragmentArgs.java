/*
 * Carries the result screen's two navigation arguments, isSuccessResult and lockId, in one untyped
 * HashMap keyed by their names. fromBundle and fromSavedStateHandle read both keys and default a
 * missing one to false or to the text "null", so their results always hold both keys. The Builder
 * holds only the keys whose setters ran, and build copies them into a new instance. toBundle and
 * toSavedStateHandle write both keys back with the same defaults, which match those
 * ActionInstructionsToResult.getArguments sends, and the getters, equals, hashCode and toString
 * all read the shared map.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnityModuleRegistrationResultFragmentArgs implements NavArgs {
  /**
   * Values are a boxed Boolean under isSuccessResult and a String or null under lockId; the field
   * is public, so any holder can change it.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public UnityModuleRegistrationResultFragmentArgs(@NonNull HashMap map) {
      // Copies the entries into this object's own map, so later changes to the caller's map do not
      // reach this instance.
      this.arguments.putAll(map);
  }

  @SuppressWarnings("unchecked")
  public UnityModuleRegistrationResultFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityModuleRegistrationResultFragmentArgs fromBundle(@NonNull Bundle bundle) {
    UnityModuleRegistrationResultFragmentArgs __result = new UnityModuleRegistrationResultFragmentArgs();
    // Sets the class loader on the Bundle before any key is read, so unparcelling uses this
    // class's loader.
    bundle.setClassLoader(UnityModuleRegistrationResultFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("isSuccessResult")) {
      boolean isSuccessResult;
      isSuccessResult = bundle.getBoolean("isSuccessResult");
      __result.arguments.put("isSuccessResult", isSuccessResult);
    } else {
      // A Bundle without the flag yields false, the same as one holding false explicitly.
      __result.arguments.put("isSuccessResult", false);
    }
    if (bundle.containsKey("lockId")) {
      String lockId;
      lockId = bundle.getString("lockId");
      __result.arguments.put("lockId", lockId);
    } else {
      // A missing lockId becomes the text "null", not a null reference.
      __result.arguments.put("lockId", "null");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityModuleRegistrationResultFragmentArgs fromSavedStateHandle(
          @NonNull SavedStateHandle savedStateHandle) {
    UnityModuleRegistrationResultFragmentArgs __result = new UnityModuleRegistrationResultFragmentArgs();
    if (savedStateHandle.contains("isSuccessResult")) {
      boolean isSuccessResult;
      // Unboxing into a boolean means a key present with a null value throws NullPointerException
      // here.
      isSuccessResult = savedStateHandle.get("isSuccessResult");
      __result.arguments.put("isSuccessResult", isSuccessResult);
    } else {
      __result.arguments.put("isSuccessResult", false);
    }
    if (savedStateHandle.contains("lockId")) {
      String lockId;
      lockId = savedStateHandle.get("lockId");
      __result.arguments.put("lockId", lockId);
    } else {
      __result.arguments.put("lockId", "null");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getIsSuccessResult() {
    // A key never put (the no-argument constructor or a Builder without setIsSuccessResult) gives
    // false, the default toBundle writes.
    return arguments.containsKey("isSuccessResult") ? (boolean) arguments.get("isSuccessResult") : false;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getLockId() {
    // Gives null when the key is absent, even though toBundle writes the text "null" for that
    // case.
    return (String) arguments.get("lockId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Each branch writes a value, so the Bundle always carries both keys.
    if (arguments.containsKey("isSuccessResult")) {
      boolean isSuccessResult = (boolean) arguments.get("isSuccessResult");
      __result.putBoolean("isSuccessResult", isSuccessResult);
    } else {
      __result.putBoolean("isSuccessResult", false);
    }
    if (arguments.containsKey("lockId")) {
      String lockId = (String) arguments.get("lockId");
      __result.putString("lockId", lockId);
    } else {
      __result.putString("lockId", "null");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Builds a new handle on each call with both keys set, using the same defaults as toBundle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("isSuccessResult")) {
      boolean isSuccessResult = (boolean) arguments.get("isSuccessResult");
      __result.set("isSuccessResult", isSuccessResult);
    } else {
      __result.set("isSuccessResult", false);
    }
    if (arguments.containsKey("lockId")) {
      String lockId = (String) arguments.get("lockId");
      __result.set("lockId", lockId);
    } else {
      __result.set("lockId", "null");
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
    UnityModuleRegistrationResultFragmentArgs that = (UnityModuleRegistrationResultFragmentArgs) object;
    // Presence counts as well as value: new Builder().setIsSuccessResult(false).build() holds the
    // key and a no-argument instance does not, so they are unequal though both getters give false.
    if (arguments.containsKey("isSuccessResult") != that.arguments.containsKey("isSuccessResult")) {
      return false;
    }
    if (getIsSuccessResult() != that.getIsSuccessResult()) {
      return false;
    }
    if (arguments.containsKey("lockId") != that.arguments.containsKey("lockId")) {
      return false;
    }
    if (getLockId() != null ? !getLockId().equals(that.getLockId()) : that.getLockId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // With isSuccessResult false and lockId null the steps are 31*1+0 = 31, then 31*31+0 = 961;
    // with the flag true they are 32, then 992.
    result = 31 * result + (getIsSuccessResult() ? 1 : 0);
    result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "UnityModuleRegistrationResultFragmentArgs{"
        + "isSuccessResult=" + getIsSuccessResult()
        + ", lockId=" + getLockId()
        + "}";
  }

  public static final class Builder {
    /**
     * Starts empty or as a copy of an existing instance's map; setters add or replace keys but
     * never remove one.
     */
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull UnityModuleRegistrationResultFragmentArgs original) {
      // Copies the entries, so changes through this Builder leave original unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public UnityModuleRegistrationResultFragmentArgs build() {
      // The constructor copies this map, so setters called after build do not alter the returned
      // instance.
      UnityModuleRegistrationResultFragmentArgs result = new UnityModuleRegistrationResultFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setIsSuccessResult(boolean isSuccessResult) {
      this.arguments.put("isSuccessResult", isSuccessResult);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setLockId(@Nullable String lockId) {
      // A null lockId is stored as a present key, which equals treats differently from an unset
      // one.
      this.arguments.put("lockId", lockId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsSuccessResult() {
      return arguments.containsKey("isSuccessResult") ? (boolean) arguments.get("isSuccessResult") : false;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
      return (String) arguments.get("lockId");
    }
  }
}
