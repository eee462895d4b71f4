/*
 * Fills the header block of each stat report: OS, device and app fields are built once into a
 * static object and reused, while agent and version are written on each call.
 */
package com.xm.xm_log_lib;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogHeaderUtil {
    public static JSONObject header;

    public static void fillHeader(JSONObject desJson, android.content.Context context, String version) {
        if (desJson == null) return;
        // Fields are built only on the first call; if a put fails midway, the partial header is
        // kept and never rebuilt.
        if (header == null) {
            header = new JSONObject();
            try {
                header.put(LogKeys.KEY_OS, "android");
                header.put(LogKeys.KEY_OS_VER, Build.VERSION.RELEASE);
                header.put(LogKeys.KEY_OS_MODEL, Build.MODEL);
                header.put(LogKeys.KEY_OS_MFR, Build.BRAND + "/" + Build.MANUFACTURER);
                // Without a context, the app id falls back to the process name on API 28 and
                // above, and to an empty string below that.
                if (context != null)
                    header.put(LogKeys.KEY_APP_ID, context.getPackageName());
                else
                    header.put(LogKeys.KEY_APP_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? android.app.Application.getProcessName() : "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // A null agent leaves any earlier agent value in place.
            if (LogFileManager.get().getAgent() != null)
                header.put(LogKeys.KEY_AGENT, LogFileManager.get().getAgent());
            header.put(LogKeys.KEY_VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (header != null) desJson.put(LogKeys.KEY_HEADER, header);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
