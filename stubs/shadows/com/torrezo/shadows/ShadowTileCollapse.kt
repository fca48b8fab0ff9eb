// Stand-in for the part of the system behind TileService.startActivityAndCollapse(PendingIntent)
// (API 34+), which Robolectric lacks: the system sends the pending intent.
package com.torrezo.shadows

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileCollapse : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}
