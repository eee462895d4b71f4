/*
 * Carries the one required "mode" argument, a ModeSettings value, for the mode settings screen,
 * and converts it between a Bundle, a SavedStateHandle and a HashMap keyed by argument name.
 * fromBundle and fromSavedStateHandle read the key and throw IllegalArgumentException when it is
 * missing or null. toBundle and toSavedStateHandle write it back, picking the Parcelable or
 * Serializable form from the ModeSettings class. The nested Builder works on its own copy of the
 * map, and build() copies it again, so changes to the map on one side do not reach the other.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

public class ModeSettingsFragmentArgs implements NavArgs {
    @NonNull
    public final HashMap arguments;

    public ModeSettingsFragmentArgs() {
        this.arguments = new HashMap();
    }

    /**
     * Copies the entries into a fresh map, so later puts on the passed map do not show up in this
     * instance.
     */
    public ModeSettingsFragmentArgs(@NonNull HashMap arguments2) {
        HashMap hashMap = new HashMap();
        this.arguments = hashMap;
        hashMap.putAll(arguments2);
    }

    @NonNull
    public static ModeSettingsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ModeSettingsFragmentArgs __result = new ModeSettingsFragmentArgs();
        // Set before any value is read, so the Bundle unparcels a ModeSettings with this class's
        // loader.
        bundle.setClassLoader(ModeSettingsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("mode")) {
            // Runtime guard: the value is only read when ModeSettings implements Parcelable or
            // Serializable, and otherwise UnsupportedOperationException is thrown before any cast.
            if (!Parcelable.class.isAssignableFrom(ModeSettings.class) && !Serializable.class.isAssignableFrom(ModeSettings.class)) {
                throw new UnsupportedOperationException(ModeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            ModeSettings mode = (ModeSettings) bundle.get("mode");
            // A key that is present but holds null is rejected like an absent key, though with a
            // different message.
            if (mode == null) {
                throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("mode", mode);
        } else {
            throw new IllegalArgumentException("Required argument \"mode\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    public static ModeSettingsFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
        ModeSettingsFragmentArgs __result = new ModeSettingsFragmentArgs();
        // Unlike fromBundle, no class loader is set and no Parcelable or Serializable check is
        // made, so the stored object is cast directly.
        if (savedStateHandle.contains("mode")) {
            ModeSettings mode = (ModeSettings) savedStateHandle.get("mode");
            if (mode == null) {
                throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("mode", mode);
        } else {
            throw new IllegalArgumentException("Required argument \"mode\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    public ModeSettings getMode() {
        // A plain cast from the map, which returns null if "mode" was never put.
        return (ModeSettings) this.arguments.get("mode");
    }

    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // An empty map yields an empty Bundle rather than an error. When ModeSettings is
        // Parcelable, or the value is null, putParcelable is used, and otherwise putSerializable.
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

    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        // Same choice as toBundle, so the handle holds the value under the Parcelable or
        // Serializable type, and it is left empty when the key is absent.
        if (this.arguments.containsKey("mode")) {
            ModeSettings mode = (ModeSettings) this.arguments.get("mode");
            if (Parcelable.class.isAssignableFrom(ModeSettings.class) || mode == null) {
                __result.set("mode", (Parcelable) Parcelable.class.cast(mode));
            } else if (Serializable.class.isAssignableFrom(ModeSettings.class)) {
                __result.set("mode", (Serializable) Serializable.class.cast(mode));
            } else {
                throw new UnsupportedOperationException(ModeSettings.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ModeSettingsFragmentArgs that = (ModeSettingsFragmentArgs) object;
        // Key presence must match first, so an empty instance never equals one holding a mode. The
        // values are then compared with ModeSettings.equals, or both must be null.
        if (this.arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
            return false;
        }
        if (getMode() != null) {
            return getMode().equals(that.getMode());
        }
        if (that.getMode() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The hash is 31 plus the mode's hash, or 31 when mode is null. For example, a mode
        // hashing to 5 gives 36. It depends only on the mode, as equals does.
        return (1 * 31) + (getMode() != null ? getMode().hashCode() : 0);
    }

    public String toString() {
        return "ModeSettingsFragmentArgs{mode=" + getMode() + "}";
    }

    public static final class Builder {
        @NonNull
        public final HashMap arguments;

        /**
         * Starts from a copy of an existing instance's map, so edits made here leave the original
         * untouched.
         */
        public Builder(@NonNull ModeSettingsFragmentArgs original) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            hashMap.putAll(original.arguments);
        }

        /**
         * Null is rejected with IllegalArgumentException, and setMode does the same, so a Builder
         * made this way always holds "mode".
         */
        public Builder(@NonNull ModeSettings mode) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            if (mode != null) {
                hashMap.put("mode", mode);
                return;
            }
            throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
        }

        @NonNull
        public ModeSettingsFragmentArgs build() {
            // Passes the map to the copying constructor, so the Builder can still be changed after
            // build() without altering the built instance.
            return new ModeSettingsFragmentArgs(this.arguments);
        }

        @NonNull
        public ModeSettings getMode() {
            return (ModeSettings) this.arguments.get("mode");
        }

        @NonNull
        public Builder setMode(@NonNull ModeSettings mode) {
            if (mode != null) {
                this.arguments.put("mode", mode);
                return this;
            }
            throw new IllegalArgumentException("Argument \"mode\" is marked as non-null but was passed a null value.");
        }
    }
}
