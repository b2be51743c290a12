/*
 * Immutable record pairing an id and integer status with a text body.
 */
package com.dalmefen.retrogames

data class OnlineResponse(val id: Int, val status: Int, val body: String)
