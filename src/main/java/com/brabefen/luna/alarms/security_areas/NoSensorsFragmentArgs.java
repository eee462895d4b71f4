/*
 * Holds the one required boolean argument, showBanner, for the no-sensors screen. The value is
 * kept boxed in a HashMap and moved to and from a Bundle or SavedStateHandle. The from methods
 * throw IllegalArgumentException when the key is absent, while the to methods write it only when
 * it is present. The Builder edits its own copy of the map, and build() copies it once more into a
 * new instance.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class NoSensorsFragmentArgs implements NavArgs {
    @NonNull
    public final HashMap arguments;

    public NoSensorsFragmentArgs() {
        this.arguments = new HashMap();
    }

    public NoSensorsFragmentArgs(@NonNull HashMap arguments2) {
        HashMap hashMap = new HashMap();
        this.arguments = hashMap;
        hashMap.putAll(arguments2);
    }

    @NonNull
    public static NoSensorsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        NoSensorsFragmentArgs __result = new NoSensorsFragmentArgs();
        bundle.setClassLoader(NoSensorsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("showBanner")) {
            // getBoolean is only reached after containsKey, so a missing key raises an error
            // instead of silently reading the Bundle default of false.
            __result.arguments.put("showBanner", Boolean.valueOf(bundle.getBoolean("showBanner")));
        } else {
            throw new IllegalArgumentException("Required argument \"showBanner\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    public static NoSensorsFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
        NoSensorsFragmentArgs __result = new NoSensorsFragmentArgs();
        if (savedStateHandle.contains("showBanner")) {
            // Cast to Boolean and unboxed before being boxed again into the map.
            boolean showBanner = ((Boolean) savedStateHandle.get("showBanner")).booleanValue();
            __result.arguments.put("showBanner", Boolean.valueOf(showBanner));
        } else {
            throw new IllegalArgumentException("Required argument \"showBanner\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public boolean getShowBanner() {
        // Unboxes the stored Boolean. It expects the key to have been put by a factory method, the
        // copying constructor or the Builder.
        return ((Boolean) this.arguments.get("showBanner")).booleanValue();
    }

    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (this.arguments.containsKey("showBanner")) {
            // Skipped when the key is absent, which gives an empty Bundle.
            __result.putBoolean("showBanner", ((Boolean) this.arguments.get("showBanner")).booleanValue());
        }
        return __result;
    }

    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (this.arguments.containsKey("showBanner")) {
            boolean showBanner = ((Boolean) this.arguments.get("showBanner")).booleanValue();
            __result.set("showBanner", Boolean.valueOf(showBanner));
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
        NoSensorsFragmentArgs that = (NoSensorsFragmentArgs) object;
        if (this.arguments.containsKey("showBanner") != that.arguments.containsKey("showBanner")) {
            return false;
        }
        if (getShowBanner() != that.getShowBanner()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Gives 32 when showBanner is true and 31 when it is false.
        return (1 * 31) + (getShowBanner() ? 1 : 0);
    }

    public String toString() {
        return "NoSensorsFragmentArgs{showBanner=" + getShowBanner() + "}";
    }

    public static final class Builder {
        @NonNull
        public final HashMap arguments;

        /**
         * Copies the original's map, so changes made through this Builder do not reach the
         * original.
         */
        public Builder(@NonNull NoSensorsFragmentArgs original) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            hashMap.putAll(original.arguments);
        }

        public Builder(boolean showBanner) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            hashMap.put("showBanner", Boolean.valueOf(showBanner));
        }

        @NonNull
        public NoSensorsFragmentArgs build() {
            // The constructor copies the map again, so calling setShowBanner after build() leaves
            // the built instance unchanged.
            return new NoSensorsFragmentArgs(this.arguments);
        }

        public boolean getShowBanner() {
            return ((Boolean) this.arguments.get("showBanner")).booleanValue();
        }

        @NonNull
        public Builder setShowBanner(boolean showBanner) {
            this.arguments.put("showBanner", Boolean.valueOf(showBanner));
            return this;
        }
    }
}
