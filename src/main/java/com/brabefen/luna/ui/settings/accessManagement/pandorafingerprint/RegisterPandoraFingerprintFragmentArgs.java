/*
 * Carries the four string arguments of a navigation destination (a lock key, a user key, a first
 * name and a last name) in one HashMap. Each entry is keyed by the same string used in a Bundle or
 * SavedStateHandle. Incoming arguments are read with fromBundle or fromSavedStateHandle, which
 * reject any missing or null entry. Outgoing ones are assembled through the nested Builder and
 * written out with toBundle or toSavedStateHandle. All of these share the map, so each key string
 * must match across readers, writers, getters, equals and hashCode, or that argument drops out of
 * a round trip.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class RegisterPandoraFingerprintFragmentArgs implements NavArgs {
  /**
   * Holds one entry per argument, keyed by the exact Bundle key string. The map has a raw type, so
   * every getter casts its value back to String. The field is public and its map can be changed,
   * so anything holding the instance can alter what the getters, equals and hashCode see.
   */
  public final HashMap values = new HashMap();

  /**
   * Leaves the map empty. fromBundle and fromSavedStateHandle start from here and add one checked
   * entry at a time, while an instance used directly has no keys and toBundle would return an
   * empty Bundle.
   */
  public RegisterPandoraFingerprintFragmentArgs() {
  }

  /**
   * Copies every entry of argumentsMap into this instance's own map. Later changes to the passed
   * map, such as further setter calls on the Builder that supplied it, are not seen here.
   */
  public RegisterPandoraFingerprintFragmentArgs(HashMap argumentsMap) {
    this.values.putAll(argumentsMap);
  }

  /**
   * Reads the four arguments in a fixed order and fails on the first one that is absent or null,
   * discarding the partly filled result. For example, a Bundle with only the lock and user keys
   * throws for the first-name key and never reaches the last-name key. An empty string passes,
   * since only null is rejected.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static RegisterPandoraFingerprintFragmentArgs fromBundle(@NonNull Bundle bundle) {
    RegisterPandoraFingerprintFragmentArgs __result = new RegisterPandoraFingerprintFragmentArgs();
    // Sets the class loader before the first lookup, so that unparcelling the Bundle uses this
    // class's loader rather than a default one.
    bundle.setClassLoader(RegisterPandoraFingerprintFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("com.brabefen.lock_extras_key")) {
      String comBrabefenLockExtrasKey;
      comBrabefenLockExtrasKey = bundle.getString("com.brabefen.lock_extras_key");
      // getString also returns null when the key maps to a value that is not a String. A wrongly
      // typed entry therefore ends here with the non-null message rather than the missing-key
      // message.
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
    if (bundle.containsKey("com.brabefen.extras_key_first_name")) {
      String comBrabefenExtrasKeyFirstName;
      comBrabefenExtrasKeyFirstName = bundle.getString("com.brabefen.extras_key_first_name");
      if (comBrabefenExtrasKeyFirstName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.extras_key_first_name\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("com.brabefen.extras_key_last_name")) {
      String comBrabefenExtrasKeyLastName;
      comBrabefenExtrasKeyLastName = bundle.getString("com.brabefen.extras_key_last_name");
      if (comBrabefenExtrasKeyLastName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.extras_key_last_name\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Uses the same checks and order as fromBundle, but reads a SavedStateHandle, which needs no
   * class loader step. Because get is generic, a non-String value under the key fails with
   * ClassCastException at the assignment instead of reaching the null check.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static RegisterPandoraFingerprintFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    RegisterPandoraFingerprintFragmentArgs __result = new RegisterPandoraFingerprintFragmentArgs();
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
    if (savedStateHandle.contains("com.brabefen.extras_key_first_name")) {
      String comBrabefenExtrasKeyFirstName;
      comBrabefenExtrasKeyFirstName = savedStateHandle.get("com.brabefen.extras_key_first_name");
      if (comBrabefenExtrasKeyFirstName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.extras_key_first_name\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("com.brabefen.extras_key_last_name")) {
      String comBrabefenExtrasKeyLastName;
      comBrabefenExtrasKeyLastName = savedStateHandle.get("com.brabefen.extras_key_last_name");
      if (comBrabefenExtrasKeyLastName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
      }
      __result.values.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
    } else {
      throw new IllegalArgumentException("Required argument \"com.brabefen.extras_key_last_name\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Returns null rather than throwing when the key is absent. That can happen for an instance made
   * with the empty constructor, or one whose public map was edited. Instances from fromBundle,
   * fromSavedStateHandle or the Builder's four-string constructor always hold all four keys.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public String getComBrabefenExtrasKeyFirstName() {
    return (String) values.get("com.brabefen.extras_key_first_name");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getComBrabefenExtrasKeyLastName() {
    return (String) values.get("com.brabefen.extras_key_last_name");
  }

  /**
   * Writes only the keys present in the map. With all four present, passing the result to
   * fromBundle gives back an equal instance; with any missing, that read throws.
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
    if (values.containsKey("com.brabefen.extras_key_first_name")) {
      String comBrabefenExtrasKeyFirstName = (String) values.get("com.brabefen.extras_key_first_name");
      __result.putString("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
    }
    if (values.containsKey("com.brabefen.extras_key_last_name")) {
      String comBrabefenExtrasKeyLastName = (String) values.get("com.brabefen.extras_key_last_name");
      __result.putString("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
    }
    return __result;
  }

  /**
   * Mirrors toBundle for a fresh SavedStateHandle, copying present keys only. Each String is
   * stored under the same key that fromSavedStateHandle later checks.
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
    if (values.containsKey("com.brabefen.extras_key_first_name")) {
      String comBrabefenExtrasKeyFirstName = (String) values.get("com.brabefen.extras_key_first_name");
      __result.set("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
    }
    if (values.containsKey("com.brabefen.extras_key_last_name")) {
      String comBrabefenExtrasKeyLastName = (String) values.get("com.brabefen.extras_key_last_name");
      __result.set("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
    }
    return __result;
  }

  /**
   * Requires the exact same class, so a subclass instance never compares equal. Then, for each
   * argument, both maps must agree on whether the key is present, and both values must be equal or
   * both null. Presence is tested separately because a missing key and a key mapped to null both
   * read as null through the getter.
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
    RegisterPandoraFingerprintFragmentArgs that = (RegisterPandoraFingerprintFragmentArgs) object;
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
    if (values.containsKey("com.brabefen.extras_key_first_name") != that.values.containsKey("com.brabefen.extras_key_first_name")) {
      return false;
    }
    if (getComBrabefenExtrasKeyFirstName() != null ? !getComBrabefenExtrasKeyFirstName().equals(that.getComBrabefenExtrasKeyFirstName()) : that.getComBrabefenExtrasKeyFirstName() != null) {
      return false;
    }
    if (values.containsKey("com.brabefen.extras_key_last_name") != that.values.containsKey("com.brabefen.extras_key_last_name")) {
      return false;
    }
    if (getComBrabefenExtrasKeyLastName() != null ? !getComBrabefenExtrasKeyLastName().equals(that.getComBrabefenExtrasKeyLastName()) : that.getComBrabefenExtrasKeyLastName() != null) {
      return false;
    }
    return true;
  }

  /**
   * Folds the four values in argument order by multiplying by 31, counting an absent or null value
   * as 0, which keeps equal instances at equal hashes. With values a, b, c and d (String hashes 97
   * to 100): 1*31+97 = 128, 128*31+98 = 4066, 4066*31+99 = 126145, 126145*31+100 = 3910595. Longer
   * strings overflow int and wrap, which still gives a valid hash.
   */
  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getComBrabefenLockExtrasKey() != null ? getComBrabefenLockExtrasKey().hashCode() : 0);
    result = 31 * result + (getComBrabefenUserExtrasKey() != null ? getComBrabefenUserExtrasKey().hashCode() : 0);
    result = 31 * result + (getComBrabefenExtrasKeyFirstName() != null ? getComBrabefenExtrasKeyFirstName().hashCode() : 0);
    result = 31 * result + (getComBrabefenExtrasKeyLastName() != null ? getComBrabefenExtrasKeyLastName().hashCode() : 0);
    return result;
  }

  /**
   * Prints absent and null values alike as null, so the output cannot tell a missing key from a
   * null value.
   */
  @Override
  public String toString() {
    return "RegisterPandoraFingerprintFragmentArgs{"
        + "comBrabefenLockExtrasKey=" + getComBrabefenLockExtrasKey()
        + ", comBrabefenUserExtrasKey=" + getComBrabefenUserExtrasKey()
        + ", comBrabefenExtrasKeyFirstName=" + getComBrabefenExtrasKeyFirstName()
        + ", comBrabefenExtrasKeyLastName=" + getComBrabefenExtrasKeyLastName()
        + "}";
  }

  /**
   * Gathers argument values in its own map for outgoing navigation. Each setter rejects null at
   * once, and build copies the map, so the Builder can be changed and built again without altering
   * instances already built.
   */
  public static final class Builder {
    public final HashMap values = new HashMap();

    /**
     * Starts from a copy of an existing instance's entries, including none for keys that instance
     * lacks. Edits made here leave original unchanged.
     */
    public Builder(@NonNull RegisterPandoraFingerprintFragmentArgs original) {
      this.values.putAll(original.values);
    }

    /**
     * Checks and stores the arguments in parameter order, so a null in a later parameter throws
     * after earlier ones are stored. The half-filled Builder is never handed out, because the
     * constructor does not complete.
     */
    public Builder(@NonNull String comBrabefenLockExtrasKey,
        @NonNull String comBrabefenUserExtrasKey, @NonNull String comBrabefenExtrasKeyFirstName,
        @NonNull String comBrabefenExtrasKeyLastName) {
      if (comBrabefenLockExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
      if (comBrabefenUserExtrasKey == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
      if (comBrabefenExtrasKeyFirstName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
      if (comBrabefenExtrasKeyLastName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
    }

    @NonNull
    public RegisterPandoraFingerprintFragmentArgs build() {
      RegisterPandoraFingerprintFragmentArgs result = new RegisterPandoraFingerprintFragmentArgs(values);
      return result;
    }

    /**
     * Replaces the stored lock key and returns this Builder for chaining. A null throws before the
     * map is touched, so the previous value stays.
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
     * Follows the same rule as the lock-key setter: a null throws, and the map keeps its previous
     * user key.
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
     * Replaces the first name. Null is refused before any write, and an empty string is accepted.
     */
    @NonNull
    public Builder setComBrabefenExtrasKeyFirstName(
        @NonNull String comBrabefenExtrasKeyFirstName) {
      if (comBrabefenExtrasKeyFirstName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
      return this;
    }

    /**
     * Replaces the last name under the same null rule, and returns this Builder so calls can be
     * chained before build.
     */
    @NonNull
    public Builder setComBrabefenExtrasKeyLastName(
        @NonNull String comBrabefenExtrasKeyLastName) {
      if (comBrabefenExtrasKeyLastName == null) {
        throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
      }
      this.values.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
      return this;
    }

    /**
     * Reads back the Builder's current value. It is null only when the Builder was copied from an
     * instance lacking that key.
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

    @SuppressWarnings("unchecked")
    @NonNull
    public String getComBrabefenExtrasKeyFirstName() {
      return (String) values.get("com.brabefen.extras_key_first_name");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getComBrabefenExtrasKeyLastName() {
      return (String) values.get("com.brabefen.extras_key_last_name");
    }
  }
}
