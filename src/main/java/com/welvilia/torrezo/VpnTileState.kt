package com.welvilia.torrezo

/** The VPN state the Dart side last reported (quick_tile syncState), which the tile shows. */
object VpnTileState {
    @Volatile
    var active: Boolean = false
}
