/*
 * Supplies the navigation actions that leave the mode settings screen. The two global actions
 * forward unchanged to NavSecurityAreasDirections. The two local actions build
 * ActionSecurityAreaVolumeSettings or ActionSecurityAreaDelaySettings. Each of these is a
 * NavDirections that holds a required VolumeSettings and ModeSettings in a HashMap, rejects nulls
 * in its constructor and setters, and turns the map into a Bundle in getArguments. The two classes
 * differ only in the action id they report and in their toString label.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.io.Serializable;
import java.util.HashMap;

public class ModeSettingsFragmentDirections {
    /**
     * Forwards both arguments unchanged to NavSecurityAreasDirections.actionGlobalToVolumeSettings
     * and returns its result. Any null handling is that method's.
     */
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToVolumeSettings(volume, mode);
    }

    /**
     * Forwards the mode unchanged to NavSecurityAreasDirections.actionGlobalToModeSettings.
     */
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(@NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToModeSettings(mode);
    }

    /**
     * Both arguments are required, and the constructor throws IllegalArgumentException if either
     * is null.
     */
    @NonNull
    public static ActionSecurityAreaVolumeSettings actionSecurityAreaVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return new ActionSecurityAreaVolumeSettings(volume, mode);
    }

    /**
     * Takes the same two arguments as actionSecurityAreaVolumeSettings. The object it returns
     * differs only in its action id and class.
     */
    @NonNull
    public static ActionSecurityAreaDelaySettings actionSecurityAreaDelaySettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return new ActionSecurityAreaDelaySettings(volume, mode);
    }

    public static class ActionSecurityAreaVolumeSettings implements NavDirections {
        @NonNull
        public final HashMap arguments;

        /**
         * Volume is checked first, so when both arguments are null the error names "volume". When
         * only mode is null, the volume is put before the throw, but the half-filled object is
         * never returned to the caller.
         */
        public ActionSecurityAreaVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            if (volume != null) {
                hashMap.put("volume", volume);
                if (mode != null) {
                    hashMap.put("mode", mode);
                    return;
                }
                throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
            }
            throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
        }

        /**
         * Replaces the volume in place and returns this for chaining. A null argument throws and
         * keeps the old value.
         */
        @NonNull
        public ActionSecurityAreaVolumeSettings setVolume(@NonNull VolumeSettings volume) {
            if (volume != null) {
                this.arguments.put("volume", volume);
                return this;
            }
            throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
        }

        @NonNull
        public ActionSecurityAreaVolumeSettings setMode(@NonNull ModeSettings mode) {
            // Same contract as setVolume, applied to the mode.
            if (mode != null) {
                this.arguments.put("mode", mode);
                return this;
            }
            throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
        }

        @NonNull
        public Bundle getArguments() {
            // Absent keys are skipped. A value is written with putParcelable when its class
            // implements Parcelable or when the value is null, and otherwise with putSerializable.
            // A class that is neither causes UnsupportedOperationException.
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("volume")) {
                VolumeSettings volume = (VolumeSettings) this.arguments.get("volume");
                if (Parcelable.class.isAssignableFrom(VolumeSettings.class) || volume == null) {
                    __result.putParcelable("volume", (Parcelable) Parcelable.class.cast(volume));
                } else if (Serializable.class.isAssignableFrom(VolumeSettings.class)) {
                    __result.putSerializable("volume", (Serializable) Serializable.class.cast(volume));
                } else {
                    throw new UnsupportedOperationException(VolumeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            // Mode goes through the same Parcelable-or-Serializable choice as volume, under its
            // own key, so the receiving side can read each value independently.
            if (this.arguments.containsKey("mode")) {
                ModeSettings mode = (ModeSettings) this.arguments.get("mode");
                if (Parcelable.class.isAssignableFrom(ModeSettings.class) || mode == null) {
                    __result.putParcelable("mode", (Parcelable) Parcelable.class.cast(mode));
                } else if (Serializable.class.isAssignableFrom(ModeSettings.class)) {
                    __result.putSerializable("mode", (Serializable) Serializable.class.cast(mode));
                } else {
                    throw new UnsupportedOperationException(ModeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            return __result;
        }

        @IdRes
        public int getActionId() {
            // Resource id of the navigation action this object triggers. It takes part in equals
            // and hashCode alongside the two values.
            return R.id.action_securityAreaVolumeSettings;
        }

        @NonNull
        public VolumeSettings getVolume() {
            // A plain cast from the map. It is non-null whenever the object was built through the
            // constructor and setters.
            return (VolumeSettings) this.arguments.get("volume");
        }

        @NonNull
        public ModeSettings getMode() {
            return (ModeSettings) this.arguments.get("mode");
        }

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // Requiring the exact same class means an ActionSecurityAreaDelaySettings never equals
            // this object, even when its volume, mode and action id all match.
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionSecurityAreaVolumeSettings that = (ActionSecurityAreaVolumeSettings) object;
            // Checks key presence and then the value for "volume", then the same for "mode", then
            // the action id. The first mismatch returns false.
            if (this.arguments.containsKey("volume") != that.arguments.containsKey("volume")) {
                return false;
            }
            if (getVolume() != null) {
                if (!getVolume().equals(that.getVolume())) {
                    return false;
                }
            } else if (that.getVolume() != null) {
                return false;
            }
            if (this.arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
                return false;
            }
            if (getMode() != null) {
                if (!getMode().equals(that.getMode())) {
                    return false;
                }
            } else if (that.getMode() != null) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // A 31-multiplier fold over the volume hash, the mode hash and the action id, using 0
            // for a null value. For example, hashes 2 and 3 give ((31 + 2) * 31 + 3) * 31 = 31806,
            // plus the action id.
            return (((((1 * 31) + (getVolume() != null ? getVolume().hashCode() : 0)) * 31) + (getMode() != null ? getMode().hashCode() : 0)) * 31) + getActionId();
        }

        public String toString() {
            return "ActionSecurityAreaVolumeSettings(actionId=" + getActionId() + "){volume=" + getVolume() + ", mode=" + getMode() + "}";
        }
    }

    /**
     * Mirrors ActionSecurityAreaVolumeSettings in its argument handling, equality and hashing, and
     * only getActionId and the toString label differ. A change to one class's argument rules
     * therefore has a counterpart here.
     */
    public static class ActionSecurityAreaDelaySettings implements NavDirections {
        @NonNull
        public final HashMap arguments;

        /**
         * Same order as the volume action: a null volume is reported before a null mode, and a
         * null mode throws after the volume has already been put.
         */
        public ActionSecurityAreaDelaySettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            if (volume != null) {
                hashMap.put("volume", volume);
                if (mode != null) {
                    hashMap.put("mode", mode);
                    return;
                }
                throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
            }
            throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
        }

        /**
         * Replaces the volume and returns this. A null argument throws without touching the map.
         */
        @NonNull
        public ActionSecurityAreaDelaySettings setVolume(@NonNull VolumeSettings volume) {
            if (volume != null) {
                this.arguments.put("volume", volume);
                return this;
            }
            throw new IllegalArgumentException("Argument \"volume\" is marked as non-null but was passed a null value.");
        }

        /**
         * Replaces the mode and returns this. A null argument throws without touching the map.
         */
        @NonNull
        public ActionSecurityAreaDelaySettings setMode(@NonNull ModeSettings mode) {
            if (mode != null) {
                this.arguments.put("mode", mode);
                return this;
            }
            throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
        }

        @NonNull
        public Bundle getArguments() {
            // Absent keys are skipped. Parcelable or null values go through putParcelable, and
            // other Serializable values through putSerializable, as in the volume action.
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("volume")) {
                VolumeSettings volume = (VolumeSettings) this.arguments.get("volume");
                if (Parcelable.class.isAssignableFrom(VolumeSettings.class) || volume == null) {
                    __result.putParcelable("volume", (Parcelable) Parcelable.class.cast(volume));
                } else if (Serializable.class.isAssignableFrom(VolumeSettings.class)) {
                    __result.putSerializable("volume", (Serializable) Serializable.class.cast(volume));
                } else {
                    throw new UnsupportedOperationException(VolumeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            if (this.arguments.containsKey("mode")) {
                ModeSettings mode = (ModeSettings) this.arguments.get("mode");
                if (Parcelable.class.isAssignableFrom(ModeSettings.class) || mode == null) {
                    __result.putParcelable("mode", (Parcelable) Parcelable.class.cast(mode));
                } else if (Serializable.class.isAssignableFrom(ModeSettings.class)) {
                    __result.putSerializable("mode", (Serializable) Serializable.class.cast(mode));
                } else {
                    throw new UnsupportedOperationException(ModeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            return __result;
        }

        @IdRes
        public int getActionId() {
            // Part of equals and hashCode, together with the two argument values.
            return R.id.action_securityAreaDelaySettings;
        }

        @NonNull
        public VolumeSettings getVolume() {
            return (VolumeSettings) this.arguments.get("volume");
        }

        @NonNull
        public ModeSettings getMode() {
            return (ModeSettings) this.arguments.get("mode");
        }

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            // The exact-class check rules out equality with ActionSecurityAreaVolumeSettings, even
            // when volume, mode and action id all match.
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionSecurityAreaDelaySettings that = (ActionSecurityAreaDelaySettings) object;
            if (this.arguments.containsKey("volume") != that.arguments.containsKey("volume")) {
                return false;
            }
            if (getVolume() != null) {
                if (!getVolume().equals(that.getVolume())) {
                    return false;
                }
            } else if (that.getVolume() != null) {
                return false;
            }
            if (this.arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
                return false;
            }
            if (getMode() != null) {
                if (!getMode().equals(that.getMode())) {
                    return false;
                }
            } else if (that.getMode() != null) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // Same fold as ActionSecurityAreaVolumeSettings: ((31 + volume hash) * 31 + mode hash)
            // * 31 + action id, with 0 for a null value.
            return (((((1 * 31) + (getVolume() != null ? getVolume().hashCode() : 0)) * 31) + (getMode() != null ? getMode().hashCode() : 0)) * 31) + getActionId();
        }

        public String toString() {
            return "ActionSecurityAreaDelaySettings(actionId=" + getActionId() + "){volume=" + getVolume() + ", mode=" + getMode() + "}";
        }
    }
}
