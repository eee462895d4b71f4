/*
 * Plain data holder with a status code, message, timestamp, result flag and a nested PayloadDTO of
 * host, tenant and address strings. It has no logic: setters store values unchanged, and fields
 * start at Java defaults (0, false, null), so payload is null until set.
 */
package com.xm.xm_mqtt.bean;

public class HostBean {

    private int code;
    private String msg;
    private PayloadDTO payload;
    private long timestamp;
    private boolean result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public PayloadDTO getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPayload(PayloadDTO payload) {
        this.payload = payload;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Static nested, so it can be created without a HostBean; getPayload hands back this same
     * object, so changes made through it show in the owner.
     */
    public static class PayloadDTO {

        private String host;
        private String tenant;
        private String address;

        public String getAddress() {
            return address;
        }

        public String getHost() {
            return host;
        }

        public String getTenant() {
            return tenant;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setTenant(String tenant) {
            this.tenant = tenant;
        }
    }
}
