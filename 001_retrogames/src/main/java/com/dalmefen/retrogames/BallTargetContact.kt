/*
 * Bundles points, a sound value and a stuck flag, each defaulted.
 */
package com.dalmefen.retrogames

data class BallTargetContact(val points: Int = 0, val sound: Int = 206, val stuck: Boolean = false)
