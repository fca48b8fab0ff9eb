// Stand-in for the system's record of a process's state summary
// (ActivityManager.setProcessStateSummary), which Robolectric drops: it keeps the last one, as the
// system does for the process's next exit record.
package com.torrezo.shadows

import android.app.ActivityManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@Implements(ActivityManager::class)
class ShadowProcessStateSummary : ShadowActivityManager() {
    @Implementation
    protected fun setProcessStateSummary(summary: ByteArray?) {
        kept = summary
    }

    companion object {
        /** The summary the process set last. */
        @JvmStatic var kept: ByteArray? = null
    }
}
