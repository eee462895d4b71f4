// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the Wi-Fi setup the app sends the module with its credentials encrypted (wifiCreds, ratchet).
package com.xm.ble.bean;

import java.util.Map;

public class AssaConfigWifiBean {
    private String ratchet;
    private String wifiCreds;
    private String ip;
    private String token;
    private int code;
    private String address;
    private String host;
    private Map<String, Object> attached;

    public String getRatchet() { return ratchet; }
    public void setRatchet(String ratchet) { this.ratchet = ratchet; }
    public String getWifiCreds() { return wifiCreds; }
    public void setWifiCreds(String wifiCreds) { this.wifiCreds = wifiCreds; }
    public String getIp() { return ip; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Map<String, Object> getAttached() { return attached; }
    public void setAttached(Map<String, Object> attached) { this.attached = attached; }
}
