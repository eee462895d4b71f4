/*
 * Carries the single required argument of the contact-selection screen, a CredentialType, between
 * the androidx Navigation library and the fragment or its ViewModel. fromBundle and
 * fromSavedStateHandle read the value from an incoming Bundle or SavedStateHandle, and throw
 * IllegalArgumentException when it is missing or null. toBundle and toSavedStateHandle write it
 * back out as a Parcelable or a Serializable, depending on what CredentialType implements. The
 * value lives in a public map that the nested Builder copies or fills before building a new
 * instance, and equality and hashing depend only on that value.
 */
package com.brabefen.luna.ui.settings.credentials.chooser.v2;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.brabefen.luna.model.credential.CredentialType;

import java.io.Serializable;
import java.util.HashMap;

public class SelectCredentialContactFragmentV2Args implements NavArgs {
    /**
     * Uses the single key com.brabefen.credential_extras_type_key; the no-argument constructor
     * leaves the map empty, so the getter returns null until fromBundle, fromSavedStateHandle or
     * the Builder supplies a value.
     */
    public final HashMap arguments = new HashMap();

    public SelectCredentialContactFragmentV2Args() {
    }

    /**
     * Copies the entries, so later changes to the passed map, such as further Builder setter
     * calls, don't reach this instance; the CredentialType object itself is shared, not copied.
     */
    public SelectCredentialContactFragmentV2Args(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    /**
     * The class loader is set first so the Bundle can rebuild a parcelled or serialized
     * CredentialType using this app's classes when the value is read.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static SelectCredentialContactFragmentV2Args fromBundle(@NonNull Bundle bundle) {
        SelectCredentialContactFragmentV2Args __result = new SelectCredentialContactFragmentV2Args();
        bundle.setClassLoader(SelectCredentialContactFragmentV2Args.class.getClassLoader());
        // Order of outcomes: a missing key throws the "is missing" error, and a CredentialType
        // that is neither Parcelable nor Serializable throws UnsupportedOperationException before
        // the value is read. A present key whose value is null throws the non-null error.
        if (bundle.containsKey("com.brabefen.credential_extras_type_key")) {
            if (Parcelable.class.isAssignableFrom(CredentialType.class) || Serializable.class.isAssignableFrom(CredentialType.class)) {
                CredentialType comBrabefenCredentialExtrasTypeKey = (CredentialType) bundle.get("com.brabefen.credential_extras_type_key");
                if (comBrabefenCredentialExtrasTypeKey == null) {
                    throw new IllegalArgumentException("Argument \"com.brabefen.credential_extras_type_key\" is marked as non-null but was passed a null value.");
                }
                __result.arguments.put("com.brabefen.credential_extras_type_key", comBrabefenCredentialExtrasTypeKey);
            } else {
                throw new UnsupportedOperationException(CredentialType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"com.brabefen.credential_extras_type_key\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    /**
     * Follows the same missing-key and null rules as fromBundle, but a SavedStateHandle already
     * holds the object, so no class loader or interface check is done; the cast throws
     * ClassCastException if another type was stored under the key.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static SelectCredentialContactFragmentV2Args fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        SelectCredentialContactFragmentV2Args __result = new SelectCredentialContactFragmentV2Args();
        if (savedStateHandle.contains("com.brabefen.credential_extras_type_key")) {
            CredentialType comBrabefenCredentialExtrasTypeKey = (CredentialType) savedStateHandle.get("com.brabefen.credential_extras_type_key");
            if (comBrabefenCredentialExtrasTypeKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.credential_extras_type_key\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("com.brabefen.credential_extras_type_key", comBrabefenCredentialExtrasTypeKey);
        } else {
            throw new IllegalArgumentException("Required argument \"com.brabefen.credential_extras_type_key\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    /**
     * Unchecked cast from the raw map; it returns null on an instance created by the no-argument
     * constructor.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public CredentialType getComBrabefenCredentialExtrasTypeKey() {
        return (CredentialType) arguments.get("com.brabefen.credential_extras_type_key");
    }

    /**
     * Writes only when the key is present, so an empty instance yields an empty Bundle. Parcelable
     * wins when CredentialType implements both interfaces, and a null value also takes the
     * Parcelable branch because Parcelable.class.cast(null) returns null.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("com.brabefen.credential_extras_type_key")) {
            CredentialType comBrabefenCredentialExtrasTypeKey = (CredentialType) arguments.get("com.brabefen.credential_extras_type_key");
            if (Parcelable.class.isAssignableFrom(CredentialType.class) || comBrabefenCredentialExtrasTypeKey == null) {
                __result.putParcelable("com.brabefen.credential_extras_type_key", Parcelable.class.cast(comBrabefenCredentialExtrasTypeKey));
            } else if (Serializable.class.isAssignableFrom(CredentialType.class)) {
                __result.putSerializable("com.brabefen.credential_extras_type_key", Serializable.class.cast(comBrabefenCredentialExtrasTypeKey));
            } else {
                throw new UnsupportedOperationException(CredentialType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    /**
     * Picks its branch the same way as toBundle; the casts only choose the static type passed to
     * set, so the stored object is the same CredentialType either way.
     */
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("com.brabefen.credential_extras_type_key")) {
            CredentialType comBrabefenCredentialExtrasTypeKey = (CredentialType) arguments.get("com.brabefen.credential_extras_type_key");
            if (Parcelable.class.isAssignableFrom(CredentialType.class) || comBrabefenCredentialExtrasTypeKey == null) {
                __result.set("com.brabefen.credential_extras_type_key", Parcelable.class.cast(comBrabefenCredentialExtrasTypeKey));
            } else if (Serializable.class.isAssignableFrom(CredentialType.class)) {
                __result.set("com.brabefen.credential_extras_type_key", Serializable.class.cast(comBrabefenCredentialExtrasTypeKey));
            } else {
                throw new UnsupportedOperationException(CredentialType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    /**
     * Key presence is compared before the value, so an empty instance equals only another empty
     * one and never one holding a value.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SelectCredentialContactFragmentV2Args that = (SelectCredentialContactFragmentV2Args) object;
        if (arguments.containsKey("com.brabefen.credential_extras_type_key") != that.arguments.containsKey("com.brabefen.credential_extras_type_key")) {
            return false;
        }
        if (getComBrabefenCredentialExtrasTypeKey() != null ? !getComBrabefenCredentialExtrasTypeKey().equals(that.getComBrabefenCredentialExtrasTypeKey()) : that.getComBrabefenCredentialExtrasTypeKey() != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns 31 plus the value's hash; absent and null both give 31, which is allowed because
     * equals still tells those two apart by key presence.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (getComBrabefenCredentialExtrasTypeKey() != null ? getComBrabefenCredentialExtrasTypeKey().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SelectCredentialContactFragmentV2Args{" + "comBrabefenCredentialExtrasTypeKey=" + getComBrabefenCredentialExtrasTypeKey() + "}";
    }

    /**
     * Starts either from an existing instance, copying its map, or from a required CredentialType;
     * build copies the map again, so reusing the builder after build leaves earlier results
     * unchanged.
     */
    public static final class Builder {
        public final HashMap arguments = new HashMap();

        public Builder(@NonNull SelectCredentialContactFragmentV2Args original) {
            this.arguments.putAll(original.arguments);
        }

        /**
         * Rejects null up front, so a Builder made this way always holds a value; the copy
         * constructor instead keeps whatever the original held, including nothing.
         */
        public Builder(@NonNull CredentialType comBrabefenCredentialExtrasTypeKey) {
            if (comBrabefenCredentialExtrasTypeKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.credential_extras_type_key\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.credential_extras_type_key", comBrabefenCredentialExtrasTypeKey);
        }

        @NonNull
        public SelectCredentialContactFragmentV2Args build() {
            SelectCredentialContactFragmentV2Args result = new SelectCredentialContactFragmentV2Args(arguments);
            return result;
        }

        /**
         * Overwrites the value and returns this for chaining; a null throws and leaves the
         * previous value in place.
         */
        @NonNull
        public Builder setComBrabefenCredentialExtrasTypeKey(
                @NonNull CredentialType comBrabefenCredentialExtrasTypeKey) {
            if (comBrabefenCredentialExtrasTypeKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.credential_extras_type_key\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.credential_extras_type_key", comBrabefenCredentialExtrasTypeKey);
            return this;
        }

        /**
         * Returns the builder's current value, which is null only for a builder copied from an
         * empty instance.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public CredentialType getComBrabefenCredentialExtrasTypeKey() {
            return (CredentialType) arguments.get("com.brabefen.credential_extras_type_key");
        }
    }
}
