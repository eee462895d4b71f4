/*
 * Status codes for the Jupiter OTA protocol run from 0 to 11 and are compared by byte value as in
 * EuropaOtaProtocol.Status. The same number can name a different status there: 2 is ILLEGAL_STATE
 * here but UNSUPPORTED_COMMAND in Europa.
 */
package com.quabevan.proto;

public class JupiterOtaProtocol extends JovianOtaProtocol {

  public enum Status {
    OK(0),
    UNSUPPORTED_COMMAND(1),
    ILLEGAL_STATE(2),
    VERIFICATION_FAILED(3),
    INVALID_IMAGE(4),
    INVALID_IMAGE_SIZE(5),
    MORE_DATA(6),
    INVALID_APPID(7),
    INVALID_VERSION(8),
    INVALID_COMMAND(9),
    MEMORY_FAILURE(10),
    TOO_MUCH_DATA(11);

    private final byte byteValue;

    Status(int byteValue) {
      this.byteValue = (byte) byteValue;
    }

    public boolean isEqualTo(int otherValue) {
      return this.byteValue == (byte) otherValue;
    }

    public boolean isNotEqualTo(int otherValue) {
      return this.byteValue != (byte) otherValue;
    }
  }
}
