package com.dalmefen.retrogames

import kotlin.jvm.internal.Ref
import kotlin.math.min

class ArcadeShell {
    private lateinit var id: GameId; private var game: Game? = null; private lateinit var settings: Settings; private lateinit var leaderboards: Leaderboards; private var wear = false; private var roundDisplay = false
    private lateinit var screen: Screen; private lateinit var targets: MutableList<HitTarget>; private var selected = 0; private var recorded = false
    private var runStartingStage = 0; private var runRecorder: OnlineRunRecorder? = null
    private var width = 0f; private var height = 0f; private var gameLeft = 0f; private var gameTop = 0f; private var gameSize = 0f; private var menuPage = 0; private var onlineAction: (() -> Unit)? = null

    private fun help(painter: Painter) {
        val controls = when (id) {
            GameId.MINING -> listOf("Drag or tilt to steer at normal speed.", "Hold still briefly to drill faster.", "Or hold a second finger to accelerate.", "Release or start dragging to slow down.")
            GameId.PLINKO -> listOf("Balls drop automatically.", "Tap upgrades, or open the store.", "Buy x10 buys ten levels at once.", "Progress saves automatically.")
            GameId.FLAPPY -> listOf("Tap anywhere to flap immediately.")
            GameId.RACER -> listOf("Hold to accelerate. Drag to steer.", "Second finger holds drift.", "Release second finger to boost.")
            GameId.BEATZ2 -> listOf("Green circles: either upper half.", "Pink diamonds: either lower half.", "Two dots: both sides together.", "Linked colors: strike both rows.")
            GameId.BEATZ -> listOf("White dots: left. Yellow: right.", "Paired symbols: both sides.")
            GameId.CARDS -> listOf("Tap a card to turn it over.")
            GameId.OMOK -> listOf("Tap to aim; tap again to place.", "Watch: drag to move board cursor.", "Pause > Zoom changes board view.")
            GameId.TABLETURF -> listOf("Tap card, aim, then tap to place.", "Pause: rotate, pass, special, cards.")
            GameId.JUMP -> listOf("Hold to charge. Release to jump.", "Drag left/right to steer.", "Tilt remains optional in Settings.")
            GameId.BALL -> listOf("Hold to jump. Tap again to spike.", "Drag left/right or tilt to aim.")
            GameId.HOPPING -> listOf("Touch to jump. Drag to steer.")
            GameId.JUGGLING -> listOf("Drag each half to move its paddle.", "Two fingers move both independently.", "Each finger keeps its starting side.")
            GameId.LANDING -> listOf("Hold either half for its booster.", "Hold both halves to fire both.")
        }
        val generic = listOf("Arrows / stick: move. Space: action.", "J: secondary. Q / E: shoulders.", "Escape / system Back: pause.", "Menus: swipe, wheel or Previous/Next.")
        val lines = listOf(id.instructions.first()) + controls + generic
        // Watch screens wrap at 29 characters and others at 38.
        val wrappedLines = buildList { lines.forEach { addAll(wrap(it, if (wear) 29 else 38)) } }
        menu(painter, "How to play", wrappedLines.map { it to {} }, true)
    }

    private fun play(painter: Painter, filter: Boolean = true) {
        // The game area is the largest centred square. For example, 400x300 gives gameSize 300,
        // gameLeft 50 and gameTop 0. This runs before the null check, so the layout stays current
        // even with no game.
        gameSize = min(width, height); gameLeft = (width - gameSize) / 2; gameTop = (height - gameSize) / 2
        val active = game ?: return
        (active as? RaidersResponsiveGame)?.let { it.roundPresentation = roundDisplay; it.compactPresentation = wear }
        val frame = if (filter && settings.raidersCrt) RaidersCrt.frame(id, width, height, roundDisplay, wear) else null
        // If the CRT painter reports true it has already drawn the gameplay through the callback,
        // so the plain render below is skipped.
        if (frame != null && painter.raidersCrt(width, height, frame) { active.renderGameplay(it, width, height) }) return
        active.renderGameplay(painter, width, height)
    }

