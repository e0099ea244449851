// Stand-in for the Clash core's tunnel state (outside code that cannot be had here): its modes.
package com.cncat.vpn.core.model

class TunnelState {
    enum class Mode { Rule, Global }
}
