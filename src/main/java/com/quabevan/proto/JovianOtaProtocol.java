/*
 * Holds what the Jovian-family OTA protocols share: the command and state enums, characteristic
 * UUIDs and decoding of device replies. parseResponsePacket turns a raw reply into a JSONObject
 * with a "status" key, plus version, byte count and CRC fields for GET_PROGRESS.
 * responseCodeToStartState maps a state code to States. Subclasses only add their own Status code
 * tables.
 */
package com.quabevan.proto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class JovianOtaProtocol {
  public static final String CMD_OTA_SEND_DATA = "jupiterOtaSendData";

  /**
   * commandStr must be the name of a Commands constant or CMD_OTA_SEND_DATA. The first byte is
   * always the status, masked to 0..255.
   */
  public static JSONObject parseResponsePacket(String commandStr, byte[] responsePacket) {
    if (null == commandStr || commandStr.length() == 0) {
      throw new IllegalArgumentException("commandStr cannot be empty");
    }
    if (null == responsePacket || responsePacket.length == 0) {
      throw new IllegalArgumentException("responsePacket cannot be empty");
    }

    Map<String, Long> map = new HashMap<>();
    map.put("status", responsePacket[0] & 0xFFL);

    // This check comes before Commands.valueOf, which throws IllegalArgumentException for a name
    // that is not a constant.
    if (commandStr.equals(CMD_OTA_SEND_DATA) == true) {
      return new JSONObject(map);
    }

    Commands command = Commands.valueOf(commandStr);
    switch (command) {
      case PREPARE_DOWNLOAD:
      case DOWNLOAD:
      case VERIFY:
      case FINISH:
      case ABORT:
      case PAUSE_OTA:
      case RESUME_OTA:
      case GET_STATE:
        return new JSONObject(map); //contains only status byte

      case GET_PROGRESS:
        /*
            A packet holding only the status byte carries no progress details.
            Otherwise bytes 1-3 hold the major/minor/patch version, bytes 4-7 the
            little-endian count of sent bytes and bytes 8-11 the little-endian part CRC.
         */
        if (responsePacket.length == 1) {
          return new JSONObject(map); //contains only status byte
        } else {
          map.put("major", responsePacket[1] & 0xFFL);
          map.put("minor", responsePacket[2] & 0xFFL);
          map.put("patch", responsePacket[3] & 0xFFL);

          // Example: bytes 4..7 of 10 27 00 00, read little-endian, give 0x2710 = 10000. The
          // 0xFFFFFFFFL mask keeps values above 0x7FFFFFFF positive.
          ByteBuffer sentBytesBuffer = ByteBuffer.wrap(Arrays.copyOfRange(responsePacket, 4, 8));
          long sentBytes = sentBytesBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
          map.put("sent_bytes", sentBytes);

          ByteBuffer partCrcBuffer = ByteBuffer.wrap(Arrays.copyOfRange(responsePacket, 8, 12));
          long partCrc = partCrcBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
          map.put("part_crc", partCrc);
          return new JSONObject(map);
        }
      default:
        throw new IllegalArgumentException("unable to build json for response packet");
    }
  }

  /**
   * Codes 0x00 to 0x08 follow the declaration order of States, and any other code throws.
   */
  public static States responseCodeToStartState(int responseCode) throws IllegalArgumentException {
    switch (responseCode) {
      case 0x00:
        return States.IDLE;
      case 0x01:
        return States.READY_FOR_DOWNLOAD;
      case 0x02:
        return States.DATA_TRANSFER;
      case 0x03:
        return States.VERIFIED;
      case 0x04:
        return States.ABORTED;
      case 0x05:
        return States.PAUSED;
      case 0x06:
        return States.PAUSED_VERIFIED;
      case 0x07:
        return States.SIGNATURE_TRANSFER;
      case 0x08:
        return States.TRANSFER_COMPLETE;
      default:
        throw new IllegalArgumentException("unsupported response");
    }
  }

  public static class Uuids {
    public static final UUID otaCommandCharacteristic = UUID.fromString("bd4ac615-0b45-11e3-8ffd-0800200c9a66");
    public static final UUID otaDataCharacteristic = UUID.fromString("bd4ac616-0b45-11e3-8ffd-0800200c9a66");
  }

  public enum Commands {
    PREPARE_DOWNLOAD,
    DOWNLOAD,
    VERIFY,
    FINISH,
    ABORT,
    GET_PROGRESS,
    PAUSE_OTA,
    RESUME_OTA,
    GET_STATE;

    /**
     * The wire value is the ordinal plus one, so PREPARE_DOWNLOAD is 1 and GET_STATE is 9.
     * Reordering or inserting constants changes the bytes sent.
     */
    public byte getByteValue() {
      return (byte) (this.ordinal() + 1);
    }
  }

  public enum States {
    IDLE,
    READY_FOR_DOWNLOAD,
    DATA_TRANSFER,
    VERIFIED,
    ABORTED,
    PAUSED,
    PAUSED_VERIFIED,
    SIGNATURE_TRANSFER,
    TRANSFER_COMPLETE
  }
}
