/*
 * Function object that returns peak RSS in kilobytes from process memory, or null.
 */
package com.torrezo.lama_core

private class SummaryBookPeakRss(
    private val memory: ProcessMemory,
) : () -> Long? {
    override fun invoke() = memory.peakRssKb()
}
