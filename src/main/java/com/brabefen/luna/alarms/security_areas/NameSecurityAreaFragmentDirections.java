/*
 * Navigation actions from the naming screen: the two global settings actions forwarded to
 * NavSecurityAreasDirections, plus one local action that carries no arguments.
 */
package com.brabefen.luna.alarms.security_areas;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

public class NameSecurityAreaFragmentDirections {
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToVolumeSettings(volume, mode);
    }

    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(@NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToModeSettings(mode);
    }

    /**
     * ActionOnlyNavDirections wraps only the action id, so the destination receives an empty
     * argument Bundle from this action.
     */
    @NonNull
    public static NavDirections actionSelectSensors() {
        return new ActionOnlyNavDirections(R.id.action_selectSensors);
    }
}