    private fun result(painter: Painter) {
        // The rank suffix is only shown for LandingGame.
        val finished = game as? CampaignGame; val plus = if (game is LandingGame) " \u00c2\u00b7 ${RecoveredRaidersRank.rank(id, game?.score ?: 0)}" else ""
        val simpleOptions = mutableListOf<Pair<String, () -> Unit>>("Play again" to { start() }, "Local records" to { open(Screen.SCORES) })
        onlineAction?.let { handler -> simpleOptions += "Online records" to handler }
        // Continue is only offered once a checkpoint past the first has been reached.
        val checkpointOptions = if (finished != null && finished.checkpoint > 1) listOf(
            "Continue ${finished.checkpoint}" to {
                runRecorder?.continueCheckpoint()
                finished.continueFromCheckpoint()
                // The run restarts from the checkpoint stage, and recorded is cleared so this
                // attempt's result is recorded again.
                runStartingStage = finished.stage
                screen = Screen.PLAY
                recorded = false
                resetInput()
            },
        ) else emptyList()
        // Going home also resets the menu to its first page.
        menu(painter, "Score ${game?.score ?: 0}$plus", simpleOptions + checkpointOptions + listOf("Main menu" to { screen = Screen.HOME; menuPage = 0 }))
    }

    private fun wrap(text: String, limit: Int): List<String> {
        val result = mutableListOf<String>(); var line = ""
        for (word in text.split(' ')) {
            // The joining space is always counted, and words longer than the limit are never
            // split.
            if (line.length + word.length + 1 > limit) { result += line; line = "" }
            line = if (line.isEmpty()) word else "$line $word"
        }
        if (line.isNotEmpty()) result += line; return result
    }

    // Centre of a target along the focus direction.
    private fun moveMapleFocusAxis(next: Boolean, target: HitTarget) =
        if (next) target.x + target.w / 2f else target.y + target.h / 2f

    // Centre of a target across the focus direction.
    private fun moveMapleFocusCross(next: Boolean, target: HitTarget) =
        if (next) target.y + target.h / 2f else target.x + target.w / 2f

    // Draws a footer button and registers its hit area in screen coordinates.
    private fun flappyMenuFooter(
        p: Painter,
        ox: Float,
        scale: Float,
        oy: Float,
        label: String,
        x: Float,
        w: Float,
        action: () -> Unit,
    ) {
        val y = 335f
        p.rect(x, y, w, 32f, -11257785)
        p.rect(x + 3f, y + 3f, w - 6f, 26f, -2392520)
        p.rect(x + 6f, y + 6f, w - 12f, 20f, -3578069)
        // The text shrinks to fit and is capped at 13. For example, a 10-letter label in w 100
        // gives 88 / 6.8 ≈ 12.9. Empty labels count as one letter, so the division never uses
        // zero.
        val size = min(13f, (w - 12f) / (label.length.coerceAtLeast(1) * 0.68f))
        menuText(p, label, x + w / 2f, y + 21f, size, -11257785)
        // The hit area is mapped from layout units to screen units by scale and offset, matching
        // where input arrives.
        targets += HitTarget(ox + x * scale, oy + y * scale, w * scale, 32f * scale, label, action)
    }

    // Draws a footer button at the running x position, registers its hit area and advances x.
    private fun showcaseMenuFoot(
        p: Painter,
        x: Ref.FloatRef,
        y: Float,
        w: Float,
        c: NativeMenuArt.Colors,
        ox: Float,
        scale: Float,
        oy: Float,
        gapWidth: Float,
        text: String,
        visible: String,
        action: () -> Unit,
    ) {
        // The focus index is taken from targets.size before this button is added, so it equals the
        // button's own index. Keep this check ahead of the add.
        val focused = selected == targets.size
        p.rect(x.element, y, w, 33f, if (focused) c.accent else c.edge, 4f)
        p.rect(x.element + 2f, y + 2f, w - 4f, 29f, c.panel, 3f)
        menuText(p, visible, x.element + w / 2f, y + 21f, min(12f, (w - 6f) / (visible.length * 0.68f)), c.ink)
        targets += HitTarget(ox + x.element * scale, oy + y * scale, w * scale, 33f * scale, text, action)
        // The caller's FloatRef is advanced, so consecutive calls lay buttons left to right, one
        // gap apart.
        x.element += w + gapWidth
    }
}
