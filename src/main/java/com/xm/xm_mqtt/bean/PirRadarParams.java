/*
 * Holds PIR and radar state and sensitivity as Integer fields whose names equal the DeviceKeys
 * strings pir_state, pir_sen, radar_state and radar_sen. Being boxed, each field is null until
 * set, so unboxing an unset getter result throws NullPointerException.
 */
package com.xm.xm_mqtt.bean;

public class PirRadarParams {
    private Integer pir_sen;

    private Integer pir_state;

    private Integer radar_sen;

    private Integer radar_state;

    public Integer getPir_sen() {
        return pir_sen;
    }

    public Integer getPir_state() {
        return pir_state;
    }

    public Integer getRadar_sen() {
        return radar_sen;
    }

    public Integer getRadar_state() {
        return radar_state;
    }

    public void setPir_sen(Integer pir_sen) {
        this.pir_sen = pir_sen;
    }

    public void setPir_state(Integer pir_state) {
        this.pir_state = pir_state;
    }

    public void setRadar_sen(Integer radar_sen) {
        this.radar_sen = radar_sen;
    }

    public void setRadar_state(Integer radar_state) {
        this.radar_state = radar_state;
    }
}
