package com.welvilia.torrezo.push

/**
 * Firebase options delivered for this client, resolved by package.
 */
data class PushOptions(
    val apiKey: String,
    val appId: String,
    val senderId: String,
    val projectId: String,
) {
    /** The map form, also what gets saved. */
    fun toMap(): Map<String, String> = mapOf(
        KEY_API to apiKey,
        KEY_APP to appId,
        KEY_SENDER to senderId,
        KEY_PROJECT to projectId,
    )

    companion object {
        private const val KEY_API = "apiKey"
        private const val KEY_APP = "appId"
        private const val KEY_SENDER = "senderId"
        private const val KEY_PROJECT = "projectId"

        /**
         * The options for this package: the app id the "apps" mapping names for it,
         * beside the shared fields. Null when there is no mapping or a field is missing.
         */
        fun select(arguments: Map<*, *>?, packageName: String): PushOptions? {
            val apps = arguments?.get("apps") as? Map<*, *> ?: return null
            val forPackage = apps[packageName]
            return of(
                apiKey = arguments?.get(KEY_API),
                appId = forPackage,
                senderId = arguments?.get(KEY_SENDER),
                projectId = arguments?.get(KEY_PROJECT),
            )
        }

        /** The saved options, or null unless all four fields are held. */
        fun fromMap(map: Map<String, *>): PushOptions? =
            of(map[KEY_API], map[KEY_APP], map[KEY_SENDER], map[KEY_PROJECT])

        private fun of(apiKey: Any?, appId: Any?, senderId: Any?, projectId: Any?): PushOptions? {
            val fields = listOf(apiKey, appId, senderId, projectId)
                .map { (it as? String)?.trim().orEmpty() }
            if (fields.any { it.isEmpty() }) return null
            return PushOptions(fields[0], fields[1], fields[2], fields[3])
        }
    }
}
