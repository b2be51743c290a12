/*
 * Abstracts sending requests and collecting queued responses; closing is optional.
 */
package com.dalmefen.retrogames

interface OnlineTransport {
    fun send(request: OnlineRequest)
    fun drain(): List<OnlineResponse>
    fun close() {}
}
