/*
 * Routes Flutter channel calls to three injected functions: the installer source, the review flow
 * with its completion callback, and the store opener.
 */
package com.welvilia.torrezo.review

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Канал отзыва: просить Play, открыть магазин,
// сказать, откуда приложение поставлено.
class ReviewChannel(
    private val installer: () -> String,
    private val requestFlow: ((Boolean) -> Unit) -> Unit,
    private val openStore: () -> Boolean,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "request" -> if (installer() == "play") {
                // The reply comes later from the callback, once the flow ends; for example, true
                // becomes {result: finished}.
                requestFlow { result.success(answer(it)) }
            } else {
                // Any installer other than "play" skips the flow and reports failed.
                result.success(answer(false))
            }

            "openStore" -> result.success(openStore())
            "installer" -> result.success(installer())
            else -> result.notImplemented()
        }
    }

    // Только «завершено / не вышло», без «показали/нет».
    private fun answer(ran: Boolean): Map<String, String> =
        mapOf("result" to (if (ran) "finished" else "failed"))
}
