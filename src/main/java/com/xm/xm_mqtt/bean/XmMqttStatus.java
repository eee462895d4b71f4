/*
 * Status codes as interface constants, with 1000s for connection state, 1100s for configuration
 * and 1200 for an illegal error.
 */
package com.xm.xm_mqtt.bean;

public interface XmMqttStatus {

    int Status_Connected = 1000;
    int Status_Disconnect = 1001;
    int Status_Stop_MQTT = 1002;

    int Status_Config_Fail = 1100;
    int Status_Config_Succeed = 1101;
    int Status_Config_Fail_Host = 1102;



    int Status_Illegal_Error = 1200;


}
