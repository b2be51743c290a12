/*
 * Turns a built-in JSON table of rectangle glyphs into a code-point map once, when the object is
 * first used, then draws and measures strings with it. Parsing runs in the init block, so a
 * malformed table fails on first access, not partway through a frame. draw walks the text with a
 * cursor kept in font units and sends each glyph's rectangles to the Painter inside one push/pop
 * pair, flipping their vertical coordinates on the way. measure adds up the same advances without
 * touching a Painter, so it can size text before anything is drawn.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Blocky bitmap font described as rectangles on a 1000-unit em, keyed by code point.
 * Characters without a glyph are drawn as `?` and measured with an 800-unit advance.
 */
object OriginalRaidersFont {
    /**
     * Keys are UTF-16 code unit values, because both draw and measure look up `c.code` for each
     * Char. A supplementary character therefore becomes two lookups, one per surrogate, and each
     * falls back separately. Lowercase letters, `=` and `@` have no entry, so they also take the
     * fallback path.
     */
    private val glyphs: Map<Int, Glyph>

    /**
     * Only the "glyphs" array is read. The unitsPerEm, ascent, descent and name fields are
     * ignored, and the 1000-unit em is hard-coded in draw and measure instead.
     */
    init {
        // The whole table is parsed eagerly. A syntax error here escapes the object's initializer,
        // which makes every later use of the object fail as well.
        val src = Json.parseToJsonElement(FONT_JSON).jsonObject
        // associate keeps the last pair for a repeated key, so a duplicated code point in the
        // table would silently replace the earlier glyph.
        glyphs = src.getValue("glyphs").jsonArray.associate {
            val g = it.jsonObject
            // getValue throws for a missing key, and `int` throws when the primitive does not
            // parse as an integer. Either one aborts initialization instead of skipping the bad
            // glyph.
            val cp = g.getValue("codepoint").jsonPrimitive.int
            // The advance is kept as an Int so that measure can sum advances in integer font units
            // before it scales them once at the end.
            val advance = g.getValue("advance").jsonPrimitive.int
            // Each inner array is read as floats in the order draw indexes them: x, y up from the
            // baseline, width, height. An empty outer array gives a glyph that only moves the
            // cursor, like space or the ideographic space.
            val rectangles = g.getValue("rectangles").jsonArray.map { r ->
                r.jsonArray.map { v -> v.jsonPrimitive.float }
            }
            // The same shape can appear under several code points; the fullwidth digits repeat the
            // rectangles of the ASCII digits, so each pair draws identically.
            cp to Glyph(advance, rectangles)
        }
    }

    /**
     * A rectangle list shorter than four values makes draw throw when it indexes v[3], so every
     * entry must hold exactly x, y, width and height.
     */
    private data class Glyph(val advance: Int, val rectangles: List<List<Float>>)

    /** Draws `text` in painter units with its baseline at `baseline`, starting at `left`,
     *  plus extra `spacing` letterspace. */
    fun draw(
        p: Painter,
        text: String,
        left: Float,
        baseline: Float,
        emX: Float,
        emY: Float = emX,
        color: Int = -1,
        spacing: Float = 0f,
    ) {
        /**
         * The return comes before push, so an invalid size leaves the Painter untouched and needs
         * no pop. It also keeps the later divisions by emX away from zero.
         */
        if (emX <= 0f || emY <= 0f) return

        /**
         * The cursor is in font units, not painter units. The pushed scale turns it into painter
         * distance, so it starts at 0 and not at `left`.
         */
        var x = 0f

        /**
         * Left, baseline and the emX/1000 factor go to the Painter once per call, and every rect
         * below is given in font units. Only one factor is passed, so the vertical size is
         * adjusted separately through the emY/emX ratio.
         */
        p.push(left, baseline, emX / 1000f)

        /**
         * The finally block makes sure the pop always pairs with the push, even when a lookup or a
         * rect call throws partway through the string.
         */
        try {
            for (c in text) {
                // A missing character falls back to the glyph stored under 63, which the table
                // lists as "question". getValue would throw only if that entry were removed from
                // the table.
                val g = glyphs[c.code] ?: glyphs.getValue(63)

                for (v in g.rectangles) {
                    // The glyph's top edge, measured upward from the baseline, is negated to give
                    // an offset above the baseline, and both the offset and the height are
                    // stretched by emY/emX. For example, the exclamation bar [300,200,100,400] at
                    // emX = emY gives top -600 and height 400; at emY = 2·emX it gives top -1200
                    // and height 800.
                    p.rect(x + v[0], -(v[1] + v[3]) * emY / emX, v[2], v[3] * emY / emX, color)
                }

                // The letterspace is converted from painter units to font units so that, after the
                // pushed emX/1000 factor, it comes out as exactly `spacing`. For example, emX = 20
                // and spacing = 2 give 2·1000/20 = 100, so the cursor moves by 900 per glyph.
                x += g.advance + spacing * 1000f / emX
            }
        } finally {
            p.pop()
        }
    }

