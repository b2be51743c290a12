package com.dalmefen.retrogames

/** Minimal key/value string storage. */
interface Storage {
  /**
   * A null result means no value is available for key.
   */
  fun read(key: String): String?
  fun write(key: String, value: String)
}
