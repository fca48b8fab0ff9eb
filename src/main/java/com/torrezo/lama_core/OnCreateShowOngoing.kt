/*
 * Function object that shows the ongoing notification for the given entry.
 */
package com.torrezo.lama_core

private class OnCreateShowOngoing(
    private val notifier: SessionNotifier,
) : (String) -> Unit {
    override fun invoke(entry: String) = notifier.showOngoing(entry)
}
