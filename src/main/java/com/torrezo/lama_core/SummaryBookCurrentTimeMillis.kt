/*
 * Supplies the wall-clock time in milliseconds as a Long function.
 */
package com.torrezo.lama_core

private object SummaryBookCurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
