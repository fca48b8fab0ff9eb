/*
 * Three outcomes a leftover notification check can give when a line opens.
 */
package com.torrezo.lama_core

internal enum class LeftoverCheck { NOTHING, RECHECK_LATER, DISMISS_NOW }
