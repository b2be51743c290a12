/*
 * An exception carrying the HTTP status and message that are sent back in error responses.
 */
package com.dalmefen.retrogames.server

class ApiError(val status: Int, override val message: String) : RuntimeException(message)
