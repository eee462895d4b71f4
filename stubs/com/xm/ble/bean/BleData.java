// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// one message from the module, as JSON: {"cmd": .., "code": .., "payload": {"sn", "random", "ssid"}}.
package com.xm.ble.bean;

public class BleData {
    private int cmd;
    private int code;
    private String msg;
    private Payload payload;

    public int getCmd() { return cmd; }
    public void setCmd(int cmd) { this.cmd = cmd; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public Payload getPayload() { return payload; }

    public static class Payload {
        private String sn;
        private String random;
        private String ssid;

        public String getSn() { return sn; }
        public String getRandom() { return random; }
        public String getSsid() { return ssid; }
    }
}
