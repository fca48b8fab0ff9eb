package com.welvilia.torrezo

import android.app.Application
import com.welvilia.torrezo.push.PushFirebase

/** The application: brings Firebase up from the options a previous launch saved. */
class TorreZoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Before any component runs, so a push delivered to a cold process finds Firebase ready.
        PushFirebase.restore(this)
    }
}
