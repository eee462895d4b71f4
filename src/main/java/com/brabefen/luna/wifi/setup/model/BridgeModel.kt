package com.brabefen.luna.wifi.setup.model

import com.brabefen.luna.model.Bridge

/** The hardware model of a bridge being set up: the bridge's own model list. */
typealias BridgeModel = Bridge.Model
