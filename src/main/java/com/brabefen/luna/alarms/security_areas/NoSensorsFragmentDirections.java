/*
 * Navigation actions from the no-sensors screen: the two global settings actions forwarded
 * unchanged to NavSecurityAreasDirections, and one local action without arguments.
 */
package com.brabefen.luna.alarms.security_areas;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

public class NoSensorsFragmentDirections {
    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(@NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToVolumeSettings(volume, mode);
    }

    @NonNull
    public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(@NonNull ModeSettings mode) {
        return NavSecurityAreasDirections.actionGlobalToModeSettings(mode);
    }

    /**
     * Only the action id is carried, so the destination gets no arguments from this action.
     */
    @NonNull
    public static NavDirections actionSecurityAreaSettings() {
        return new ActionOnlyNavDirections(R.id.action_securityAreaSettings);
    }
}
