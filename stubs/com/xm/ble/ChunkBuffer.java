// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// gathers the chunks of one notified message until its last one arrives.
package com.xm.ble;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ChunkBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void reset() {
        bytes.reset();
    }

    public void append(byte[] chunk) {
        bytes.write(chunk, 0, chunk.length);
    }

    public int count() {
        return bytes.size();
    }

    /** The first [count] bytes gathered; [reset]: start over afterwards. */
    public byte[] assemble(int count, boolean reset) {
        byte[] message = Arrays.copyOf(bytes.toByteArray(), count);
        if (reset) bytes.reset();
        return message;
    }
}
