package com.welvilia.torrezo.push

/**
 * Wire format for a push handed to the Dart side over the method channel.
 */
object PushPayload {
    const val TYPE_TOKEN = "token"
    const val TYPE_MESSAGE = "message"
    const val TYPE_OPENED = "opened"
    const val TYPE_RECEIVED = "received"

    /** The data keys forwarded; anything else in the push stays out. */
    val DATA_KEYS = listOf("", "category", "action")

    private val refreshAction = Regex("\"type\"\\s*:\\s*\"refresh_subscription\"")

    fun token(token: String): Map<String, Any?> = mapOf("type" to TYPE_TOKEN, "token" to token)

    /** A push message with its data and the title/body shown for it. */
    fun message(data: Map<String, String>, title: String?, body: String?): Map<String, Any?> =
        event(TYPE_MESSAGE, data, title, body)

    fun opened(data: Map<String, String?>): Map<String, Any?> = event(TYPE_OPENED, data, null, null)

    /** A message carrying only the refresh-subscription action. */
    fun refresh(): Map<String, Any?> =
        message(mapOf(DATA_KEYS.last() to "{\"type\":\"refresh_subscription\"}"), title = null, body = null)

    /** Whether the action in the data asks for a subscription refresh. */
    fun isRefresh(data: Map<String, String>): Boolean =
        data[DATA_KEYS.last()]?.let { refreshAction.containsMatchIn(it) } == true

    fun received(data: Map<String, String?>): Map<String, Any?> = event(TYPE_RECEIVED, data, null, null)

    /** The type, the forwarded data keys present in the push, and the title/body. */
    private fun event(type: String, data: Map<String, String?>, title: String?, body: String?): Map<String, Any?> = mapOf(
        "type" to type,
        "data" to DATA_KEYS.mapNotNull { key -> data[key]?.let { key to it } }.toMap(),
        "title" to title,
        "body" to body,
    )
}
