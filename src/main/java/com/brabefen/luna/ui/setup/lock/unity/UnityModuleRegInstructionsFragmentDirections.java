/*
 * Creates the two navigation actions that leave the instructions screen, one toward registration
 * checking and one toward a result, each as a NavDirections object. A static factory returns a
 * fresh action, its chained setters put values into that action's own HashMap, and getActionId and
 * getArguments expose the action for navigation. getArguments writes every key the action knows,
 * using the text "null" for an absent lockId and false for an absent flag. equals and hashCode
 * take the action id into account as well as the arguments.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

public class UnityModuleRegInstructionsFragmentDirections {
  @NonNull
  public static ActionInstructionsToCheckRegistration actionInstructionsToCheckRegistration() {
    // Each call returns a new action with no keys set, so setters on one action never reach
    // another.
    return new ActionInstructionsToCheckRegistration();
  }

  @NonNull
  public static ActionInstructionsToResult actionInstructionsToResult() {
    return new ActionInstructionsToResult();
  }

  public static class ActionInstructionsToCheckRegistration implements NavDirections {
    /**
     * Holds only the keys whose setters were called; getArguments supplies defaults for the rest.
     */
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionInstructionsToCheckRegistration() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionInstructionsToCheckRegistration setLockId(@Nullable String lockId) {
      this.arguments.put("lockId", lockId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionInstructionsToCheckRegistration setClearExistingEntryCodes(
            boolean clearExistingEntryCodes) {
      this.arguments.put("clearExistingEntryCodes", clearExistingEntryCodes);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionInstructionsToCheckRegistration setRetryShouldShowError(
            boolean shouldShowError) {
      // The parameter name differs from the key; the value is stored, read and sent as
      // retryShouldShowError.
      this.arguments.put("retryShouldShowError", shouldShowError);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // lockId and clearExistingEntryCodes here are the same keys, with the same defaults, that
      // UnityModuleRegInstructionsFragmentArgs.fromBundle reads; retryShouldShowError is a third
      // key that class does not read.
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
      // Returns the same id resource for every instance of this class.
      return R.id.action_instructions_to_check_registration;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
      // Gives null both when lockId was never set and when it was set to null; only getArguments
      // tells the two apart.
      return (String) arguments.get("lockId");
    }

    @SuppressWarnings("unchecked")
    public boolean getClearExistingEntryCodes() {
      // Unless setClearExistingEntryCodes was called, this gives false, the default getArguments sends.
      return arguments.containsKey("clearExistingEntryCodes") ? (boolean) arguments.get("clearExistingEntryCodes") : false;
    }

    @SuppressWarnings("unchecked")
    public boolean getRetryShouldShowError() {
      // Gives false unless setRetryShouldShowError was called, matching the default getArguments
      // sends.
      return arguments.containsKey("retryShouldShowError") ? (boolean) arguments.get("retryShouldShowError") : false;
    }

    /**
     * equals, hashCode and toString call the boolean getters, which give the defaults for unset flags.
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
      ActionInstructionsToCheckRegistration that = (ActionInstructionsToCheckRegistration) object;
      // Presence and value are both compared: an action after setLockId(null) differs from one
      // where it was never called, though getLockId gives null for both, because getArguments
      // sends null for one and "null" for the other.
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
      // Absent and null lockId add 0, as does each false flag; with nothing set the steps are 31,
      // 961, 29791, and the action id is then added to 31*29791 = 923521.
      result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
      result = 31 * result + (getClearExistingEntryCodes() ? 1 : 0);
      result = 31 * result + (getRetryShouldShowError() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionInstructionsToCheckRegistration(actionId=" + getActionId() + "){"
          + "lockId=" + getLockId()
          + ", clearExistingEntryCodes=" + getClearExistingEntryCodes()
          + ", retryShouldShowError=" + getRetryShouldShowError()
          + "}";
    }
  }

  public static class ActionInstructionsToResult implements NavDirections {
    /**
     * Holds only the keys whose setters were called; getArguments fills in defaults for the
     * others.
     */
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public ActionInstructionsToResult() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionInstructionsToResult setIsSuccessResult(boolean isSuccessResult) {
      this.arguments.put("isSuccessResult", isSuccessResult);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionInstructionsToResult setLockId(@Nullable String lockId) {
      this.arguments.put("lockId", lockId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // isSuccessResult and lockId are exactly the keys
      // UnityModuleRegistrationResultFragmentArgs.fromBundle reads, with the same defaults of
      // false and "null".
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

    @Override
    @IdRes
    public int getActionId() {
      return R.id.action_instructions_to_result;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsSuccessResult() {
      // Unless setIsSuccessResult was called, this gives false, the default getArguments sends.
      return arguments.containsKey("isSuccessResult") ? (boolean) arguments.get("isSuccessResult") : false;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
      // Gives null both when never set and after setLockId(null); getArguments sends the text
      // "null" only in the first case.
      return (String) arguments.get("lockId");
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
      ActionInstructionsToResult that = (ActionInstructionsToResult) object;
      // As in the other action, a key set to a value equal to the default still differs from an
      // unset key, because presence is compared first.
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
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // The flag is folded in first here: with isSuccessResult true and lockId unset the steps are
      // 31*1+1 = 32, then 32*31 = 992, then 992*31 = 30752 plus the action id.
      result = 31 * result + (getIsSuccessResult() ? 1 : 0);
      result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // String concatenation prints a null lockId as null, the same text getArguments would send
      // for an unset one.
      return "ActionInstructionsToResult(actionId=" + getActionId() + "){"
          + "isSuccessResult=" + getIsSuccessResult()
          + ", lockId=" + getLockId()
          + "}";
    }
  }
}
