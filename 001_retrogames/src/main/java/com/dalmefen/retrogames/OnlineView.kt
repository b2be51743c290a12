/*
 * Drives an online lobby and match screen: each render repaints the current page through the
 * Painter, rebuilds the HitTarget list and records the board geometry, and the input methods
 * (pointer, scroll, analog axis and button presses) then act on that last frame's targets, focus,
 * cursor and page string. Pages move between menu, account, records, room, roomMenu, review and
 * hand. update has to be called for room-code changes and queued leaderboard requests to take
 * effect. Commands go out through OnlineController calls, and room, state and options JSON come
 * back from it and are read with OnlineWire. Hit tests and the visibleBoard flag are only current
 * once render has run for the latest size and state.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OnlineView(
    val client: OnlineController,
    val wear: Boolean,
    val now: () -> Long,
) {
    /**
     * Set by the host: called with a title, an initial value, a secret flag and a completion that
     * receives null when nothing is entered; while it is null, every ask call does nothing.
     */
    var prompt: ((String, String, Boolean, (String?) -> Unit) -> Unit)? = null
    var exit: (() -> Unit)? = null
    var editName: (() -> Unit)? = null
    /**
     * Names the page render draws; unknown names fall back to the menu both in render and in back.
     */
    var page = "menu"; private set
    /**
     * Index into targets as built by the last render; button highlights the entry whose position
     * in targets equals it.
     */
    var focus = 0; private set
    /**
     * Cleared at the start of every render and refilled by button in drawing order, so focus
     * indexes, click and press all refer to the previous frame.
     */
    val targets = mutableListOf<HitTarget>()
    /**
     * Current page of the choices list. choices clamps it into 0 until menuPages on each render.
     */
    private var menuPage = 0
    private var menuPages = 1
    /**
     * Leaderboard mode held back until the client is connected and idle; update sends it once and
     * clears it.
     */
    private var pendingRecords: String? = null
    /**
     * Seconds left before the analog stick may move the cursor again.
     */
    private var axisRepeat = 0f

    /**
     * One active touch: x and y stay at the press point, lastX and lastY follow the drag in
     * 24-pixel steps, and board records whether the board was on screen at press time.
     */
    private data class Contact(
        val x: Float,
        val y: Float,
        var lastX: Float = x,
        var lastY: Float = y,
        var moved: Boolean = false,
        val board: Boolean,
    )
    private val contacts = mutableMapOf<Int, Contact>()

    /**
     * Size passed to the last render; layout helpers read these between frames.
     */
    private var width = 400f; private var height = 400f
    /**
     * Row-major index into the full board, so column = cursor % columns and row = cursor /
     * columns.
     */
    private var cursor = 112
    /**
     * Selected hand card; turf and selectedCard clamp it to the hand size, and L/R keys wrap it
     * over four.
     */
    private var slot = 0
    /**
     * Quarter turns from 0 to 3, applied to the selected card's cells and sent with a submit.
     */
    private var rotation = 0
    private var special = false
    /**
     * Starts magnified on wear. For TABLETURF and OMOK it limits the drawn board to at most 9 by 9
     * cells around the cursor; CARDS always shows the whole board.
     */
    private var zoom = wear
    /**
     * Screen position of the drawn grid's top-left corner and the side of one cell, written by
     * board and read by click.
     */
    private var gridX = 0f; private var gridY = 0f; private var cell = 1f
    private var columns = 15; private var rows = 15
    /**
     * Full-board column and row shown at the drawn grid's top-left corner; non-zero only when zoom
     * shows part of the board.
     */
    private var originX = 0; private var originY = 0
    private var shownCols = 15; private var shownRows = 15
    /**
     * Cleared at the start of render and set only when board draws, so input handlers see whether
     * the last frame showed a board.
     */
    private var visibleBoard = false
    /**
     * Last non-blank room code seen by update; a different code counts as entering a new room.
     */
    private var roomSeen = ""

    private val maple get() = client.id == GameId.OMOK || client.id == GameId.CARDS
    /**
     * The three cases pick the fill colour painted under every page: one for maple games, one for
     * TABLETURF, one for the rest.
     */
    private val background
        get() = when {
            maple -> 0xFFEEDFC7.toInt()
            client.id == GameId.TABLETURF -> 0xFF373064.toInt()
            else -> 0xFF151B36.toInt()
        }
    private val ink get() = if (maple) 0xFF543A25.toInt() else 0xFFF6F2E9.toInt()

    /**
     * Marks the client active and resets paging before the first update. Given a records mode it
     * opens the records page, and for board games it swaps in the mode built from the current
     * options. It connects only if the client is not already connected.
     */
    fun open(recordsMode: String? = null) {
        client.active = true
        page = if (recordsMode == null) "menu" else "records"
        focus = 0
        menuPage = 0
        pendingRecords = recordsMode?.let { if (client.boardGame) boardRecordsMode() else it }
        if (!client.connected) client.connect()
        update()
    }

    /**
     * Drops every tracked touch and the stick repeat delay, so a gesture begun before a page
     * change cannot finish as a tap on the new page.
     */
    fun cancelInput() {
        contacts.clear()
        axisRepeat = 0f
    }

    fun pointerDown(id: Int, x: Float, y: Float) {
        contacts[id] = Contact(x, y, board = visibleBoard)
    }

    /**
     * A touch that drifts more than 12 pixels from its press point can no longer count as a tap.
     * When the press began on a magnified board, each full 24 pixels of drag moves the cursor one
     * cell, and the remainder carries over: dragging right from x 100 to 160 makes two steps and
     * leaves lastX at 148.
     */
    fun pointerMove(id: Int, x: Float, y: Float) {
        val contact = contacts[id] ?: return
        if (hypot(x - contact.x, y - contact.y) > 12f) contact.moved = true
        if (!contact.board || !visibleBoard || !zoom) return
        while (abs(x - contact.lastX) >= 24f) {
            val step = if (x > contact.lastX) 1 else -1
            moveCursor(step, 0)
            contact.lastX += step * 24f
        }
        while (abs(y - contact.lastY) >= 24f) {
            val step = if (y > contact.lastY) 1 else -1
            moveCursor(0, step)
            contact.lastY += step * 24f
        }
    }

    /**
     * Gesture priority: on the hand page a mostly horizontal swipe over 35 pixels changes card,
     * with a leftward swipe going to the next one. Otherwise a vertical swipe over 35 pixels that
     * did not start on the board pages the menu, upward meaning forward. Only a touch that never
     * moved and ended within 18 pixels of its start counts as a click.
     */
    fun pointerUp(id: Int, x: Float, y: Float) {
        val contact = contacts.remove(id) ?: return
        if (page == "hand" && abs(x - contact.x) > 35f && abs(x - contact.x) > abs(y - contact.y)) {
            cycleCard(if (x < contact.x) 1 else -1)
            return
        }
        if (!contact.board && abs(y - contact.y) > 35f) {
            scroll(if (y < contact.y) 1 else -1)
            return
        }
        if (!contact.moved && hypot(x - contact.x, y - contact.y) < 18f) click(x, y)
    }

    fun pointerCancel(id: Int) { contacts.remove(id) }

    /**
     * Pages the menu without wrapping, unlike the More button, and does nothing while a board is
     * shown; with menuPages 3, scrolling forward from page 2 stays on page 2.
     */
    fun scroll(direction: Int) {
        if (page == "hand") {
            cycleCard(direction)
        } else if (!visibleBoard) {
            menuPage = (menuPage + direction).coerceIn(0, (menuPages - 1).coerceAtLeast(0))
            focus = 0
        }
    }

    /**
     * Stick deflection under .55 on both axes is ignored. After a move it waits .16 seconds of
     * summed dt before the next one. The larger axis decides the direction, and equal deflection
     * counts as vertical.
     */
    fun axis(x: Float, y: Float, dt: Float) {
        axisRepeat -= dt
        if (axisRepeat > 0f || !visibleBoard || (abs(x) < .55f && abs(y) < .55f)) return
        axisRepeat = .16f
        if (abs(x) > abs(y)) {
            moveCursor(if (x > 0f) 1 else -1, 0)
        } else {
            moveCursor(0, if (y > 0f) 1 else -1)
        }
    }

    /**
     * Clamps at the board edges instead of wrapping: on a 15-column board, moving right from
     * column 14 keeps column 14.
     */
    private fun moveCursor(dx: Int, dy: Int) {
        val cx = (cursor % columns + dx).coerceIn(0, columns - 1)
        val cy = (cursor / columns + dy).coerceIn(0, rows - 1)
        cursor = cy * columns + cx
    }

    /**
     * Must run regularly, since nothing else flushes pendingRecords. A code different from
     * roomSeen opens the room page and puts the cursor at 112, which is row 7, column 7 of OMOK's
     * 15-column board, or at 0 for other games. A blank code resets roomSeen, so rejoining the
     * same code later counts as new, and it sends any in-room page back to the menu.
     */
    fun update() {
        if (client.connected && !client.busy && pendingRecords != null) {
            val mode = pendingRecords
            pendingRecords = null
            if (mode != null) client.leaderboard(mode)
        }
        val code = client.roomCode
        if (code.isNotBlank() && code != roomSeen) {
            roomSeen = code; page = "room"; focus = 0; menuPage = 0
            cursor = if (client.id == GameId.OMOK) 112 else 0
        }
        if (code.isBlank()) {
            roomSeen = ""
            if (page in listOf("room", "roomMenu", "review", "hand")) {
                page = "menu"; menuPage = 0; focus = 0; visibleBoard = false
            }
        }
    }

    /**
     * Maps each page to its parent. roomMenu returns to the board only while the phase is playing,
     * and back from the menu marks the client inactive and calls exit while the page stays menu.
     */
    fun back() {
        cancelInput()
        page = when (page) {
            "review" -> "room"
            "roomMenu" -> if (client.phase == "playing") "room" else "menu"
            "hand" -> "roomMenu"
            "menu" -> { client.active = false; exit?.invoke(); "menu" }
            "room" -> "roomMenu"
            else -> "menu"
        }
        menuPage = 0; focus = 0
    }

    /**
     * BACK and START always act as back, on every page and even while a board is shown.
     */
    fun press(action: Action) {
        if (action == Action.BACK || action == Action.START) { back(); return }
        if (page == "hand" && action in setOf(Action.LEFT, Action.RIGHT, Action.L, Action.R)) {
            cycleCard(if (action == Action.LEFT || action == Action.L) -1 else 1); return
        }
        // Board arrows move the cursor with the same clamping as moveCursor, so they never wrap.
        if (visibleBoard && action in
            setOf(Action.LEFT, Action.RIGHT, Action.UP, Action.DOWN)
        ) {
            val x = (cursor % columns + when(action){Action.LEFT->-1;Action.RIGHT->1;else->0})
                .coerceIn(0, columns - 1)
            val y = (cursor / columns + when(action){Action.UP->-1;Action.DOWN->1;else->0})
                .coerceIn(0, rows - 1)
            cursor = y * columns + x
            return
        }
        // On a board, A commits the cursor, B rotates for TABLETURF and toggles zoom for the other
        // games, and X opens room actions. Keys not handled here drop through to focus navigation.
        if (visibleBoard) when (action) {
            Action.A -> { commit(); return }
            Action.B -> {
                if (client.id == GameId.TABLETURF) rotation = (rotation + 1) % 4
                else zoom = !zoom
                return
            }
            // Step back one of the four hand slots.
            Action.L -> { slot = (slot + 3) % 4; return }
            Action.R -> { slot = (slot + 1) % 4; return }
            Action.X -> { page = "roomMenu"; return }
            else -> {}
        }
        // Focus wraps over the targets from the last frame. coerceAtLeast(1) prevents a modulo by
        // zero when nothing was drawn, leaving focus at 0 in that case.
        when (action) {
            Action.LEFT, Action.UP -> focus = (focus - 1 + targets.size) % targets.size.coerceAtLeast(1)
            Action.RIGHT, Action.DOWN -> focus = (focus + 1) % targets.size.coerceAtLeast(1)
            Action.A -> targets.getOrNull(focus)?.action?.invoke()
            Action.B -> back()
            else -> {}
        }
    }

    /**
     * Board taps are tested against the drawn window, then offset by originX and originY into
     * full-board coordinates: with gridX 40, cell 20 and originX 6, x 95 gives column 2 + 6 = 8.
     * Only CARDS commits on a tap; the other games just move the cursor and wait for the button.
     */
    fun click(x: Float, y: Float) {
        if (visibleBoard && x in gridX..(gridX + cell * shownCols) && y in gridY..(gridY + cell * shownRows)) {
            val col = ((x - gridX) / cell).toInt().coerceIn(0, shownCols - 1) + originX
            val row = ((y - gridY) / cell).toInt().coerceIn(0, shownRows - 1) + originY
            cursor = row * columns + col
            if (client.id == GameId.CARDS) commit()
            return
        }
        // When regions overlap, the first target drawn wins.
        targets.firstOrNull { it.contains(x, y) }?.action?.invoke()
    }

    /**
     * Has to run before input is handled, because it records the size, rebuilds targets and
     * recomputes visibleBoard for the page being drawn.
     */
    fun render(p: Painter, w: Float, h: Float) {
        width = w; height = h; targets.clear(); visibleBoard = false
        p.rect(0f, 0f, w, h, background)
        if (maple) {
            val scroll = if (client.id == GameId.CARDS) "cards-backgrnd" else "omok-backgrnd"
            val edge = 16f
            val sourceX = 394f; val scrollWidth = 340f; val scrollHeight = 278f
            // Nine-slice frame from the scroll texture; the centre slice is left out.
            for (row in 0 until 3) {
                for (column in 0 until 3) {
                    if (row == 1 && column == 1) continue
                    // Corners keep their 16-pixel size while the middle strips stretch to fill the
                    // rest: a 400-wide screen gets a 368-pixel top strip cut from the 308-pixel
                    // middle of the 340-wide source.
                    p.imageRegion(
                        scroll,
                        x = when (column) { 0 -> 0f; 1 -> edge; else -> w - edge },
                        y = when (row) { 0 -> 0f; 1 -> edge; else -> h - edge },
                        w = if (column == 1) w - edge * 2f else edge,
                        h = if (row == 1) h - edge * 2f else edge,
                        sx = sourceX + when (column) { 0 -> 0f; 1 -> edge; else -> scrollWidth - edge },
                        sy = when (row) { 0 -> 0f; 1 -> edge; else -> scrollHeight - edge },
                        sw = if (column == 1) scrollWidth - edge * 2f else edge,
                        sh = if (row == 1) scrollHeight - edge * 2f else edge,
                    )
                }
            }
        }
        else if (client.id != GameId.TABLETURF) repeat((h / 360f).toInt() + 1) { index ->
            p.image("classic-stars", 0f, index * 360f, w, 360f)
        }
        // room and roomMenu both go to room, which shows the board only when the page is room and
        // the phase is playing.
        when (page) {
            "account" -> account(p)
            "menu" -> menu(p)
            "records" -> records(p)
            "roomMenu" -> room(p)
            "room" -> room(p)
            "review" -> board(p)
            "hand" -> hand(p)
            else -> menu(p)
        }
        // The client message is drawn last so it sits above the page content.
        if (client.message.isNotBlank()) message(p, client.message)
    }

    private fun title(p: Painter, value: String, subtitle: String = "") {
        text(p, value, width / 2f, height * .115f, if (wear) 19f else 24f, width * .66f)
        if (subtitle.isNotEmpty()) text(p, subtitle, width / 2f, height * .18f, 12f, width * .7f)
    }

    /**
     * Wraps at about 44 characters per line and shows at most two lines; when text runs to a third
     * line, the second one ends with "...". Only whole words move, so one word longer than 44
     * characters stays on its own line.
     */
    private fun message(p: Painter, value: String) {
        val words = value.split(' '); val lines = mutableListOf<String>(); var line = ""
        for (word in words) {
            if (line.length + word.length + 1 > 44 && line.isNotEmpty()) { lines += line; line = "" }
            line = if (line.isEmpty()) word else "$line $word"
        }
        if (line.isNotEmpty()) lines += line
        lines.take(2).forEachIndexed { index, part ->
            text(
                p,
                part + if (index == 1 && lines.size > 2) "..." else "",
                width / 2f,
                height * .215f + index * 12f,
                10f,
                width * .7f,
            )
        }
    }

    private fun text(
        p: Painter,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        maxWidth: Float = width * .84f,
    ) {
        // Shrinks the font so the guessed width of 0.56 times the size per character fits
        // maxWidth: 30 characters in 200 pixels gives 200 / 16.8 ≈ 11.9, so a requested 16 becomes
        // 11.9. Empty text counts as one character, which avoids a divide by zero.
        val fit = minOf(size, maxWidth / (value.length.coerceAtLeast(1) * .56f))
        // These four games draw through OriginalBeatzFont; every other game uses the painter's
        // text in the ink colour.
        if (client.id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.BEATZ)) {
            OriginalBeatzFont.draw(p, value, x, y, fit, maxWidth)
        } else {
            p.text(value, x, y, fit, ink, true)
        }
    }

    private fun button(
        p: Painter,
        label: String,
        y: Float,
        enabled: Boolean = true,
        side: Int = 0,
        action: () -> Unit,
    ) {
        // Rows are 36 high on screens under 300 pixels and 44 otherwise, and widths are capped at
        // 560. side 0 centres a full-width button, while -1 and 1 split the row into two halves
        // with an 8-pixel gap: with width 400 and full 300, each half is 146 wide, at x 50 and x
        // 204.
        val itemHeight = if (height < 300f) 36f else 44f
        val layout = PresentationLayout(width, height, wear)
        val full = min(560f, layout.rowWidth(y, itemHeight))
        val widthValue = if (side == 0) full else (full - 8f) / 2f
        val x = if (side == 0) (width - widthValue) / 2f else if (side < 0) (width - full) / 2f else width / 2f + 4f
        // The index this button will take in targets, so focus picks the nth button drawn.
        val selected = focus == targets.size
        // The button is drawn as two nested rectangles, and the 2-pixel difference between them
        // shows as a border.
        p.rect(x, y, widthValue, itemHeight, if (maple) 0xFFAC8251.toInt() else client.id.accent)
        p.rect(x + 2, y + 2, widthValue - 4, itemHeight - 4, if (!enabled) (if (maple) 0xFFC9BEA9.toInt() else 0xFF36364B.toInt()) else if (maple) (if (selected) 0xFFFFF7DE.toInt() else 0xFFE9D1A4.toInt()) else if (selected) 0xFF48405F.toInt() else background)
        // A label holding a newline is drawn as a large first line over a small second line; any
        // lines after the second are not drawn.
        val lines = label.split('\n')
        if (lines.size == 1) {
            text(p, label, x + widthValue / 2f, y + itemHeight * .65f, if (wear) 17f else 16f, widthValue - 18f)
        } else {
            text(p, lines[0], x + widthValue / 2f, y + itemHeight * .44f, 15f, widthValue - 18f)
            text(p, lines[1], x + widthValue / 2f, y + itemHeight * .82f, 10f, widthValue - 18f)
        }
        // Disabled buttons still register a target, so they keep their place in the focus order,
        // but their action is ignored.
        targets += HitTarget(x, y, widthValue, itemHeight, label) { if (enabled) action() }
    }

    private data class Choice(val label: String, val action: () -> Unit)

    /**
     * Fits as many rows as the band from 29% to 78% of the height allows. With height 800: start
     * 232, end 624, (624 − 232 − 8) / 52 = 7 rows, so 10 choices make 2 pages. The More button at
     * end wraps to the first page and resets focus.
     */
    private fun choices(p: Painter, all: List<Choice>) {
        val itemHeight = if (height < 300f) 36f else 44f
        val start = maxOf(height * .29f, 68f)
        val end = height * .78f
        val visibleRows = ((end - start - 8f) / (itemHeight + 8f)).toInt().coerceAtLeast(1)
        menuPages = ((all.size + visibleRows - 1) / visibleRows).coerceAtLeast(1)
        menuPage = menuPage.coerceIn(0, menuPages - 1)
        all.drop(menuPage * visibleRows).take(visibleRows).forEachIndexed { index, choice ->
            button(p, choice.label, start + index * (itemHeight + 8f), action = choice.action)
        }
        if (menuPages > 1) button(p, "More ${menuPage + 1}/$menuPages", end) {
            menuPage = (menuPage + 1) % menuPages
            focus = 0
        }
    }

    // Board games derive the records mode from the current options; other games keep the client's.
    private fun recordsMode() = if (client.boardGame) boardRecordsMode() else client.recordsMode

    /**
     * Builds the leaderboard mode from the options, for example "online-omok-strict",
     * "online-matchCards-20" or "online-tableturf-stage3".
     */
    private fun boardRecordsMode(): String = when (client.id) {
        GameId.OMOK -> "online-omok-" + if (OnlineWire.bool(client.options, "strict", true)) "strict" else "freestyle"
        GameId.CARDS -> "online-matchCards-${OnlineWire.int(client.options, "cardCount", 12)}"
        else -> "online-tableturf-stage${OnlineWire.int(client.options, "stage")}"
    }

    /**
     * With no connection only connection choices are offered. Board games add room, matchmaking
     * and option entries, and records, account and back come last for every game.
     */
    private fun menu(p: Painter) {
        title(p, "Online", if (client.connected) client.nickname else "Private collection")
        val items = mutableListOf<Choice>()
        if (!client.connected) {
            choices(p, listOf(
                Choice(if (client.busy) "Connecting..." else "Connect / retry") { client.connect() },
                Choice("Connection & name") { page = "account"; menuPage = 0 },
                Choice("Back to game") { client.active = false; exit?.invoke() },
            ))
            return
        }
        if (client.boardGame) {
            if (client.room != null) items += Choice("Return to room ${client.roomCode}") {
                page = "room"; menuPage = 0
            }
            // The label and the action both read queued, so the same entry starts or cancels
            // matchmaking.
            items += Choice(if (client.queued) "Cancel search" else "Find opponent") {
                if (client.queued) client.cancelQueue() else client.find()
            }
            items += Choice("Create room") {
                ask("Room password (blank for none)", "", true) { client.create(it) }
            }
            // Asks for the code first and the password only after a code was entered; cancelling
            // either prompt skips the join.
            items += Choice("Join room") {
                ask("Room code", "") { code ->
                    ask("Room password (blank for none)", "", true) { client.join(code, it) }
                }
            }
            when (client.id) {
                GameId.OMOK -> items += Choice(
                    "Rules: ${if (OnlineWire.bool(client.options, "strict", true)) "Classic" else "Freestyle"}"
                ) { client.setOption("strict", !OnlineWire.bool(client.options, "strict", true)) }
                GameId.CARDS -> items += Choice(
                    "Cards: ${OnlineWire.int(client.options, "cardCount", 12)}"
                ) {
                    // Cycles 12, 20, 30 and back to 12; any other current count also goes back to
                    // 12.
                    val next = when (OnlineWire.int(client.options, "cardCount", 12)) {
                        12 -> 20; 20 -> 30; else -> 12
                    }
                    client.setOption("cardCount", next)
                }
                GameId.TABLETURF -> items += Choice(
                    "Stage: ${OnlineWire.int(client.options, "stage") + 1}"
                ) {
                    // Stores stages 0 to 7, wrapping after 7, and the label shows them as 1 to 8.
                    client.setOption("stage", (OnlineWire.int(client.options, "stage") + 1) % 8)
                }
                else -> {}
            }
        }
        items += Choice("Online records") {
            page = "records"
            client.leaderboard(recordsMode())
            menuPage = 0
        }
        items += Choice("Connection & name") { page = "account"; menuPage = 0 }
        items += Choice("Back to game") { client.active = false; exit?.invoke() }
        choices(p, items)
    }

    private fun account(p: Painter) {
        title(p, "Connection", "Player and server")
        choices(p, listOf(
            Choice("Name: ${client.nickname}") {
                // A host-supplied editName replaces the built-in name prompt.
                val custom = editName
                if (custom != null) custom() else
                    ask("Player name", client.nickname) { client.configure(client.endpoint, it) }
            },
            Choice("Site username") {
                ask("Private site username", client.username) {
                    client.configure(client.endpoint, client.nickname, user = it)
                }
            },
            Choice("Site password") {
                ask("Private site password", "", true) {
                    client.configure(client.endpoint, client.nickname, secret = it)
                }
            },
            Choice("Server address") {
                ask("Server HTTPS address", client.endpoint) {
                    client.configure(it, client.nickname)
                }
            },
            Choice("Connect") { client.connect() },
            Choice("Back") { page = "menu"; menuPage = 0 },
        ))
    }

    /**
     * The completion ignores a null answer, so done runs only when a value comes back; with no
     * prompt set, the call returns Unit and nothing happens.
     */
    private fun ask(
        title: String,
        value: String,
        secret: Boolean = false,
        done: (String) -> Unit,
    ) = prompt?.invoke(title, value, secret) { value -> value?.let(done) } ?: Unit

    /**
     * Shows the leaderboard from client.entries, and a cached list stays on screen while a refresh
     * is pending only if busy is false.
     */
    private fun records(p: Painter) {
        title(
            p,
            "Online records",
            if (client.pendingScores > 0) "${client.pendingScores} waiting to sync" else "Current rules and mode",
        )
        val items = mutableListOf<Choice>()
        // Only FLAPPY and JUMP can switch which records are shown; the page resets to the first
        // afterwards.
        if (client.id == GameId.FLAPPY || client.id == GameId.JUMP) {
            items += Choice(
                if (client.verificationFilter == "replay_checked") "Records: Replay checked"
                else "Records: Submitted"
            ) { client.cycleVerification(); menuPage = 0 }
        }
        if (!client.connected) items += Choice("Connect / retry") {
            // Queues this mode so update asks for the board once the connection is up and the
            // client is no longer busy.
            pendingRecords = recordsMode()
            client.connect()
        }
        if (client.busy || client.entries.isEmpty()) {
            items += Choice(if (client.busy) "Loading records..." else "No records yet") {}
        } else {
            // Each entry turns into a two-line inert choice: rank, name cut to 12 characters and
            // score, then W/D/L counts for board games or the verification text for the rest.
            client.entries.forEach { element ->
                val entry = element.jsonObject
                val rank = OnlineWire.int(entry, "rank")
                val name = OnlineWire.text(entry, "nickname").take(12)
                val score = OnlineWire.int(entry, "score")
                val detail = if (client.boardGame) {
                    "W ${OnlineWire.int(entry, "wins")} / D ${OnlineWire.int(entry, "draws")} / L ${OnlineWire.int(entry, "losses")}"
                } else OnlineWire.text(entry, "verification", "submitted")
                items += Choice("$rank. $name  $score\n$detail") {}
            }
        }
        items += Choice("Refresh") { client.leaderboard(recordsMode()) }
        items += Choice("Back") { page = "menu"; menuPage = 0 }
        choices(p, items)
    }

    /**
     * With no room it switches the page to menu and draws the menu in the same frame.
     */
    private fun room(p: Painter) {
        val room = client.room ?: run { page = "menu"; menu(p); return }
        val players = OnlineWire.array(room, "players").mapNotNull {
            (it as? JsonObject)?.let { player -> OnlineWire.text(player, "nickname") }
        }.joinToString(" / ")
        // During play the room page is the board itself, and room actions live on roomMenu.
        if (client.phase == "playing" && page == "room") { board(p); return }
        title(p, "Room ${client.roomCode}", players)
        val items = mutableListOf<Choice>()
        if (client.phase == "lobby") {
            if (OnlineWire.bool(room, "host")) items += Choice("Start match") { client.command("start") }
            else {
                // Seats count from 1 while the players array counts from 0, so seat 2 reads entry
                // 1; when the entry is missing, the player counts as not ready.
                val ready = OnlineWire.array(room, "players").getOrNull(client.seat - 1)
                    ?.let { (it as? JsonObject)?.let { player -> OnlineWire.bool(player, "ready") } }
                    ?: false
                items += Choice(if (ready) "Not ready" else "Ready") {
                    client.command("ready", "ready" to !ready)
                }
            }
        }
        if (client.phase == "playing") {
            items += Choice("Return to board") { page = "room"; menuPage = 0 }
            if (client.id != GameId.CARDS) items += Choice(if (zoom) "Show full board" else "Magnify board") { zoom = !zoom; page = "room" }
            if (client.id == GameId.TABLETURF) {
                items += Choice("Choose card (${slot + 1}/4)") { page = "hand"; focus = 0 }
                items += Choice("Rotate: ${rotation * 90} degrees") { rotation = (rotation + 1) % 4; page = "room" }
                val cost = selectedCard()?.cost ?: 0
                val points = specialPoints()
                items += Choice("Special ${if (special) "ON" else "OFF"}: $cost / $points SP") {
                    special = !special; page = "room"
                }
                items += Choice("Discard card ${slot + 1} and pass") {
                    client.command(
                        "submit",
                        "turn" to OnlineWire.int(client.state, "turn"),
                        "slot" to slot,
                        "pass" to true,
                    )
                    page = "room"
                }
                // A seat that has already locked this turn cannot redraw; the redraw is offered
                // only on turn 1 and only if redrawn is false.
                val locked = (OnlineWire.array(client.state, "locked").getOrNull(client.seat - 1) as? JsonPrimitive)
                    ?.booleanOrNull == true
                if (OnlineWire.int(client.state, "turn") == 1 && !OnlineWire.bool(client.state, "redrawn") && !locked) {
                    items += Choice("Redraw opening hand") { client.command("redraw", "turn" to 1); page = "hand"; focus = 0 }
                }
            }
            // A drawOfferedBy of 0 means no offer is pending. An offer from the other seat shows
            // accept and decline, and any other case shows Offer draw.
            val offer = OnlineWire.int(room, "drawOfferedBy")
            if (offer != 0 && offer != client.seat) {
                items += Choice("Accept draw") { client.command("accept_draw") }
                items += Choice("Decline draw") { client.command("decline_draw") }
            } else items += Choice("Offer draw") { client.command("offer_draw") }
            items += Choice("Resign...") {
                // A typed confirmation that matches ignoring case is required, so a cancelled or
                // mistyped prompt sends nothing.
                ask("Type RESIGN to end this match", "") {
                    if (it.equals("RESIGN", ignoreCase = true)) client.command("resign")
                }
            }
        }
        if (client.phase == "finished") {
            val winner = OnlineWire.int(room, "winner")
            // A winner of 3 shows DRAW, a winner equal to this seat shows VICTORY, and any other
            // value shows DEFEAT.
            text(p, if (winner == 3) "DRAW" else if (winner == client.seat) "VICTORY" else "DEFEAT", width / 2f, height * .26f, 20f)
            items += Choice("Rematch") { client.command("rematch") }
            // Review is drawn by board; its status line and its missing commit button keep it from
            // sending moves.
            items += Choice("Review board") { page = "review"; visibleBoard = true; menuPage = 0 }
        }
        items += Choice("Room code: ${client.roomCode}") {
            // Opens the prompt only to show the code; any answer is discarded.
            ask("Share this room code", client.roomCode) {}
        }
        items += Choice("Leave room") {
            // Leaving mid-match needs the typed word; outside play the leave command is sent at
            // once.
            if (client.phase == "playing") ask("Type LEAVE to resign and leave", "") {
                if (it.equals("LEAVE", ignoreCase = true)) client.command("leave")
            } else client.command("leave")
        }
        choices(p, items)
    }

    /**
     * Board size comes from the state for CARDS and TABLETURF. coerceAtLeast(1) keeps the later
     * modulo and division by columns from failing, and the cursor is clamped again because the
     * size can change between frames.
     */
    private fun board(p: Painter) {
        visibleBoard = true
        val current = client.state
        val room = client.room ?: return
        columns = when (client.id) {
            GameId.OMOK -> 15
            GameId.CARDS -> OnlineWire.int(current, "columns", 4)
            else -> OnlineWire.int(current, "width", 9)
        }.coerceAtLeast(1)
        rows = when (client.id) {
            GameId.OMOK -> 15
            GameId.CARDS -> OnlineWire.int(current, "rows", 3)
            else -> OnlineWire.int(current, "height", 26)
        }.coerceAtLeast(1)
        cursor = cursor.coerceIn(0, columns * rows - 1)
        val wide = zoom && client.id != GameId.CARDS
        shownCols = if (wide) minOf(9, columns) else columns
        shownRows = if (wide) minOf(9, rows) else rows
        // The view window is centred on the cursor and then clamped to the board: 15 columns, a
        // 9-column window and cursor column 13 give 13 − 4 = 9, clamped to 6, so columns 6 to 14
        // are shown.
        originX = (cursor % columns - shownCols / 2).coerceIn(0, columns - shownCols)
        originY = (cursor / columns - shownRows / 2).coerceIn(0, rows - shownRows)
        // Cell size is the smaller of the width limit and the height limit. With width 400 and
        // height 800 on a 15-cell board: min(352, 560) / 15 ≈ 23.5 and 312 / 15 = 20.8, so cells
        // are 20.8.
        cell = minOf(width * if (wear) .70f else .88f, 560f) / shownCols
        cell = minOf(cell, height * .39f / shownRows)
        gridX = (width - cell * shownCols) / 2f
        gridY = height * .27f
        val turn = OnlineWire.int(current, "turn")
        val mine = turn == client.seat
        // Remaining time comes from the room's deadline and serverTime, in milliseconds, and never
        // goes below zero.
        val seconds = ((OnlineWire.long(room, "deadline") - OnlineWire.long(room, "serverTime")) / 1000)
            .coerceAtLeast(0)
        // The first matching case wins, so TABLETURF always shows its turn count and never the
        // your-turn text.
        val status = when {
            page == "review" -> "Match review"
            client.id == GameId.CARDS && OnlineWire.bool(current, "preview") -> "Memorize the cards"
            client.id == GameId.CARDS && OnlineWire.bool(current, "resolving") -> "Checking pair"
            client.id == GameId.TABLETURF -> "Turn $turn / 12"
            mine -> "Your turn"
            else -> "Opponent's turn"
        }
        val points = OnlineWire.array(current, "points")
        val score = if (client.id == GameId.CARDS) {
            val mine = points.getOrNull(client.seat - 1)?.jsonPrimitive?.intOrNull ?: 0
            // The opponent's index is 2 − seat: seat 1 reads entry 1 and seat 2 reads entry 0.
            val opponent = points.getOrNull(2 - client.seat)?.jsonPrimitive?.intOrNull ?: 0
            "  |  $mine:$opponent"
        } else ""
        title(p, status, "Room ${client.roomCode} / ${seconds}s$score")
        when (client.id) {
            GameId.OMOK -> omok(p, current)
            GameId.CARDS -> cards(p, current)
            GameId.TABLETURF -> turf(p, current)
            else -> {}
        }
        // CARDS has no commit button because a tap on a card commits it. TABLETURF does not need
        // it to be this seat's turn, only an unlocked seat and a legal placement.
        if (page != "review" && client.id != GameId.CARDS) {
            val locked = (OnlineWire.array(current, "locked").getOrNull(client.seat - 1) as? JsonPrimitive)
                ?.booleanOrNull == true
            val legal = client.id != GameId.TABLETURF || legalPlacement()
            val enabled = client.connected && !client.busy && !locked && legal &&
                (client.id == GameId.TABLETURF || mine)
            button(
                p,
                when {
                    locked -> "Waiting for opponent"
                    client.busy -> "Sending..."
                    !legal -> "Choose a valid position"
                    !enabled -> "Opponent's turn"
                    client.id == GameId.OMOK -> "Place piece"
                    else -> "Lock placement"
                },
                height * .69f,
                enabled,
            ) { commit() }
        }
        // This button sits below the board in every game and on the review page, leading to
        // roomMenu or back to the result.
        button(p, if (page == "review") "Back to result" else "Room actions", height * .82f) {
            page = if (page == "review") "room" else "roomMenu"
            menuPage = 0
            focus = 0
        }
    }

    /**
     * Each visible cell draws a full row line and a full column line through its centre. index
     * maps the view cell back to the full board, so pieces and the cursor mark follow originX and
     * originY.
     */
    private fun omok(p: Painter, current: JsonObject) {
        p.rect(gridX, gridY, cell * shownCols, cell * shownRows, 0xFFD5A45D.toInt())
        val cells = OnlineWire.array(current, "cells")
        for (y in 0 until shownRows) for (x in 0 until shownCols) {
            val centerX = gridX + (x + .5f) * cell
            val centerY = gridY + (y + .5f) * cell
            p.line(gridX + cell / 2f, centerY, gridX + (shownCols - .5f) * cell, centerY, 0xFF755124.toInt())
            p.line(centerX, gridY + cell / 2f, centerX, gridY + (shownRows - .5f) * cell, 0xFF755124.toInt())
            val index = (y + originY) * columns + x + originX
            val cellValue = (cells.getOrNull(index) as? JsonPrimitive)?.intOrNull ?: 0
            // Pieces scale with the cell at 1/25 of its side, and the animation frame is chosen
            // from the time in seconds, the cell index, the last move and the winner.
            if (cellValue > 0) OmokPresentation.piece(
                p,
                cellValue,
                centerX,
                centerY,
                cell / 25f,
                OmokPresentation.pieceFrame(
                    now() / 1000.0,
                    index,
                    OnlineWire.int(current, "last"),
                    cellValue,
                    OnlineWire.int(client.room ?: OnlineWire.obj(), "winner"),
                ),
            )
            if (index == cursor) p.rect(centerX - cell * .42f, centerY - cell * .42f, cell * .84f, 2f, 0xFFEA4C49.toInt())
        }
    }

    private fun cards(p: Painter, current: JsonObject) {
        val values = OnlineWire.array(current, "cards")
        val matched = OnlineWire.array(current, "matched")
        // Always covers the whole grid, since zoom never narrows CARDS.
        for (y in 0 until rows) for (x in 0 until columns) {
            val index = y * columns + x
            // A missing or negative entry passes false as the first argument to drawCard and 0 as
            // the face.
            val face = (values.getOrNull(index) as? JsonPrimitive)?.intOrNull ?: -1
            val cellX = gridX + x * cell
            val cellY = gridY + y * cell
            val hidden = (matched.getOrNull(index) as? JsonPrimitive)?.booleanOrNull == true
            if (!hidden) {
                val cardWidth = cell * .74f
                // Cards fill 74% of the cell width and keep a 49:62 aspect, centred in the cell.
                val cardHeight = cardWidth * 62f / 49f
                OriginalCardsPresentation.drawCard(
                    p,
                    face >= 0,
                    face.coerceAtLeast(0),
                    when (values.size) { 12 -> 0; 20 -> 1; else -> 2 },
                    cellX + (cell - cardWidth) / 2f,
                    cellY + (cell - cardHeight) / 2f,
                    cardWidth,
                    cardHeight,
                )
            } else {
                // A matched position shows only a small circle in place of a card.
                p.circle(cellX + cell / 2f, cellY + cell / 2f, cell * .15f, 0xFFAD8252.toInt())
            }
            if (index == cursor) p.rect(cellX + 2f, cellY + cell - 4f, cell - 4f, 2f, 0xFFEE5D43.toInt())
        }
    }

    /**
     * Cells with a negative kind, or no entry at all, are left unpainted. A special owner on a
     * cell overrides its kind colour, and the owners map is keyed by the cell index as text.
     */
    private fun turf(p: Painter, current: JsonObject) {
        val board = OnlineWire.array(current, "board")
        val owners = OnlineWire.objectAt(current, "specialOwners")
        for (y in 0 until shownRows) for (x in 0 until shownCols) {
            val source = (y + originY) * columns + x + originX
            val kind = (board.getOrNull(source) as? JsonPrimitive)?.intOrNull ?: -1
            if (kind < 0) continue
            val owner = (owners[source.toString()] as? JsonPrimitive)?.intOrNull ?: 0
            val color = when {
                owner > 0 -> if (owner == 1) 0xFFFFB900.toInt() else 0xFF00D9F4.toInt()
                kind == 1 -> 0xFFFFFF18.toInt(); kind == 2 -> 0xFF6756ED.toInt()
                kind == 3 -> 0xFF9B96A3.toInt(); else -> 0xFF252430.toInt()
            }
            p.rect(gridX + x * cell, gridY + y * cell, cell - 1, cell - 1, color)
        }
        val hand = OnlineWire.array(current, "hand")
        // Clamping here keeps slot within the hand after the hand shrinks.
        slot = slot.coerceIn(0, (hand.size - 1).coerceAtLeast(0))
        val card = hand.getOrNull(slot) as? JsonObject ?: return
        // The shape is normalised by its smallest x and y, so the shape's top-left lands on the
        // cursor. One quarter turn maps (1, 0) to (0, 1) and (0, 2) to (−2, 0).
        var points = OnlineWire.array(card, "cells").map {
            val pair = it.jsonArray; pair[0].jsonPrimitive.int to pair[1].jsonPrimitive.int
        }
        // Each step turns the shape a quarter turn.
        repeat(rotation) { points = points.map { (x, y) -> -y to x } }
        val minX = points.minOfOrNull { it.first } ?: 0
        val minY = points.minOfOrNull { it.second } ?: 0
        val legal = legalPlacement()
        points.forEach { (x, y) ->
            val cx = cursor % columns + x - minX - originX
            val cy = cursor / columns + y - minY - originY
            if (cx in 0 until shownCols && cy in 0 until shownRows) {
                p.rect(
                    gridX + cx * cell + 2,
                    gridY + cy * cell + 2,
                    (cell - 5).coerceAtLeast(1f),
                    (cell - 5).coerceAtLeast(1f),
                    if (legal) 0x9966FF88.toInt() else 0xBBEE5360.toInt(),
                )
            }
        }
        text(
            p,
            "${slot + 1}. ${OnlineWire.text(card, "name")} | ${rotation * 90}deg | " +
                "${if (special) "SPECIAL" else "NORMAL"} ${specialPoints()} SP",
            width / 2f,
            height * .665f,
            12f,
            width * .68f,
        )
    }

    /**
     * Wraps in either direction, and with an empty hand slot is left unchanged: with 4 cards, slot
     * 0 and delta −1 give 3.
     */
    private fun cycleCard(delta: Int) {
        val count = OnlineWire.array(client.state, "hand").size
        if (count > 0) slot = (slot + delta + count) % count
    }

    /**
     * Clamps slot as a side effect. Cells that are not a pair of integers are skipped, and a card
     * left with no cells counts as no card.
     */
    private fun selectedCard(): TurfCard? {
        val current = client.state
        val cards = OnlineWire.array(current, "hand")
        slot = slot.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
        val card = cards.getOrNull(slot) as? JsonObject ?: return null
        val points = OnlineWire.array(card, "cells").mapNotNull {
            val pair = it as? JsonArray ?: return@mapNotNull null
            val x = (pair.getOrNull(0) as? JsonPrimitive)?.intOrNull
            val y = (pair.getOrNull(1) as? JsonPrimitive)?.intOrNull
            if (x == null || y == null) null else x to y
        }
        if (points.isEmpty()) return null
        return TurfCard(
            OnlineWire.text(card, "name"), points, OnlineWire.int(card, "special", -1),
            OnlineWire.int(card, "cost"), OnlineWire.int(card, "number"),
            OnlineWire.text(card, "texture").removePrefix("tableturf-card-"),
        )
    }

    /**
     * Reads the points entry at the seat number itself, not seat − 1.
     */
    private fun specialPoints(): Int =
        (OnlineWire.array(client.state, "points").getOrNull(client.seat) as? JsonPrimitive)?.intOrNull ?: 0

    /**
     * Any malformed state counts as illegal: no selected card, a size that is not positive, a
     * board length different from width × height, or fewer than three points entries. Owner keys
     * that do not parse as integers are dropped before TableturfLegality decides.
     */
    private fun legalPlacement(): Boolean {
        val card = selectedCard() ?: return false
        val current = client.state
        val boardWidth = OnlineWire.int(current, "width")
        val boardHeight = OnlineWire.int(current, "height")
        val board = OnlineWire.array(current, "board").map {
            (it as? JsonPrimitive)?.intOrNull ?: -1
        }.toIntArray()
        if (boardWidth <= 0 || boardHeight <= 0 || board.size != boardWidth * boardHeight) return false
        val points = OnlineWire.array(current, "points").map {
            (it as? JsonPrimitive)?.intOrNull ?: 0
        }.toIntArray()
        if (points.size < 3) return false
        val specialOwners = OnlineWire.objectAt(current, "specialOwners").mapNotNull { (key, value) ->
            val index = key.toIntOrNull()
            val owner = (value as? JsonPrimitive)?.intOrNull
            if (index == null || owner == null) null else index to owner
        }.toMap()
        return TableturfLegality.legal(
            boardWidth,
            boardHeight,
            board,
            specialOwners,
            points,
            card,
            cursor % boardWidth,
            cursor / boardWidth,
            rotation,
            client.seat,
            special,
        )
    }

    /**
     * Shows the selected card's art and its shape under the current rotation; Previous and Next
     * wrap through the hand, and Use this card returns to the board.
     */
    private fun hand(p: Painter) {
        val card = selectedCard() ?: run {
            title(p, "Your hand", "No cards available")
            button(p, "Back to room", height * .72f) { page = "roomMenu" }
            return
        }
        val total = OnlineWire.array(client.state, "hand").size
        title(
            p,
            "Card ${slot + 1} / $total",
            card.name.replace('\n', ' '),
        )
        val artHeight = minOf(220f, height * .35f)
        val artWidth = artHeight * 512f / 720f
        val detailsWidth = minOf(width * .72f, 500f)
        val artX = width / 2f - detailsWidth * .19f
        val artY = height * .26f
        p.rect(artX - artWidth / 2f - 3, artY - 3, artWidth + 6, artHeight + 6, 0xFFFFEC48.toInt())
        p.image(card.texture, artX - artWidth / 2f, artY, artWidth, artHeight)
        val shape = card.rotated(rotation)
        // The preview grid spans from 0 to the largest x and y of the rotated shape, with cells
        // capped at 18 pixels.
        val columns = (shape.maxOfOrNull { it.first } ?: 0) + 1
        val rows = (shape.maxOfOrNull { it.second } ?: 0) + 1
        val cell = min(18f, min(detailsWidth * .32f / maxOf(1, columns), artHeight * .65f / maxOf(1, rows)))
        val originX = maxOf(width / 2f + detailsWidth * .20f - columns * cell / 2f, artX + artWidth / 2f + 12f)
        val originY = artY + (artHeight - rows * cell) / 2f
        for (row in 0 until rows) for (column in 0 until columns)
            p.rect(originX + column * cell, originY + row * cell, cell - 1, cell - 1, 0xFF252430.toInt())
        // The cell whose index equals the card's special value gets its own colour.
        shape.forEachIndexed { index, (x, y) ->
            p.rect(originX + x * cell, originY + y * cell, cell - 1, cell - 1, if (index == card.special) 0xFFFFB900.toInt() else 0xFFFFFF18.toInt())
        }
        text(
            p,
            "#${card.number} | ${card.cells.size} cells | ${card.cost} SP " +
                "(you: ${specialPoints()})",
            width / 2f,
            height * .64f,
            12f,
            width * .70f,
        )
        button(p, "Previous", height * .68f, side = -1) { cycleCard(-1) }
        button(p, "Next", height * .68f, side = 1) { cycleCard(1) }
        button(p, "Use this card", height * .82f) { page = "room"; focus = 0 }
    }

    /**
     * Guards run in order: not in review, phase playing, client idle, seat not locked, this seat's
     * turn except in TABLETURF, CARDS not previewing or resolving, and a legal TABLETURF
     * placement. TABLETURF submits slot, position, rotation and special for the current turn; the
     * other games send the cursor index as a move.
     */
    private fun commit() {
        if (page == "review" || client.phase != "playing" || client.busy) return
        val locked = (OnlineWire.array(client.state, "locked").getOrNull(client.seat - 1) as? JsonPrimitive)
            ?.booleanOrNull == true
        if (locked || (client.id != GameId.TABLETURF && OnlineWire.int(client.state, "turn") != client.seat)) return
        if (client.id == GameId.CARDS &&
            (
                OnlineWire.bool(client.state, "preview") ||
                    OnlineWire.bool(client.state, "resolving")
                )
        ) return
        if (client.id == GameId.TABLETURF && !legalPlacement()) return
        if (client.id == GameId.TABLETURF) client.command(
            "submit",
            "turn" to OnlineWire.int(client.state, "turn"),
            "slot" to slot,
            "x" to cursor % columns,
            "y" to cursor / columns,
            "rotation" to rotation,
            "special" to special,
            "pass" to false,
        ) else client.command("move", "index" to cursor)
    }
}
