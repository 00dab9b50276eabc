/*
 * Names four mesh states: idle, advertising, discovering and connected.
 */
package com.jalvodor.messenger.network.mesh

enum class MeshState {
    IDLE, ADVERTISING, DISCOVERING, CONNECTED
}
