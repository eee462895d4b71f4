package com.brabefen.luna.ui.setup.issNewDeviceSetup

/** Raised by the legacy bridge setup chain to have it run again from the Wi-Fi provisioning step. */
class RetryBridgeSetupException(message: String) : Exception(message)
