/*
 * Navigation actions available from the sensor move selection screen. Two global actions are
 * forwarded unchanged to NavSecurityAreasDirections. ActionSelectSecurityArea carries one boolean,
 * showNegativeBanner, stored boxed in a HashMap and written to the Bundle with putBoolean. Its
 * equals and hashCode combine that flag with the action id.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.util.HashMap;

public class MoveSensorsSelectionFragmentDirections {
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToVolumeSettings(volume, mode);
    }

    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(@NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToModeSettings(mode);
    }

    @NonNull
    public static ActionSelectSecurityArea actionSelectSecurityArea(boolean showNegativeBanner) {
        return new ActionSelectSecurityArea(showNegativeBanner);
    }

    public static class ActionSelectSecurityArea implements NavDirections {
        @NonNull
        public final HashMap arguments;

        /**
         * The flag is always put here, and the setter puts it too, so getShowNegativeBanner and
         * getArguments always find the key on objects built this way.
         */
        public ActionSelectSecurityArea(boolean showNegativeBanner) {
            HashMap hashMap = new HashMap();
            this.arguments = hashMap;
            hashMap.put("showNegativeBanner", Boolean.valueOf(showNegativeBanner));
        }

        @NonNull
        public ActionSelectSecurityArea setShowNegativeBanner(boolean showNegativeBanner) {
            this.arguments.put("showNegativeBanner", Boolean.valueOf(showNegativeBanner));
            return this;
        }

        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("showNegativeBanner")) {
                // Written as a primitive boolean, so the receiving screen reads it with
                // getBoolean.
                __result.putBoolean("showNegativeBanner", ((Boolean) this.arguments.get("showNegativeBanner")).booleanValue());
            }
            return __result;
        }

        @IdRes
        public int getActionId() {
            return R.id.action_selectSecurityArea;
        }

        public boolean getShowNegativeBanner() {
            // Unboxes the stored Boolean, relying on the constructor having put the key.
            return ((Boolean) this.arguments.get("showNegativeBanner")).booleanValue();
        }

        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionSelectSecurityArea that = (ActionSelectSecurityArea) object;
            if (this.arguments.containsKey("showNegativeBanner") != that.arguments.containsKey("showNegativeBanner")) {
                return false;
            }
            if (getShowNegativeBanner() != that.getShowNegativeBanner()) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // True contributes 1 and false 0. With true the result is (31 + 1) * 31 = 992 plus the
            // action id, and with false it is 961 plus the id.
            return (((1 * 31) + (getShowNegativeBanner() ? 1 : 0)) * 31) + getActionId();
        }

        public String toString() {
            return "ActionSelectSecurityArea(actionId=" + getActionId() + "){showNegativeBanner=" + getShowNegativeBanner() + "}";
        }
    }
}
