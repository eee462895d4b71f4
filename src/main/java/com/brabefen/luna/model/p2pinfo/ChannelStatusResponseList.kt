package com.brabefen.luna.model.p2pinfo

import kotlinx.serialization.Serializable

// ChannelStatusResponse 列表，继承 ArrayList<T>
@Serializable
class ChannelStatusResponseList : ArrayList<ChannelStatusResponse>()
