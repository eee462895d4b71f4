package com.brabefen.luna.model.capability

import com.brabefen.luna.framework.Capabilities

/** Capabilities of a device that comes with another one (a lock's keypad, its bridge...). */
interface IntermediaryCapabilities : Capabilities
