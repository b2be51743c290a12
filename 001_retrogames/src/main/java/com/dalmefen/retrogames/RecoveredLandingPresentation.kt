/*
 * Draws the landing stage's sprites through a Painter, mapping native coordinates (x centred on 0,
 * y rising upward) to drawing space by shifting x by 640, flipping y against 480 and dividing both
 * by 4. A JSON table of clips, each a length and a list of start-frame/texture pairs, feeds
 * texture, which picks the current key for a frame. draw maps a map part's kind and style to a
 * clip and a rotation, while pads, goal and bot draw fixed scene pieces. Every drawing call passes
 * a corner point plus two edge vectors to imageAffine, so sprites can rotate or mirror, and
 * textureNames plus sceneTextureNames list every texture these calls can request.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RecoveredLandingPresentation {
    /**
     * Each entry maps a clip name to [length in frames, [[start frame, texture], ...]] with keys
     * in rising start order, which texture relies on; the Type clip uses its integer starts as an
     * index rather than as time.
     */
    private val animations = Json.parseToJsonElement(
        """{"AnimationWingG":[23,[[0.0,"raiders-landing-stage-sakewings-s-g-00"],[8.0,"raiders-landing-stage-sakewings-s-g-01"],[16.0,"raiders-landing-stage-sakewings-s-g-02"]]],"AnimationWingR":[23,[[0.0,"raiders-landing-stage-sakewings-s-r-00"],[8.0,"raiders-landing-stage-sakewings-s-r-01"],[16.0,"raiders-landing-stage-sakewings-s-r-02"]]],"Rotate":[14,[[0.0,"raiders-landing-stage-jump-flower-00"]]],"Type":[37,[[0.0,"raiders-landing-stage-soltcoin-00"],[1.0,"raiders-landing-stage-jump-flower-00"],[2.0,"raiders-landing-stage-sakewings-s-r-00"],[3.0,"raiders-landing-stage-sakewings-s-r-01"],[4.0,"raiders-landing-stage-sakewings-s-r-02"],[5.0,"raiders-landing-stage-sakewings-s-g-00"],[6.0,"raiders-landing-stage-sakewings-s-g-01"],[7.0,"raiders-landing-stage-sakewings-s-g-02"],[8.0,"raiders-landing-stage-bg-landing-parts01"],[9.0,"raiders-landing-stage-bg-landing-parts02"],[10.0,"raiders-landing-stage-bg-landing-parts03"],[11.0,"raiders-landing-stage-bg-landing-parts04"],[12.0,"raiders-landing-stage-bg-landing-parts05"],[13.0,"raiders-landing-stage-bg-landing-parts06"],[14.0,"raiders-landing-stage-bg-landing-parts07"],[15.0,"raiders-landing-stage-bg-landing-parts08"],[16.0,"raiders-landing-stage-bg-landing-parts09"],[17.0,"raiders-landing-stage-bg-landing-parts10"],[18.0,"raiders-landing-stage-bg-landing-parts11"],[19.0,"raiders-landing-stage-bg-landing-parts12"],[20.0,"raiders-landing-stage-bg-landing-parts13"],[21.0,"raiders-landing-stage-bg-landing-parts14"],[22.0,"raiders-landing-stage-bg-landing-parts15"],[23.0,"raiders-landing-stage-bg-landing-parts16"],[24.0,"raiders-landing-stage-bg-landing-parts17"],[25.0,"raiders-landing-stage-bg-landing-parts18"],[26.0,"raiders-landing-stage-bg-landing-parts19"],[27.0,"raiders-landing-stage-bg-landing-parts20"],[28.0,"raiders-landing-stage-bg-landing-parts21"],[29.0,"raiders-landing-stage-bg-landing-parts22"],[30.0,"raiders-landing-stage-bg-landing-parts23"],[31.0,"raiders-landing-stage-bg-landing-parts24"],[32.0,"raiders-landing-stage-bg-landing-parts25"],[33.0,"raiders-landing-stage-bg-landing-parts26"],[34.0,"raiders-landing-stage-bg-landing-parts27"],[35.0,"raiders-landing-stage-bg-landing-parts28"],[36.0,"raiders-landing-stage-bg-landing-parts29"],[37.0,"raiders-landing-stage-bg-landing-parts30"]]],"Wind01":[36,[[0.0,"raiders-landing-stage-bg-landing-wind01-00"],[9.0,"raiders-landing-stage-bg-landing-wind01-01"],[18.0,"raiders-landing-stage-bg-landing-wind01-02"],[27.0,"raiders-landing-stage-bg-landing-wind01-03"]]],"Wind02":[36,[[0.0,"raiders-landing-stage-bg-landing-wind02-00"],[9.0,"raiders-landing-stage-bg-landing-wind02-01"],[18.0,"raiders-landing-stage-bg-landing-wind02-02"],[27.0,"raiders-landing-stage-bg-landing-wind02-03"]]],"Wind03":[36,[[0.0,"raiders-landing-stage-bg-landing-wind03-00"],[9.0,"raiders-landing-stage-bg-landing-wind03-01"],[18.0,"raiders-landing-stage-bg-landing-wind03-02"],[27.0,"raiders-landing-stage-bg-landing-wind03-03"]]],"Wind04":[36,[[0.0,"raiders-landing-stage-bg-landing-wind04-00"],[9.0,"raiders-landing-stage-bg-landing-wind04-01"],[18.0,"raiders-landing-stage-bg-landing-wind04-02"],[27.0,"raiders-landing-stage-bg-landing-wind04-03"]]],"Wind05":[36,[[0.0,"raiders-landing-stage-bg-landing-wind05-00"],[9.0,"raiders-landing-stage-bg-landing-wind05-01"],[18.0,"raiders-landing-stage-bg-landing-wind05-02"],[27.0,"raiders-landing-stage-bg-landing-wind05-03"]]],"Wind06":[36,[[0.0,"raiders-landing-stage-bg-landing-wind06-00"],[9.0,"raiders-landing-stage-bg-landing-wind06-01"],[18.0,"raiders-landing-stage-bg-landing-wind06-02"],[27.0,"raiders-landing-stage-bg-landing-wind06-03"]]],"Wind07":[36,[[0.0,"raiders-landing-stage-bg-landing-wind07-00"],[9.0,"raiders-landing-stage-bg-landing-wind07-01"],[18.0,"raiders-landing-stage-bg-landing-wind07-02"],[27.0,"raiders-landing-stage-bg-landing-wind07-03"]]]}""",
    ).jsonObject

    /**
     * Gathers the texture of every key of every clip with duplicates dropped, such as the jump
     * flower listed under both Rotate and Type.
     */
    val textureNames = animations.values.flatMap { clip ->
        clip.jsonArray[1].jsonArray.map { key -> key.jsonArray[1].jsonPrimitive.content }
    }.distinct()

    /**
     * Textures drawn outside the clip table: the bot, both pad kinds, and three poses each of the
     * thruster flame and the goal marker, suffixed 0 to 2.
     */
    val sceneTextureNames = listOf(
        "raiders-landing-bot",
        "raiders-landing-pad-launch",
        "raiders-landing-pad-goal",
    ) + (0..2).flatMap { pose -> listOf("raiders-landing-fire-$pose", "raiders-landing-goal-$pose") }

    /**
     * The second pad gets the goal texture only when lastStage is set; otherwise both pads use the
     * launch texture.
     */
    fun pads(p: Painter, lastStage: Boolean = false, launchX: Float = -560f, goalX: Float = 560f) {
        pad(p, launchX)
        pad(p, goalX, lastStage)
    }

    /**
     * Pads sit at a fixed drawing y of 120, 40 wide and 10 high, centred on the native x: nativeX
     * 560 gives (560 + 640) / 4 - 20 = 280.
     */
    fun pad(p: Painter, nativeX: Float, special: Boolean = false) = p.imageAffine(
        if (special) "raiders-landing-pad-goal" else "raiders-landing-pad-launch",
        (nativeX + 640f) / 4f - 20f, 120f, 40f, 0f, 0f, 10f, 1f,
    )

    fun goal(p: Painter, frame: Float, nativeX: Float = 560f, nativeY: Float = 40f) {
        // Poses cycle every 64 frames: frame 70 gives local 6 and pose 0, frame 90 gives local 26
        // and pose 2, and pose 1 covers locals 8 up to 24.
        val local = frame % 64f
        val pose = when { local in 8f..<24f -> 1; local in 24f..<32f -> 2; else -> 0 }
        val size = 20f
        // The 20-unit square is centred on the converted point, so the defaults give x = 300 - 10
        // = 290 and y = 440 / 4 - 10 = 100.
        p.imageAffine(
            "raiders-landing-goal-$pose",
            (nativeX + 640f) / 4f - size / 2f, (480f - nativeY) / 4f - size / 2f, size, 0f, 0f, size, 1f,
        )
    }

    /**
     * Draws the bot body and, for each set flag, a flame offset 60 native units down the body's
     * axis; right places its flame at native x -30 and left at +30.
     */
    fun bot(p: Painter, body: RecoveredLandingPhysics.Body, left: Boolean, right: Boolean, frame: Float) {
        // Draws a square sprite offset from the body centre, rotated with the body.
        fun pane(name: String, nativeX: Float, nativeY: Float, nativeSize: Float) {
            val size = nativeSize / 4f
            // Converting to degrees and back leaves -body.angle in radians; the sign flips because
            // drawing y grows downward.
            val angle = -body.angle * 57.295776f * PI.toFloat() / 180f
            val co = cos(angle)
            val si = sin(angle)
            // Scales the native offset by 1/4, rotates it by the body angle and adds it to the
            // converted centre; the y part is subtracted since native y points up.
            val x = (body.x + 640f) / 4f + co * (nativeX / 4f) + si * (nativeY / 4f)
            val y = (480f - body.y) / 4f + si * (nativeX / 4f) - co * (nativeY / 4f)
            val ux = co * size
            val uy = si * size
            val vx = -si * size
            val vy = co * size
            // Subtracting half of both edge vectors moves from the centre to the corner that
            // imageAffine takes.
            p.imageAffine(name, x - (ux + vx) / 2f, y - (uy + vy) / 2f, ux, uy, vx, vy, 1f)
        }
        pane("raiders-landing-bot", 0f, 0f, 120f)
        // Flame pose from frame % 5 halved: 0 to under 2 gives 0, 2 to under 4 gives 1, 4 to under
        // 5 gives 2.
        val fire = (frame % 5f / 2f).toInt()
        if (right) pane("raiders-landing-fire-$fire", -30f, -60f, 40f)
        if (left) pane("raiders-landing-fire-$fire", 30f, -60f, 40f)
    }

    fun texture(clip: String, frame: Float): String {
        val keys = animations.getValue(clip).jsonArray[1].jsonArray
        // Takes the last key whose start is at or before frame, so AnimationWingG at frame 10
        // gives its 8.0 key and texture -01. A frame before every key, such as a negative one,
        // falls back to the first key. Clip length is not applied here, so callers wrap frame
        // themselves, and an unknown clip throws from getValue.
        return keys.lastOrNull { it.jsonArray[0].jsonPrimitive.float <= frame }?.jsonArray?.get(1)?.jsonPrimitive?.content
            ?: keys.first().jsonArray[1].jsonPrimitive.content
    }

    fun draw(
        p: Painter,
        part: RecoveredLandingMaps.Part,
        x: Float = part.x,
        y: Float = part.y,
        frame: Float,
        flipped: Boolean = part.reversed,
    ) {
        val spriteType = part.kind
        // Animated kinds wrap frame by their clip length (23 for wings, 36 for wind) so lookups
        // keep cycling; wind kinds pick Wind01 to Wind07 from style's text padded to two
        // characters, and any kind outside 0 to 10 throws.
        val name = when (spriteType) {
            // Static parts index Type by style + 7, so style 1 picks key 8, the first background
            // part.
            0 -> texture("Type", part.style + 7f)
            1, 2, 5 -> texture("AnimationWingR", frame % 23f)
            3 -> texture("Type", 0f)
            4 -> texture("AnimationWingG", frame % 23f)
            in 6..9 -> texture("Wind" + part.style.toString().padStart(2, '0'), frame % 36f)
            10 -> texture("Type", 1f)
            else -> error("Unknown original Landing part$spriteType")
        }
        // Wind kinds 6 to 9 face fixed quarter turns; kind 10 steps through four quarter turns
        // over a 14-frame cycle, so frame 20 gives local 6 and 90 degrees.
        val rotation = when (spriteType) {
            6 -> 270f
            7 -> 0f
            8 -> 90f
            9 -> 180f
            10 -> when ((frame % 14f)) { in 0f..<4f -> 0f; in 4f..<8f -> 90f; in 8f..<11f -> 180f; else -> 270f }
            else -> 0f
        }
        // Negated for the same downward drawing y as in bot.
        val angle = -rotation * PI.toFloat() / 180f
        val co = cos(angle)
        val si = sin(angle)
        // Kinds 1, 2, 4 and 5 use a fixed 30-unit square and mirror along their width when
        // flipped; other kinds scale the part's native size down by 4.
        val fish = spriteType in 1..2 || spriteType in 4..5
        val width = if (fish) 30f else part.width / 4f
        val height = if (fish) 30f else part.height / 4f
        val side = if (fish && flipped) -1f else 1f
        val ux = co * width * side
        val uy = si * width * side
        val vx = -si * height
        val vy = co * height
        // Centres the rotated box on the converted point: at 90 degrees co is about 0 and si about
        // -1, so u = (0, -width), v = (height, 0) and the corner lands at x - height / 2, y +
        // width / 2.
        val screenX = (x + 640f) / 4f - (ux + vx) / 2f
        val screenY = (480f - y) / 4f - (uy + vy) / 2f
        p.imageAffine(name, screenX, screenY, ux, uy, vx, vy, 1f)
    }
}
