/*
 * Carries two string arguments, a lock key and a user key, for a navigation destination, in a
 * HashMap keyed by the same strings used in a Bundle or SavedStateHandle. fromBundle and
 * fromSavedStateHandle fill the map and reject any missing or null entry. The nested Builder fills
 * it for outgoing navigation, and toBundle or toSavedStateHandle write it back out. The key
 * strings must stay identical across all these paths, or the argument is lost in a round trip.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnregisterPandoraFingerprintFragmentArgs implements NavArgs {
  /**
   * Holds one entry per argument under its Bundle key. Getters cast the raw values back to String.
   * The field is public and its map can be changed, so outside edits change what equals and
   * hashCode see.
   */
  public final HashMap values = new HashMap();

  /**
   * Leaves the map empty. The static readers fill it afterwards, and an instance used directly has
   * no keys.
   */
  public UnregisterPandoraFingerprintFragmentArgs() {
  }

  /**
   * Copies the entries of argumentsMap, so later changes to that map, such as further Builder
   * setter calls, do not reach this instance.
   */
  public UnregisterPandoraFingerprintFragmentArgs(HashMap argumentsMap) {
    this.values.putAll(argumentsMap);
  }

  /**
   * Checks the lock key, then the user key, throwing on the first that is absent or null and
   * discarding the partial result. An empty string is accepted; only null is refused.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static UnregisterPandoraFingerprintFragmentArgs fromBundle(@NonNull Bundle bundle) {
    UnregisterPandoraFingerprintFragmentArgs __result = new UnregisterPandoraFingerprintFragmentArgs();
    // Sets the class loader before the first lookup, so unparcelling the Bundle uses this class's
    // loader.
    bundle.setClassLoader(UnregisterPandoraFingerprintFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("com.brabefen.lock_extras_key")) {
      String comBrabefenLockExtrasKey;
      comBrabefenLockExtrasKey = bundle.getString("com.brabefen.lock_extras_key");
      // getString returns null for a value that is not a String, so a wrongly typed entry throws
      // this non-null message rather than the missing-key one.
      if (comBrabefenLockExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.lock_extras_key\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("com.brabefen.user_extras_key")) {
      String comBrabefenUserExtrasKey;
      comBrabefenUserExtrasKey = bundle.getString("com.brabefen.user_extras_key");
      if (comBrabefenUserExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.user_extras_key\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Applies the same order and checks as fromBundle, without a class loader step. A non-String
   * value under a key throws ClassCastException at the assignment, before the null check.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static UnregisterPandoraFingerprintFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    UnregisterPandoraFingerprintFragmentArgs __result = new UnregisterPandoraFingerprintFragmentArgs();
    if (savedStateHandle.contains("com.brabefen.lock_extras_key")) {
      String comBrabefenLockExtrasKey;
      comBrabefenLockExtrasKey = savedStateHandle.get("com.brabefen.lock_extras_key");
      if (comBrabefenLockExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.lock_extras_key\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("com.brabefen.user_extras_key")) {
      String comBrabefenUserExtrasKey;
      comBrabefenUserExtrasKey = savedStateHandle.get("com.brabefen.user_extras_key");
      if (comBrabefenUserExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.user_extras_key\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Returns null if the key is absent, which happens only for an instance made empty or whose map
   * was edited. Readers and the Builder's two-string constructor always store both keys.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public String getComBrabefenLockExtrasKey() {
    return (String) values.get("com.brabefen.lock_extras_key");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getComBrabefenUserExtrasKey() {
    return (String) values.get("com.brabefen.user_extras_key");
  }

  /**
   * Copies only the keys that are present. A full instance written here reads back through
   * fromBundle as an equal one.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (values.containsKey("com.brabefen.lock_extras_key")) {
      String comBrabefenLockExtrasKey = (String) values.get("com.brabefen.lock_extras_key");
      __result.putString("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
    }
    if (values.containsKey("com.brabefen.user_extras_key")) {
      String comBrabefenUserExtrasKey = (String) values.get("com.brabefen.user_extras_key");
      __result.putString("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
    }
    return __result;
  }

  /**
   * Mirrors toBundle for a new SavedStateHandle, under the keys fromSavedStateHandle checks.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (values.containsKey("com.brabefen.lock_extras_key")) {
      String comBrabefenLockExtrasKey = (String) values.get("com.brabefen.lock_extras_key");
      __result.set("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
    }
    if (values.containsKey("com.brabefen.user_extras_key")) {
      String comBrabefenUserExtrasKey = (String) values.get("com.brabefen.user_extras_key");
      __result.set("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
    }
    return __result;
  }

  /**
   * Requires the same class, then matching key presence and equal-or-both-null values for each
   * argument. Presence is checked on its own because a missing key and a null value look alike
   * through the getter.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    UnregisterPandoraFingerprintFragmentArgs that = (UnregisterPandoraFingerprintFragmentArgs) object;
    if (values.containsKey("com.brabefen.lock_extras_key") != that.values.containsKey("com.brabefen.lock_extras_key")) {
      return false;
    }
    if (getComBrabefenLockExtrasKey() != null ? !getComBrabefenLockExtrasKey().equals(that.getComBrabefenLockExtrasKey()) : that.getComBrabefenLockExtrasKey() != null) {
      return false;
    }
    if (values.containsKey("com.brabefen.user_extras_key") != that.values.containsKey("com.brabefen.user_extras_key")) {
      return false;
    }
    if (getComBrabefenUserExtrasKey() != null ? !getComBrabefenUserExtrasKey().equals(that.getComBrabefenUserExtrasKey()) : that.getComBrabefenUserExtrasKey() != null) {
      return false;
    }
    return true;
  }

  /**
   * Folds both values with a factor of 31, counting null or absent as 0. For values a and b
   * (hashes 97 and 98): 1*31+97 = 128, then 128*31+98 = 4066.
   */
  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getComBrabefenLockExtrasKey() != null ? getComBrabefenLockExtrasKey().hashCode() : 0);
    result = 31 * result + (getComBrabefenUserExtrasKey() != null ? getComBrabefenUserExtrasKey().hashCode() : 0);
    return result;
  }

  /**
   * Shows absent and null values both as null.
   */
  @Override
  public String toString() {
    return "UnregisterPandoraFingerprintFragmentArgs{"
        + "comBrabefenLockExtrasKey=" + getComBrabefenLockExtrasKey()
        + ", comBrabefenUserExtrasKey=" + getComBrabefenUserExtrasKey()
        + "}";
  }

  /**
   * Collects values for outgoing navigation. Setters refuse null at once, and build copies the
   * map, so later edits leave built instances unchanged.
   */
  public static final class Builder {
    public final HashMap values = new HashMap();

    /**
     * Copies the entries of original, so edits here do not reach it.
     */
    public Builder(@NonNull UnregisterPandoraFingerprintFragmentArgs original) {
      this.values.putAll(original.values);
    }

    /**
     * Stores the lock key before checking the user key, so a null user key throws after the first
     * store. The Builder is never returned in that case.
     */
    public Builder(@NonNull String comBrabefenLockExtrasKey,
        @NonNull String comBrabefenUserExtrasKey) {
      if (comBrabefenLockExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
      if (comBrabefenUserExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
    }

    @NonNull
    public UnregisterPandoraFingerprintFragmentArgs build() {
      UnregisterPandoraFingerprintFragmentArgs result = new UnregisterPandoraFingerprintFragmentArgs(values);
      return result;
    }

    /**
     * Replaces the lock key and returns this Builder. A null throws before the map changes.
     */
    @NonNull
    public Builder setComBrabefenLockExtrasKey(@NonNull String comBrabefenLockExtrasKey) {
      if (comBrabefenLockExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
      return this;
    }

    /**
     * Replaces the user key under the same null rule, returning this Builder for chaining.
     */
    @NonNull
    public Builder setComBrabefenUserExtrasKey(@NonNull String comBrabefenUserExtrasKey) {
      if (comBrabefenUserExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
      return this;
    }

    /**
     * Returns the Builder's current value. It is null only if it was copied from an instance
     * lacking the key.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public String getComBrabefenLockExtrasKey() {
      return (String) values.get("com.brabefen.lock_extras_key");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getComBrabefenUserExtrasKey() {
      return (String) values.get("com.brabefen.user_extras_key");
    }
  }
}
