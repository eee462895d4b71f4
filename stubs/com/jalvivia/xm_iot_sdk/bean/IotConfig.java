package com.jalvivia.xm_iot_sdk.bean;

/** Stand-in for the vendor IoT video SDK's connection settings (see IotManager): the lock camera's P2P details. */
public class IotConfig {
    public String xp2p_info;
    public String device_name;
    public String product_id;
    public String username;
    public String password;
}
