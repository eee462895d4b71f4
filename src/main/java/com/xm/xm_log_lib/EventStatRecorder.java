/*
 * Builds a LAN-UDP stat report as a JSON string from a timed session and the function-call records
 * added to it. start stamps the start time and version, addFunction queues FunBean records, and
 * buildStatJson fills a fresh root with header, properties, the function array and page fields, in
 * that order. reset drops all of this state, so start must run again before the next build;
 * without it, properties is an empty object.
 */
package com.xm.xm_log_lib;

import com.xm.xm_log_lib.sdk_stat.FunBean;
import com.xm.xm_log_lib.sdk_stat.SDKLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventStatRecorder implements EventStatCollector {
    // <editor-fold defaultstate="collapsed" desc="字段">
    private JSONObject root;
    private String version;
    private LogEntry timer;

    /**
     * Raw list of FunBean records, created on first addFunction and set to null by reset.
     */
    private List funBeans;

    // </editor-fold>


    /**
     * 添加功能调用区块
     */
    private void addFunctions() {
        // With no records added since reset, the report carries no function key at all rather than
        // an empty array.
        if (root == null || funBeans == null) return;
        try {
            JSONArray jsonArray = new JSONArray();
            for (Object obj : funBeans) {
                // Per-record try: a null record or one whose getters throw is skipped, and the
                // rest still reach the array.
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
                    funJson.put(LogKeys.KEY_RECEIVE_BODY, bean.getReceive_body());
                    funJson.put(LogKeys.KEY_SEND_BODY, bean.getSend_body());
                    // The body fields and this count, under a literal key rather than a LogKeys
                    // entry, appear only in LAN-UDP function entries.
                    funJson.put("android_count", bean.getCount());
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

    /**
     * Takes the first non-null context from the HTTP, MQTT and codec listeners, in that order;
     * null when none supplies one.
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

    private String findPackageName() {
        android.content.Context context = findContext();
        if (context == null) return "";
        return context.getPackageName();
    }

    @Override
    public void addFunction(FunBean bean) {
        if (funBeans == null) funBeans = new ArrayList();
        funBeans.add(bean);
    }

    @Override
    public String buildStatJson(String devId, boolean p) {
        try {
            // A new root each call discards the previous report, so calling twice yields two
            // independent strings, each with a fresh session id.
            root = new JSONObject();
            addHeader();
            addSession(devId);
            addFunctions();

            root.put(LogKeys.KEY_EVENT_TYPE, LogKeys.EventType.EVENT_LAN_UDP);
            if (SDKLog.get().getSDKMqttListener() != null)
                root.put(LogKeys.KEY_PAGE, SDKLog.get().getSDKMqttListener().getActivityName());
            else
                root.put(LogKeys.KEY_PAGE, "");
            root.put(LogKeys.KEY_PAGE_NAME, findPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a put fails, the stack trace is printed and the partly filled root is still returned.
        return root.toString();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="连接区块">
    private void addSession(String devId) {
        try {
            if (root == null) return;
            JSONObject properties = new JSONObject();
            LogEntry _timer = timer;
            if (_timer != null) {
                // The end time is the moment of this build, and the device id passes through the
                // timer's request body before being read back.
                _timer.setEndTime(System.currentTimeMillis());
                _timer.setRequestBody(devId);
                // A random session id per build, so two builds of one session get different ids.
                properties.put(LogKeys.KEY_SESSION, UUID.randomUUID().toString());
                properties.put(LogKeys.KEY_START_TIME, _timer.getStartTime());
                properties.put(LogKeys.KEY_END_TIME, _timer.getEndTime());
                properties.put(LogKeys.KEY_DURATION, _timer.getElapsedTime());
                properties.put(LogKeys.KEY_DEVICE_ID, _timer.getRequestBody());
            }
            root.put(LogKeys.KEY_PROPERTIES, properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // </editor-fold>


    @Override
    public void start(String version) {
        // Replaces any earlier timer but keeps queued records, so records added before start
        // appear in the next build.
        timer = new LogEntry();
        timer.setStartTime(System.currentTimeMillis());
        this.version = version;
    }

    @Override
    public void reset() {
        root = null;
        if (funBeans != null) funBeans.clear();
        timer = null;
        funBeans = null;
        version = null;
    }
}
