package com.brabefen.luna.network.dataStream

import javax.inject.Qualifier

/** Qualifies the [RxDataStream] client of one protocol. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class DataStreamProtocol(val value: DataStreamChannel.Protocol)
