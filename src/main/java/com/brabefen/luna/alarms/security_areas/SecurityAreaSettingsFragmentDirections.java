/*
 * Builds the navigation requests offered by the security area settings screen, one static factory
 * per action, each returning a NavDirections with an action id and a Bundle of arguments. The one
 * argument-free action uses ActionOnlyNavDirections, and the two global actions are forwarded to
 * NavSecurityAreasDirections. Every other action has a nested class that keeps its arguments in a
 * HashMap keyed by argument name. The boolean classes copy their flag into the Bundle with
 * putBoolean. The mode and volume classes reject null in constructors and setters, and they write
 * their objects as Parcelable or Serializable depending on the declared type. In every nested
 * class, equals, hashCode and toString are derived from the stored arguments plus the action id.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.io.Serializable;
import java.util.HashMap;

public class SecurityAreaSettingsFragmentDirections {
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
    public static ActionSelectSecurityArea actionSelectSecurityArea(boolean showNegativeBanner) {
        return new ActionSelectSecurityArea(showNegativeBanner);
    }

    /**
     * The resulting Bundle from ActionOnlyNavDirections is empty, so only the action id reaches
     * navigation.
     */
    @NonNull
    public static NavDirections actionEditAreaName() {
        return new ActionOnlyNavDirections(R.id.action_editAreaName);
    }

    /**
     * Unlike actionGlobalToModeSettings, this builds a local directions object with its own action
     * id, although both take the same ModeSettings argument.
     */
    @NonNull
    public static ActionSecurityAreaSettingsToSecurityAreaModeSettings actionSecurityAreaSettingsToSecurityAreaModeSettings(
            @NonNull ModeSettings mode) {
        return new ActionSecurityAreaSettingsToSecurityAreaModeSettings(mode);
    }

    /**
     * The argument order is volume then mode, matching both the global variant and the nested
     * constructor it calls.
     */
    @NonNull
    public static ActionSecurityAreaSettingsToSecurityAreaVolumeSettings actionSecurityAreaSettingsToSecurityAreaVolumeSettings(
            @NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
        return new ActionSecurityAreaSettingsToSecurityAreaVolumeSettings(volume, mode);
    }

    /**
     * The NoSensors and Sensors factories take the same showBanner flag, but they build different
     * classes with different action ids.
     */
    @NonNull
    public static ActionSecurityAreaSettingsToNoSensors actionSecurityAreaSettingsToNoSensors(
            boolean showBanner) {
        return new ActionSecurityAreaSettingsToNoSensors(showBanner);
    }

    @NonNull
    public static ActionSecurityAreaSettingsToSensors actionSecurityAreaSettingsToSensors(
            boolean showBanner) {
        return new ActionSecurityAreaSettingsToSensors(showBanner);
    }

    @NonNull
    public static ActionRemoveAreaNoSensors actionRemoveAreaNoSensors(
            boolean comeFromSettingsScreen) {
        return new ActionRemoveAreaNoSensors(comeFromSettingsScreen);
    }

    /**
     * Carries one required ModeSettings under the key "mode". The constructor guarantees the key
     * is present and non-null, and setMode keeps it that way.
     */
    public static class ActionSecurityAreaSettingsToSecurityAreaModeSettings
            implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionSecurityAreaSettingsToSecurityAreaModeSettings(
                @NonNull ModeSettings mode) {
            // The @NonNull annotation is not enforced at runtime, so null is rejected here
            // explicitly before anything is stored in the map.
            if (mode == null) {
                throw new IllegalArgumentException("Argument \"mode\" is marked as "
                        + "non-null but was passed a null value.");
            } else {
                this.arguments.put("mode", mode);
            }
        }

        /**
         * Applies the same null rule as the constructor. On success the value is replaced in place
         * and this is returned for chaining.
         */
        @NonNull
        public ActionSecurityAreaSettingsToSecurityAreaModeSettings setMode(@NonNull ModeSettings mode) {
            if (mode == null) {
                throw new IllegalArgumentException("Argument \"mode\" is marked as "
                        + "non-null but was passed a null value.");
            } else {
                this.arguments.put("mode", mode);
                return this;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("mode")) {
                ModeSettings mode = (ModeSettings)this.arguments.get("mode");
                // The test looks at the declared class ModeSettings, not the runtime object. If
                // ModeSettings is not Parcelable and the value is non-null, it must be
                // Serializable to go in with putSerializable. Otherwise an
                // UnsupportedOperationException is thrown when the Bundle is built, not when the
                // directions object is created.
                if (!Parcelable.class.isAssignableFrom(ModeSettings.class)
                        && mode != null) {
                    if (Serializable.class.isAssignableFrom(ModeSettings.class)) {
                        __result.putSerializable("mode", (Serializable)
                                Serializable.class.cast(mode));
                    } else {
                        throw new UnsupportedOperationException(ModeSettings.class.getName()
                                + " must implement Parcelable or Serializable or must "
                                + "be an Enum.");
                    }
                } else {
                    // Reached when ModeSettings is Parcelable or the stored value is null.
                    // Class.cast passes null through unchanged, so a null value would be written
                    // as a null Parcelable.
                    __result.putParcelable("mode", (Parcelable)
                            Parcelable.class.cast(mode));
                }
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_securityAreaSettingsToSecurityAreaModeSettings;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ModeSettings getMode() {
            // Unchecked cast from the raw map. It can return null only if the key was removed
            // through the public arguments field.
            return (ModeSettings)this.arguments.get("mode");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSecurityAreaModeSettings that =
                        (SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSecurityAreaModeSettings)
                                object;
                // Two instances are equal only when both hold the key or both lack it, their modes
                // are equal by ModeSettings.equals (or both null), and the action ids match.
                if (this.arguments.containsKey("mode") != that.arguments.containsKey("mode")) {
                    return false;
                } else if (this.getMode() != null ? !this.getMode().equals(that.getMode()) :
                        that.getMode() != null) {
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
            // Worked example: a mode whose hashCode is h gives 31 * (31 * 1 + h) + actionId = 961
            // + 31h + actionId, with int overflow wrapping silently.
            result = 31 * result + (this.getMode() != null ? this.getMode().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSecurityAreaSettingsToSecurityAreaModeSettings(actionId="
                    + this.getActionId() + "){mode=" + this.getMode() + "}";
        }
    }

    /**
     * Wraps the single boolean showNegativeBanner. The constructor always stores it, so
     * getShowNegativeBanner can unbox the map value without a null check.
     */
    public static class ActionSelectSecurityArea implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionSelectSecurityArea(boolean showNegativeBanner) {
            this.arguments.put("showNegativeBanner", showNegativeBanner);
        }

        @NonNull
        public ActionSelectSecurityArea setShowNegativeBanner(boolean showNegativeBanner) {
            this.arguments.put("showNegativeBanner", showNegativeBanner);
            return this;
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // Writes the flag with putBoolean under the same key name, so the receiver gets a
            // primitive boolean rather than a boxed object.
            if (this.arguments.containsKey("showNegativeBanner")) {
                boolean showNegativeBanner = (Boolean)this.arguments.get("showNegativeBanner");
                __result.putBoolean("showNegativeBanner", showNegativeBanner);
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_selectSecurityArea;
        }

        public boolean getShowNegativeBanner() {
            return (Boolean)this.arguments.get("showNegativeBanner");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionSelectSecurityArea that = (SecurityAreaSettingsFragmentDirections.ActionSelectSecurityArea)object;
                // Key presence is compared first, then the unboxed flags, and finally the action
                // ids. The first mismatch returns false.
                if (this.arguments.containsKey("showNegativeBanner") != that.arguments.containsKey("showNegativeBanner")) {
                    return false;
                } else if (this.getShowNegativeBanner() != that.getShowNegativeBanner()) {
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
            // Worked example: true gives 31 * (31 + 1) + actionId = 992 + actionId, and false
            // gives 961 + actionId.
            result = 31 * result + (this.getShowNegativeBanner() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSelectSecurityArea(actionId=" + this.getActionId() + "){showNegativeBanner=" + this.getShowNegativeBanner() + "}";
        }
    }

    /**
     * Same shape as ActionSelectSecurityArea but with the key "showBanner". It shares argument
     * name and logic with ActionSecurityAreaSettingsToSensors, but equals requires the same
     * runtime class, so instances of the two classes never compare equal.
     */
    public static class ActionSecurityAreaSettingsToNoSensors implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionSecurityAreaSettingsToNoSensors(boolean showBanner) {
            this.arguments.put("showBanner", showBanner);
        }

        @NonNull
        public ActionSecurityAreaSettingsToNoSensors setShowBanner(boolean showBanner) {
            // Overwrites the flag and returns this. The key stays present, so getShowBanner never
            // unboxes a missing value.
            this.arguments.put("showBanner", showBanner);
            return this;
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // A new Bundle is built on every call, so a later setShowBanner does not alter a
            // Bundle that was already returned.
            if (this.arguments.containsKey("showBanner")) {
                boolean showBanner = (Boolean)this.arguments.get("showBanner");
                __result.putBoolean("showBanner", showBanner);
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_securityAreaSettingsToNoSensors;
        }

        public boolean getShowBanner() {
            return (Boolean)this.arguments.get("showBanner");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToNoSensors that = (SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToNoSensors)object;
                if (this.arguments.containsKey("showBanner") != that.arguments.containsKey("showBanner")) {
                    return false;
                } else if (this.getShowBanner() != that.getShowBanner()) {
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
            // As in the other flag classes, the hash depends only on the flag and this class's
            // action id: 992 or 961 plus the id.
            result = 31 * result + (this.getShowBanner() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSecurityAreaSettingsToNoSensors(actionId=" + this.getActionId() + "){showBanner=" + this.getShowBanner() + "}";
        }
    }

    /**
     * Mirrors ActionSecurityAreaSettingsToNoSensors field for field. Only the returned action id
     * and the class itself differ.
     */
    public static class ActionSecurityAreaSettingsToSensors implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionSecurityAreaSettingsToSensors(boolean showBanner) {
            this.arguments.put("showBanner", showBanner);
        }

        @NonNull
        public ActionSecurityAreaSettingsToSensors setShowBanner(boolean showBanner) {
            this.arguments.put("showBanner", showBanner);
            return this;
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // Copies the flag under "showBanner" with putBoolean, exactly as the NoSensors class
            // does.
            if (this.arguments.containsKey("showBanner")) {
                boolean showBanner = (Boolean)this.arguments.get("showBanner");
                __result.putBoolean("showBanner", showBanner);
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_securityAreaSettingsToSensors;
        }

        public boolean getShowBanner() {
            return (Boolean)this.arguments.get("showBanner");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSensors that = (SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSensors)object;
                if (this.arguments.containsKey("showBanner") != that.arguments.containsKey("showBanner")) {
                    return false;
                } else if (this.getShowBanner() != that.getShowBanner()) {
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
            result = 31 * result + (this.getShowBanner() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionSecurityAreaSettingsToSensors(actionId=" + this.getActionId() + "){showBanner=" + this.getShowBanner() + "}";
        }
    }

    /**
     * Holds two required objects, volume and mode. The constructor sets both keys, so getArguments
     * writes both into the Bundle unless one is removed through the public map.
     */
    public static class ActionSecurityAreaSettingsToSecurityAreaVolumeSettings
            implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionSecurityAreaSettingsToSecurityAreaVolumeSettings(
                @NonNull VolumeSettings volume, @NonNull ModeSettings mode) {
            // Volume is checked and stored before mode is checked, so a null mode throws after
            // volume was already put. The partly filled object is never returned, because the
            // constructor does not complete.
            if (volume == null) {
                throw new IllegalArgumentException("Argument \"volume\" is marked as "
                        + "non-null but was passed a null value.");
            } else {
                this.arguments.put("volume", volume);
                if (mode == null) {
                    throw new IllegalArgumentException("Argument \"mode\" is marked as "
                            + "non-null but was passed a null value.");
                } else {
                    this.arguments.put("mode", mode);
                }
            }
        }

        /**
         * Each setter repeats the constructor's null rule for its own argument and leaves the
         * other argument untouched.
         */
        @NonNull
        public ActionSecurityAreaSettingsToSecurityAreaVolumeSettings setVolume(
                @NonNull VolumeSettings volume) {
            if (volume == null) {
                throw new IllegalArgumentException("Argument \"volume\" is marked as "
                        + "non-null but was passed a null value.");
            } else {
                this.arguments.put("volume", volume);
                return this;
            }
        }

        @NonNull
        public ActionSecurityAreaSettingsToSecurityAreaVolumeSettings setMode(
                @NonNull ModeSettings mode) {
            if (mode == null) {
                throw new IllegalArgumentException("Argument \"mode\" is marked as "
                        + "non-null but was passed a null value.");
            } else {
                this.arguments.put("mode", mode);
                return this;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("volume")) {
                VolumeSettings volume = (VolumeSettings)this.arguments.get("volume");
                // Same declared-type dispatch as in the mode class. Parcelable types, or a null
                // value, go through putParcelable; Serializable-only types go through
                // putSerializable; anything else throws.
                if (!Parcelable.class.isAssignableFrom(VolumeSettings.class)
                        && volume != null) {
                    if (Serializable.class.isAssignableFrom(VolumeSettings.class)) {
                        __result.putSerializable("volume", (Serializable)
                                Serializable.class.cast(volume));
                    } else {
                        throw new UnsupportedOperationException(VolumeSettings.class.getName()
                                + " must implement Parcelable or Serializable or must "
                                + "be an Enum.");
                    }
                } else {
                    __result.putParcelable("volume", (Parcelable)
                            Parcelable.class.cast(volume));
                }
            }

            // Mode is handled after and independently of volume. If ModeSettings is neither
            // Parcelable nor Serializable, the call still throws even though volume was already
            // written to the discarded Bundle.
            if (this.arguments.containsKey("mode")) {
                ModeSettings mode = (ModeSettings)this.arguments.get("mode");
                if (!Parcelable.class.isAssignableFrom(ModeSettings.class)
                        && mode != null) {
                    if (Serializable.class.isAssignableFrom(ModeSettings.class)) {
                        __result.putSerializable("mode", (Serializable)
                                Serializable.class.cast(mode));
                    } else {
                        throw new UnsupportedOperationException(ModeSettings.class.getName()
                                + " must implement Parcelable or Serializable or must "
                                + "be an Enum.");
                    }
                } else {
                    __result.putParcelable("mode", (Parcelable)
                            Parcelable.class.cast(mode));
                }
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_securityAreaSettingsToSecurityAreaVolumeSettings;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public VolumeSettings getVolume() {
            return (VolumeSettings)this.arguments.get("volume");
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ModeSettings getMode() {
            return (ModeSettings)this.arguments.get("mode");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSecurityAreaVolumeSettings that =
                        (SecurityAreaSettingsFragmentDirections.ActionSecurityAreaSettingsToSecurityAreaVolumeSettings)
                                object;
                // Volume is compared first (key presence, then equality), then mode the same way,
                // then the action id. The first mismatch returns false.
                if (this.arguments.containsKey("volume") !=
                        that.arguments.containsKey("volume")) {
                    return false;
                } else if (this.getVolume() != null ? !this.getVolume().equals(that.getVolume()) :
                        that.getVolume() != null) {
                    return false;
                } else if (this.arguments.containsKey("mode") !=
                        that.arguments.containsKey("mode")) {
                    return false;
                } else if (this.getMode() != null ? !this.getMode().equals(that.getMode()) :
                        that.getMode() != null) {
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
            // Worked example: volume hash v and mode hash m give 31 * (31 * (31 + v) + m) +
            // actionId = 29791 + 961v + 31m + actionId, in wrapping int arithmetic.
            result = 31 * result + (this.getVolume() != null ? this.getVolume().hashCode() : 0);
            result = 31 * result + (this.getMode() != null ? this.getMode().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            // The text inside the braces comes from VolumeSettings.toString and
            // ModeSettings.toString, in volume-then-mode order.
            return "ActionSecurityAreaSettingsToSecurityAreaVolumeSettings(actionId="
                    + this.getActionId() + "){volume=" + this.getVolume()
                    + ", mode=" + this.getMode() + "}";
        }
    }

    /**
     * Carries the boolean comeFromSettingsScreen under a key of the same name. It follows the same
     * storage, Bundle, equality and hashing rules as the other flag classes in this file.
     */
    public static class ActionRemoveAreaNoSensors implements NavDirections {
        public final HashMap arguments = new HashMap();

        public ActionRemoveAreaNoSensors(boolean comeFromSettingsScreen) {
            this.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
        }

        @NonNull
        public ActionRemoveAreaNoSensors setComeFromSettingsScreen(boolean comeFromSettingsScreen) {
            this.arguments.put("comeFromSettingsScreen", comeFromSettingsScreen);
            return this;
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // The key is always present after construction, so the flag is always copied. The
            // Bundle holds it as a primitive boolean.
            if (this.arguments.containsKey("comeFromSettingsScreen")) {
                boolean comeFromSettingsScreen = (Boolean)this.arguments.get("comeFromSettingsScreen");
                __result.putBoolean("comeFromSettingsScreen", comeFromSettingsScreen);
            }

            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_removeAreaNoSensors;
        }

        public boolean getComeFromSettingsScreen() {
            return (Boolean)this.arguments.get("comeFromSettingsScreen");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                SecurityAreaSettingsFragmentDirections.ActionRemoveAreaNoSensors that = (SecurityAreaSettingsFragmentDirections.ActionRemoveAreaNoSensors)object;
                // Equality needs matching key presence, equal flags and equal action ids. The
                // class check above already excludes the other flag classes.
                if (this.arguments.containsKey("comeFromSettingsScreen") != that.arguments.containsKey("comeFromSettingsScreen")) {
                    return false;
                } else if (this.getComeFromSettingsScreen() != that.getComeFromSettingsScreen()) {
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
            // Worked example: true gives 992 + actionId, and false gives 961 + actionId.
            result = 31 * result + (this.getComeFromSettingsScreen() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            // The output takes the form
            // ActionRemoveAreaNoSensors(actionId=<id>){comeFromSettingsScreen=true}, with the id
            // printed as a plain int.
            return "ActionRemoveAreaNoSensors(actionId=" + this.getActionId() + "){comeFromSettingsScreen=" + this.getComeFromSettingsScreen() + "}";
        }
    }
}
