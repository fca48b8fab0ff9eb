package com.welvilia.torrezo.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * `EventChannel` в Dart: новый токен, входящие сообщения, а также refresh-флаг и сообщения,
 * накопленные, пока подписчика не было (см. [flushRefresh]).
 */
class PushEvents(private val context: Context) : EventChannel.StreamHandler {
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        // Pending items are flushed only after sink is set, because flushRefresh does nothing
        // while sink is null.
        active = this
        flushRefresh()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
        // The identity check means a cancel from an already replaced stream leaves the newer one
        // active.
        if (active === this) active = null
    }

    /**
     * Шлёт событие в Dart на main-потоке. `true`, если подписчик есть, `false` — если его нет
     * и событие не отправлено.
     */
    fun deliver(event: Map<String, Any?>): Boolean {
        if (sink == null) return false
        // sink is read again inside post, so an event queued before onCancel is dropped. The true
        // returned here reflects only the sink at call time.
        main.post { sink?.success(event) }
        return true
    }

    /**
     * Досылает накопленное за время отсутствия подписчика: refresh-флаг из [PushRefresh]
     * и сообщения из [PushReceived].
     */
    fun flushRefresh() {
        if (sink == null) return
        if (PushRefresh.take(context)) deliver(PushPayload.refresh())
        PushReceived.take(context).forEach { deliver(PushPayload.received(it)) }
    }

    companion object {
        /** Активный stream Dart'а — null, пока на нём никто не слушает. */
        @Volatile var active: PushEvents? = null
            private set
    }
}
