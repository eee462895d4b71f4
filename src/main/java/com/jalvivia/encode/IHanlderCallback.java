/*
 * Callback contract for reporting success, failure, and each encoded chunk with its flags and
 * timestamp.
 */
package com.jalvivia.encode;

import com.libyuv.util.YuvBean;

public interface IHanlderCallback {
    void onSuccess(Object... args);

    void onFail(Object... args);

    void onEncoder(YuvBean yuv, byte[] data, int flag, long presentationTimeUs);
}
