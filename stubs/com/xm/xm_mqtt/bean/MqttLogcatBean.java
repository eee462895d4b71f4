/*
 * Stand-in for the XM MQTT SDK's log-report bean (absent from the tree): the fields of one log
 * report the app sends to the MQTT log topic.
 */
package com.xm.xm_mqtt.bean;

public class MqttLogcatBean {
    private String message = "";
    private int code;
    private int step;
    private String desc = "";
    private String type = "";
    private String action;
    private String os = "android";

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getOs() { return os; }
}
