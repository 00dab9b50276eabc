/*
 * Names the four states a connection can be in, including an error state.
 */
package com.jalvodor.messenger.network.vps

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
