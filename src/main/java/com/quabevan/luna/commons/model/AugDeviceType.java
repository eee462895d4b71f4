/*
 * Maps device types between Parcel ints, query strings and enum values. A Parcel carries only the
 * ordinal, and fromInt turns it back into a constant, so the case numbers in fromInt must follow
 * the declaration order. Null or unrecognised input falls back to LOCK rather than throwing.
 */
package com.quabevan.luna.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import java.util.Locale;

public enum AugDeviceType implements Parcelable {
  LOCK,
  DOORBELL,
  KEYPAD,
  BRIDGE,
  CHIME;

  public static final Creator<AugDeviceType> CREATOR = new Creator<AugDeviceType>() {
    @Override
    public AugDeviceType createFromParcel(Parcel in) {
      return fromInt(in.readInt());
    }

    @Override
    public AugDeviceType[] newArray(int size) {
      return new AugDeviceType[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Cases mirror the ordinals, from 0 for LOCK up to 4 for CHIME. Any other int, such as -1 or 9,
   * yields LOCK.
   */
  public static AugDeviceType fromInt(@IntRange(from = 0, to = 3) int status) {
    switch (status) {
      case 1: {
        return AugDeviceType.DOORBELL;
      }
      case 2: {
        return AugDeviceType.KEYPAD;
      }
      case 3: {
        return AugDeviceType.BRIDGE;
      }
      case 4: {
        return AugDeviceType.CHIME;
      }
      case 0:
      default: {
        return AugDeviceType.LOCK;
      }
    }
  }

  /**
   * Matching is case-sensitive, so "Lock" reaches the default branch and still gives LOCK. Both
   * "connect" and "bridge" give BRIDGE.
   */
  public static AugDeviceType fromString(@Nullable String type) {
    if (type == null) {
      return AugDeviceType.LOCK;
    }

    switch (type) {
      case "lock": {
        return AugDeviceType.LOCK;
      }
      case "connect":
      case "bridge": {
        return AugDeviceType.BRIDGE;
      }
      case "chime":
        return AugDeviceType.CHIME;
      case "keypad": {
        return AugDeviceType.KEYPAD;
      }
      case "doorbell": {
        return AugDeviceType.DOORBELL;
      }
      default: {
        return AugDeviceType.LOCK;
      }
    }
  }

  /**
   * Inverse of fromString: BRIDGE becomes "connect" and every other constant its lowercase name,
   * e.g. DOORBELL gives "doorbell". Locale.ROOT keeps the lowercasing independent of the device
   * locale.
   */
  public String toQueryString() {
    switch (this) {
      case BRIDGE:
        return "connect";
      default:
        return toString().toLowerCase(Locale.ROOT);
    }
  }

  /**
   * Writes only the ordinal, which CREATOR reads back through fromInt.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(ordinal());
  }
}
