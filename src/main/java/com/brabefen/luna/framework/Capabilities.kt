package com.brabefen.luna.framework

/** What a device (lock, bridge...) can do, as its capabilities repository reads it. */
interface Capabilities
