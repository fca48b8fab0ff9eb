// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the project parameters an app is
// initialized with; only the application id is kept, as only it is read.
package com.google.firebase

/** A Firebase project's parameters. */
class FirebaseOptions private constructor(val applicationId: String) {
    class Builder {
        private var applicationId = ""

        fun setApiKey(apiKey: String) = this

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setGcmSenderId(gcmSenderId: String?) = this

        fun setProjectId(projectId: String?) = this

        fun build() = FirebaseOptions(applicationId)
    }
}
