package com.brabefen.luna.wifi.setup.push.intf

/** What a [DeviceDiscoveryAgent] found out about a device: all that is needed to reach it. */
interface DiscoveryInfo
