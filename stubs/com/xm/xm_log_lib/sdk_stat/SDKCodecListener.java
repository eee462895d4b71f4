// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves.
package com.xm.xm_log_lib.sdk_stat;

import android.content.Context;

/** What the SDK's codec module tells the statistics: the app's context. */
public interface SDKCodecListener {
    Context getContext();
}
