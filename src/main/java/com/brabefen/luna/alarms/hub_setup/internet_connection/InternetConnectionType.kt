package com.brabefen.luna.alarms.hub_setup.internet_connection

/** How a new alarm hub reaches the internet, as its setup offers it. */
enum class InternetConnectionType { Ethernet, Wifi }
