package com.brabefen.luna.network.dataStream

/** The steps of [RxMqtt2]'s setup, run in order on its handler thread. */
internal const val MSG_GET_CREDENTIALS = 1
internal const val MSG_GET_CHANNELS = 2
internal const val MSG_CREATE_MQTT_DRIVER = 3
internal const val MSG_READY_FOR_BUSINESS = 4
