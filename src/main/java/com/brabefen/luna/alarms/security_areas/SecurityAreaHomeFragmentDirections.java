/*
 * Builds the navigation requests that the security area home screen can issue, one static factory
 * per action, each returning a NavDirections that pairs a navigation action id with the arguments
 * the destination expects. The two argument-free actions use ActionOnlyNavDirections. The two
 * global actions are forwarded unchanged to NavSecurityAreasDirections. The intro action has its
 * own nested class holding one boolean flag. A NavController reads getActionId and getArguments
 * from whichever object the caller passes it.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class SecurityAreaHomeFragmentDirections {
    @NonNull
    public static NavDirections actionNameSecurityArea() {
        return new ActionOnlyNavDirections(R.id.action_nameSecurityArea);
    }

    /**
     * Forwards to the graph-level factory instead of building a local object, so the result type
     * is NavSecurityAreasDirections.ActionGlobalToModeSettings and its action id comes from there.
     */
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(
            @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToModeSettings(mode);
    }

    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(
            @NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToVolumeSettings(volume, mode);
    }

    @NonNull
    public static NavDirections actionSecurityAreaSettings() {
        return new ActionOnlyNavDirections(R.id.action_securityAreaSettings);
    }

    @NonNull
    public static ActionSecurityAreasIntro actionSecurityAreasIntro(boolean isCreateSecurityAreaEnabled) {
        return new ActionSecurityAreasIntro(isCreateSecurityAreaEnabled);
    }

    /**
     * Stores the single flag in a raw HashMap keyed by its argument name. The constructor always
     * puts that key, so the getter can unbox without a null check, and getArguments always finds
     * the key.
     */
    public static class ActionSecurityAreasIntro implements NavDirections {
        /**
         * Public and mutable, so anything put here later also changes what equals, hashCode and
         * getArguments report.
         */
        public final HashMap arguments = new HashMap();

        public ActionSecurityAreasIntro(boolean isCreateSecurityAreaEnabled) {
            this.arguments.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
        }

        @NonNull
        public ActionSecurityAreasIntro setIsCreateSecurityAreaEnabled(boolean isCreateSecurityAreaEnabled) {
            this.arguments.put("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
            return this;
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // Copies the flag into a fresh Bundle under the same key the destination reads. Each
            // call builds a new Bundle, so later setter calls do not change a Bundle that was
            // already returned.
            if (this.arguments.containsKey("isCreateSecurityAreaEnabled")) {
                boolean isCreateSecurityAreaEnabled = (Boolean)this.arguments.get("isCreateSecurityAreaEnabled");
                __result.putBoolean("isCreateSecurityAreaEnabled", isCreateSecurityAreaEnabled);
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_securityAreasIntro;
        }

        public boolean getIsCreateSecurityAreaEnabled() {
            return (Boolean)this.arguments.get("isCreateSecurityAreaEnabled");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaHomeFragmentDirections.ActionSecurityAreasIntro that = (SecurityAreaHomeFragmentDirections.ActionSecurityAreasIntro)object;
                if (this.arguments.containsKey("isCreateSecurityAreaEnabled") != that.arguments.containsKey("isCreateSecurityAreaEnabled")) {
                    return false;
                } else if (this.getIsCreateSecurityAreaEnabled() != that.getIsCreateSecurityAreaEnabled()) {
                    return false;
                } else {
                    return this.getActionId() == that.getActionId();
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Worked example: a true flag gives 31 * (31 * 1 + 1) + actionId = 992 + actionId, and
            // a false flag gives 961 + actionId.
            result = 31 * result + (this.getIsCreateSecurityAreaEnabled() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSecurityAreasIntro(actionId=" + this.getActionId() + "){isCreateSecurityAreaEnabled=" + this.getIsCreateSecurityAreaEnabled() + "}";
        }
    }
}
