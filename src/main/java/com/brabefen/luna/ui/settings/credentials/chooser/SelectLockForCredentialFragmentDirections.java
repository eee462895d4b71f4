/*
 * Builds navigation directions out of the credential-lock chooser screen for the androidx
 * Navigation library. One static factory returns a direction to the credential registration
 * destination that carries only an action id. The other returns a direction object holding four
 * required strings in a map, keyed by argument name. That object rejects null in its constructor
 * and in each chainable setter, and copies the map into a Bundle when getArguments is called
 * during navigation. Equality and hashing cover all four values plus the action id, so two
 * directions built with the same values compare equal.
 */
package com.brabefen.luna.ui.settings.credentials.chooser;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

/**
 * Holds only static factories and keeps no state, so each call returns a new direction object.
 */
public class SelectLockForCredentialFragmentDirections {
    /**
     * ActionOnlyNavDirections supplies the action id and no arguments, so the registration
     * destination receives nothing from this screen.
     */
    @NonNull
    public static NavDirections actionSelectCredentialLockToManagerRegisterCredential() {
        return new ActionOnlyNavDirections(R.id.action_selectCredentialLockFragment_to_managerRegisterCredential);
    }

    /**
     * Passes the four strings straight to the constructor, so a null in any of them throws
     * IllegalArgumentException before anything is returned; each value can still be replaced later
     * through the setters.
     */
    @NonNull
    public static ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister actionSelectCredentialLockToAccessManagementPandoraFingerprintRegister(
            @NonNull String comBrabefenLockExtrasKey,
            @NonNull String comBrabefenUserExtrasKey, @NonNull String comBrabefenExtrasKeyFirstName,
            @NonNull String comBrabefenExtrasKeyLastName) {
        return new ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister(comBrabefenLockExtrasKey, comBrabefenUserExtrasKey, comBrabefenExtrasKeyFirstName, comBrabefenExtrasKeyLastName);
    }

    /**
     * Mutable direction: every setter changes this same instance, so an object kept and navigated
     * with again sends whatever values the latest setter calls left.
     */
    public static class ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister implements NavDirections {
        /**
         * Every value stored under the four keys is a String, and getArguments and the getters
         * cast back on that basis; entries put into this public map directly skip the null checks
         * in the constructor and setters.
         */
        public final HashMap arguments = new HashMap();

        public ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister(
                @NonNull String comBrabefenLockExtrasKey, @NonNull String comBrabefenUserExtrasKey,
                @NonNull String comBrabefenExtrasKeyFirstName, @NonNull String comBrabefenExtrasKeyLastName) {
            // Checks run in parameter order, so with several nulls the message names the first
            // one, e.g. a null user and a null last name reports only
            // com.brabefen.user_extras_key.
            if (comBrabefenLockExtrasKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
            }
            if (comBrabefenUserExtrasKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
            }
            if (comBrabefenExtrasKeyFirstName == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
            }
            if (comBrabefenExtrasKeyLastName == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
            }
            // These key strings must match those in getArguments, the getters and equals, since
            // all of them look the values up by name; renaming one means changing it everywhere.
            this.arguments.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
            this.arguments.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
            this.arguments.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
            this.arguments.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
        }

