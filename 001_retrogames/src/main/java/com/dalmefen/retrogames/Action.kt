/*
 * Names the buttons and directions games read as presses or held input.
 */
package com.dalmefen.retrogames

enum class Action { LEFT, RIGHT, UP, DOWN, A, B, X, Y, L, R, START, BACK, ZL, ZR, MODE }
