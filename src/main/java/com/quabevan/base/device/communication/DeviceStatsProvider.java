package com.quabevan.base.device.communication;

/** A connection that keeps {@link DeviceStats} of its command traffic. */
public interface DeviceStatsProvider {
    DeviceStats getDeviceStats();
}
