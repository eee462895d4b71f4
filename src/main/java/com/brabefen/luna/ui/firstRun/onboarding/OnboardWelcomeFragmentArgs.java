/*
 * Carries the welcome screen's single navigation argument, the boolean "skipToDeviceSetup", in an
 * untyped HashMap. It converts that value to and from a Bundle and a SavedStateHandle. Both
 * readers store false when the key is absent, and both writers always write the key. The Builder
 * starts empty or from a copy of an existing instance's map, and build wraps that map in a new
 * instance.
 */
package com.brabefen.luna.ui.firstRun.onboarding;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class OnboardWelcomeFragmentArgs implements NavArgs {
  /**
   * The key is present after fromBundle, after fromSavedStateHandle, or once the Builder setter
   * has run. The no-arg constructor leaves the map empty, and the boolean getters cast whatever
   * get returns.
   */
  public final HashMap arguments = new HashMap();

  public OnboardWelcomeFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  public OnboardWelcomeFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static OnboardWelcomeFragmentArgs fromBundle(@NonNull Bundle bundle) {
    OnboardWelcomeFragmentArgs __result = new OnboardWelcomeFragmentArgs();
    // Sets the class loader before the first read of the bundle.
    bundle.setClassLoader(OnboardWelcomeFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("skipToDeviceSetup")) {
      boolean skipToDeviceSetup = bundle.getBoolean("skipToDeviceSetup");
      __result.arguments.put("skipToDeviceSetup", skipToDeviceSetup);
    } else {
      // A bundle without the key yields false, so fromBundle on an empty Bundle gives
      // getSkipToDeviceSetup() == false.
      __result.arguments.put("skipToDeviceSetup", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static OnboardWelcomeFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    OnboardWelcomeFragmentArgs __result = new OnboardWelcomeFragmentArgs();
    if (savedStateHandle.contains("skipToDeviceSetup")) {
      // The stored value is unboxed into a primitive boolean here.
      boolean skipToDeviceSetup = savedStateHandle.get("skipToDeviceSetup");
      __result.arguments.put("skipToDeviceSetup", skipToDeviceSetup);
    } else {
      __result.arguments.put("skipToDeviceSetup", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getSkipToDeviceSetup() {
    return (boolean)arguments.get("skipToDeviceSetup");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("skipToDeviceSetup")) {
      boolean skipToDeviceSetup = (boolean) arguments.get("skipToDeviceSetup");
      __result.putBoolean("skipToDeviceSetup", skipToDeviceSetup);
    } else {
      // Always writes the key, so fromBundle(toBundle()) always finds it and keeps the value.
      __result.putBoolean("skipToDeviceSetup", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("skipToDeviceSetup")) {
      boolean skipToDeviceSetup = (boolean) arguments.get("skipToDeviceSetup");
      __result.set("skipToDeviceSetup", skipToDeviceSetup);
    } else {
      __result.set("skipToDeviceSetup", false);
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
    OnboardWelcomeFragmentArgs that = (OnboardWelcomeFragmentArgs) object;
    // Two instances differ if only one of them holds the key, even when the other's value would
    // read as false.
    if (arguments.containsKey("skipToDeviceSetup") != that.arguments.containsKey("skipToDeviceSetup")) {
      return false;
    }
    if (getSkipToDeviceSetup() != that.getSkipToDeviceSetup()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Starts from 1, giving 31 * 1 + 1 = 32 for true and 31 for false.
    result = 31 * result + (getSkipToDeviceSetup() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "OnboardWelcomeFragmentArgs{"
        + "skipToDeviceSetup=" + getSkipToDeviceSetup()
        + "}";
  }

  /**
   * Builds argument instances step by step. The copy constructor starts from another instance's
   * map, and the no-arg constructor starts empty.
   */
  public static final class Builder {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull OnboardWelcomeFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public OnboardWelcomeFragmentArgs build() {
      OnboardWelcomeFragmentArgs result = new OnboardWelcomeFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setSkipToDeviceSetup(boolean skipToDeviceSetup) {
      this.arguments.put("skipToDeviceSetup", skipToDeviceSetup);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getSkipToDeviceSetup() {
      // Reads the Builder's own map, so it sees only what the original or setSkipToDeviceSetup put
      // there.
      return (boolean)arguments.get("skipToDeviceSetup");
    }
  }
}
