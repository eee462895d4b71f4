/*
 * Describes the one navigation action from the device settings screen to the ringtone settings
 * screen. The static factory wraps a required lockId in an action object. Its getArguments turns
 * the id into a Bundle under "lockId", and its getActionId returns the action's resource id. Null
 * ids are refused in both the constructor and the setter. UnityDeviceSettingsFragment navigates to
 * the same action id but builds its bundle with the ringtone screen's own args builder rather than
 * through this class.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

public class UnityDeviceSettingsFragmentDirections {
  @NonNull
  public static ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone actionNavUnitySettingsDeviceToNavUnitySettingsRingtone(
      @NonNull String lockId) {
    return new ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone(lockId);
  }

  public static class ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone implements NavDirections {
    /**
     * Keyed like the Bundle that getArguments produces.
     */
    public final HashMap argumentMap = new HashMap();

    public ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone(@NonNull String lockId) {
      // Checks for null at runtime as well, since the @NonNull annotation does not stop a Java
      // caller.
      if (lockId == null) {
        throw new IllegalArgumentException("Argument \"lockId\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("lockId", lockId);
    }

    @NonNull
    public ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone setLockId(@NonNull String lockId) {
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
      // Builds a fresh Bundle on each call, so changes made to a returned bundle do not affect
      // this action.
      if (argumentMap.containsKey("lockId")) {
        String lockId = (String) argumentMap.get("lockId");
        __result.putString("lockId", lockId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_nav_unity_settings_device_to_nav_unity_settings_ringtone;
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
      ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone that = (ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone) object;
      // Instances differ when only one holds the key; the ids are then compared null-safely, and
      // then the action ids.
      if (argumentMap.containsKey("lockId") != that.argumentMap.containsKey("lockId")) {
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
      result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
      // Folds the id hash and then the action id, e.g. 31 * (31 + lockId.hashCode()) + actionId.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionNavUnitySettingsDeviceToNavUnitySettingsRingtone(actionId=" + getActionId() + "){"
          + "lockId=" + getLockId()
          + "}";
    }
  }
}
