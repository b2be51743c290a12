/*
 * Lets a game's round and compact presentation be switched at runtime.
 */
package com.dalmefen.retrogames

internal interface RaidersResponsiveGame {
    var roundPresentation: Boolean
    var compactPresentation: Boolean
}
