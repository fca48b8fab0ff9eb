/*
 * Function object that returns the notifier's shown state, or null.
 */
package com.torrezo.lama_core

private class OnCreateShownState(
    private val notifier: SessionNotifier,
) : () -> String? {
    override fun invoke() = notifier.shownState()
}
