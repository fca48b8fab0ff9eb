// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the project parameters an app is
// initialized with, checked the way Firebase checks them.
package com.google.firebase

/** A Firebase project's parameters. */
class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val gcmSenderId: String?,
    val projectId: String?,
) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var gcmSenderId: String? = null
        private var projectId: String? = null

        fun setApiKey(apiKey: String) = apply { this.apiKey = notEmpty(apiKey, "ApiKey must be set.") }

        fun setApplicationId(applicationId: String) =
            apply { this.applicationId = notEmpty(applicationId, "ApplicationId must be set.") }

        fun setGcmSenderId(gcmSenderId: String?) = apply { this.gcmSenderId = gcmSenderId }

        fun setProjectId(projectId: String?) = apply { this.projectId = projectId }

        /** Both the api key and the application id are required. */
        fun build(): FirebaseOptions {
            val id = applicationId
            check(!id.isNullOrBlank()) { "ApplicationId must be set." }
            return FirebaseOptions(checkNotNull(apiKey) { "ApiKey must be set." }, id, gcmSenderId, projectId)
        }

        private fun notEmpty(value: String, message: String): String {
            require(value.isNotEmpty()) { message }
            return value
        }
    }
}
