/*
 * Holds a fixed layout description as embedded JSON and turns its five node lists into drawing
 * calls for a results screen, a stage banner, a congratulations line and two short callouts. The
 * JSON is parsed once when the object initializes, and each list is mapped into private Node
 * records. The public methods then feed those records, plus a map of live values keyed by node
 * name, into one shared draw routine. Rectangle nodes are painted directly and text nodes go
 * through OriginalRaidersFont. Nodes whose showAt exceeds the current frame are skipped, which
 * staggers the score screen as the flow's entering frame advances, and scoreRows reads the same
 * nodes to expose labels and visibility without drawing.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object RecoveredLandingResultPresentation {
    /**
     * Only the five node arrays below are read from this object; a malformed literal or a missing
     * key makes initialization of the whole object fail.
     */
    private val source = Json.parseToJsonElement(
        """{"layout":"assets/extracted/raiders-layouts-v0/Minigame_GameLanding_00.Nin_Ounce_NVN2.blarc/blyt/Minigame_GameLanding_00.bflyt.json","layoutSha256":"61a82b035145169c8d5e8fdcdeb13c7fc9b145b2273b7efe563aacccf0511482","enteringFrames":240,"leavingFrames":30,"hideAtLeavingFrame":15,"score":[{"name":"P_ScoreSpeech_01","showAt":15.0,"x":295.0,"y":220.0,"width":690.0,"height":530.0,"kind":"rect","color":4294967295},{"name":"P_ScoreSpeech_00","showAt":15.0,"x":300.0,"y":225.0,"width":680.0,"height":520.0,"kind":"rect","color":4278190080},{"name":"P_ScoreSpeechLine_00","showAt":165.0,"x":400.0,"y":638.0,"width":480.0,"height":4.0,"kind":"rect","color":4294967295},{"name":"T_StageNum_00","showAt":15.0,"x":480.0,"y":260.0,"width":200.0,"height":40.0,"kind":"text","text":"STAGE","alignment":1,"emX":50.0,"emY":50.0,"baseline":300.75},{"name":"T_StageNum_01","showAt":15.0,"x":680.0,"y":260.0,"width":120.0,"height":40.0,"kind":"text","text":"99","alignment":2,"emX":50.0,"emY":50.0,"baseline":300.75},{"name":"T_ClearScore_00","showAt":45.0,"x":400.0,"y":340.0,"width":440.0,"height":40.0,"kind":"text","text":"CLEAR","alignment":1,"emX":50.0,"emY":50.0,"baseline":380.75},{"name":"T_ClearScoreNum_00","showAt":45.0,"x":680.0,"y":340.0,"width":200.0,"height":40.0,"kind":"text","text":"99999","alignment":2,"emX":50.0,"emY":50.0,"baseline":380.75},{"name":"T_TimeBonus_00","showAt":75.0,"x":400.0,"y":420.0,"width":440.0,"height":40.0,"kind":"text","text":"TIME","alignment":1,"emX":50.0,"emY":50.0,"baseline":460.75},{"name":"T_TimeBonusNum_00","showAt":75.0,"x":680.0,"y":420.0,"width":200.0,"height":40.0,"kind":"text","text":"99999","alignment":2,"emX":50.0,"emY":50.0,"baseline":460.75},{"name":"T_CoinBonus_00","showAt":105.0,"x":400.0,"y":500.0,"width":440.0,"height":40.0,"kind":"text","text":"COIN","alignment":1,"emX":50.0,"emY":50.0,"baseline":540.75},{"name":"T_CoinBonusNum_00","showAt":105.0,"x":680.0,"y":500.0,"width":200.0,"height":40.0,"kind":"text","text":"99999","alignment":2,"emX":50.0,"emY":50.0,"baseline":540.75},{"name":"T_LandingBonus_00","showAt":135.0,"x":400.0,"y":580.0,"width":440.0,"height":40.0,"kind":"text","text":"LANDING","alignment":1,"emX":50.0,"emY":50.0,"baseline":620.75},{"name":"T_LandingBonusNum_00","showAt":135.0,"x":680.0,"y":580.0,"width":200.0,"height":40.0,"kind":"text","text":"99999","alignment":2,"emX":50.0,"emY":50.0,"baseline":620.75},{"name":"T_TotalBonus_00","showAt":165.0,"x":400.0,"y":660.0,"width":440.0,"height":40.0,"kind":"text","text":"TOTAL","alignment":1,"emX":50.0,"emY":50.0,"baseline":700.75},{"name":"T_TotalBonusNum_00","showAt":165.0,"x":680.0,"y":660.0,"width":200.0,"height":40.0,"kind":"text","text":"99999","alignment":2,"emX":50.0,"emY":50.0,"baseline":700.75}],"stage":[{"name":"P_ScoreSpeech_06","showAt":0,"x":455.0,"y":335.0,"width":370.0,"height":130.0,"kind":"rect","color":4294967295},{"name":"P_ScoreSpeech_04","showAt":0,"x":460.0,"y":340.0,"width":360.0,"height":120.0,"kind":"rect","color":4278190080},{"name":"T_Stage_00","showAt":0,"x":492.0,"y":380.0,"width":200.0,"height":40.0,"kind":"text","text":"STAGE","alignment":1,"emX":50.0,"emY":50.0,"baseline":420.75},{"name":"T_Stage_01","showAt":0,"x":672.0,"y":380.0,"width":120.0,"height":40.0,"kind":"text","text":"99","alignment":2,"emX":50.0,"emY":50.0,"baseline":420.75}],"nice":[{"name":"T_text_01","showAt":0,"x":440.0,"y":360.0,"width":280.0,"height":80.0,"kind":"text","text":"NICE","alignment":0,"emX":50.0,"emY":50.0,"baseline":420.75}],"comeOn":[{"name":"T_text_00","showAt":0,"x":380.0,"y":380.0,"width":280.0,"height":80.0,"kind":"text","text":"COME ON","alignment":0,"emX":50.0,"emY":50.0,"baseline":440.75}],"clear":[{"name":"T_Clear_00","showAt":0,"x":0.0,"y":180.0,"width":1280.0,"height":120.0,"kind":"text","text":"CONGRATULATIONS!","alignment":0,"emX":100.0,"emY":100.0,"baseline":281.5}]}"""
    ).jsonObject

    /**
     * These initializers must stay after source: object properties initialize top to bottom, so
     * moving them above it would read source before it is set.
     */
    private val scoreNodes = nodes("score")
    private val stageNodes = nodes("stage")
    private val niceNodes = nodes("nice")
    private val comeOnNodes = nodes("comeOn")
    private val clearNodes = nodes("clear")

    /**
     * Flattened form of one layout entry; rect decides whether draw uses the geometry and color
     * fields or the text fields.
     */
    private data class Node(
        val name: String,
        val showAt: Float,
        val rect: Boolean,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val color: Int,
        val text: String,
        val alignment: Int,
        val baseline: Float,
        val emX: Float,
        val emY: Float,
    )

    /**
     * Keys absent from an entry fall back to defaults: numbers to 0f, color to -1, text to empty
     * and alignment to 0, which is the centered branch in draw. Name and kind are required, and
     * getValue throws if either is missing.
     */
    private fun nodes(key: String): List<Node> = source.getValue(key).jsonArray.map { item ->
        val n = item.jsonObject
        fun float(name: String) = n[name]?.jsonPrimitive?.float ?: 0f
        // Color is read as a Long because the stored values exceed Int range; toInt keeps the low
        // 32 bits, so 4294967295 becomes -1.
        Node(
            name = n.getValue("name").jsonPrimitive.content,
            showAt = float("showAt"),
            rect = n.getValue("kind").jsonPrimitive.content == "rect",
            x = float("x"),
            y = float("y"),
            width = float("width"),
            height = float("height"),
            color = n["color"]?.jsonPrimitive?.long?.toInt() ?: -1,
            text = n["text"]?.jsonPrimitive?.content.orEmpty(),
            alignment = n["alignment"]?.jsonPrimitive?.int ?: 0,
            baseline = float("baseline"),
            emX = float("emX"),
            emY = float("emY"),
        )
    }

    /**
     * One label and value pair for the score screen, with visible computed from the same showAt
     * gating that draw uses.
     */
    data class ScoreRow(val label: String, val value: String, val visible: Boolean)
    fun scoreRows(flow: RecoveredLandingResultFlow, value: LandingPresentation.Breakdown): List<ScoreRow> =
        listOf(
            "T_ClearScore_00" to value.clear,
            "T_TimeBonus_00" to value.time,
            "T_CoinBonus_00" to value.coin,
            "T_LandingBonus_00" to value.landing,
            "T_TotalBonus_00" to value.total,
        ).map { (name, number) ->
            val node = scoreNodes.first { it.name == name }
            /**
             * first throws if a listed name is absent from scoreNodes. A row turns visible once
             * the entering frame reaches its showAt: the TIME row, at 75, is hidden at frame 74
             * and shown at 75.
             */
            ScoreRow(node.text, number.toString(), flow.entering.frame >= node.showAt)
        }

    /**
     * Nodes are drawn in list order, so later entries paint over earlier ones. In the score list
     * the 680x520 rect is drawn after the 690x530 rect and is inset by 5 on each side, so it
     * covers all but a border of it.
     */
    private fun draw(p: Painter, nodes: List<Node>, frame: Float, values: Map<String, String>) {
        p.push(0f, 0f, 0.25f)
        // push is matched by pop in finally so the painter's stack stays balanced even if a font
        // or rect call throws.
        try {
            for (node in nodes) {
                if (frame < node.showAt) continue
                if (node.rect) {
                    p.rect(node.x, node.y, node.width, node.height, node.color)
                } else {
                    // Live values replace a node's stored text by name; nodes with no entry, such
                    // as the labels, draw their stored text.
                    val text = values[node.name] ?: node.text
                    val width = OriginalRaidersFont.measure(text, node.emX)
                    // Alignment 1 keeps the left edge, 2 right-aligns and anything else centers.
                    // For example, the NICE node has x 440 and width 280; if measure returns 200,
                    // the text starts at 440 + 40 = 480.
                    val x = node.x + when (node.alignment) {
                        1 -> 0f
                        2 -> node.width - width
                        else -> (node.width - width) / 2f
                    }
                    OriginalRaidersFont.draw(p, text, x, node.baseline, node.emX, node.emY, node.color)
                }
            }
        } finally {
            p.pop()
        }
    }

    fun score(p: Painter, flow: RecoveredLandingResultFlow, stage: Int, value: LandingPresentation.Breakdown) {
        // Returns before touching the painter, so no push or pop happens while the flow is hidden.
        if (!flow.visible) return
        val frame = flow.entering.frame
        // padStart gives at least two digits: stage 7 shows as "07", while 123 stays "123".
        val values = mapOf(
            "T_StageNum_01" to stage.toString().padStart(2, '0'),
            "T_ClearScoreNum_00" to value.clear.toString(),
            "T_TimeBonusNum_00" to value.time.toString(),
            "T_CoinBonusNum_00" to value.coin.toString(),
            "T_LandingBonusNum_00" to value.landing.toString(),
            "T_TotalBonusNum_00" to value.total.toString(),
        )
        draw(p, scoreNodes, frame, values)
    }

    fun stage(p: Painter, stage: Int) {
        // Frame 0 draws every node whose showAt is 0 or less, which covers all entries in this
        // list.
        draw(p, stageNodes, 0f, mapOf("T_Stage_01" to stage.toString().padStart(2, '0')))
    }

    /**
     * Draws the single heading node with its stored text, since no values are passed.
     */
    fun congratulations(p: Painter) = draw(p, clearNodes, 0f, emptyMap())

    /**
     * The offsets are a quarter of the native values with Y negated, so the defaults give 140 and
     * -10. This outer push wraps the push inside draw, and both are undone in reverse order.
     */
    fun comeOn(p: Painter, nativeX: Float = 560f, nativeY: Float = 40f) {
        p.push(nativeX / 4f, -nativeY / 4f)
        try { draw(p, comeOnNodes, 0f, emptyMap()) } finally { p.pop() }
    }

    /**
     * Same placement as comeOn, drawing the nice list instead.
     */
    fun nice(p: Painter, nativeX: Float = 560f, nativeY: Float = 40f) {
        p.push(nativeX / 4f, -nativeY / 4f)
        try { draw(p, niceNodes, 0f, emptyMap()) } finally { p.pop() }
    }
}
