/*
 * Static byte helpers: uppercase hex encoding and decoding, stream copying, and copying bytes out
 * of a ByteBuffer or an array range.
 */
package com.quabevan.util;

import com.quabevan.Logger;
import com.quabevan.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Data {
  public static final Logger logger = LoggerFactory.getLogger(Data.class);

  protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  /**
   * Null stays null and an empty array gives "". Otherwise each byte becomes two uppercase digits,
   * e.g. {0x0A, 0xFF} gives "0AFF".
   */
  public static String bytesToHex(byte[] bytes) {
    if (bytes == null) {
      return null;
    } else if (bytes.length == 0) {
      return "";
    } else {
      return bytesToHex(bytes, 0, bytes.length);
    }
  }

  /**
   * endIndex is exclusive. Masking with 0xFF lets negative bytes index hexArray correctly, e.g. -1
   * becomes 0xFF and then "FF".
   */
  public static String bytesToHex(byte[] bytes, int startIndex, int endIndex) {
    byte[] hexChars = new byte[(endIndex - startIndex) * 2];
    for ( int j = startIndex; j < endIndex; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[(j - startIndex) * 2] = (byte) hexArray[v >>> 4];
      hexChars[(j - startIndex) * 2 + 1] = (byte) hexArray[v & 0x0F];
    }

    return new String(hexChars);
  }

  /**
   * Reads two characters per byte and accepts either case. The string needs an even length,
   * because an odd last character has no partner for charAt(i + 1).
   */
  public static byte[] hexToBytes(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for ( int i = 0; i < len; i += 2 ) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }
  /**
   * Copies in 4096-byte chunks until read returns -1. Any Throwable stops the copy, is logged and
   * makes the result false. Neither stream is closed here.
   */
  public static boolean copyStreams(InputStream in, OutputStream out) {
    boolean result = true;
    byte[] buf = new byte[4096];
    boolean done = false;
    while (!done) {
      try {
        int bytesRead = in.read(buf);
        if (bytesRead != -1) {
          out.write(buf, 0, bytesRead);
        } else {
          done = true;
        }
      } catch (Throwable t) {
        logger.error("Error copying streams", t);
        done = true;
        result = false;
      }
    }
    return result;
  }

  /**
   * Copies the whole buffer from position 0 up to its limit, whatever the current position, and
   * leaves the position at the limit.
   */
  public static byte[] extractBytes(ByteBuffer byteBuffer) {
    ((Buffer) byteBuffer).rewind();
    byte[] byteArray = new byte[byteBuffer.remaining()];
    byteBuffer.get(byteArray);
    return byteArray;
  }

  /**
   * System.arraycopy throws if pos..pos+len runs past the source.
   */
  public static byte[] extractBytes(byte[] byteArray, int pos, int len) {
    byte[] byteArrayOut = new byte[len];
    System.arraycopy(byteArray, pos, byteArrayOut, 0, len);
    return byteArrayOut;
  }
}
