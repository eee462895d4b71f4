/*
 * Describes the two navigation actions leaving the registration-check screen, one toward the
 * instructions screen and one toward the result screen. Each static factory returns a fresh action
 * whose HashMap starts empty. Chained setters fill that map, and getArguments turns it into a
 * Bundle, writing a default for every key never set: the string "null" for lockId and false for a
 * flag. getActionId ties each action to its generated resource id, which equals, hashCode and
 * toString also include.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class UnityModuleRegCheckRegistrationFragmentDirections {
    @NonNull
    public static ActionCheckRegToInstructions actionCheckRegToInstructions() {
        // A new object per call, so setters on one action never affect another.
        return new ActionCheckRegToInstructions();
    }

    @NonNull
    public static ActionCheckRegToResult actionCheckRegToResult() {
        return new ActionCheckRegToResult();
    }

    public static class ActionCheckRegToInstructions implements NavDirections {
        /**
         * Only keys set through the setters are present; getArguments fills in the rest.
         */
        public final HashMap values = new HashMap();

        public ActionCheckRegToInstructions() {
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionCheckRegToInstructions setLockId(@Nullable String lockId) {
            this.values.put("lockId", lockId);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionCheckRegToInstructions setClearExistingEntryCodes(
                boolean clearExistingEntryCodes) {
            this.values.put("clearExistingEntryCodes", clearExistingEntryCodes);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public Bundle getArguments() {
            // Writes exactly two keys, lockId and clearExistingEntryCodes, on each call.
            Bundle __result = new Bundle();
            if (values.containsKey("lockId")) {
                String lockId = (String) values.get("lockId");
                __result.putString("lockId", lockId);
            } else {
                // An unset lockId is sent as the string "null", while getLockId returns a null
                // reference for the same action.
                __result.putString("lockId", "null");
            }
            if (values.containsKey("clearExistingEntryCodes")) {
                boolean clearExistingEntryCodes = (boolean) values.get("clearExistingEntryCodes");
                __result.putBoolean("clearExistingEntryCodes", clearExistingEntryCodes);
            } else {
                __result.putBoolean("clearExistingEntryCodes", false);
            }
            return __result;
        }

        @Override
        public int getActionId() {
            // Returns the generated R.id constant under which the navigation controller finds this
            // action.
            return com.brabefen.luna.R.id.action_checkReg_to_instructions;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public String getLockId() {
            return (String) values.get("lockId");
        }

        @SuppressWarnings("unchecked")
        public boolean getClearExistingEntryCodes() {
            // Like getArguments, this getter treats a flag that was never set as false.
            Object value = values.get("clearExistingEntryCodes");
            return value != null && (boolean) value;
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
            ActionCheckRegToInstructions that = (ActionCheckRegToInstructions) object;
            // Key presence counts, so an action given setLockId(null) differs from one where
            // lockId was never set.
            if (values.containsKey("lockId") != that.values.containsKey("lockId")) {
                return false;
            }
            if (getLockId() != null ? !getLockId().equals(that.getLockId()) : that.getLockId() != null) {
                return false;
            }
            if (values.containsKey("clearExistingEntryCodes") != that.values.containsKey("clearExistingEntryCodes")) {
                return false;
            }
            if (getClearExistingEntryCodes() != that.getClearExistingEntryCodes()) {
                return false;
            }
            // Two actions of this class share one id, so this check only matters for a subclass
            // that overrides getActionId.
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
            result = 31 * result + (getClearExistingEntryCodes() ? 1 : 0);
            // Example: lockId null and clearExistingEntryCodes false give 1, then 31, then 961,
            // then 961*31 plus the action id, which is 29791 plus the id.
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            // The action id comes first, then the two arguments as the getters report them, so an
            // unset flag prints false.
            return "ActionCheckRegToInstructions(actionId=" + getActionId() + "){"
                + "lockId=" + getLockId()
                + ", clearExistingEntryCodes=" + getClearExistingEntryCodes()
                + "}";
        }
    }

    /**
     * Carries whether the result is a success, and the lock id, to the result screen.
     */
    public static class ActionCheckRegToResult implements NavDirections {
        public final HashMap values = new HashMap();

        public ActionCheckRegToResult() {
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionCheckRegToResult setIsSuccessResult(boolean isSuccessResult) {
            this.values.put("isSuccessResult", isSuccessResult);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionCheckRegToResult setLockId(@Nullable String lockId) {
            this.values.put("lockId", lockId);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (values.containsKey("isSuccessResult")) {
                boolean isSuccessResult = (boolean) values.get("isSuccessResult");
                __result.putBoolean("isSuccessResult", isSuccessResult);
            } else {
                // An unset isSuccessResult is sent as false.
                __result.putBoolean("isSuccessResult", false);
            }
            if (values.containsKey("lockId")) {
                String lockId = (String) values.get("lockId");
                __result.putString("lockId", lockId);
            } else {
                // As with the other action, an unset lockId goes out as the string "null".
                __result.putString("lockId", "null");
            }
            return __result;
        }

        @Override
        public int getActionId() {
            // A different constant from the instructions action, so the two action types never
            // share an id.
            return com.brabefen.luna.R.id.action_checkReg_to_result;
        }

        @SuppressWarnings("unchecked")
        public boolean getIsSuccessResult() {
            // If setIsSuccessResult was never called, this returns false, as getArguments would send.
            Object value = values.get("isSuccessResult");
            return value != null && (boolean) value;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public String getLockId() {
            return (String) values.get("lockId");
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
            ActionCheckRegToResult that = (ActionCheckRegToResult) object;
            if (values.containsKey("isSuccessResult") != that.values.containsKey("isSuccessResult")) {
                return false;
            }
            // The presence check above has already separated set from unset, so false here is a
            // real false or both unset.
            if (getIsSuccessResult() != that.getIsSuccessResult()) {
                return false;
            }
            if (values.containsKey("lockId") != that.values.containsKey("lockId")) {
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
            // Example: isSuccessResult true and lockId null give 1, then 32, then 992, then 992*31
            // plus the action id, which is 30752 plus the id.
            result = 31 * result + (getIsSuccessResult() ? 1 : 0);
            result = 31 * result + (getLockId() != null ? getLockId().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            // Same layout as the instructions action's toString, with isSuccessResult listed
            // before lockId.
            return "ActionCheckRegToResult(actionId=" + getActionId() + "){"
                + "isSuccessResult=" + getIsSuccessResult()
                + ", lockId=" + getLockId()
                + "}";
        }
    }
}
