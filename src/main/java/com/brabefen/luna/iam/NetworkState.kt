/*
 * Closed set of singleton network-request states, covering in progress, ready, error and two kinds
 * of empty result.
 */
package com.brabefen.luna.iam

sealed class NetworkState {
    object Processing : NetworkState()
    object Ready: NetworkState()
    object NetworkError: NetworkState()
    object EmptyResponse: NetworkState()
    object EmptyList: NetworkState()
}
