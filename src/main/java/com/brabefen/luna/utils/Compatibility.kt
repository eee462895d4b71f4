/*
 * Picks permission names and reads typed extras from bundles and intents according to the running
 * Android version. The intent readers go through the intent's extras to the bundle readers, so an
 * intent without extras gives null. On older versions the untyped getter is used, and a value of
 * another class reads as null rather than failing a cast.
 */
package com.brabefen.luna.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Calls whose form depends on the Android version. */
object Compatibility {

    /**
     * The same permission on every Android version.
     */
    @JvmStatic
    fun getCameraPermission(): String = Manifest.permission.CAMERA

    /**
     * The same value as getCameraPermission in property form; the getter is renamed for Java so
     * its JVM name does not clash with getCameraPermission.
     */
    val cameraPermission: String
        @JvmName("cameraPermissionName") get() = getCameraPermission()

    /** Bluetooth scan/connect from Android 12, location before. */
    @JvmStatic
    val requiredNearbyDevicesPermissionsArray: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Media images only when the device runs Android 13 and the app also targets it; e.g. an
     * Android 13 phone running an app that targets 32 gets READ_EXTERNAL_STORAGE.
     */
    @JvmStatic
    fun getReadMediaImagePermission(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    /**
     * A one-item list of the same permission, for callers that request permissions as a list.
     */
    @JvmStatic
    fun getReadMediaImagePermissionList(context: Context): List<String> = listOf(getReadMediaImagePermission(context))

    @JvmStatic
    fun <T : Parcelable> getParcelableCompat(bundle: Bundle, key: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(key, clazz)
        } else {
            // The untyped getter is checked against clazz here, so a value of another class gives
            // null instead of a ClassCastException.
            @Suppress("DEPRECATION")
            bundle.getParcelable<Parcelable>(key)?.let { if (clazz.isInstance(it)) clazz.cast(it) else null }
        }

    /**
     * Null when the intent carries no extras at all.
     */
    @JvmStatic
    fun <T : Parcelable> getParcelableCompat(intent: Intent, key: String, clazz: Class<T>): T? =
        intent.extras?.let { getParcelableCompat(it, key, clazz) }

    /**
     * Throws IllegalArgumentException naming the key when the extra is absent or is not a clazz.
     */
    @JvmStatic
    fun <T : Parcelable> requireParcelableCompat(intent: Intent, key: String, clazz: Class<T>): T =
        requireNotNull(getParcelableCompat(intent, key, clazz)) { "Missing extra $key" }

    /**
     * The same version split as getParcelableCompat, for Serializable values.
     */
    @JvmStatic
    fun <T : Serializable> getSerializableCompat(bundle: Bundle, key: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(key, clazz)
        } else {
            @Suppress("DEPRECATION")
            bundle.getSerializable(key)?.let { if (clazz.isInstance(it)) clazz.cast(it) else null }
        }

    /** [getParcelableCompat] called on the bundle. */
    @JvmName("parcelableCompatOfBundle")
    fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? = getParcelableCompat(this, key, clazz)

    /** [getParcelableCompat] called on the intent. */
    @JvmName("parcelableCompatOfIntent")
    fun <T : Parcelable> Intent.getParcelableCompat(key: String, clazz: Class<T>): T? = getParcelableCompat(this, key, clazz)

    /** The intent's Serializable extra [key] if it is a [clazz], else null. */
    fun <T : Serializable> Intent.getSerializableCompat(key: String, clazz: Class<T>): T? =
        extras?.let { getSerializableCompat(it, key, clazz) }

    /** The intent's Serializable extra [key]; throws when it is missing. */
    fun <T : Serializable> Intent.requireSerializableCompat(key: String, clazz: Class<T>): T =
        requireNotNull(getSerializableCompat(key, clazz)) { "Missing extra $key" }
}
