package com.brabefen.luna.model.p2pinfo

import kotlinx.serialization.Serializable

/**
 * 设备P2P通道状态响应
 *
 * 响应示例:
 * ```json
 * {
 *   "status": "...",
 *   "appConnectNum": "...",
 *   "maxConnectNum": "..."
 * }
 * ```
 */
@Serializable
data class ChannelStatusResponse(
    val status: String,
    val appConnectNum: String,             // 当前连接数
    val maxConnectNum: String              // 最大连接数
)
