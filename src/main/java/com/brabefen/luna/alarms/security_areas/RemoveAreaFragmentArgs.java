/*
 * Carries the two string arguments of the remove-area screen, an area name and an area id, in one
 * map keyed by argument name. fromBundle and fromSavedStateHandle read and check both keys, and
 * toBundle and toSavedStateHandle write back whichever keys are present. The getters read the same
 * map. A Builder seeds or copies its own map and passes it to the map constructor on build, so the
 * built args and the builder never share a map. Equality and hashing go through the getters, so
 * two instances holding the same two strings are equal however they were made.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class RemoveAreaFragmentArgs implements NavArgs {
  /**
   * Raw map from argument name to value. Every reader casts the value back to String, so only
   * strings should be stored under these two keys.
   */
  public final HashMap arguments = new HashMap();

  public RemoveAreaFragmentArgs() {
  }

  /**
   * Copies the entries into this object's own map, so later changes to argumentsMap are not seen
   * here. It does not check that both keys are present.
   */
  public RemoveAreaFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Builds args from a navigation Bundle, requiring both keys and rejecting a null string. The
   * name is checked before the id, so a bundle missing both keys reports the name first.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static RemoveAreaFragmentArgs fromBundle(@NonNull Bundle bundle) {
    RemoveAreaFragmentArgs __result = new RemoveAreaFragmentArgs();
    // Set before any lookup so that values stored in the bundle unparcel with this class's loader.
    bundle.setClassLoader(RemoveAreaFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("securityAreaName")) {
      String securityAreaName;
      securityAreaName = bundle.getString("securityAreaName");
      // getString also returns null when the key holds a value that is not a string, so that case
      // fails here too.
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("securityAreaName", securityAreaName);
    } else {
      throw new IllegalArgumentException("Required argument \"securityAreaName\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("securityAreaId")) {
      String securityAreaId;
      securityAreaId = bundle.getString("securityAreaId");
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("securityAreaId", securityAreaId);
    } else {
      throw new IllegalArgumentException("Required argument \"securityAreaId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Applies the same checks as fromBundle, but reads from a SavedStateHandle and has no class
   * loader step.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static RemoveAreaFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    RemoveAreaFragmentArgs __result = new RemoveAreaFragmentArgs();
    if (savedStateHandle.contains("securityAreaName")) {
      String securityAreaName;
      securityAreaName = savedStateHandle.get("securityAreaName");
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("securityAreaName", securityAreaName);
    } else {
      throw new IllegalArgumentException("Required argument \"securityAreaName\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("securityAreaId")) {
      String securityAreaId;
      securityAreaId = savedStateHandle.get("securityAreaId");
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("securityAreaId", securityAreaId);
    } else {
      throw new IllegalArgumentException("Required argument \"securityAreaId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings({"unchecked", "GenerallyCachedArrayHashCode"})
  @Override
  public int hashCode() {
    // Standard 31-based combination of the two strings. For name "a" (hash 97) and id "b" (hash
    // 98) it gives 31 * (31 + 97) + 98 = 4066.
    int result = 1;
    result = 31 * result + (getSecurityAreaName() != null ? getSecurityAreaName().hashCode() : 0);
    result = 31 * result + (getSecurityAreaId() != null ? getSecurityAreaId().hashCode() : 0);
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
    RemoveAreaFragmentArgs that = (RemoveAreaFragmentArgs) object;
    // The presence check tells a missing key apart from a key mapped to null, because the getter
    // returns null in both cases.
    if (arguments.containsKey("securityAreaName") != that.arguments.containsKey("securityAreaName")) {
      return false;
    }
    if (getSecurityAreaName() != null ? !getSecurityAreaName().equals(that.getSecurityAreaName()) : that.getSecurityAreaName() != null) {
      return false;
    }
    if (arguments.containsKey("securityAreaId") != that.arguments.containsKey("securityAreaId")) {
      return false;
    }
    if (getSecurityAreaId() != null ? !getSecurityAreaId().equals(that.getSecurityAreaId()) : that.getSecurityAreaId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "RemoveAreaFragmentArgs{"
        + "securityAreaName=" + getSecurityAreaName()
        + ", securityAreaId=" + getSecurityAreaId()
        + "}";
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    // Only keys present in the map are written. Args made with the no-argument constructor
    // therefore give an empty Bundle, which fromBundle then rejects.
    Bundle __outBundle = new Bundle();
    if (arguments.containsKey("securityAreaName")) {
      String securityAreaName = (String) arguments.get("securityAreaName");
      __outBundle.putString("securityAreaName", securityAreaName);
    }
    if (arguments.containsKey("securityAreaId")) {
      String securityAreaId = (String) arguments.get("securityAreaId");
      __outBundle.putString("securityAreaId", securityAreaId);
    }
    return __outBundle;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle, so passing the result to fromSavedStateHandle gives args equal to this one
    // when both keys are present.
    SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
    if (arguments.containsKey("securityAreaName")) {
      String securityAreaName = (String) arguments.get("securityAreaName");
      __outSavedStateHandle.set("securityAreaName", securityAreaName);
    }
    if (arguments.containsKey("securityAreaId")) {
      String securityAreaId = (String) arguments.get("securityAreaId");
      __outSavedStateHandle.set("securityAreaId", securityAreaId);
    }
    return __outSavedStateHandle;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSecurityAreaName() {
    // Returns null for an instance whose map lacks this key, such as one made with the no-argument
    // constructor.
    return (String) arguments.get("securityAreaName");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSecurityAreaId() {
    return (String) arguments.get("securityAreaId");
  }

  @NonNull
  public static HashMap getValues(@NonNull RemoveAreaFragmentArgs args) {
    // Returns this instance's own map, not a copy, so writing to it changes these args.
    return args.arguments;
  }

  /**
   * A mutable builder: the constructors seed its map, the setters replace single entries, and
   * build copies the map into new args.
   */
  public static final class Builder {
    public final HashMap arguments;

    public Builder(@NonNull RemoveAreaFragmentArgs original) {
      // Copies the original's map, so edits made through the builder leave the original args
      // untouched.
      this.arguments = new HashMap(original.arguments);
    }

    /**
     * Rejects a null name before storing it, then rejects a null id. If the id is null, the name
     * has already been put, but the constructor throws, so the builder is never handed out.
     */
    @SuppressWarnings("unchecked")
    public Builder(@NonNull String securityAreaName, @NonNull String securityAreaId) {
      arguments = new HashMap();
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaName", securityAreaName);
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaId", securityAreaId);
    }

    @NonNull
    public RemoveAreaFragmentArgs build() {
      // The args constructor copies the map, so calling build again after a setter gives a second,
      // independent args object.
      RemoveAreaFragmentArgs result = new RemoveAreaFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setSecurityAreaName(@NonNull String securityAreaName) {
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaName", securityAreaName);
      return this;
    }

    @NonNull
    public Builder setSecurityAreaId(@NonNull String securityAreaId) {
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaId", securityAreaId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSecurityAreaName() {
      return (String) arguments.get("securityAreaName");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSecurityAreaId() {
      return (String) arguments.get("securityAreaId");
    }
  }
}
