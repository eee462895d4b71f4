/*
 * Carries the navigation arguments for the location permission dialog: a non-null ConnectedDevice
 * under "installDeviceType" and a boolean under "isEmbedded". All values sit in one untyped
 * HashMap keyed by argument name. fromBundle and fromSavedStateHandle fill the map and throw if
 * either key is missing. toBundle and toSavedStateHandle write back only the keys the map holds.
 * The Builder fills its own map, which build copies into a new instance. equals, hashCode and
 * toString read the values through the typed getters, so they see the same casts.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice;

import java.io.Serializable;
import java.util.HashMap;

public class LocationPermissionDialogFragmentArgs implements NavArgs {
    /**
     * Raw map keyed by argument name; getters cast each value on read, and an absent key reads as
     * null.
     */
    public final HashMap values = new HashMap();

    public LocationPermissionDialogFragmentArgs() {
    }

    /**
     * Entries are copied, so later changes to the source map (for example a reused Builder) do not
     * reach this instance.
     */
    public LocationPermissionDialogFragmentArgs(HashMap funContext) {
        values.putAll(funContext);
    }

    @NonNull
    public static LocationPermissionDialogFragmentArgs fromBundle(@NonNull Bundle bundle) {
        LocationPermissionDialogFragmentArgs __result = new LocationPermissionDialogFragmentArgs();
        // Sets the class loader the Bundle uses when it unmarshals the ConnectedDevice value.
        bundle.setClassLoader(LocationPermissionDialogFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("installDeviceType")) {
            // Checked at runtime: a value can only be read from a Bundle if its type is Parcelable
            // or Serializable; otherwise UnsupportedOperationException is thrown.
            if (Parcelable.class.isAssignableFrom(ConnectedDevice.class) || Serializable.class.isAssignableFrom(ConnectedDevice.class)) {
                ConnectedDevice installDeviceType;
                installDeviceType = (ConnectedDevice) bundle.get("installDeviceType");
                // A key that is present but holds null is rejected just like a missing one,
                // keeping the non-null contract.
                if (installDeviceType == null) {
                    throw new IllegalArgumentException("Argument \"installDeviceType\" is marked as non-null but was passed a null value.");
                }
                __result.values.put("installDeviceType", installDeviceType);
            } else {
                throw new UnsupportedOperationException(ConnectedDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"installDeviceType\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("isEmbedded")) {
            boolean isEmbedded;
            // The value is stored boxed in the map as a Boolean.
            isEmbedded = bundle.getBoolean("isEmbedded");
            __result.values.put("isEmbedded", isEmbedded);
        } else {
            throw new IllegalArgumentException("Required argument \"isEmbedded\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    public static LocationPermissionDialogFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        LocationPermissionDialogFragmentArgs __result = new LocationPermissionDialogFragmentArgs();
        if (savedStateHandle.contains("installDeviceType")) {
            ConnectedDevice installDeviceType;
            // SavedStateHandle holds plain objects, so no Parcelable or Serializable check is made
            // here; the cast alone fixes the type.
            installDeviceType = (ConnectedDevice) savedStateHandle.get("installDeviceType");
            if (installDeviceType == null) {
                throw new IllegalArgumentException("Argument \"installDeviceType\" is marked as non-null but was passed a null value.");
            }
            __result.values.put("installDeviceType", installDeviceType);
        } else {
            throw new IllegalArgumentException("Required argument \"installDeviceType\" is missing and does not have an android:defaultValue");
        }
        if (savedStateHandle.contains("isEmbedded")) {
            boolean isEmbedded;
            // Cast to Boolean, then unboxed to the primitive before being stored back boxed.
            isEmbedded = (Boolean) savedStateHandle.get("isEmbedded");
            __result.values.put("isEmbedded", isEmbedded);
        } else {
            throw new IllegalArgumentException("Required argument \"isEmbedded\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ConnectedDevice getInstallDeviceType() {
        // Returns null when the key was never set, for example after the no-argument constructor.
        return (ConnectedDevice) values.get("installDeviceType");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsEmbedded() {
        // Unboxes the stored Boolean; this relies on the key having been set.
        return (boolean) values.get("isEmbedded");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (values.containsKey("installDeviceType")) {
            ConnectedDevice installDeviceType = (ConnectedDevice) values.get("installDeviceType");
            // A null value takes the Parcelable branch, because casting null to any class
            // succeeds, so the key is written with a null value.
            if (Parcelable.class.isAssignableFrom(ConnectedDevice.class) || installDeviceType == null) {
                __result.putParcelable("installDeviceType", (Parcelable) Parcelable.class.cast(installDeviceType));
            } else if (Serializable.class.isAssignableFrom(ConnectedDevice.class)) {
                __result.putSerializable("installDeviceType", (Serializable) Serializable.class.cast(installDeviceType));
            } else {
                throw new UnsupportedOperationException(ConnectedDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        // Keys absent from the map are left out, so a Bundle built from partial args would fail
        // fromBundle's required-key checks.
        if (values.containsKey("isEmbedded")) {
            boolean isEmbedded = (boolean) values.get("isEmbedded");
            __result.putBoolean("isEmbedded", isEmbedded);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (values.containsKey("installDeviceType")) {
            ConnectedDevice installDeviceType = (ConnectedDevice) values.get("installDeviceType");
            if (Parcelable.class.isAssignableFrom(ConnectedDevice.class) || installDeviceType == null) {
                // Mirrors toBundle, but stores the value in the handle under the same key.
                __result.set("installDeviceType", (Parcelable) Parcelable.class.cast(installDeviceType));
            } else if (Serializable.class.isAssignableFrom(ConnectedDevice.class)) {
                __result.set("installDeviceType", (Serializable) Serializable.class.cast(installDeviceType));
            } else {
                throw new UnsupportedOperationException(ConnectedDevice.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        if (values.containsKey("isEmbedded")) {
            boolean isEmbedded = (Boolean) values.get("isEmbedded");
            __result.set("isEmbedded", isEmbedded);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        LocationPermissionDialogFragmentArgs that = (LocationPermissionDialogFragmentArgs) object;
        // Presence of each key is compared before its value, so a set key and an unset key never
        // compare equal.
        if (values.containsKey("installDeviceType") != that.values.containsKey("installDeviceType")) {
            return false;
        }
        if (getInstallDeviceType() != null ? !getInstallDeviceType().equals(that.getInstallDeviceType()) : that.getInstallDeviceType() != null) {
            return false;
        }
        if (values.containsKey("isEmbedded") != that.values.containsKey("isEmbedded")) {
            return false;
        }
        // Compares the unboxed primitives directly.
        if (getIsEmbedded() != that.getIsEmbedded()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a device with hash h and isEmbedded true gives 31*(31*1+h)+1 = 962+31h; a null
        // device adds 0 in place of h.
        int result = 1;
        result = 31 * result + (getInstallDeviceType() != null ? getInstallDeviceType().hashCode() : 0);
        result = 31 * result + (getIsEmbedded() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocationPermissionDialogFragmentArgs{"
                + "installDeviceType=" + getInstallDeviceType()
                + ", isEmbedded=" + getIsEmbedded()
                + "}";
    }

    /**
     * Mutable builder over its own map; build hands a copy to a new args object, so the builder
     * stays usable.
     */
    public static final class Builder {
        public final HashMap values = new HashMap();

        /**
         * Copies every entry of the given args, so builder edits leave the original unchanged.
         */
        public Builder(@NonNull LocationPermissionDialogFragmentArgs original) {
            values.putAll(original.values);
        }

        /**
         * Sets both required values at once, so build() on this path always yields complete args.
         */
        public Builder(@NonNull ConnectedDevice installDeviceType, boolean isEmbedded) {
            if (installDeviceType == null) {
                throw new IllegalArgumentException("Argument \"installDeviceType\" is marked as non-null but was passed a null value.");
            }
            values.put("installDeviceType", installDeviceType);
            values.put("isEmbedded", isEmbedded);
        }

        @NonNull
        public LocationPermissionDialogFragmentArgs build() {
            LocationPermissionDialogFragmentArgs __result = new LocationPermissionDialogFragmentArgs(values);
            return __result;
        }

        @NonNull
        public Builder setInstallDeviceType(@NonNull ConnectedDevice installDeviceType) {
            // Keeps the builder's non-null rule for the device; null throws
            // IllegalArgumentException instead of being stored.
            if (installDeviceType == null) {
                throw new IllegalArgumentException("Argument \"installDeviceType\" is marked as non-null but was passed a null value.");
            }
            values.put("installDeviceType", installDeviceType);
            return this;
        }

        @NonNull
        public Builder setIsEmbedded(boolean isEmbedded) {
            // Autoboxed to Boolean; a later call overwrites the earlier value under the same key.
            values.put("isEmbedded", isEmbedded);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ConnectedDevice getInstallDeviceType() {
            return (ConnectedDevice) values.get("installDeviceType");
        }

        @SuppressWarnings("unchecked")
        public boolean getIsEmbedded() {
            // Unboxes the stored flag; both constructors leave it set unless the copied args
            // lacked it.
            return (boolean) values.get("isEmbedded");
        }
    }
}
