/*
 * Declares the contract for recording function calls and building one JSON stat report.
 */
package com.xm.xm_log_lib;

import com.xm.xm_log_lib.sdk_stat.FunBean;

public interface EventStatCollector {
    void addFunction(FunBean funBean);

    void start(String version);

    String buildStatJson(String devId, boolean p);

    void reset();
}
