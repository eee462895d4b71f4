/*
 * Builds the navigation actions that leave the unity settings start screen. actionStartToKeypad
 * returns a plain action that carries no arguments. actionStartToDevice wraps the required lockId
 * string in ActionStartToDevice, which turns it into a Bundle through getArguments when the
 * navigation controller asks for it. Equality and hashing combine the lock id with the action id,
 * so two directions to the same destination for the same lock compare equal.
 */
package com.brabefen.luna.ui.settings.lock;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

public class UnitySettingsStartFragmentDirections {
  @NonNull
  public static NavDirections actionStartToKeypad() {
    // ActionOnlyNavDirections carries only the action id and an empty argument bundle.
    return new ActionOnlyNavDirections(R.id.action_start_to_keypad);
  }

  @NonNull
  public static ActionStartToDevice actionStartToDevice(@NonNull String lockId) {
    return new ActionStartToDevice(lockId);
  }

  public static class ActionStartToDevice implements NavDirections {
    public final HashMap argumentMap = new HashMap();

    public ActionStartToDevice(@NonNull String lockId) {
      // Checks for null at runtime as well, because the @NonNull annotation alone does not stop a
      // Java caller from passing null.
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("lockId", lockId);
    }

    @NonNull
    public ActionStartToDevice setLockId(@NonNull String lockId) {
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("lockId", lockId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor and the setter both store the key, so this normally copies lockId into a
      // new Bundle under the same name on every call.
      if (argumentMap.containsKey("lockId")) {
        String lockId = (String) argumentMap.get("lockId");
        __result.putString("lockId", lockId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_start_to_device;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getLockId() {
      return (String) argumentMap.get("lockId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionStartToDevice that = (ActionStartToDevice) object;
      if (argumentMap.containsKey("lockId") != that.argumentMap.containsKey("lockId")) {
        return false;
      }
      // Null-safe string comparison: two null ids count as equal, and a null id never equals a
      // non-null one.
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
      // Folds the lock id and then the action id, e.g. 31 * (31 + lockId.hashCode()) + actionId.
      result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionStartToDevice(actionId=" + getActionId() + "){"
          + "lockId=" + getLockId()
          + "}";
    }
  }
}
