package com.dalmefen.retrogames

/** The logical top-level screens. */
enum class Screen {
  /**
   * Reordering these constants changes each one's ordinal value.
   */
  HOME,
  PLAY,
  PAUSE,
  SETTINGS,
  SCORES,
  HELP,
  RESULT,
  ONLINE,
}
