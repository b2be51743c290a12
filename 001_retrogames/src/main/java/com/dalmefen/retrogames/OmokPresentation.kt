/*
 * Holds the asset names and drawing helpers for the Omok screen: texture and sound lists for
 * loading, and functions that draw pieces, a panel and buttons through a Painter. pieceFrame picks
 * an animation frame from elapsed time. piece turns that frame into an image name and a box
 * centred on frame 0's size.
 */
package com.dalmefen.retrogames

object OmokPresentation {
    /**
     * Each button name expands to four state textures, so the six buttons add 24 names, such as
     * omok-btReady-normal, to the 15 plain ones.
     */
    val textureNames = listOf(
        "omok-backgrnd", "omok-backgrnd2", "omok-mark", "omok-win", "omok-lose", "omok-draw",
        "omok-readyOn", "omok-readyOff", "omok-turn", "omok-black", "omok-white",
        "omok-black-1", "omok-black-2", "omok-white-1", "omok-white-2") +
        listOf("btReady", "btStart", "btAbsten", "btDraw", "btRefund", "btExit")
            .flatMap { button -> listOf("normal", "pressed", "disabled", "mouseOver").map { "omok-$button-$it" } }

    val soundAssets: Map<Int, String> = mapOf(
        101 to "omok-Enter.wav", 102 to "omok-Ready.wav", 103 to "omok-Mushroom.wav", 104 to "omok-Slime.wav",
        105 to "omok-Win.wav", 106 to "omok-Loose.wav", 107 to "omok-Draw.wav")
    const val musicAsset = "omok-FloralLife.flac"

    data class Frame(val width: Int, val height: Int, val originX: Int, val originY: Int)
    val mushroomFrames = listOf(Frame(23, 21, 0, 0), Frame(23, 22, 0, 1), Frame(23, 21, 0, 1))
    val slimeFrames = listOf(Frame(23, 22, 0, 0), Frame(23, 22, 0, 0), Frame(21, 22, -1, 0))
    const val pieceFrameSeconds = 0.18

    /**
     * Only the piece just placed animates while there is no winner; once there is a winner, every
     * one of the winner's pieces animates. All other pieces stay on frame 0. Negative time counts
     * as 0. For example, 0.40 s gives 0.40 / 0.18 = 2.22, floored to 2, mod 3 = frame 2.
     */
    fun pieceFrame(seconds: Double, index: Int, last: Int, player: Int, winner: Int): Int =
        if (player in 1..2 && if (winner == 0) index == last else winner == player) ((seconds.coerceAtLeast(0.0) / pieceFrameSeconds).toLong() % 3).toInt()
        else 0

    /**
     * Frame 0 uses the plain omok-black or omok-white image, and frames 1 and 2 add a suffix. Any
     * player other than 1 draws as white with the slime metrics.
     */
    fun piece(p: Painter, player: Int, x: Float, y: Float, scale: Float, frame: Int = 0) {
        require(frame in 0..2)
        val meta = (if (player == 1) mushroomFrames else slimeFrames)[frame]
        // Centring on frame 0's size keeps the piece from drifting between frames, and each
        // frame's origin adds a small shift. For example, slime frame 2 at scale 1 lands at x -
        // 10.5 instead of x - 11.5.
        val baseline = (if (player == 1) mushroomFrames else slimeFrames)[0]
        val name = "omok-${if (player == 1) "black" else "white"}${if (frame == 0) "" else "-$frame"}"
        p.image(name, x - (baseline.width / 2f + meta.originX) * scale,
            y - (baseline.height / 2f + meta.originY) * scale, meta.width * scale, meta.height * scale)
    }

    fun panel(p: Painter, title: String, detail: String) {
        p.rect(0f, 0f, 360f, 360f, 0xffffffff.toInt())
        p.imageRegion("omok-backgrnd", 10f, 34f, 340f, 278f, 394f, 0f, 340f, 278f)
        p.rect(26f, 51f, 308f, 25f, 0xffe9f5fa.toInt())
        p.text(title, 180f, 68f, 15f, 0xff294e63.toInt(), true)
        p.rect(18f, 87f, 324f, 135f, 0xffffffff.toInt())
        p.text(detail, 180f, 242f, 12f, 0xff365c70.toInt(), true)
    }

    fun button(
        p: Painter, label: String, x: Float, y: Float, width: Float, selected: Boolean, enabled: Boolean = true
    ) {
        val large = label == "btReady" || label == "btStart"
        // Ready and Start keep a 96:29 aspect and the other buttons 43:18, so a width of 86 gives
        // a height of 36.
        val height = if (large) width * 29f / 96f else width * 18f / 43f
        // Disabled takes priority over selected for the image, although a selected disabled button
        // still gets the outline lines.
        p.image("omok-$label-${if (!enabled) "disabled" else if (selected) "mouseOver" else "normal"}", x, y, width, height)
        if (selected) {
            p.line(x - 3f, y - 3f, x + width + 3f, y - 3f, 0xffe3a52a.toInt(), 2f)
            p.line(x - 3f, y + height + 3f, x + width + 3f, y + height + 3f, 0xffe3a52a.toInt(), 2f)
        }
    }
}
