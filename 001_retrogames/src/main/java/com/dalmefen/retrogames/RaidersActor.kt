/*
 * Turns a JSON layout of panes and materials, plus named animations, into textured and
 * colour-mapped quads and draws them through a Painter. pose copies the pane and material state,
 * samples each requested clip's tracks at its clamped frame and writes the results over that copy.
 * quads then walks the panes in list order, combining each child's transform, visibility and
 * optionally alpha with its parent's, and emits one quad per visible pane that has a material,
 * plus an overlay quad when the material asks for one. renderScaled maps those quads from layout
 * space to the target size, while trackState flattens the same posed state into integers. Actors
 * are built once per bank name and kept in a companion cache.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RaidersActor private constructor(source: String) {
    data class Clip(val name: String, val frame: Float)
    /**
     * (x, y) is the pane's top-left corner in layout space, (ux, uy) spans its width and (vx, vy)
     * spans its height running downward. black and white are ARGB colours, and the defaults equal
     * the pair that renderScaled treats as unmapped.
     */
    data class Quad(val texture: String, val x: Float, val y: Float, val ux: Float, val uy: Float, val vx: Float, val vy: Float, val alpha: Float, val black: Int = 0, val white: Int = 0xffffffff.toInt())
    private data class Pose(val panes: List<Pane>, val materialTextures: List<MutableList<String>>, val colors: List<MutableList<Float>>)
    private data class Transform(val a: Float = 1f, val b: Float = 0f, val c: Float = 0f, val d: Float = 1f, val x: Float = 0f, val y: Float = 0f) {
        /**
         * Composes two affine maps so that the result applies q first and then this one; with this
         * a scale by 2 and q a shift of x = 1, the product has x = 2.
         */
        operator fun times(q: Transform) = Transform(a * q.a + c * q.b, b * q.a + d * q.b, a * q.c + c * q.d, b * q.c + d * q.d, a * q.x + c * q.y + x, b * q.x + d * q.y + y)
    }
    private class Pane(val definition: JsonObject) {
        val name = definition.getValue("name").jsonPrimitive.content
        /**
         * A missing or null parent gives -1, which quads treats as a root pane.
         */
        val parent = definition["parent"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.int ?: -1
        /**
         * Slots 0-2 hold translation, 3-5 rotation, 6-7 scale and 8-9 size; FLPA tracks address
         * these slots by their target index.
         */
        val values = FloatArray(10).also { f ->
            val translation = definition.getValue("translation").jsonArray
            val rotation = definition.getValue("rotation").jsonArray
            val scale = definition.getValue("scale").jsonArray
            val size = definition.getValue("size").jsonArray
            for (i in 0 until 3) { f[i] = translation[i].jsonPrimitive.float; f[3 + i] = rotation[i].jsonPrimitive.float }
            f[6] = scale[0].jsonPrimitive.float; f[7] = scale[1].jsonPrimitive.float; f[8] = size[0].jsonPrimitive.float; f[9] = size[1].jsonPrimitive.float
        }
        /**
         * Bit 0 of flags is visibility; quads reads bit 1 to decide whether the parent's alpha is
         * inherited.
         */
        var visible = (definition.getValue("flags").jsonPrimitive.int and 1) != 0
        var alpha = definition.getValue("alpha").jsonPrimitive.int / 255f
        /**
         * The low two bits pick the horizontal anchor and the next two bits pick the vertical
         * anchor, as read in quads.
         */
        val origin = definition.getValue("origin").jsonPrimitive.int
    }

    private val document = Json.parseToJsonElement(source).jsonObject
    private val layout = document.getValue("layout").jsonObject
    private val definitions = layout.getValue("panes").jsonArray.map { it.jsonObject }
    private val materials = layout.getValue("materials").jsonArray.map { it.jsonObject }
    private val textures = layout.getValue("textures").jsonArray.map { it.jsonPrimitive.content }
    private val animations = document.getValue("animations").jsonObject

    /**
     * Layout textures come first, followed by every animation's pattern textures, with duplicates
     * dropped while first-seen order is kept.
     */
    val textureNames = (textures + animations.values.flatMap { it.jsonObject.getValue("textures").jsonArray.map { item -> item.jsonPrimitive.content } }).distinct()

    private fun sample(track: JsonObject, time: Float): Float {
        val keys = track.getValue("keys").jsonArray.map { it.jsonArray }
        // Curve type 2 reads three floats per key and uses hermite; any other curve reads two
        // floats per key and uses step.
        return if (track.getValue("curve").jsonPrimitive.int == 2) RecoveredRaidersTrack.hermite(keys.map { k -> FloatArray(3) { k[it].jsonPrimitive.float } }, time)
        else RecoveredRaidersTrack.step(keys.map { k -> FloatArray(2) { k[it].jsonPrimitive.float } }, time)
    }
    private fun pose(vararg clips: Clip): Pose {
        // Fresh panes and copied texture and colour lists are built on each call, so animated
        // values never leak into later poses.
        val panes = definitions.map(::Pane)
        val materialTextures = materials.map { m -> m.getValue("textures").jsonArray.map { textures[it.jsonPrimitive.int] }.toMutableList() }
        // Each material's black values are followed by its white values, and color reads them at
        // offsets 0 and 4.
        val colors = materials.map { m -> (m.getValue("black").jsonArray + m.getValue("white").jsonArray).map { it.jsonPrimitive.float }.toMutableList() }
        // Clips are applied in order, so a later clip that animates the same target overwrites an
        // earlier one.
        for (clip in clips) {
            val animation = animations[clip.name]?.jsonObject ?: error("Missing original animation ${clip.name}")
            // The frame is clamped to the animation's length, so frame 40 of a 30-frame animation
            // samples at 30 and frame -2 samples at 0.
            val time = clip.frame.coerceIn(0f, animation.getValue("frames").jsonPrimitive.float)
            val patternTextures = animation.getValue("textures").jsonArray
            for (entry in animation.getValue("entries").jsonArray.map { it.jsonObject }) {
                val name = entry.getValue("name").jsonPrimitive.content
                for (track in entry.getValue("tracks").jsonArray.map { it.jsonObject }) {
                    val value = sample(track, time)
                    // Tags not listed here are ignored; the pane tags throw NoSuchElementException
                    // when no pane has the entry's name.
                    when (track.getValue("tag").jsonPrimitive.content) {
                        "FLPA" -> panes.first { it.name == name }.values[track.getValue("target").jsonPrimitive.int] = value
                        "FLVI" -> panes.first { it.name == name }.visible = value != 0f
                        "FLVC" -> { check(track.getValue("index").jsonPrimitive.int == 0 && track.getValue("target").jsonPrimitive.int == 16); panes.first { it.name == name }.alpha = value.coerceIn(0f, 255f) / 255f }
                        "FLTP" -> { val material = materials.indexOfFirst { it.getValue("name").jsonPrimitive.content == name }; materialTextures[material][track.getValue("index").jsonPrimitive.int] = patternTextures[value.toInt()].jsonPrimitive.content }
                        "FLMC" -> { val material = materials.indexOfFirst { it.getValue("name").jsonPrimitive.content == name }; colors[material][track.getValue("target").jsonPrimitive.int] = RecoveredRaidersTrack.colorByte(value).toFloat() }
                    }
                }
            }
        }
        return Pose(panes, materialTextures, colors)
    }
    /**
     * Truncates the stored float and clamps it to a byte, so 300.7 becomes 255.
     */
    private fun colorChannel(c: List<Float>, offset: Int, i: Int) = c[offset + i].toInt().coerceIn(0, 255)
    private fun color(colors: List<List<Float>>, material: Int, offset: Int): Int {
        val c = colors[material]
        // Packs channels 3, 0, 1 and 2 as alpha, red, green and blue; values 255, 128, 0, 255 at
        // indices 0-3 give 0xFFFF8000.
        return (colorChannel(c, offset, 3) shl 24) or (colorChannel(c, offset, 0) shl 16) or (colorChannel(c, offset, 1) shl 8) or colorChannel(c, offset, 2)
    }

    /**
     * For each pane, adds a 1 or 0 visibility flag and the raw float bits of its ten values. For
     * each material, it then adds the colours truncated to ints and each texture's index in the
     * sorted texture catalogue, which is -1 when a name is absent.
     */
    internal fun trackState(vararg clips: Clip): List<Int> {
        val state = pose(*clips)
        val catalog = textureNames.sorted()
        val data = ArrayList<Int>()
        for (pane in state.panes) { data += if (pane.visible) 1 else 0; data.addAll(pane.values.map { it.toRawBits() }) }
        for (material in materials.indices) { data.addAll(state.colors[material].map { it.toInt() }); data.addAll(state.materialTextures[material].map { catalog.indexOf(it) }) }
        return data
    }

    fun quads(vararg clips: Clip): List<Quad> {
        val (panes, materialTextures, colors) = pose(*clips)
        val transforms = ArrayList<Transform>(); val visible = ArrayList<Boolean>(); val alphas = ArrayList<Float>(); val quads = ArrayList<Quad>()
        for (pane in panes) {
            val v = pane.values
            val radians = v[5] * PI.toFloat() / 180f; val cos = cos(radians); val sin = sin(radians)
            // The cosine of the tilt shrinks only the x axis, so a 60-degree tilt halves the drawn
            // width.
            val pitch = cos(v[4] * PI.toFloat() / 180f)
            // Rotation v5 and tilt v4 (in degrees), scale v6/v7, translation v0/v1.
            val own = Transform(cos * v[6] * pitch, sin * v[6] * pitch, -sin * v[7], cos * v[7], v[0], v[1])
            // Parents must come earlier in the pane list than their children, because their
            // transform, visibility and alpha are looked up by index in the lists built so far.
            val t = if (pane.parent < 0) own else transforms[pane.parent] * own
            transforms += t
            // A pane counts as visible only when it and every one of its ancestors are visible.
            visible += pane.visible && (pane.parent < 0 || visible[pane.parent])
            // When flag bit 1 is set, the pane multiplies in the parent's already-combined alpha;
            // otherwise its own alpha stands alone.
            alphas += pane.alpha * if (pane.parent >= 0 && pane.definition.getValue("flags").jsonPrimitive.int and 2 != 0) alphas[pane.parent] else 1f
            // Panes without a material still record a transform, visibility and alpha for their
            // children, but they draw nothing.
            val material = pane.definition["material"]?.jsonPrimitive?.int ?: continue
            if (!visible.last()) continue
            // Horizontal value 1 puts the left edge at x = 0, value 2 puts the right edge there,
            // and any other value centres the pane. The vertical bits do the same for the top
            // edge, with y pointing up. For a centred 100x50 pane under the identity transform,
            // the corner is (-50, 25), u is (100, 0) and v is (0, -50).
            val left = when (pane.origin and 3) { 1 -> 0f; 2 -> -v[8]; else -> -v[8] / 2f }
            val top = when ((pane.origin shr 2) and 3) { 1 -> 0f; 2 -> v[9]; else -> v[9] / 2f }
            val quad = Quad(
                materialTextures[material][0], t.a * left + t.c * top + t.x, t.b * left + t.d * top + t.y,
                t.a * v[8], t.b * v[8], -t.c * v[9], -t.d * v[9], alphas.last(),
                color(colors, material, 0), color(colors, material, 4))
            quads += quad
            // An overlay material gets a second quad with the same geometry and its second
            // texture, drawn after the first.
            val overlay = materials[material]["binaryAlphaOverlay"]?.jsonPrimitive?.boolean ?: false
            if (overlay) quads += quad.copy(texture = materialTextures[material][1])
        }
        return quads
    }

    /**
     * Draws at unit scale.
     */
    fun render(p: Painter, width: Float, height: Float, x: Float, y: Float, vararg clips: Clip) =
        renderScaled(p, width, height, x, y, 1f, 1f, *clips)

    /**
     * Adding 640 to x and taking 480 minus y moves the origin to the top-left with y pointing
     * down, and sx and sy then scale to the target. With width 640 and height 480, the layout
     * centre lands at (320, 240). The y parts of u and v are negated for the same flip.
     */
    fun renderScaled(p: Painter, width: Float, height: Float, x: Float, y: Float, scaleX: Float, scaleY: Float, vararg clips: Clip) {
        // Layout space is 1280x960 centred on the origin with y pointing up.
        val sx = width / 1280f; val sy = height / 960f
        for (q in quads(*clips)) {
            // Quads with the default black and white colours use the plain affine draw; any other
            // pair goes through the colour-mapped draw.
            if (q.black == INT_ZERO && q.white == INT_ONE) p.imageAffine(
                q.texture, (x + q.x * scaleX + 640f) * sx,
                (480f - y - q.y * scaleY) * sy,
                q.ux * scaleX * sx, -q.uy * scaleY * sy, q.vx * scaleX * sx, -q.vy * scaleY * sy,
                q.alpha
            ) else p.imageMappedAffine(
                q.texture, (x + q.x * scaleX + 640f) * sx,
                (480f - y - q.y * scaleY) * sy,
                q.ux * scaleX * sx, -q.uy * scaleY * sy, q.vx * scaleX * sx, -q.vy * scaleY * sy,
                q.black, q.white, q.alpha
            )
        }
    }

    companion object {
        private const val INT_ZERO = 0
        private const val INT_ONE = 0xffffffff.toInt()
        private val cache = LinkedHashMap<String, RaidersActor>()
        /**
         * Each bank name is parsed once and then reused; an unknown name throws
         * NoSuchElementException from getValue.
         */
        fun bank(name: String) = cache.getOrPut(name) { RaidersActor(RecoveredRaidersActors.source.getValue(name)) }
    }
}
