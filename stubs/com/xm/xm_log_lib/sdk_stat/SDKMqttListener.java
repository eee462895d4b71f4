// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves.
package com.xm.xm_log_lib.sdk_stat;

import android.content.Context;

/** What the SDK's MQTT module tells the statistics: the app's context and the screen in front. */
public interface SDKMqttListener {
    Context getContext();

    String getActivityName();
}
