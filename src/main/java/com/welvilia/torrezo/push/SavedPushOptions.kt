package com.welvilia.torrezo.push

/** Saves and restores [PushOptions] through a [Prefs] store. */
class SavedPushOptions(private val prefs: Prefs) {

    /** Replaces whatever was saved with these options. */
    fun save(options: PushOptions) = prefs.replace(options.toMap())

    /** Null unless all four fields are saved. */
    fun load(): PushOptions? = PushOptions.fromMap(prefs.all())

    /** Clears the saved options. */
    fun forget() = prefs.clear()

    /** Starts with the saved options, if any. */
    fun restore(start: (PushOptions) -> Unit) {
        load()?.let(start)
    }

    interface Prefs {
        /** Everything currently stored. */
        fun all(): Map<String, *>
        fun replace(values: Map<String, String>)
        fun clear()
    }
}
