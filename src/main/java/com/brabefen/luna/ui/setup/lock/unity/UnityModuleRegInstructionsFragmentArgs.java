/*
 * Carries the instructions screen's two navigation arguments, lockId and clearExistingEntryCodes,
 * in one untyped HashMap keyed by their names. fromBundle and fromSavedStateHandle read both keys
 * and put a default for each missing one, so their results always hold both keys. The Builder
 * holds only the keys whose setters were called, and build copies them into a new instance.
 * toBundle and toSavedStateHandle write both keys back with the same defaults, while the getters,
 * equals, hashCode and toString all read the shared map.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnityModuleRegInstructionsFragmentArgs implements NavArgs {
  /**
   * Values are a String or null under lockId and a boxed Boolean under clearExistingEntryCodes;
   * the field is public and mutable, so any holder can change what the getters return.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public UnityModuleRegInstructionsFragmentArgs(@NonNull HashMap map) {
      // Copies the entries into this object's own map, so later puts on the caller's map do not
      // reach this instance.
      this.arguments.putAll(map);
  }

  @SuppressWarnings("unchecked")
  public UnityModuleRegInstructionsFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityModuleRegInstructionsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    UnityModuleRegInstructionsFragmentArgs __result = new UnityModuleRegInstructionsFragmentArgs();
    // Sets the class loader on the Bundle before any containsKey or get call makes it unparcel its
    // contents.
    bundle.setClassLoader(UnityModuleRegInstructionsFragmentArgs.class.getClassLoader());
    // A key that is present is copied even when its value is null, in which case getString gives
    // null.
    if (bundle.containsKey("lockId")) {
      String lockId;
      lockId = bundle.getString("lockId");
      __result.arguments.put("lockId", lockId);
    } else {
      // A missing lockId becomes the four-character text "null", not a null reference, so
      // getLockId on the result returns that text.
      __result.arguments.put("lockId", "null");
    }
    if (bundle.containsKey("clearExistingEntryCodes")) {
      boolean clearExistingEntryCodes;
      clearExistingEntryCodes = bundle.getBoolean("clearExistingEntryCodes");
      __result.arguments.put("clearExistingEntryCodes", clearExistingEntryCodes);
    } else {
      __result.arguments.put("clearExistingEntryCodes", false);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static UnityModuleRegInstructionsFragmentArgs fromSavedStateHandle(
          @NonNull SavedStateHandle savedStateHandle) {
    UnityModuleRegInstructionsFragmentArgs __result = new UnityModuleRegInstructionsFragmentArgs();
    // Reads the same keys with the same defaults as fromBundle, from the SavedStateHandle instead.
    if (savedStateHandle.contains("lockId")) {
      String lockId;
      lockId = savedStateHandle.get("lockId");
      __result.arguments.put("lockId", lockId);
    } else {
      __result.arguments.put("lockId", "null");
    }
    if (savedStateHandle.contains("clearExistingEntryCodes")) {
      boolean clearExistingEntryCodes;
      // Unboxing into a boolean means a key present with a null value throws NullPointerException
      // here.
      clearExistingEntryCodes = savedStateHandle.get("clearExistingEntryCodes");
      __result.arguments.put("clearExistingEntryCodes", clearExistingEntryCodes);
    } else {
      __result.arguments.put("clearExistingEntryCodes", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getClearExistingEntryCodes() {
    // A key never put (the no-argument constructor or a Builder whose setter was not called) gives
    // false, the default toBundle writes.
    return arguments.containsKey("clearExistingEntryCodes") ? (boolean) arguments.get("clearExistingEntryCodes") : false;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String getLockId() {
    // Gives null when the key is absent, while toBundle writes the text "null" for that case;
    // after fromBundle the key is always present, so null then means a stored null.
    return (String) arguments.get("lockId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Each branch writes a value, so the Bundle always carries both keys, whatever the map holds.
    if (arguments.containsKey("lockId")) {
      String lockId = (String) arguments.get("lockId");
      __result.putString("lockId", lockId);
    } else {
      __result.putString("lockId", "null");
    }
    if (arguments.containsKey("clearExistingEntryCodes")) {
      boolean clearExistingEntryCodes = (boolean) arguments.get("clearExistingEntryCodes");
      __result.putBoolean("clearExistingEntryCodes", clearExistingEntryCodes);
    } else {
      __result.putBoolean("clearExistingEntryCodes", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Builds a new handle on each call, setting both keys with the same defaults as toBundle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("lockId")) {
      String lockId = (String) arguments.get("lockId");
      __result.set("lockId", lockId);
    } else {
      __result.set("lockId", "null");
    }
    if (arguments.containsKey("clearExistingEntryCodes")) {
      boolean clearExistingEntryCodes = (boolean) arguments.get("clearExistingEntryCodes");
      __result.set("clearExistingEntryCodes", clearExistingEntryCodes);
    } else {
      __result.set("clearExistingEntryCodes", false);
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
    UnityModuleRegInstructionsFragmentArgs that = (UnityModuleRegInstructionsFragmentArgs) object;
    // Key presence counts as well as value: new Builder().setLockId(null).build() and a
    // no-argument instance both give null from getLockId, but toBundle writes null for the first
    // and "null" for the second, so they are not equal.
    if (arguments.containsKey("lockId") != that.arguments.containsKey("lockId")) {
      return false;
    }
    if (getLockId() != null ? !getLockId().equals(that.getLockId()) : that.getLockId() != null) {
      return false;
    }
    if (arguments.containsKey("clearExistingEntryCodes") != that.arguments.containsKey("clearExistingEntryCodes")) {
      return false;
    }
    if (getClearExistingEntryCodes() != that.getClearExistingEntryCodes()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Absent and null lockId both add 0; with lockId null and clearExistingEntryCodes true the
    // steps are 31*1+0 = 31, then 31*31+1 = 962.
    result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
    result = 31 * result + (getClearExistingEntryCodes() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "UnityModuleRegInstructionsFragmentArgs{"
        + "lockId=" + getLockId()
        + ", clearExistingEntryCodes=" + getClearExistingEntryCodes()
        + "}";
  }

  public static final class Builder {
    /**
     * Starts empty or as a copy of an existing instance's map; setters only add or replace keys
     * and never remove them.
     */
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull UnityModuleRegInstructionsFragmentArgs original) {
      // Copies the entries, so setters on this Builder leave original unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public UnityModuleRegInstructionsFragmentArgs build() {
      // The constructor copies this map, so later setter calls do not change an instance already
      // built, and each build call returns a separate instance.
      UnityModuleRegInstructionsFragmentArgs result = new UnityModuleRegInstructionsFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setClearExistingEntryCodes(boolean clearExistingEntryCodes) {
      this.arguments.put("clearExistingEntryCodes", clearExistingEntryCodes);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setLockId(@Nullable String lockId) {
      // Storing null still makes the key present, which equals and toBundle treat differently from
      // never calling this setter.
      this.arguments.put("lockId", lockId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getClearExistingEntryCodes() {
      return arguments.containsKey("clearExistingEntryCodes") ? (boolean) arguments.get("clearExistingEntryCodes") : false;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
      return (String) arguments.get("lockId");
    }
  }
}
