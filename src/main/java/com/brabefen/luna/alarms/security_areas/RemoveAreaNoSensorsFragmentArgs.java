/*
 * Carries one boolean argument, comeFromSettingsScreen, for the no-sensors remove-area screen,
 * stored boxed in a map under its name. The static readers require the key and store the flag.
 * toBundle and toSavedStateHandle write the flag back only if it is present, and the getter
 * unboxes it. A Builder seeds or copies its own map, and build copies it again into new args.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class RemoveAreaNoSensorsFragmentArgs implements NavArgs {
  public final HashMap arguments = new HashMap();

  public RemoveAreaNoSensorsFragmentArgs() {
  }

  public RemoveAreaNoSensorsFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Requires the key. Unlike the string arguments there is no null check, because the flag is read
   * as a primitive.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static RemoveAreaNoSensorsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    RemoveAreaNoSensorsFragmentArgs __result = new RemoveAreaNoSensorsFragmentArgs();
    bundle.setClassLoader(RemoveAreaNoSensorsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("comeFromSettingsScreen")) {
      boolean comeFromSettingsScreen;
      // getBoolean returns false when the stored value is not a boolean, so a wrongly typed value
      // becomes false instead of failing.
      comeFromSettingsScreen = bundle.getBoolean("comeFromSettingsScreen");
      __result.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
    } else {
      throw new IllegalArgumentException("Required argument \"comeFromSettingsScreen\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  /**
   * Reads the flag from a SavedStateHandle. The value is unboxed on assignment, so the key must
   * hold a Boolean.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static RemoveAreaNoSensorsFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    RemoveAreaNoSensorsFragmentArgs __result = new RemoveAreaNoSensorsFragmentArgs();
    if (savedStateHandle.contains("comeFromSettingsScreen")) {
      boolean comeFromSettingsScreen;
      comeFromSettingsScreen = savedStateHandle.get("comeFromSettingsScreen");
      __result.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
    } else {
      throw new IllegalArgumentException("Required argument \"comeFromSettingsScreen\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings({"unchecked", "GenerallyCachedArrayHashCode"})
  @Override
  public int hashCode() {
    int result = 1;
    // true hashes to 31 * 1 + 1 = 32, and false hashes to 31.
    result = 31 * result + (getComeFromSettingsScreen() ? 1 : 0);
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
    RemoveAreaNoSensorsFragmentArgs that = (RemoveAreaNoSensorsFragmentArgs) object;
    // An instance lacking the key never equals one that has it, whatever the flag's value.
    if (arguments.containsKey("comeFromSettingsScreen") != that.arguments.containsKey("comeFromSettingsScreen")) {
      return false;
    }
    if (getComeFromSettingsScreen() != that.getComeFromSettingsScreen()) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "RemoveAreaNoSensorsFragmentArgs{"
        + "comeFromSettingsScreen=" + getComeFromSettingsScreen()
        + "}";
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    if (arguments.containsKey("comeFromSettingsScreen")) {
      // The cast unboxes the stored Boolean and is only reached when the key exists.
      boolean comeFromSettingsScreen = (boolean) arguments.get("comeFromSettingsScreen");
      __outBundle.putBoolean("comeFromSettingsScreen", comeFromSettingsScreen);
    }
    return __outBundle;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
    if (arguments.containsKey("comeFromSettingsScreen")) {
      boolean comeFromSettingsScreen = (boolean) arguments.get("comeFromSettingsScreen");
      __outSavedStateHandle.set("comeFromSettingsScreen", comeFromSettingsScreen);
    }
    return __outSavedStateHandle;
  }

  @SuppressWarnings("unchecked")
  public boolean getComeFromSettingsScreen() {
    // Unboxes the stored value, so it needs the key to be present, as it is after fromBundle,
    // fromSavedStateHandle or either Builder constructor.
    return (boolean) arguments.get("comeFromSettingsScreen");
  }

  @NonNull
  public static HashMap getValues(@NonNull RemoveAreaNoSensorsFragmentArgs args) {
    // Hands back the live map, so writes to it change these args.
    return args.arguments;
  }

  public static final class Builder {
    public final HashMap arguments;

    public Builder(@NonNull RemoveAreaNoSensorsFragmentArgs original) {
      this.arguments = new HashMap(original.arguments);
    }

    /**
     * The flag is a primitive, so there is nothing to reject and it is stored as given.
     */
    @SuppressWarnings("unchecked")
    public Builder(boolean comeFromSettingsScreen) {
      arguments = new HashMap();
      this.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
    }

    @NonNull
    public RemoveAreaNoSensorsFragmentArgs build() {
      // Copies the map into new args, so later setter calls on this builder do not reach args
      // already built.
      RemoveAreaNoSensorsFragmentArgs result = new RemoveAreaNoSensorsFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setComeFromSettingsScreen(boolean comeFromSettingsScreen) {
      this.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getComeFromSettingsScreen() {
      return (boolean) arguments.get("comeFromSettingsScreen");
    }
  }
}
