/*
 * Creates the one navigation action that leaves the result screen toward registration checking, as
 * a NavDirections object. actionResultToCheckRegistration returns a new action, its chained
 * setters put lockId, clearExistingEntryCodes and retryShouldShowError into that action's own
 * HashMap, and getArguments turns the map into a Bundle with every key present. It sends the same
 * three keys with the same defaults as ActionInstructionsToCheckRegistration, so both actions
 * produce Bundles of the same shape and differ in their action id.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

public class UnityModuleRegistrationResultFragmentDirections {
  @NonNull
  public static ActionResultToCheckRegistration actionResultToCheckRegistration() {
    // Each call returns a new action with no keys set.
    return new ActionResultToCheckRegistration();
  }

  public static class ActionResultToCheckRegistration implements NavDirections {
    /**
     * Holds only the keys whose setters were called; getArguments supplies defaults for the rest.
     */
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionResultToCheckRegistration() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionResultToCheckRegistration setLockId(@Nullable String lockId) {
      this.arguments.put("lockId", lockId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionResultToCheckRegistration setClearExistingEntryCodes(
            boolean clearExistingEntryCodes) {
      this.arguments.put("clearExistingEntryCodes", clearExistingEntryCodes);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionResultToCheckRegistration setRetryShouldShowError(boolean shouldShowError) {
      // The parameter name differs from the key; the value is stored and sent as
      // retryShouldShowError.
      this.arguments.put("retryShouldShowError", shouldShowError);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // lockId and clearExistingEntryCodes are the keys
      // UnityModuleRegInstructionsFragmentArgs.fromBundle reads; retryShouldShowError is an extra
      // key that class ignores.
      if (arguments.containsKey("lockId")) {
        String lockId = (String) arguments.get("lockId");
        __result.putString("lockId", lockId);
      } else {
        // An unset lockId is sent as the text "null", whereas setLockId(null) sends a null String.
        __result.putString("lockId", "null");
      }
      if (arguments.containsKey("clearExistingEntryCodes")) {
        boolean clearExistingEntryCodes = (boolean) arguments.get("clearExistingEntryCodes");
        __result.putBoolean("clearExistingEntryCodes", clearExistingEntryCodes);
      } else {
        __result.putBoolean("clearExistingEntryCodes", false);
      }
      if (arguments.containsKey("retryShouldShowError")) {
        boolean shouldShowError = (boolean) arguments.get("retryShouldShowError");
        __result.putBoolean("retryShouldShowError", shouldShowError);
      } else {
        __result.putBoolean("retryShouldShowError", false);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      // Returns the same id resource for every instance; equals and hashCode include it.
      return R.id.action_result_to_check_registration;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
      // Gives null both when never set and after setLockId(null); only getArguments distinguishes
      // them.
      return (String) arguments.get("lockId");
    }

    @SuppressWarnings("unchecked")
    public boolean getClearExistingEntryCodes() {
      // Unless setClearExistingEntryCodes was called, this gives false, the default getArguments sends.
      return arguments.containsKey("clearExistingEntryCodes") ? (boolean) arguments.get("clearExistingEntryCodes") : false;
    }

    @SuppressWarnings("unchecked")
    public boolean getRetryShouldShowError() {
      // Gives false unless setRetryShouldShowError was called, the same default getArguments
      // sends.
      return arguments.containsKey("retryShouldShowError") ? (boolean) arguments.get("retryShouldShowError") : false;
    }

    /**
     * Calls both boolean getters, which give the defaults for unset flags.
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
      ActionResultToCheckRegistration that = (ActionResultToCheckRegistration) object;
      // An action after setLockId(null) is unequal to one where it was never called, matching
      // their different getArguments output.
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
      if (arguments.containsKey("retryShouldShowError") != that.arguments.containsKey("retryShouldShowError")) {
        return false;
      }
      if (getRetryShouldShowError() != that.getRetryShouldShowError()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // With nothing set, each step adds 0: 31, 961, 29791, and the action id is then added to
      // 31*29791 = 923521.
      result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
      result = 31 * result + (getClearExistingEntryCodes() ? 1 : 0);
      result = 31 * result + (getRetryShouldShowError() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // String concatenation prints a null lockId as null, the same text getArguments sends for an
      // unset one.
      return "ActionResultToCheckRegistration(actionId=" + getActionId() + "){"
          + "lockId=" + getLockId()
          + ", clearExistingEntryCodes=" + getClearExistingEntryCodes()
          + ", retryShouldShowError=" + getRetryShouldShowError()
          + "}";
    }
  }
}
