/*
 * Carries the volume screen's two arguments through a Bundle. toBundle writes them as
 * serializables, and fromBundle reads them back under the same keys, so one undoes the other. A
 * bundle that lacks either value is refused.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

/**
 * The volume screen's two required arguments, "volume" (the sound edited) and "mode" (the arm mode whose
 * sound it is), as the directions to it write them.
 */
public class VolumeSettingsFragmentArgs implements NavArgs {
  private final VolumeSettings volume;
  private final ModeSettings mode;

  private VolumeSettingsFragmentArgs(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
    this.volume = volume;
    this.mode = mode;
  }

  @NonNull
  public static VolumeSettingsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    // The bundle needs the app's class loader to rebuild these app-defined serializable classes.
    bundle.setClassLoader(VolumeSettingsFragmentArgs.class.getClassLoader());
    // A value of another type under this key fails the cast with a ClassCastException.
    VolumeSettings volume = (VolumeSettings) bundle.get("volume");
    ModeSettings mode = (ModeSettings) bundle.get("mode");
    if (volume == null || mode == null) {
      throw new IllegalArgumentException("Required arguments \"volume\" and \"mode\" are missing or null.");
    }
    return new VolumeSettingsFragmentArgs(volume, mode);
  }

  @NonNull
  public VolumeSettings getVolume() {
    return volume;
  }

  @NonNull
  public ModeSettings getMode() {
    return mode;
  }

  @NonNull
  public Bundle toBundle() {
    Bundle result = new Bundle();
    // putSerializable takes a Serializable, so both types must implement it.
    result.putSerializable("volume", volume);
    result.putSerializable("mode", mode);
    return result;
  }
}
