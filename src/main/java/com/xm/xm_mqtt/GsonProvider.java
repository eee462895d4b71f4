/*
 * Holds one Gson instance, built when the class loads, that getGson hands to every caller.
 */
package com.xm.xm_mqtt;

import com.google.gson.Gson;

public abstract class GsonProvider {
    private static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
