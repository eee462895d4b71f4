/*
 * Builds the two global actions of the security areas graph: one that carries an area's
 * ModeSettings, and one that carries VolumeSettings together with ModeSettings. Both values are
 * required and are checked for null as they are set. They are kept in a map and written to the
 * Bundle as Serializable objects.
 */
package com.brabefen.luna;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;
import com.brabefen.luna.R;
import com.brabefen.luna.alarms.security_areas.ModeSettings;
import com.brabefen.luna.alarms.security_areas.VolumeSettings;
import java.util.HashMap;

/**
 * Global actions of the security areas navigation graph: the mode and volume settings of an area.
 */
public class NavSecurityAreasDirections {
  private NavSecurityAreasDirections() {
  }

  /**
   * The mode is required; a null mode is refused when the directions are built.
   */
  @NonNull
  public static ActionGlobalToModeSettings actionGlobalToModeSettings(@NonNull ModeSettings mode) {
    return new ActionGlobalToModeSettings(mode);
  }

  @NonNull
  public static ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
    return new ActionGlobalToVolumeSettings(volume, mode);
  }

  public static class ActionGlobalToModeSettings implements NavDirections {
    /**
     * Holds the mode under the key "mode"; it is present from construction on, since only the
     * constructor and setMode put it.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalToModeSettings(@NonNull ModeSettings mode) {
      if (mode == null) {
        throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("mode", mode);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalToModeSettings setMode(@NonNull ModeSettings mode) {
      if (mode == null) {
        throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("mode", mode);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("mode")) {
        ModeSettings mode = (ModeSettings) arguments.get("mode");
        // putSerializable requires ModeSettings to be Serializable; the destination reads it back
        // under the same key.
        __result.putSerializable("mode", mode);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_to_mode_settings;
    }

    @SuppressWarnings("unchecked")
    public ModeSettings getMode() {
      // Returns the object held in the map: the one passed to the constructor, or the latest given
      // to setMode.
      return (ModeSettings) arguments.get("mode");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionGlobalToModeSettings that = (ActionGlobalToModeSettings) object;
      if (arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
        return false;
      }
      // Compared with ModeSettings.equals, so equality of two directions depends on how that class
      // defines it.
      if (getMode() != null ? !getMode().equals(that.getMode()) : that.getMode() != null) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Hashes through ModeSettings.hashCode, so equal directions get equal hashes only if that
      // class keeps its own equals and hashCode in step.
      result = 31 * result + (getMode() != null ? getMode().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalToModeSettings(actionId=" + getActionId() + "){"
          + "mode=" + getMode()
          + "}";
    }
  }

  public static class ActionGlobalToVolumeSettings implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
      // Volume is checked and stored before mode is checked; if mode is null the constructor
      // throws, so the caller never gets a half-built object.
      if (volume == null) {
        throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("volume", volume);
      if (mode == null) {
        throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("mode", mode);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalToVolumeSettings setVolume(@NonNull VolumeSettings volume) {
      if (volume == null) {
        throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("volume", volume);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionGlobalToVolumeSettings setMode(@NonNull ModeSettings mode) {
      if (mode == null) {
        throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
      }
      // Replaces the mode after the null check; the volume is left as it was.
      this.arguments.put("mode", mode);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Each key is written only when present; the constructor puts both, so both always reach the
      // Bundle.
      if (arguments.containsKey("volume")) {
        VolumeSettings volume = (VolumeSettings) arguments.get("volume");
        __result.putSerializable("volume", volume);
      }
      if (arguments.containsKey("mode")) {
        ModeSettings mode = (ModeSettings) arguments.get("mode");
        __result.putSerializable("mode", mode);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_global_to_volume_settings;
    }

    @SuppressWarnings("unchecked")
    public VolumeSettings getVolume() {
      return (VolumeSettings) arguments.get("volume");
    }

    @SuppressWarnings("unchecked")
    public ModeSettings getMode() {
      return (ModeSettings) arguments.get("mode");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionGlobalToVolumeSettings that = (ActionGlobalToVolumeSettings) object;
      // Volume is compared first, then mode, then the action id; the first difference ends the
      // check.
      if (arguments.containsKey("volume") != that.arguments.containsKey("volume")) {
        return false;
      }
      if (getVolume() != null ? !getVolume().equals(that.getVolume()) : that.getVolume() != null) {
        return false;
      }
      if (arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
        return false;
      }
      if (getMode() != null ? !getMode().equals(that.getMode()) : that.getMode() != null) {
        return false;
      }
      return getActionId() == that.getActionId();
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Volume, mode and action id go in that order: with both settings hashing to 0 the result is
      // 31 * (31 * (31 * 1 + 0) + 0) + actionId = 29791 plus the action id.
      result = 31 * result + (getVolume() != null ? getVolume().hashCode() : 0);
      result = 31 * result + (getMode() != null ? getMode().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalToVolumeSettings(actionId=" + getActionId() + "){"
          + "volume=" + getVolume()
          + ", mode=" + getMode()
          + "}";
    }
  }
}
