// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// what the core tells of one chunk written.
package com.xm.ble;

import com.xm.ble.exception.BleException;

public interface ChunkWriteListener {
    void onChunkFailure(BleException exception);

    void onChunkSuccess(int current, int total, byte[] chunk);
}
