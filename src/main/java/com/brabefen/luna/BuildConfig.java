package com.brabefen.luna;

import com.brabefen.luna.utils.FlavorType;

/**
 * The build's constants, which an Android build would generate: the branded variant this build is
 * (the one whose photo file provider, com.august.gateman.fileprovider.photo, the app uses).
 */
public final class BuildConfig {
    public static final FlavorType FLAVOR_TYPE = FlavorType.GATEMAN;

    private BuildConfig() {
    }
}