    /** Painter-unit advance width of `text` at the given em size and letterspace. */
    fun measure(text: String, em: Float, spacing: Float = 0f): Float {
        // The sum stays in integer font units, so no rounding builds up across long strings before
        // the single final scale.
        var w = 0

        for (c in text) {
            // Missing characters count as 800, which matches the advance of the fallback glyph
            // that draw uses. Code point 0 adds nothing and code point 13 adds only 250.
            w += glyphs[c.code]?.advance ?: 800
        }

        // Letterspace is counted only between characters, and the coerce makes an empty string
        // give 0 instead of subtracting one gap. For example, "AB" at em 20 with spacing 2 gives
        // 1600·20/1000 + 1·2 = 34. Only one em is used, because vertical size never changes the
        // width.
        return w * em / 1000f + (text.length - 1).coerceAtLeast(0) * spacing
    }

    /**
     * In a raw string, backslashes are not escapes, so the JSON can be pasted as-is. The
     * surrounding newlines are whitespace that the parser ignores.
     */
    private const val FONT_JSON = """{"unitsPerEm":1000,"ascent":600,"descent":-100,
"glyphs":[{"codepoint":0,"name":"uni0000","advance":0,"rectangles":[]},
{"codepoint":13,"name":"uni000D","advance":250,"rectangles":[]},
{"codepoint":32,"name":"space","advance":800,"rectangles":[]},
{"codepoint":33,"name":"exclam","advance":800,"rectangles":[[300,0,100,100],[300,200,100,400]]},
{"codepoint":34,"name":"quotedbl","advance":800,"rectangles":[[100,500,200,200],[400,500,200,200]]},
{"codepoint":35,"name":"numbersign","advance":800,"rectangles":[[100,0,100,100],[400,0,100,100],[0,100,600,100],[100,200,100,100],[400,200,100,100],[200,300,100,100],[500,300,100,100],[100,400,600,100],[200,500,100,100],[500,500,100,100]]},
{"codepoint":36,"name":"dollar","advance":800,"rectangles":[[300,-100,100,100],[100,0,500,100],[0,100,100,100],[300,100,100,100],[600,100,100,100],[300,200,300,100],[100,300,300,100],[0,400,100,100],[300,400,100,100],[600,400,100,100],[100,500,500,100]]},
{"codepoint":37,"name":"percent","advance":800,"rectangles":[[0,0,200,100],[500,0,100,100],[200,100,100,100],[400,100,100,100],[600,100,100,100],[300,200,100,100],[500,200,100,100],[100,300,100,100],[400,300,100,100],[0,400,100,100],[200,400,100,100],[500,400,100,100],[100,500,100,100],[600,500,100,100]]},
{"codepoint":38,"name":"ampersand","advance":800,"rectangles":[[100,0,200,100],[400,0,100,100],[600,0,100,100],[0,100,100,200],[300,100,300,100],[200,200,200,100],[500,200,100,100],[100,300,200,100],[0,400,100,100],[400,400,100,100],[100,500,300,100]]},
{"codepoint":39,"name":"quotesingle","advance":800,"rectangles":[[300,500,200,200]]},
{"codepoint":40,"name":"parenleft","advance":800,"rectangles":[[400,-100,100,100],[300,0,100,100],[200,100,100,400],[300,500,100,100],[400,600,100,100]]},
{"codepoint":41,"name":"parenright","advance":800,"rectangles":[[300,-100,100,100],[400,0,100,100],[500,100,100,400],[400,500,100,100],[300,600,100,100]]},
{"codepoint":42,"name":"asterisk","advance":800,"rectangles":[[300,99,100,200],[0,199,100,100],[600,199,100,100],[100,299,500,100],[0,399,100,100],[300,399,100,100],[600,399,100,100]]},
{"codepoint":43,"name":"plus","advance":800,"rectangles":[[300,0,100,200],[100,200,500,100],[300,300,100,200]]},
{"codepoint":44,"name":"comma","advance":800,"rectangles":[[400,-100,100,100],[300,0,200,200]]},
{"codepoint":45,"name":"hyphen","advance":800,"rectangles":[[200,198,400,100]]},
{"codepoint":46,"name":"period","advance":800,"rectangles":[[300,0,200,200]]},
{"codepoint":47,"name":"slash","advance":800,"rectangles":[[0,-100,100,100],[0,0,200,100],[100,100,200,100],[200,200,200,100],[300,300,200,100],[400,400,200,100],[500,500,200,100],[600,600,100,100]]},
{"codepoint":48,"name":"zero","advance":800,"rectangles":[[200,0,400,100],[100,100,200,100],[600,100,100,300],[100,200,100,300],[300,200,100,100],[400,300,100,100],[500,400,200,100],[200,500,400,100]]},
{"codepoint":49,"name":"one","advance":800,"rectangles":[[400,0,100,400],[200,400,300,100],[400,500,100,100]]},
{"codepoint":50,"name":"two","advance":800,"rectangles":[[100,0,600,100],[200,100,100,100],[300,200,300,100],[600,300,100,200],[100,400,100,100],[200,500,400,100]]},
{"codepoint":51,"name":"three","advance":800,"rectangles":[[200,0,400,100],[600,100,100,200],[200,300,400,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":52,"name":"four","advance":800,"rectangles":[[500,0,100,100],[100,100,600,100],[200,200,100,100],[500,200,100,200],[300,300,100,100],[400,400,200,100],[500,500,100,100]]},
{"codepoint":53,"name":"five","advance":800,"rectangles":[[100,0,500,100],[600,100,100,200],[100,300,500,100],[100,400,100,100],[100,500,600,100]]},
{"codepoint":54,"name":"six","advance":800,"rectangles":[[200,0,400,100],[100,100,100,200],[600,100,100,200],[100,300,500,100],[100,400,100,100],[200,500,400,100]]},
{"codepoint":55,"name":"seven","advance":800,"rectangles":[[200,0,100,100],[300,100,100,100],[400,200,100,100],[500,300,100,100],[600,400,100,100],[100,500,600,100]]},
{"codepoint":56,"name":"eight","advance":800,"rectangles":[[200,0,400,100],[100,100,100,200],[600,100,100,200],[200,300,400,100],[100,400,100,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":57,"name":"nine","advance":800,"rectangles":[[200,0,400,100],[600,100,100,100],[200,200,500,100],[100,300,100,200],[600,300,100,200],[200,500,400,100]]},
{"codepoint":58,"name":"colon","advance":800,"rectangles":[[300,0,200,200],[300,300,199,200]]},
{"codepoint":59,"name":"semicolon","advance":800,"rectangles":[[400,-100,100,100],[300,0,200,200],[300,300,200,200]]},
{"codepoint":60,"name":"less","advance":800,"rectangles":[[500,-1,200,100],[300,99,200,100],[100,199,200,100],[300,299,200,100],[500,399,200,100]]},
{"codepoint":62,"name":"greater","advance":800,"rectangles":[[100,-1,200,100],[300,99,200,100],[500,199,200,100],[300,299,200,100],[100,399,200,100]]},
{"codepoint":63,"name":"question","advance":800,"rectangles":[[400,0,100,100],[400,200,100,100],[100,300,100,200],[400,300,300,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":65,"name":"A","advance":800,"rectangles":[[0,0,100,100],[600,0,100,100],[0,100,700,100],[100,200,100,100],[500,200,100,100],[200,300,100,100],[400,300,100,100],[200,400,300,100],[300,500,100,100]]},
{"codepoint":66,"name":"B","advance":800,"rectangles":[[0,0,600,100],[0,100,100,200],[600,100,100,200],[0,300,600,100],[0,400,100,100],[600,400,100,100],[0,500,600,100]]},
{"codepoint":67,"name":"C","advance":800,"rectangles":[[200,0,400,100],[100,100,100,400],[600,100,100,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":68,"name":"D","advance":800,"rectangles":[[100,0,500,100],[100,100,100,400],[600,100,100,300],[500,400,100,100],[100,500,400,100]]},
{"codepoint":69,"name":"E","advance":800,"rectangles":[[100,0,600,100],[100,100,100,200],[100,300,500,100],[100,400,100,100],[100,500,600,100]]},
{"codepoint":70,"name":"F","advance":800,"rectangles":[[100,0,100,300],[100,300,500,100],[100,400,100,100],[100,500,600,100]]},
{"codepoint":71,"name":"G","advance":800,"rectangles":[[200,0,400,100],[100,100,100,400],[600,100,100,100],[500,200,200,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":72,"name":"H","advance":800,"rectangles":[[100,0,100,200],[600,0,100,200],[100,200,600,100],[100,300,100,300],[600,300,100,300]]},
{"codepoint":73,"name":"I","advance":800,"rectangles":[[100,0,500,100],[300,100,100,400],[100,500,500,100]]},
{"codepoint":74,"name":"J","advance":800,"rectangles":[[200,0,300,100],[100,100,100,100],[500,100,100,400],[300,500,300,100]]},
{"codepoint":75,"name":"K","advance":800,"rectangles":[[100,0,100,200],[600,0,100,100],[400,100,200,100],[100,200,300,100],[100,300,100,300],[400,300,100,100],[500,400,100,100],[600,500,100,100]]},
{"codepoint":76,"name":"L","advance":800,"rectangles":[[100,0,600,100],[100,100,100,500]]},
{"codepoint":77,"name":"M","advance":800,"rectangles":[[0,0,100,300],[600,0,100,300],[300,100,100,100],[200,200,100,100],[400,200,100,100],[0,300,200,100],[500,300,200,100],[0,400,100,200],[600,400,100,200]]},
{"codepoint":78,"name":"N","advance":800,"rectangles":[[100,0,100,400],[600,0,100,100],[500,100,200,100],[400,200,100,100],[600,200,100,400],[300,300,100,100],[100,400,200,100],[100,500,100,100]]},
{"codepoint":79,"name":"O","advance":800,"rectangles":[[200,0,400,100],[100,100,100,400],[600,100,100,400],[200,500,400,100]]},
{"codepoint":80,"name":"P","advance":800,"rectangles":[[100,0,100,200],[100,200,500,100],[100,300,100,200],[600,300,100,200],[100,500,500,100]]},
{"codepoint":81,"name":"Q","advance":800,"rectangles":[[200,0,500,100],[100,100,100,400],[500,100,200,100],[400,200,100,100],[600,200,100,300],[200,500,400,100]]},
{"codepoint":82,"name":"R","advance":800,"rectangles":[[100,0,100,200],[600,0,100,100],[500,100,100,100],[100,200,500,100],[100,300,100,200],[600,300,100,200],[100,500,500,100]]},
{"codepoint":83,"name":"S","advance":800,"rectangles":[[200,0,400,100],[100,100,100,100],[600,100,100,200],[200,300,400,100],[100,400,100,100],[200,500,400,100]]},
{"codepoint":84,"name":"T","advance":800,"rectangles":[[300,0,100,500],[0,500,700,100]]},
{"codepoint":85,"name":"U","advance":800,"rectangles":[[200,0,400,100],[100,100,100,500],[600,100,100,500]]},
{"codepoint":86,"name":"V","advance":800,"rectangles":[[300,0,100,100],[200,100,100,100],[400,100,100,100],[100,200,100,200],[500,200,100,200],[0,400,100,200],[600,400,100,200]]},
{"codepoint":87,"name":"W","advance":800,"rectangles":[[200,0,100,200],[400,0,100,200],[100,200,100,200],[300,200,100,300],[500,200,100,200],[0,400,100,200],[600,400,100,200]]},
{"codepoint":88,"name":"X","advance":800,"rectangles":[[0,0,200,100],[500,0,200,100],[200,100,100,100],[400,100,100,100],[300,200,100,100],[200,300,100,100],[400,300,100,100],[100,400,100,100],[500,400,100,100],[0,500,100,100],[600,500,100,100]]},
{"codepoint":89,"name":"Y","advance":800,"rectangles":[[300,0,100,300],[200,300,100,100],[400,300,100,100],[100,400,100,100],[500,400,100,100],[0,500,100,100],[600,500,100,100]]},
{"codepoint":90,"name":"Z","advance":800,"rectangles":[[100,0,600,100],[200,100,100,100],[300,200,100,100],[400,300,100,100],[500,400,100,100],[100,500,600,100]]},
{"codepoint":91,"name":"bracketleft","advance":800,"rectangles":[[200,-100,400,100],[200,0,100,600],[200,600,400,100]]},
{"codepoint":92,"name":"backslash","advance":800,"rectangles":[[300,0,100,200],[100,200,500,100],[200,300,100,100],[400,300,100,100],[100,400,100,100],[500,400,100,100],[0,500,100,100],[600,500,100,100]]},
{"codepoint":93,"name":"bracketright","advance":800,"rectangles":[[200,-100,400,100],[500,0,100,600],[200,600,400,100]]},
{"codepoint":94,"name":"asciicircum","advance":800,"rectangles":[[200,500,100,100],[500,500,100,100],[300,600,200,100]]},
{"codepoint":95,"name":"underscore","advance":800,"rectangles":[[200,0,400,100]]},
{"codepoint":12288,"name":"uni3000","advance":800,"rectangles":[]},
{"codepoint":65296,"name":"uniFF10","advance":800,"rectangles":[[200,0,400,100],[100,100,200,100],[600,100,100,300],[100,200,100,300],[300,200,100,100],[400,300,100,100],[500,400,200,100],[200,500,400,100]]},
{"codepoint":65297,"name":"uniFF11","advance":800,"rectangles":[[400,0,100,400],[200,400,300,100],[400,500,100,100]]},
{"codepoint":65298,"name":"uniFF12","advance":800,"rectangles":[[100,0,600,100],[200,100,100,100],[300,200,300,100],[600,300,100,200],[100,400,100,100],[200,500,400,100]]},
{"codepoint":65299,"name":"uniFF13","advance":800,"rectangles":[[200,0,400,100],[600,100,100,200],[200,300,400,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":65300,"name":"uniFF14","advance":800,"rectangles":[[500,0,100,100],[100,100,600,100],[200,200,100,100],[500,200,100,200],[300,300,100,100],[400,400,200,100],[500,500,100,100]]},
{"codepoint":65301,"name":"uniFF15","advance":800,"rectangles":[[100,0,500,100],[600,100,100,200],[100,300,500,100],[100,400,100,100],[100,500,600,100]]},
{"codepoint":65302,"name":"uniFF16","advance":800,"rectangles":[[200,0,400,100],[100,100,100,200],[600,100,100,200],[100,300,500,100],[100,400,100,100],[200,500,400,100]]},
{"codepoint":65303,"name":"uniFF17","advance":800,"rectangles":[[200,0,100,100],[300,100,100,100],[400,200,100,100],[500,300,100,100],[600,400,100,100],[100,500,600,100]]},
{"codepoint":65304,"name":"uniFF18","advance":800,"rectangles":[[200,0,400,100],[100,100,100,200],[600,100,100,200],[200,300,400,100],[100,400,100,100],[600,400,100,100],[200,500,400,100]]},
{"codepoint":65305,"name":"uniFF19","advance":800,"rectangles":[[200,0,400,100],[600,100,100,100],[200,200,500,100],[100,300,100,200],[600,300,100,200],[200,500,400,100]]}]}
"""
}
