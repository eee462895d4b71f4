/*
 * Builds a P2P stat report as a JSON string from one connection attempt. start must run before
 * finish, since finish writes into the timer that start creates; start records platform, device
 * value, action and version, and finish records the remote stats, final platform code and connect
 * cost. setP2pInfo and addFunction add media stats and function records, and getWakeBean hands out
 * a wake record for the caller to fill. buildStatJson assembles header, properties, functions,
 * aggregation and page fields; it consumes the wake record but keeps every other piece, and the
 * class has no reset.
 */
package com.xm.xm_log_lib;

import com.xm.xm_log_lib.sdk_stat.FunBean;
import com.xm.xm_log_lib.sdk_stat.SDKLog;
import com.xm.xm_log_lib.sdk_stat.p2p.P2PKeepAlive;
import com.xm.xm_log_lib.sdk_stat.p2p.P2PWakeBean;
import com.xm.xm_log_lib.sdk_stat.p2p.SDKP2pInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PStatRecorder implements P2PStatCollector {
    // <editor-fold defaultstate="collapsed" desc="字段">
    private JSONObject root;
    String version;
    LogEntry timer;
    private List funBeans;
    /**
     * Kept beside the timer's start time so finish can compute the connect cost.
     */
    long startTime;

    /**
     * 唤醒对象
     */
    private P2PWakeBean wakeBean;

    /**
     * Set by setP2pInfo and kept across builds until replaced; null ones produce empty objects.
     */
    private SDKP2pInfo audioInfo;
    private SDKP2pInfo videoInfo;
    private P2PKeepAlive keepAlive;
    private android.content.Context context;
    /**
     * 0 until the first reflective context lookup, then 1, so the lookup runs at most once per
     * instance even when it fails.
     */
    private int contextAttempts;

    // </editor-fold>

    private void addAggregation() {
        if (root == null) return;
        try {
            JSONObject aggregation = new JSONObject();
            aggregation.put(LogKeys.KEY_AUDIO, buildP2pJson(audioInfo));
            aggregation.put(LogKeys.KEY_VIDEO, buildP2pJson(videoInfo));
            aggregation.put(LogKeys.KEY_KEEPALIVE, buildKeepAlive());

            root.put(LogKeys.KEY_AGGREGATION, aggregation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 添加功能调用区块
     */
    private void addFunctions() {
        if (root == null || funBeans == null) return;
        try {
            JSONArray jsonArray = new JSONArray();
            for (Object obj : funBeans) {
                try {
                    JSONObject funJson = new JSONObject();
                    FunBean bean = (FunBean) obj;

                    funJson.put(LogKeys.KEY_START_TIME, bean.getStart_time());
                    funJson.put(LogKeys.KEY_END_TIME, bean.getEnd_time());
                    funJson.put(LogKeys.KEY_RECEIVE_STATUS, bean.getReceive_status());
                    funJson.put(LogKeys.KEY_SEND_STATUS, bean.getSend_status());
                    funJson.put(LogKeys.KEY_CONTROL, bean.getControl());
                    funJson.put(LogKeys.KEY_DURATION, bean.getDuration());
                    funJson.put(LogKeys.KEY_DESCRIBE, bean.getDescribe());
                    // Unlike the LAN-UDP recorder, entries carry no body fields or count.
                    jsonArray.put(funJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            root.put(LogKeys.KEY_FUNCTION, jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // <editor-fold defaultstate="collapsed" desc="通用">
    private void addHeader() {
        try {
            LogHeaderUtil.fillHeader(root, findContext(), version);
        } catch (Exception ignored) {
        }
    }

    private JSONObject buildKeepAlive() {
        JSONObject retJson = new JSONObject();
        if (root == null) return retJson;
        if (keepAlive == null) return retJson;
        try {
            retJson.put(LogKeys.KEY_MIN, keepAlive.getMin());
            retJson.put(LogKeys.KEY_MAX, keepAlive.getMax());
            retJson.put(LogKeys.KEY_AVG, keepAlive.getAvg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retJson;
    }

    /**
     * Used only for the header; page_name comes from the reflective lookup in buildStatJson
     * instead.
     */
    private android.content.Context findContext() {
        android.content.Context context = null;
        if (SDKLog.get().getSDKHttpListener() != null)
            context = SDKLog.get().getSDKHttpListener().getContext();
        if (context == null && SDKLog.get().getSDKMqttListener() != null)
            context = SDKLog.get().getSDKMqttListener().getContext();
        if (context == null && SDKLog.get().getSDKCodecListener() != null)
            context = SDKLog.get().getSDKCodecListener().getContext();
        return context;
    }

    @Override
    public void addFunction(FunBean bean) {
        // Nothing in this class removes entries, so each build includes every record added since
        // construction.
        if (funBeans == null) funBeans = new ArrayList();
        funBeans.add(bean);
    }

    @Override
    public P2PWakeBean getWakeBean() {
        // Created lazily; the caller fills the returned instance, which the next build then takes.
        if (wakeBean == null) {
            wakeBean = new P2PWakeBean();
        }
        return wakeBean;
    }

    @Override
    public String buildStatJson() {
        String retStr = "";
        root = new JSONObject();
        try {
            // Takes the wake record and clears the field, so each record is reported by one build
            // only and the next getWakeBean starts a fresh one.
            P2PWakeBean wakeBean = this.wakeBean;
            this.wakeBean = null;
            addHeader();
            addWakeInfo(wakeBean);
            addFunctions();
            addAggregation();

            root.put(LogKeys.KEY_EVENT_TYPE, LogKeys.EventType.EVENT_P2P);
            if (SDKLog.get().getSDKMqttListener() != null)
                root.put(LogKeys.KEY_PAGE, SDKLog.get().getSDKMqttListener().getActivityName());
            else
                root.put(LogKeys.KEY_PAGE, "unknown");
            // Look up the context through reflection only once
            if (null == context && 0 == contextAttempts) {
                // The flag is set before trying, so a missing class or method is not retried on
                // later builds.
                contextAttempts = 1;
                try {
                    Class<?> clazz = Class.forName("com.jalvivia.xmapi.XMHttp");
                    Method method = clazz.getMethod("getContext");
                    // invoke with a null target works only for a static getContext; on any failure
                    // context stays null and page_name is empty.
                    context = (android.content.Context) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (context != null) root.put(LogKeys.KEY_PAGE_NAME, context.getPackageName());
                else root.put(LogKeys.KEY_PAGE_NAME, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        retStr = root.toString();
        return retStr;
    }

    /**
     * Serializes whichever info object is passed, audio or video, and returns an empty object when
     * it is null. A JSONException propagates to addAggregation, which then drops the whole
     * aggregation block.
     */
    private JSONObject buildP2pJson(SDKP2pInfo videoInfo) throws JSONException {
        JSONObject _json = new JSONObject();
        if (videoInfo == null) return _json;
        _json.put(LogKeys.KEY_FRAME_TOTAL, videoInfo.getFrame_total());
        _json.put(LogKeys.KEY_RECEIVE_BYTES, videoInfo.getReceive_bytes());
        _json.put(LogKeys.KEY_SEND_BYTES, videoInfo.getSend_bytes());
        return _json;

    }

    // <editor-fold defaultstate="collapsed" desc="连接区块">
    private void addWakeInfo(P2PWakeBean wakeBean) {
        try {
            if (root == null) return;
            JSONObject properties = new JSONObject();
            LogEntry _timer = timer;
            // Without start there is no timer, so properties is empty and even a taken wake record
            // is dropped.
            if (_timer != null) {
                _timer.setEndTime(System.currentTimeMillis());
                properties.put(LogKeys.KEY_SESSION, UUID.randomUUID().toString());
                properties.put(LogKeys.KEY_START_TIME, _timer.getStartTime());
                properties.put(LogKeys.KEY_END_TIME, _timer.getEndTime());
                properties.put(LogKeys.KEY_DURATION, _timer.getElapsedTime());
                // Timer fields map back to start and finish inputs: request body is the
                // binaryWeight, action the p2p value, status code the platform, host the remote
                // stats, cost the connect duration.
                properties.put(LogKeys.KEY_DEVICE_ID, _timer.getRequestBody());
                properties.put(LogKeys.KEY_P2P, _timer.getAction());
                properties.put(LogKeys.KEY_MODEL, _timer.getStatusCode());
                properties.put(LogKeys.KEY_REMOTE, _timer.getHost());
                properties.put(LogKeys.KEY_DURATION_CONNECT, _timer.getCostTime());
                // Wake fields appear only when getWakeBean was called since the previous build.
                if (wakeBean != null) {
                    properties.put(LogKeys.KEY_PRODUCT, wakeBean.getProduct());
                    properties.put(LogKeys.KEY_WAKE_STATUS, wakeBean.getWake_status());
                    properties.put(LogKeys.KEY_WAKE_UP_TIME, wakeBean.getWake_up_time());
                }
            }
            root.put(LogKeys.KEY_PROPERTIES, properties);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // </editor-fold>

    @Override
    public void start(int platform, String binaryWeight, String action, String version) {
        timer = new LogEntry();
        // For example, start at 10000 ms and finish at 10750 ms gives a connect cost of 750 ms.
        startTime = System.currentTimeMillis();
        timer.setStartTime(startTime);
        timer.setAction(action);
        timer.setRequestBody(binaryWeight);
        timer.setStatusCode(platform);
        this.version = version;

    }

    @Override
    public void setP2pInfo(SDKP2pInfo videoInfo, SDKP2pInfo audioInfo, P2PKeepAlive keepAlive) {
        this.videoInfo = videoInfo;
        this.audioInfo = audioInfo;
        this.keepAlive = keepAlive;

    }

    @Override
    public void finish(String stats, int platform) {
        // A negative platform records an empty remote instead of the stats string.
        if (platform < 0)
            timer.setHost("");
        else
            timer.setHost(stats);
        // Overwrites the platform recorded by start, so the model field reports the finish value.
        timer.setStatusCode(platform);
        timer.setCostTime(System.currentTimeMillis() - startTime);
    }

}
// </editor-fold>
