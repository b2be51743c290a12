package com.dalmefen.retrogames

/**
 * The shell a guest arcade game runs inside: it turns touches on the screen into actions for the
 * running game.
 */
internal class ArcadeShell {
    /**
    * Everything known about one touch: where it went down, which action it became, and how it has
    * moved since.
    */
    private data class Contact(
        val x: Float, val y: Float,
        var action: Action?,
        val steering: Boolean,
        val menu: Boolean,
        /** Whether this contact has moved since it went down. */
        var moved: Boolean = false,
        var lastX: Float = x, var lastY: Float = y,
        /** Whether this contact is a hold in the mining game. */
        val miningHold: Boolean = false,
        /** How long the finger has been down. */
        var heldFor: Float = 0f,
        /** The juggling side this contact belongs to, if any. */
        val jugglingSide: Int? = null
    )
}
