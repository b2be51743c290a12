/*
 * Lists the states a racer body moves through during a race.
 */
package com.dalmefen.retrogames

enum class RacerBodyState { WAIT, RACING, EATEN, MISSED, FINISHED }
