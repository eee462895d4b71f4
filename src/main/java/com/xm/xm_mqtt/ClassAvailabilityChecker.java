/*
 * Reports whether a class can be loaded by name, caching each answer so that later checks of the
 * same name skip Class.forName.
 */
package com.xm.xm_mqtt;

import java.util.HashMap;
import java.util.Map;

public class ClassAvailabilityChecker {
    private Map classCache = new HashMap();

    public boolean isClassPresent(String className) {
        // Cached values form a tri-state: a missing entry reads as 0 (unchecked), 1 means the
        // class loaded, and -1 means the lookup threw, so a failing name is stored as -1 and
        // returns false.
        int flag = classCache.containsKey(className) ? (int) classCache.get(className) : 0;
        if (flag == 0) {
            flag = -1;
            try {
                Class.forName(className);
                flag = 1;
            } catch (Exception e) {
                // class not on the classpath
            }
            classCache.put(className, flag);
        }
        return flag == 1;
    }

    public boolean isSdkLogPresent() {
        return isClassPresent("com.xm.xm_log_lib.sdk_stat.SDKLog");
    }
}
