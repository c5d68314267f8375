/*
 * Two-value network status: idle or loading.
 */
package com.dalmetro.boxstormmobile.api

enum class BxNetworkState {
    IDLE,

    LOADING
}
