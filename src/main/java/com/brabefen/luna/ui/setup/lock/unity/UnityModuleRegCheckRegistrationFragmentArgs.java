/*
 * Holds the three navigation arguments of the registration-check screen (lockId,
 * clearExistingEntryCodes, retryShouldShowError) in one untyped HashMap and converts them to and
 * from a Bundle and a SavedStateHandle. The from* factories and the to* writers apply the same
 * defaults for a missing key: the four-character string "null" for lockId and false for both
 * flags. As a result, an object built by either factory always holds all three keys. Builder
 * collects values the same way and hands its map to the map constructor, which copies it. equals,
 * hashCode and toString read through the typed getters.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class UnityModuleRegCheckRegistrationFragmentArgs implements NavArgs {
    /**
     * Raw map keyed by argument name. An absent key differs from a key that holds null, and equals
     * checks that difference.
     */
    public final HashMap values = new HashMap();

    public UnityModuleRegCheckRegistrationFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    public UnityModuleRegCheckRegistrationFragmentArgs(HashMap map) {
        // Copies the entries into this object's own map, so later changes to the caller's map,
        // such as a Builder's, are not seen here.
        values.putAll(map);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static UnityModuleRegCheckRegistrationFragmentArgs fromBundle(@NonNull Bundle bundle) {
        UnityModuleRegCheckRegistrationFragmentArgs __result = new UnityModuleRegCheckRegistrationFragmentArgs();
        // Sets the class loader before any read so the bundle unparcels with this class's loader.
        bundle.setClassLoader(UnityModuleRegCheckRegistrationFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("lockId")) {
            String lockId;
            lockId = bundle.getString("lockId");
            __result.values.put("lockId", lockId);
        } else {
            // Stores the literal string "null", not a null reference; a bundle that does contain
            // lockId mapped to null yields a real null instead, because getString returns the
            // stored null.
            __result.values.put("lockId", "null");
        }
        if (bundle.containsKey("clearExistingEntryCodes")) {
            boolean clearExistingEntryCodes;
            clearExistingEntryCodes = bundle.getBoolean("clearExistingEntryCodes");
            __result.values.put("clearExistingEntryCodes", clearExistingEntryCodes);
        } else {
            // A missing flag defaults to false, the same default that toBundle writes.
            __result.values.put("clearExistingEntryCodes", false);
        }
        if (bundle.containsKey("retryShouldShowError")) {
            boolean retryShouldShowError;
            retryShouldShowError = bundle.getBoolean("retryShouldShowError");
            __result.values.put("retryShouldShowError", retryShouldShowError);
        } else {
            __result.values.put("retryShouldShowError", false);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static UnityModuleRegCheckRegistrationFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        UnityModuleRegCheckRegistrationFragmentArgs __result = new UnityModuleRegCheckRegistrationFragmentArgs();
        // Same defaults as fromBundle; no class loader step is needed because the handle already
        // holds objects.
        if (savedStateHandle.contains("lockId")) {
            String lockId;
            lockId = savedStateHandle.get("lockId");
            __result.values.put("lockId", lockId);
        } else {
            __result.values.put("lockId", "null");
        }
        if (savedStateHandle.contains("clearExistingEntryCodes")) {
            boolean clearExistingEntryCodes;
            // Read as a Boolean and unboxed into the primitive.
            clearExistingEntryCodes = savedStateHandle.<Boolean>get("clearExistingEntryCodes");
            __result.values.put("clearExistingEntryCodes", clearExistingEntryCodes);
        } else {
            __result.values.put("clearExistingEntryCodes", false);
        }
        if (savedStateHandle.contains("retryShouldShowError")) {
            boolean retryShouldShowError;
            retryShouldShowError = savedStateHandle.<Boolean>get("retryShouldShowError");
            __result.values.put("retryShouldShowError", retryShouldShowError);
        } else {
            __result.values.put("retryShouldShowError", false);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public boolean getClearExistingEntryCodes() {
        // Unboxes the stored Boolean; both factories always fill this key.
        return (boolean) values.get("clearExistingEntryCodes");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getLockId() {
        // Null only if the key was absent or explicitly set to null; the factories never leave it
        // absent.
        return (String) values.get("lockId");
    }

    @SuppressWarnings("unchecked")
    public boolean getRetryShouldShowError() {
        return (boolean) values.get("retryShouldShowError");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (values.containsKey("lockId")) {
            String lockId = (String) values.get("lockId");
            __result.putString("lockId", lockId);
        } else {
            // Same string default as fromBundle, so for args produced by fromBundle,
            // fromBundle(toBundle()) is equal to the original.
            __result.putString("lockId", "null");
        }
        if (values.containsKey("clearExistingEntryCodes")) {
            boolean clearExistingEntryCodes = (boolean) values.get("clearExistingEntryCodes");
            __result.putBoolean("clearExistingEntryCodes", clearExistingEntryCodes);
        } else {
            __result.putBoolean("clearExistingEntryCodes", false);
        }
        if (values.containsKey("retryShouldShowError")) {
            boolean retryShouldShowError = (boolean) values.get("retryShouldShowError");
            __result.putBoolean("retryShouldShowError", retryShouldShowError);
        } else {
            __result.putBoolean("retryShouldShowError", false);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        // Builds a fresh handle on each call, with the same per-key defaults as toBundle.
        SavedStateHandle __result = new SavedStateHandle();
        if (values.containsKey("lockId")) {
            String lockId = (String) values.get("lockId");
            __result.set("lockId", lockId);
        } else {
            __result.set("lockId", "null");
        }
        if (values.containsKey("clearExistingEntryCodes")) {
            boolean clearExistingEntryCodes = (boolean) values.get("clearExistingEntryCodes");
            __result.set("clearExistingEntryCodes", clearExistingEntryCodes);
        } else {
            __result.set("clearExistingEntryCodes", false);
        }
        if (values.containsKey("retryShouldShowError")) {
            boolean retryShouldShowError = (boolean) values.get("retryShouldShowError");
            __result.set("retryShouldShowError", retryShouldShowError);
        } else {
            __result.set("retryShouldShowError", false);
        }
        return __result;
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
        UnityModuleRegCheckRegistrationFragmentArgs that = (UnityModuleRegCheckRegistrationFragmentArgs) object;
        // Key presence is compared before the value. An object with lockId absent is therefore not
        // equal to one holding an explicit null, though getLockId returns null for both.
        if (values.containsKey("lockId") != that.values.containsKey("lockId")) {
            return false;
        }
        if (getLockId() != null ? !getLockId().equals(that.getLockId()) : that.getLockId() != null) {
            return false;
        }
        if (values.containsKey("clearExistingEntryCodes") != that.values.containsKey("clearExistingEntryCodes")) {
            return false;
        }
        // Both objects are known to hold or both lack the key at this point, so only the value is
        // left to compare.
        if (getClearExistingEntryCodes() != that.getClearExistingEntryCodes()) {
            return false;
        }
        if (values.containsKey("retryShouldShowError") != that.values.containsKey("retryShouldShowError")) {
            return false;
        }
        if (getRetryShouldShowError() != that.getRetryShouldShowError()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Example: lockId null, clearExistingEntryCodes true, retryShouldShowError false gives 1,
        // then 31, then 31*31+1 = 962, then 31*962+0 = 29822. Key presence is ignored, which still
        // keeps equal objects on equal hashes.
        result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
        result = 31 * result + (getClearExistingEntryCodes() ? 1 : 0);
        result = 31 * result + (getRetryShouldShowError() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // A lockId holding the string "null" prints the same as a null reference.
        return "UnityModuleRegCheckRegistrationFragmentArgs{"
            + "lockId=" + getLockId()
            + ", clearExistingEntryCodes=" + getClearExistingEntryCodes()
            + ", retryShouldShowError=" + getRetryShouldShowError()
            + "}";
    }

    /**
     * Mutable counterpart filled through setters; a Builder made from existing args starts with a
     * copy of their map.
     */
    public static final class Builder {
        public final HashMap values = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(@NonNull UnityModuleRegCheckRegistrationFragmentArgs original) {
            // Copies the original's map, so setters here never change the original args.
            values.putAll(original.values);
        }

        public Builder() {
        }

        @NonNull
        public UnityModuleRegCheckRegistrationFragmentArgs build() {
            // Can be called repeatedly; each result takes its own copy of the map as it stands at
            // that moment.
            UnityModuleRegCheckRegistrationFragmentArgs result = new UnityModuleRegCheckRegistrationFragmentArgs(values);
            return result;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public Builder setClearExistingEntryCodes(boolean clearExistingEntryCodes) {
            this.values.put("clearExistingEntryCodes", clearExistingEntryCodes);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public Builder setLockId(@Nullable String lockId) {
            // Stores null as a present key, which equals distinguishes from never calling
            // setLockId.
            this.values.put("lockId", lockId);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public Builder setRetryShouldShowError(boolean retryShouldShowError) {
            this.values.put("retryShouldShowError", retryShouldShowError);
            return this;
        }

        @SuppressWarnings("unchecked")
        public boolean getClearExistingEntryCodes() {
            return (boolean) values.get("clearExistingEntryCodes");
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public String getLockId() {
            return (String) values.get("lockId");
        }

        @SuppressWarnings("unchecked")
        public boolean getRetryShouldShowError() {
            return (boolean) values.get("retryShouldShowError");
        }
    }
}
