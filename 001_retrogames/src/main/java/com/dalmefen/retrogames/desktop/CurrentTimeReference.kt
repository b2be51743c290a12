/*
 * Supplies wall-clock time in epoch milliseconds as a plain function value.
 */
package com.dalmefen.retrogames.desktop

internal object CurrentTimeReference : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
