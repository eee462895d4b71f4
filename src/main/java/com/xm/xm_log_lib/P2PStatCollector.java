/*
 * Declares the P2P stat contract: start a session, record functions, wake data and media stats,
 * mark it finished, then build one JSON report.
 */
package com.xm.xm_log_lib;

import com.xm.xm_log_lib.sdk_stat.FunBean;
import com.xm.xm_log_lib.sdk_stat.p2p.P2PKeepAlive;
import com.xm.xm_log_lib.sdk_stat.p2p.P2PWakeBean;
import com.xm.xm_log_lib.sdk_stat.p2p.SDKP2pInfo;

/**
 * 标准日志数据收集类
 */

public interface P2PStatCollector {

    void addFunction(FunBean funBean);

    P2PWakeBean getWakeBean();

    String buildStatJson();

    // <editor-fold defaultstate="collapsed" desc="p2p数据收集">
    void start(int platform, String binaryWeight, String action, String version);

    void setP2pInfo(SDKP2pInfo videoInfo, SDKP2pInfo audioInfo, P2PKeepAlive keepAlive);

    void finish(String stats, int platform);
    // </editor-fold>
}
