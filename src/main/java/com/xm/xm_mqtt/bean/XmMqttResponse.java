/*
 * Models a parsed MQTT message or reply. It holds a notifyId and a method that classify it, a
 * payload of unfixed type, and an ExpandsDTO with timestamp, sender, serial number and command,
 * plus result, code, msg and seq. Each isXxx method other than isResult compares one of those two
 * strings to a fixed name, so a message can match one method-based and one notifyId-based check at
 * once. The payload stays an Object until getPayload converts it through GsonProvider into the
 * type the caller asks for.
 */
package com.xm.xm_mqtt.bean;

import com.xm.xm_mqtt.GsonProvider;

public class XmMqttResponse {

    private String notifyId;
    private String method;
    /**
     * Typed as Object so it can hold the String from setPayload or another stored form. No getter
     * returns it raw, since both getPayload overloads convert it.
     */
    private Object payload;
    private ExpandsDTO expands;

    private boolean result;

    private int code;

    private String msg;

    /**
     * Kept as a String here, while XmExpands holds seq as an int.
     */
    private String seq;

    public int getCode() {
        return code;
    }

    public ExpandsDTO getExpands() {
        return expands;
    }

    public String getMethod() {
        return method;
    }

    public String getMsg() {
        return msg;
    }

    public String getNotifyId() {
        return notifyId;
    }


    /**
     * Shorthand for getPayload(PayloadDTO.class), returning null when the payload is null or fails
     * to convert.
     */
    public PayloadDTO getPayload() {
        return getPayload(PayloadDTO.class);
    }

    public String getSeq() {
        return seq;
    }

    /**
     * Matches on notifyId, whereas isDeviceNotify, isEventNotify and isLogcatNotify match on
     * method instead. Each check calls equals on the constant, so a null field gives false rather
     * than an exception.
     */
    public boolean isAlarmMessage() {
        return "AlarmMessage".equals(getNotifyId());
    }

    public boolean isDeviceNotify() {
        return "DeviceNotify".equals(getMethod());
    }

    public boolean isDeviceProperty() {
        return "DeviceProperty".equals(getNotifyId());
    }

    public boolean isDoorbellNotify() {
        return "Doorbell".equals(getNotifyId());
    }

    public boolean isEventNotify() {
        return "EventNotify".equals(getMethod());
    }

    public boolean isLogcatNotify() {
        return "LogcatNotify".equals(getMethod());
    }

    public boolean isOnlineStatus() {
        return "OnlineStatus".equals(getNotifyId());
    }

    public boolean isP2PStatus() {
        return "P2PStatus".equals(getNotifyId());
    }

    public boolean isResult() {
        return result;
    }

    public boolean isUpdateComplete() {
        return "UpdateComplete".equals(getNotifyId());
    }

    public boolean isUpgradeStatus() {
        return "UpgradeStatus".equals(getNotifyId());
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExpands(ExpandsDTO expands) {
        this.expands = expands;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    /**
     * Stores the given JSON text as the payload, which getPayload later parses unless String
     * itself is requested.
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Example: with the payload text {"code":1} and PayloadDTO as clazz, the text is parsed
     * directly and code is 1. With String.class, the stored text is serialised first into a JSON
     * string literal, which then parses back to the same text.
     */
    public <T> T getPayload(Class<T> clazz) {
        if (null == clazz || null == payload) return null;
        try {
            // Serialising and parsing again turns whatever Gson stored for payload, such as a map,
            // into the requested type.
            // JSON text stored through setPayload is parsed as it is.
            String payload_json = payload instanceof String && clazz != String.class
                    ? (String) payload : GsonProvider.getGson().toJson(payload);
            return GsonProvider.getGson().fromJson(payload_json, clazz);
        } catch (Exception e) {
            // Any conversion failure is printed and swallowed, so callers get null both for absent
            // and for malformed payloads and cannot tell the two apart from the return value.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Plain holder for the expands block, where numeric fields read 0 when unset, which is
     * indistinguishable from an explicit 0.
     */
    public static class ExpandsDTO {

        private long timestamp;
        private String from;
        private String sn;
        private int cmd;

        public int getCmd() {
            return cmd;
        }

        public String getFrom() {
            return from;
        }

        public String getSn() {
            return sn;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Target type of the no-argument getPayload. One class carries fields for several kinds of
     * notification, so for a given message most fields stay 0 or null, and the int fields cannot
     * show whether a value was present.
     */
    public static class PayloadDTO {

        private int code;
        private String msg;
        private String url;
        private String p2p_product;
        private String xp2p_info;
        private String p2p_name;
        private String master_product;
        private String master_name;
        private int cur_position;
        private String cur_ota_type;
        private int update_total;
        private int update_state;
        private int online_status;
        private int status;

        public String getXp2p_info() {
            return xp2p_info;
        }

        public void setXp2p_info(String xp2p_info) {
            this.xp2p_info = xp2p_info;
        }

        public int getCode() {
            return code;
        }

        public String getCur_ota_type() {
            return cur_ota_type;
        }

        public int getCur_position() {
            return cur_position;
        }

        public String getMaster_name() {
            return master_name;
        }

        public String getMaster_product() {
            return master_product;
        }

        public String getMsg() {
            return msg;
        }

        public int getOnline_status() {
            return online_status;
        }

        public String getP2p_name() {
            return p2p_name;
        }

        public String getP2p_product() {
            return p2p_product;
        }

        public int getStatus() {
            return status;
        }

        public int getUpdate_state() {
            return update_state;
        }

        public int getUpdate_total() {
            return update_total;
        }

        public String getUrl() {
            return url;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setCur_ota_type(String cur_ota_type) {
            this.cur_ota_type = cur_ota_type;
        }

        public void setCur_position(int cur_position) {
            this.cur_position = cur_position;
        }

        public void setMaster_name(String master_name) {
            this.master_name = master_name;
        }

        public void setMaster_product(String master_product) {
            this.master_product = master_product;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setOnline_status(int online_status) {
            this.online_status = online_status;
        }

        public void setP2p_name(String p2p_name) {
            this.p2p_name = p2p_name;
        }

        public void setP2p_product(String p2p_product) {
            this.p2p_product = p2p_product;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUpdate_state(int update_state) {
            this.update_state = update_state;
        }

        public void setUpdate_total(int update_total) {
            this.update_total = update_total;
        }
    }


}
