// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// a plain Wi-Fi setup (SSID and password) for the module.
package com.xm.ble.bean;

import java.util.Map;

public class ConfigWifiBean {
    private String ssid;
    private String pwd;
    private String ip;
    private String token;
    private int code;
    private String address;
    private String host;
    private Map<String, Object> attached;

    public String getSsid() { return ssid; }
    public String getPwd() { return pwd; }
    public String getIp() { return ip; }
    public String getToken() { return token; }
    public int getCode() { return code; }
    public String getAddress() { return address; }
    public String getHost() { return host; }
    public Map<String, Object> getAttached() { return attached; }
}