        /**
         * Replaces the lock value and returns this so calls chain, e.g. a factory call followed by
         * setComBrabefenLockExtrasKey(newLock).setComBrabefenUserExtrasKey(user); a null throws
         * before the map changes, so the old value stays.
         */
        @NonNull
        public ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister setComBrabefenLockExtrasKey(@NonNull String comBrabefenLockExtrasKey) {
            if (comBrabefenLockExtrasKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.lock_extras_key\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
            return this;
        }

        /**
         * Same contract as the lock setter: a null throws and leaves the stored user value
         * unchanged, otherwise the value is overwritten and this is returned.
         */
        @NonNull
        public ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister setComBrabefenUserExtrasKey(@NonNull String comBrabefenUserExtrasKey) {
            if (comBrabefenUserExtrasKey == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.user_extras_key\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
            return this;
        }

        /**
         * Same contract as the lock setter, applied to the first-name entry.
         */
        @NonNull
        public ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister setComBrabefenExtrasKeyFirstName(@NonNull String comBrabefenExtrasKeyFirstName) {
            if (comBrabefenExtrasKeyFirstName == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_first_name\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
            return this;
        }

        /**
         * Same contract as the lock setter, applied to the last-name entry.
         */
        @NonNull
        public ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister setComBrabefenExtrasKeyLastName(@NonNull String comBrabefenExtrasKeyLastName) {
            if (comBrabefenExtrasKeyLastName == null) {
                throw new IllegalArgumentException("Argument \"com.brabefen.extras_key_last_name\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
            return this;
        }

        /**
         * Action id from the navigation graph's resources; it does not vary per instance and also
         * takes part in equals and hashCode.
         */
        @Override
        public int getActionId() {
            return R.id.action_selectCredentialLockFragment_to_accessManagementPandoraFingerprintRegister;
        }

        /**
         * Builds a new Bundle on each call, storing each present entry with putString under the
         * same key name, so later edits to the returned Bundle don't reach the map. Because the
         * constructor sets all four keys, each containsKey test passes unless an entry was removed
         * from the public map.
         */
        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (arguments.containsKey("com.brabefen.lock_extras_key")) {
                String comBrabefenLockExtrasKey = (String) arguments.get("com.brabefen.lock_extras_key");
                __result.putString("com.brabefen.lock_extras_key", comBrabefenLockExtrasKey);
            }
            if (arguments.containsKey("com.brabefen.user_extras_key")) {
                String comBrabefenUserExtrasKey = (String) arguments.get("com.brabefen.user_extras_key");
                __result.putString("com.brabefen.user_extras_key", comBrabefenUserExtrasKey);
            }
            if (arguments.containsKey("com.brabefen.extras_key_first_name")) {
                String comBrabefenExtrasKeyFirstName = (String) arguments.get("com.brabefen.extras_key_first_name");
                __result.putString("com.brabefen.extras_key_first_name", comBrabefenExtrasKeyFirstName);
            }
            if (arguments.containsKey("com.brabefen.extras_key_last_name")) {
                String comBrabefenExtrasKeyLastName = (String) arguments.get("com.brabefen.extras_key_last_name");
                __result.putString("com.brabefen.extras_key_last_name", comBrabefenExtrasKeyLastName);
            }
            return __result;
        }

        /**
         * Reads straight from the map with a cast; it yields null only when the entry was removed
         * from the public map, since construction always sets it.
         */
        @NonNull
        public String getComBrabefenLockExtrasKey() {
            return (String) arguments.get("com.brabefen.lock_extras_key");
        }

        @NonNull
        public String getComBrabefenUserExtrasKey() {
            return (String) arguments.get("com.brabefen.user_extras_key");
        }

        @NonNull
        public String getComBrabefenExtrasKeyFirstName() {
            return (String) arguments.get("com.brabefen.extras_key_first_name");
        }

        @NonNull
        public String getComBrabefenExtrasKeyLastName() {
            return (String) arguments.get("com.brabefen.extras_key_last_name");
        }

        /**
         * For each argument, key presence is compared before the value, so an absent key and a key
         * mapped to null are told apart; values compare with String.equals, then the action ids
         * must match. The getClass test means an instance of a subclass never equals an instance
         * of this class.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister that = (ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister) object;
            if (arguments.containsKey("com.brabefen.lock_extras_key") != that.arguments.containsKey("com.brabefen.lock_extras_key")) {
                return false;
            }
            if (getComBrabefenLockExtrasKey() != null ? !getComBrabefenLockExtrasKey().equals(that.getComBrabefenLockExtrasKey()) : that.getComBrabefenLockExtrasKey() != null) {
                return false;
            }
            if (arguments.containsKey("com.brabefen.user_extras_key") != that.arguments.containsKey("com.brabefen.user_extras_key")) {
                return false;
            }
            if (getComBrabefenUserExtrasKey() != null ? !getComBrabefenUserExtrasKey().equals(that.getComBrabefenUserExtrasKey()) : that.getComBrabefenUserExtrasKey() != null) {
                return false;
            }
            if (arguments.containsKey("com.brabefen.extras_key_first_name") != that.arguments.containsKey("com.brabefen.extras_key_first_name")) {
                return false;
            }
            if (getComBrabefenExtrasKeyFirstName() != null ? !getComBrabefenExtrasKeyFirstName().equals(that.getComBrabefenExtrasKeyFirstName()) : that.getComBrabefenExtrasKeyFirstName() != null) {
                return false;
            }
            if (arguments.containsKey("com.brabefen.extras_key_last_name") != that.arguments.containsKey("com.brabefen.extras_key_last_name")) {
                return false;
            }
            if (getComBrabefenExtrasKeyLastName() != null ? !getComBrabefenExtrasKeyLastName().equals(that.getComBrabefenExtrasKeyLastName()) : that.getComBrabefenExtrasKeyLastName() != null) {
                return false;
            }
            return getActionId() == that.getActionId();
        }

        /**
         * Folds the four values in fixed order with the multiplier 31, counting null as 0, then
         * adds the action id; e.g. with all four null, 1 becomes 31, 961, 29791, 923521, and the
         * result is 28629151 plus the action id. Overflow simply wraps around. Equal objects share
         * the same values and id, so they always hash alike.
         */
        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + (getComBrabefenLockExtrasKey() != null ? getComBrabefenLockExtrasKey().hashCode() : 0);
            result = 31 * result + (getComBrabefenUserExtrasKey() != null ? getComBrabefenUserExtrasKey().hashCode() : 0);
            result = 31 * result + (getComBrabefenExtrasKeyFirstName() != null ? getComBrabefenExtrasKeyFirstName().hashCode() : 0);
            result = 31 * result + (getComBrabefenExtrasKeyLastName() != null ? getComBrabefenExtrasKeyLastName().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        /**
         * Prints the action id and then the four values through the getters, so a missing value
         * shows as the text null; the output includes the first and last name exactly as they were
         * passed.
         */
        @Override
        public String toString() {
            return "ActionSelectCredentialLockToAccessManagementPandoraFingerprintRegister(actionId=" + getActionId() + "){" + "comBrabefenLockExtrasKey=" + getComBrabefenLockExtrasKey() + ", " + "comBrabefenUserExtrasKey=" + getComBrabefenUserExtrasKey() + ", " + "comBrabefenExtrasKeyFirstName=" + getComBrabefenExtrasKeyFirstName() + ", " + "comBrabefenExtrasKeyLastName=" + getComBrabefenExtrasKeyLastName() + "}";
        }
    }
}
