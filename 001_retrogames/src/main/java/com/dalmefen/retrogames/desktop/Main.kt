/*
 * Runs the desktop build of the arcade: the first argument picks a headless check or render mode,
 * and with no matching flag the program opens one game in a Swing window. Each render mode builds
 * an ArcadeShell or a game directly over MemoryStorage with a fixed seed and clock. It drives
 * update, press, back and pointer calls in a fixed order, draws chosen frames through AwtPainter
 * into BufferedImages, and writes PNGs plus CSV or text traces. check() calls stop the run when a
 * screen, game instance or score differs from the expected flow. Every mode except the controller
 * check uses the image map loaded once at startup, then returns after printing a summary.
 */
package com.dalmefen.retrogames.desktop

import com.studiohartman.jamepad.ControllerManager
import com.dalmefen.retrogames.Action
import com.dalmefen.retrogames.ArcadeShell
import com.dalmefen.retrogames.BallGame
import com.dalmefen.retrogames.BeatzGame
import com.dalmefen.retrogames.GameId
import com.dalmefen.retrogames.HoppingGame
import com.dalmefen.retrogames.HoppingPresentation
import com.dalmefen.retrogames.Input
import com.dalmefen.retrogames.JugglingGame
import com.dalmefen.retrogames.JugglingPresentation
import com.dalmefen.retrogames.JvmOnlineTransport
import com.dalmefen.retrogames.LandingGame
import com.dalmefen.retrogames.LandingPresentation
import com.dalmefen.retrogames.LoadingAssetMap
import com.dalmefen.retrogames.MemoryStorage
import com.dalmefen.retrogames.MiningBotPresentation
import com.dalmefen.retrogames.MiningGame
import com.dalmefen.retrogames.OmokPresentation
import com.dalmefen.retrogames.OriginalBeatz2Font
import com.dalmefen.retrogames.OriginalBeatz2Music
import com.dalmefen.retrogames.OriginalBeatzFont
import com.dalmefen.retrogames.OriginalBeatzPresentation
import com.dalmefen.retrogames.OriginalCardsPresentation
import com.dalmefen.retrogames.OriginalFlappyAssets
import com.dalmefen.retrogames.OriginalRacerRules
import com.dalmefen.retrogames.OriginalTableturfBoards
import com.dalmefen.retrogames.OriginalTableturfData
import com.dalmefen.retrogames.PlinkoArt
import com.dalmefen.retrogames.RacerGame
import com.dalmefen.retrogames.Screen
import com.dalmefen.retrogames.Settings

import java.awt.Desktop
import java.awt.Dimension
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.prefs.Preferences

import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * Builds the texture map shared by every render mode and the window. Names come from each
 * presentation's textureNames plus literal lists. The literal lists are expanded by rule: for
 * example, "flappy-" + bird + flap gives nine names such as flappy-bluebird-midflap, and (0..14)
 * gives card0 through card14.
 */
private fun loadImages(): Map<String, BufferedImage> {
    // The same class loader is used both to filter names and to open streams, so a name kept by
    // the filter resolves to the same resource when loaded.
    val loader = Thread.currentThread().contextClassLoader
    // distinct() removes names listed by more than one source. The filter then drops any name
    // without a "$name.png" resource, which the !! in the load function below relies on.
    val names = (
        listOf(
            "jump-kira1", "jump-kira2", "ball-small",
            "beatz-play", "beatz-play2", "beatz-stop"
        ) +
            OriginalBeatzFont.textureNames +
            OriginalBeatz2Font.textureNames +
            OriginalBeatz2Music.textureNames +
            PlinkoArt.textureNames +
            HoppingPresentation.textureNames +
            JugglingPresentation.textureNames +
            MiningBotPresentation.textureNames +
            LandingPresentation.textureNames +
            OriginalTableturfData.textureNames +
            OriginalTableturfBoards.textureNames +
            OriginalCardsPresentation.textureNames +
            OriginalFlappyAssets.textureNames +
            OmokPresentation.textureNames +
            OriginalRacerRules.textureNames +
            OriginalBeatzPresentation.textureNames +
            listOf(
                "omok-black", "omok-white", "cardback",
                "redfish", "starfish", "sunfish", "urchin"
            ) +
            (0..14).map { "card$it" } +
            listOf(
                "race-wall", "race-checker", "vball-net", "classic-font",
                "squid2", "squid3", "squid4", "squid5",
                "classic-needle", "classic-needle-fill", "omok-board", "classic-stars", "classic-platform",
                "classic-cloud", "classic-ice", "classic-belt"
            ) +
            listOf(
                "base", "background-day", "background-night", "message", "gameover",
                "pipe-green", "pipe-red", "pipe-green-top", "pipe-red-top"
            ).map { "flappy-$it" } +
            (0..9).map { "flappy-$it" } +
            listOf("yellowbird", "bluebird", "redbird").flatMap { bird ->
                listOf("upflap", "midflap", "downflap").map { "flappy-$bird-$it" }
            } +
            listOf("cover", "slime", "mushroom", "snail", "pig", "stump", "ribbonpig", "bluesnail", "redsnail", "squid", "jellyfish", "zapfish", "bot", "salmonid", "crystal", "rock")
        )
        .distinct()
        .filter { loader.getResource("$it.png") != null }
    // Loading is handed to LoadingAssetMap with a byte budget of 32L shl 20 = 33,554,432 bytes.
    // The cost of each image is estimated as four bytes per pixel, so a 288 x 512 image counts as
    // 589,824 bytes.
    return LoadingAssetMap(
        names = names,
        byteLimit = 32L shl 20,
        cost = { image -> image.width.toLong() * image.height * 4 },
        load = { name ->
            loader.getResourceAsStream("$name.png")!!.use {
                // ImageIO.read returns null when no installed reader can decode the stream; error
                // turns that into an exception that names the image.
                ImageIO.read(it) ?: error("Invalid image: $name")
            }
        }
    )
}

/**
 * Dispatches on the first argument only. The "--pointer" flag of the pause mode is the one option
 * that is looked for anywhere in args.
 */
fun main(args: Array<String>) {
    // Starts the SDL gamepad backend, prints whether controller 0 is connected, and always shuts
    // the backend down in finally. It returns before any images are loaded.
    if (args.firstOrNull() == "--controller-check") {
        val manager = ControllerManager()
        try {
            manager.initSDLGamepad()
            println("SDL controller backend initialized; controller 0 connected: ${manager.getState(0).isConnected}")
        } finally {
            manager.quitSDLGamepad()
        }
        return
    }
    // Loaded once here and passed to every AwtPainter and to the window panel below.
    val images = loadImages()
    // The three pause flags share one harness. They differ only in the case list and in the focus
    // steps taken before the taps.
    if (
        args.firstOrNull() == "--render-raiders-pause-multi" ||
        args.firstOrNull() == "--render-raiders-pause-focus" ||
        args.firstOrNull() == "--render-raiders-pause-controller"
    ) {
        // Controller mode also sets focusMode, so controller cases get the DOWN-press focus steps
        // and are checked by the focus branches below.
        val controllerMode = args.first() == "--render-raiders-pause-controller"
        val focusMode = args.first() == "--render-raiders-pause-focus" || controllerMode
        val out = File(args.getOrNull(1) ?: "build/raiders-pause-multi").apply { mkdirs() }
        val trace = StringBuilder("game,shape,case,update,screen,score\n")
        // Each shape maps to a render size. "round" and "rect" build a wear shell, and only
        // "round" sets roundDisplay and clips drawing to an ellipse.
        val shapes = listOf("original" to (1280 to 960), "portrait" to (400 to 700), "round" to (360 to 360), "rect" to (360 to 400))
        // Each case pairs a name with the update number at which the flow must finish. Before that
        // update the shell must still be on PAUSE with the same game and score. At that update the
        // expected screen and game identity are checked.
        val cases = if (controllerMode) listOf(
            "controller-resume" to 19,
            "controller-retry" to 19,
            "controller-quit" to 17,
            "controller-late" to 20,
            "controller-repeat" to 20
        ) else if (focusMode) listOf(
            "focus-retry-retry" to 20,
            "focus-retry-quit" to 20,
            "focus-quit-retry" to 20,
            "focus-quit-quit" to 20,
            "focus-repeat-resume" to 20
        ) else listOf(
            "three" to 20,
            "cancel-first" to 19,
            "quit-first" to 18,
            "cancel-tie" to 20
        )
        // Four games times four shapes gives 16 runs per case. The summary count below uses that
        // factor.
        for (id in listOf(GameId.MINING, GameId.HOPPING, GameId.JUGGLING, GameId.LANDING)) {
            for ((shape, sized) in shapes) {
                val (w, h) = sized
                for ((case, completed) in cases) {
                    // A fresh shell with in-memory storage and a clock that always returns 7 makes
                    // every run start from the same state.
                    val shell = ArcadeShell(id, MemoryStorage(), wear = shape in listOf("round", "rect")) { 7L }
                    shell.roundDisplay = shape == "round"
                    shell.start(7)
                    // With seed 7, 131 steps of 1/60 s run about 2.18 s of play before pausing, so
                    // the pause opens over a game already in progress.
                    repeat(131) { shell.update(1f / 60f) }
                    // The game reference and score are kept so later checks can tell a resume
                    // (same instance) from a restart (a new instance).
                    val original = shell.game!!
                    val score = original.score
                    shell.pause()
                    // One frame is advanced after pause() so the first capture shows the pause
                    // screen after an update.
                    shell.update(1f / 60f)
                    // Renders the current shell state into a fresh ARGB image at the shape's size.
                    // Graphics are disposed in finally even if render throws. The file is named
                    // id-shape-case-update.
                    fun capture(update: Int) {
                        BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { image ->
                            val g = image.createGraphics()
                            try {
                                if (shape == "round") g.clip = Ellipse2D.Float(0f, 0f, w.toFloat(), h.toFloat())
                                shell.render(AwtPainter(g, images), w.toFloat(), h.toFloat())
                            } finally {
                                g.dispose()
                            }
                            ImageIO.write(image, "png", File(out, "${id.id}-$shape-$case-$update.png"))
                        }
                    }
                    capture(0)
                    if (focusMode) {
                        // Sets how many DOWN press-release pairs, each followed by a 1/30 s
                        // update, move focus before the taps. Tracing the chain: controller-late
                        // and controller-resume get 0, controller-quit and both focus-quit cases
                        // get 2, and every other case gets 1.
                        repeat(if (case == "controller-late") 0 else if (case == "controller-quit") 2 else if (case == "controller-resume") 0 else if (case.startsWith("focus-quit")) 2 else 1) {
                            shell.press(Action.DOWN)
                            shell.release(Action.DOWN)
                            shell.update(1f / 30f)
                        }
                        capture(0)
                    }
                    // Centers of the first three pause buttons, taken once before any input.
                    val points = shell.targets.take(3).map { it.x + it.w / 2f to it.y + it.h / 2f }
                    // Taps the button at the given row with a separate pointer id, pressing and
                    // releasing at the same point. Rows 0, 1 and 2 are Resume, Restart and Main
                    // menu, as the check on the next line requires.
                    fun pause(row: Int, id: Int) {
                        val (x, y) = points[row]
                        shell.pointerDown(id, x, y)
                        shell.pointerUp(id, x, y)
                    }
                    // The row indices used by pause() are only valid if the first three targets
                    // have exactly these labels in this order.
                    check(shell.targets.take(3).map { it.label } == listOf("Resume", "Restart", "Main menu"))
                    // Inputs for a case are sent before the update of the same number, so results
                    // show up in the checks that follow it.
                    for (update in 1..completed) {
                        when (case) {
                            "three" -> if (update <= 3) pause(update - 1, update)
                            "cancel-first" -> if (update == 1) {
                                pause(1, 1)
                                shell.back()
                            }
                            "quit-first" -> if (update == 1) pause(2, 1) else if (update == 2) pause(0, 2)
                            "cancel-tie" -> if (update == 1) pause(1, 1) else if (update == 2) shell.back()
                            "controller-late" -> if (update == 1) {
                                pause(1, 1)
                            } else if (update == 2) {
                                shell.press(Action.A)
                                shell.release(Action.A)
                            }
                            "controller-retry" -> if (update == 1) {
                                shell.back()
                                pause(2, 1)
                                shell.press(Action.A)
                                shell.release(Action.A)
                            }
                            "controller-quit" -> if (update == 1) {
                                shell.press(Action.A)
                                shell.release(Action.A)
                                pause(1, 1)
                                shell.back()
                            }
                            "controller-repeat" -> {
                                if (update == 1) pause(1, 1)
                                if (update <= 4) shell.back()
                            }
                            "controller-resume" -> if (update == 1) {
                                pause(2, 1)
                                shell.press(Action.A)
                                shell.release(Action.A)
                                shell.back()
                            }
                            "focus-repeat-resume" -> if (update == 1) pause(0, 1) else if (update == 2) shell.back()
                            else -> if (focusMode && update == 1) {
                                val cancelFirst = case in listOf("focus-retry-quit", "focus-quit-retry")
                                if (cancelFirst) shell.back()
                                pause(if (case.endsWith("retry")) 1 else 2, 1)
                                if (!cancelFirst) shell.back()
                            }
                        }
                        shell.update(1f / 60f)
                        if (update in setOf(2, 3, 5, 9, 13, 17, 18, 19, 20)) capture(update)
                        // Expected screen: PAUSE before the completing update. At completion it is
                        // HOME for quit-first and controller-quit, and PLAY for every other case.
                        val expectedScreen = if (update < completed) Screen.PAUSE else if (case in listOf("quit-first", "controller-quit")) Screen.HOME else Screen.PLAY
                        check(shell.screen == expectedScreen)
                        // While the pause is still open, neither the game instance nor its score
                        // may change.
                        if (update < completed) {
                            check(shell.game === original)
                            check(shell.game!!.score == score)
                        }
                        // These three cases must end with the original game replaced.
                        if (update == completed && case in listOf("cancel-tie", "controller-retry", "controller-late")) {
                            check(shell.game !== original)
                        }
                        // Every non-controller focus case, plus these four named cases, must end
                        // with the original game kept. The CSV row after it records the screen and
                        // score for each update.
                        if (update == completed && ((focusMode && !controllerMode) || case in listOf("three", "cancel-first", "controller-resume", "controller-repeat"))) check(shell.game === original)
                        trace.append("${id.id},$shape,$case,$update,${shell.screen},${shell.game!!.score}\n")
                        if (update == completed) break
                    }
                }
            }
        }
        File(out, "trace.csv").writeText(trace.toString())
        // The count is the number of cases times 16 runs per case.
        println("Rendered ${cases.size * 16} three-button/Cancel Pause flows on original, portrait and both Wear shapes")
        return
    }
    // Plays each game to its natural end, then taps two result rows and records how the competing
    // taps resolve.
    if (args.firstOrNull() == "--render-raiders-competing") {
        val out = File(args.getOrNull(1) ?: "build/raiders-competing").apply { mkdirs() }
        val trace = StringBuilder("game,shape,secondUpdate,update,screen,over,score\n")
        val shapes = listOf("original" to (1280 to 960), "portrait" to (400 to 700), "round" to (360 to 360), "rect" to (360 to 400))
        for (id in listOf(GameId.MINING, GameId.HOPPING, GameId.JUGGLING, GameId.LANDING)) {
            for ((shape, sized) in shapes) {
                // secondUpdate is the update on which the second tap lands: 2, 3 or 5.
                for (secondUpdate in listOf(2, 3, 5)) {
                    val (w, h) = sized
                    val shell = ArcadeShell(id, MemoryStorage(), wear = shape in listOf("round", "rect")) { 7L }
                    shell.roundDisplay = shape == "round"
                    shell.start(7)
                    var frames = 0
                    // Runs in 0.1 s steps until the game reports over, capped at 10,000 steps. The
                    // check after the loop fails the run if the cap was reached first.
                    while (shell.game?.over != true && frames++ < 10_000) shell.update(0.1f)
                    check(shell.game!!.over)
                    // About two more seconds at 60 steps per second pass on the result screen
                    // before any input.
                    repeat(120) { shell.update(1f / 60f) }

                    fun capture(update: Int) {
                        BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { image ->
                            val g = image.createGraphics()
                            try {
                                if (shape == "round") g.clip = Ellipse2D.Float(0f, 0f, w.toFloat(), h.toFloat())
                                shell.render(AwtPainter(g, images), w.toFloat(), h.toFloat())
                            } finally {
                                g.dispose()
                            }
                            ImageIO.write(image, "png", File(out, "${id.id}-$shape-$secondUpdate-$update.png"))
                        }
                    }

                    capture(0)
                    // Only these four game types expose resultLayout. The Triple holds the
                    // layout's top, height and row height, used to aim the taps.
                    val (top, height, rowHeight) = when (val game = shell.game!!) {
                        is MiningGame -> game.resultLayout(w.toFloat(), h.toFloat()).let { Triple(it.y, it.height, it.rowHeight) }
                        is HoppingGame -> game.resultLayout(w.toFloat(), h.toFloat()).let { Triple(it.y, it.height, it.rowHeight) }
                        is JugglingGame -> game.resultLayout(w.toFloat(), h.toFloat()).let { Triple(it.y, it.height, it.rowHeight) }
                        is LandingGame -> game.resultLayout(w.toFloat(), h.toFloat()).let { Triple(it.y, it.height, it.rowHeight) }
                        else -> error("Raiders game")
                    }
                    // When the second tap comes at update 2 the flow is expected to finish at
                    // update 19; otherwise at update 20.
                    val completed = if (secondUpdate == 2) 19 else 20
                    for (update in 1..completed) {
                        if (update == 1 || update == secondUpdate) {
                            // Update 1 taps 1.5 rows above the layout's bottom edge, and the
                            // second tap taps 0.5 rows above it. For example, with top 100, height
                            // 300 and rowHeight 40, the taps land at y 340 and then y 380, both
                            // horizontally centred.
                            val y = top + height - (1.5f - if (update == 1) 0 else 1) * rowHeight
                            shell.pointerDown(update, w / 2f, y)
                            shell.pointerUp(update, w / 2f, y)
                        }
                        shell.update(1f / 60f)
                        if (update in setOf(2, 3, 5, 9, 13, 17, 18, 19, 20)) capture(update)
                        // The screen stays PLAY while the flow runs. At completion it is HOME,
                        // except when the second tap came at update 5, where it stays PLAY.
                        check(shell.screen == if (update < completed || secondUpdate == 5) Screen.PLAY else Screen.HOME)
                        if (update < completed) check(shell.game!!.over)
                        // With the later second tap, a game that is not over must be running by
                        // the completing update.
                        if (update == completed && secondUpdate == 5) check(!shell.game!!.over)
                        trace.append("${id.id},$shape,$secondUpdate,$update,${shell.screen},${shell.game!!.over},${shell.game!!.score}\n")
                        if (update == completed) break
                    }
                }
            }
        }
        File(out, "trace.csv").writeText(trace.toString())
        // 48 runs come from four games, four shapes and three second-tap updates.
        println("Rendered 48 natural competing Result flows across original, portrait and both Wear shapes")
        return
    }
    if (args.firstOrNull() == "--render-raiders-pause") {
        val out = File(args.getOrNull(1) ?: "build/raiders-pause").apply { mkdirs() }
        val trace = StringBuilder("game,shape,update,screen,score\n")
        val openingTrace = StringBuilder("game,shape,update,screen,score\n")
        // With --pointer, Resume is pressed by a held pointer and the flow is expected to take 20
        // updates; with the A key it takes 19.
        val pointer = "--pointer" in args
        val completed = if (pointer) 20 else 19
        // Frames to save differ per input path so that each set ends on the completing update.
        val compareFrames = if (pointer) setOf(0, 1, 5, 9, 13, 17, 18, 19, 20) else setOf(0, 4, 8, 16, 17, 18, 19)
        val shapes = listOf("original" to (1280 to 960), "portrait" to (400 to 700), "round" to (360 to 360), "rect" to (360 to 400))
        for (id in listOf(GameId.MINING, GameId.HOPPING, GameId.JUGGLING, GameId.LANDING)) {
            for ((shape, sized) in shapes) {
                val (w, h) = sized
                val shell = ArcadeShell(id, MemoryStorage(), wear = shape in listOf("round", "rect")) { 7L }
                shell.roundDisplay = shape == "round"
                shell.start(7)
                repeat(131) { shell.update(1f / 60f) }
                shell.pause()
                // Captures the pause screen twice. Between the two captures it sends A then back()
                // and one update, and the check requires the screen to still be PAUSE at both
                // captures.
                repeat(2) { opening ->
                    BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { image ->
                        val g = image.createGraphics()
                        try {
                            if (shape == "round") g.clip = Ellipse2D.Float(0f, 0f, w.toFloat(), h.toFloat())
                            shell.render(AwtPainter(g, images), w.toFloat(), h.toFloat())
                        } finally {
                            g.dispose()
                        }
                        ImageIO.write(image, "png", File(out, "${id.id}-$shape-opening-$opening.png"))
                    }
                    openingTrace.append("${id.id},$shape,$opening,${shell.screen},${shell.game!!.score}\n")
                    check(shell.screen == Screen.PAUSE)
                    if (opening == 0) {
                        shell.press(Action.A)
                        shell.back()
                        shell.update(1f / 60f)
                    }
                }
                // Each update is saved if listed, traced, and then checked: PAUSE until completed,
                // PLAY at completed.
                for (update in 0..completed) {
                    if (update in compareFrames) {
                        BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { image ->
                            val graphics = image.createGraphics()
                            try {
                                if (shape == "round") graphics.clip = Ellipse2D.Float(0f, 0f, w.toFloat(), h.toFloat())
                                shell.render(AwtPainter(graphics, images), w.toFloat(), h.toFloat())
                            } finally {
                                graphics.dispose()
                            }
                            ImageIO.write(image, "png", File(out, "${id.id}-$shape-$update.png"))
                        }
                    }
                    trace.append("${id.id},$shape,$update,${shell.screen},${shell.game!!.score}\n")
                    check(shell.screen == if (update < completed) Screen.PAUSE else Screen.PLAY)
                    // Input is given only at update 0. The pointer press on Resume's centre stays
                    // down through the loop and is released after it.
                    if (update == 0) {
                        if (pointer) {
                            val resume = shell.targets.first { it.label == "Resume" }
                            shell.pointerDown(1, resume.x + resume.w / 2f, resume.y + resume.h / 2f)
                        } else {
                            shell.press(Action.A)
                        }
                    }
                    shell.update(1f / 60f)
                    if (update == completed) break
                }
                if (pointer) shell.pointerUp(1, 0f, 0f)
            }
        }
        File(out, "trace.csv").writeText(trace.toString())
        File(out, "opening.csv").writeText(openingTrace.toString())
        println("Rendered Raiders Pause opening/Decide/close on original, portrait and both Wear shapes")
        return
    }
    // Steps a JugglingGame with seed 42 directly, without a shell, for 301 frames at 1/60 s. It
    // renders listed frames at 1280 x 960 and 360 x 360.
    if (args.firstOrNull() == "--render-raiders-native") {
        val out = File(args.getOrNull(1) ?: "build/raiders-native").apply { mkdirs() }
        val juggling = JugglingGame(Settings(MemoryStorage()), 42)
        val checkpoints = setOf(0, 38, 39, 78, 79, 119, 120, 150, 180, 210, 240, 300)
        val trace = StringBuilder("frame,phase,score,left,right,fishX,fishY,fishVx,fishVy\n")
        repeat(301) { frame ->
            if (frame in checkpoints) for ((w, h) in listOf(1280 to 960, 360 to 360)) {
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val graphics = image.createGraphics()
                try {
                    juggling.renderGameplay(AwtPainter(graphics, images), w.toFloat(), h.toFloat())
                } finally {
                    graphics.dispose()
                }
                ImageIO.write(image, "png", File(out, "juggling-$frame-${w}x$h.png"))
            }
            // Samples the first ball whose gem flag is false. When there is none, the fish fields
            // are written to the CSV as null.
            val fish = juggling.balls.firstOrNull { !it.gem }
            trace.append("$frame,${juggling.phase},${juggling.score},${juggling.leftPaddleX},${juggling.rightPaddleX},${fish?.sourceX},${fish?.sourceY},${fish?.sourceVx},${fish?.sourceVy}\n")
            juggling.update(1f / 60f, Input())
        }
        File(out, "juggling-native.csv").writeText(trace.toString())
        // A second game with the same seed first takes one step of about 2.02 s. It then runs 24
        // frames with RIGHT, L and R held and rightX at -1, rendering six of those frames at both
        // sizes.
        val dash = JugglingGame(Settings(MemoryStorage()), 42)
        dash.update(2.0166667f, Input())
        val input = Input()
        input.held += listOf(Action.RIGHT, Action.L, Action.R)
        input.rightX = -1f
        for (frame in 1..24) {
            dash.update(1f / 60f, input)
            if (frame in setOf(1, 4, 8, 11, 12, 16)) for ((w, h) in listOf(1280 to 960, 360 to 360)) {
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                val graphics = image.createGraphics()
                try {
                    dash.renderGameplay(AwtPainter(graphics, images), w.toFloat(), h.toFloat())
                } finally {
                    graphics.dispose()
                }
                ImageIO.write(image, "png", File(out, "juggling-dash-$frame-${w}x$h.png"))
            }
        }
        println("Rendered36 original-asset Juggling frames and301 native-world samples to ${out.absolutePath}")
        return
    }
    if (args.firstOrNull() == "--render-beatz-reactions") {
        val out = File(args.getOrNull(1) ?: "build/screenshots/beatz-reactions").apply { mkdirs() }
        // Uses rhythm selection 1, 0 and seed 0, so the target note and its timing are the same on
        // every run.
        val game = BeatzGame(GameId.BEATZ, Settings(MemoryStorage()).apply { selectRhythm(1, 0) }, 0)
        val target = game.notes.first { it.type == 2 }
        // Aims 2,000 samples before the first type-2 note and converts that to seconds with the
        // track's sample rate. At 44,100 Hz that is about 0.045 s early. Playback starts another
        // 0.2 s before that.
        val sample = target.originalSample!! - 2_000f
        val time = sample / game.originalTrack!!.sampleRate
        var audio = time - 0.2f
        val trace = mutableListOf<String>()
        // Draws at scale 2 into a 720 x 720 image, so the game paints a 360 x 360 area. Each
        // capture also logs the audio time, score and reactions.
        fun capture(name: String) {
            BufferedImage(720, 720, BufferedImage.TYPE_INT_ARGB).also { image ->
                val g = image.createGraphics()
                g.scale(2.0, 2.0)
                game.render(AwtPainter(g, images))
                g.dispose()
                ImageIO.write(image, "png", File(out, "$name.png"))
            }
            trace += "$name audio=$audio score=${game.score} reactions=${game.originalPresentation.reactions}"
        }
        // The playback lambda reads the mutable audio variable, so each change to audio moves the
        // time the game follows.
        game.followPlayback { audio }
        game.update(0f, Input())
        capture("00-approach")
        audio = time
        // A is pressed at the aimed time and B one frame later. This yields the 01-half and
        // 02-both captures.
        game.press(Action.A)
        game.update(1f / 60f, Input())
        capture("01-half")
        game.press(Action.B)
        game.update(1f / 60f, Input())
        capture("02-both")
        // Three blocks of ten frames each advance audio and the game together by 1/60 s. Captures
        // are named 03-rise10, 04-rise20 and 05-rise30.
        repeat(3) { rise ->
            repeat(10) {
                audio += 1f / 60f
                game.update(1f / 60f, Input())
            }
            capture("0${rise + 3}-rise${(rise + 1) * 10}")
        }
        File(out, "trace.txt").writeText(trace.joinToString("\n"))
        println("Rendered six deterministic Beatz reaction states in $out")
        return
    }
    if (args.firstOrNull() == "--render-stages") {
        val base = File(args.getOrNull(1) ?: "build/stages").apply { mkdirs() }
        // Racer has 25 stages and Ball has 30, giving the 55 images reported below. Stage numbers
        // are zero-padded to two digits so file names sort in order.
        for (id in listOf(GameId.RACER, GameId.BALL)) for (stage in 1..if (id == GameId.RACER) 25 else 30) {
            val game = if (id == GameId.RACER) RacerGame(Settings(MemoryStorage()), 42, stage) else BallGame(Settings(MemoryStorage()), 42, stage)
            BufferedImage(720, 720, BufferedImage.TYPE_INT_ARGB).also { image ->
                val g = image.createGraphics()
                g.scale(2.0, 2.0)
                // The clip is set after scaling, so it limits drawing to the 360 x 360 logical
                // area, which fills the 720 x 720 image.
                g.clipRect(0, 0, 360, 360)
                game.render(AwtPainter(g, images))
                g.dispose()
                ImageIO.write(image, "png", File(base, "${id.id}-${stage.toString().padStart(2, '0')}.png"))
            }
        }
        println("Rendered 55 original-data stages to ${base.absolutePath}")
        return
    }
    if (args.firstOrNull() == "--render") {
        val base = File(args.getOrNull(1) ?: "build/screenshots").apply { mkdirs() }
        // Renders eight screens for each game on phone and wear. The summary count of entries
        // times 16 minus 2 matches the two skipped PLINKO scores screens.
        for (id in GameId.entries) for (wear in listOf(false, true)) for (screen in listOf("home", "settings", "settings-last", "initials", "scores", "help", "pause", "play")) {
            if (screen == "scores" && id == GameId.PLINKO) continue
            // Uses a clock that always returns 0 so timestamps drawn on screens do not vary
            // between runs.
            val shell = ArcadeShell(id, MemoryStorage(), wear) { 0L }
            val h = if (wear) 400 else 700
            // A throwaway render fills shell.targets, so the button with the wanted label can then
            // be found and its action invoked. If no target has that label, nothing happens.
            if (screen in setOf("settings", "settings-last", "scores", "help")) {
                BufferedImage(400, h, BufferedImage.TYPE_INT_ARGB).also { measure ->
                    val g = measure.createGraphics()
                    shell.render(AwtPainter(g, images), 400f, h.toFloat())
                    g.dispose()
                }
                val label = when (screen) {
                    "settings", "settings-last" -> "Settings"
                    "scores" -> "Local records"
                    else -> "How to play"
                }
                shell.targets.firstOrNull { it.label == label }?.action?.invoke()
            }
            // Renders once more to lay out the open settings screen, then scrolls the menu down 20
            // times to reach its end.
            if (screen == "settings-last") {
                BufferedImage(400, h, BufferedImage.TYPE_INT_ARGB).also { measure ->
                    val g = measure.createGraphics()
                    shell.render(AwtPainter(g, images), 400f, h.toFloat())
                    g.dispose()
                }
                repeat(20) { shell.scrollMenu(1) }
            }
            if (screen == "initials") shell.editInitials()
            // Starts with seed 42 and runs one second at 1/120 s steps, pausing afterwards for the
            // pause screen.
            if (screen == "play" || screen == "pause") {
                shell.start(42)
                repeat(120) { shell.update(1f / 120f) }
                if (screen == "pause") shell.pause()
            }
            // The image is twice the logical 400-wide size in both directions and drawn at scale
            // 2.
            val image = BufferedImage(800, h * 2, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.scale(2.0, 2.0)
            shell.render(AwtPainter(g, images), 400f, h.toFloat())
            g.dispose()
            ImageIO.write(image, "png", File(base, "${id.id}-${if (wear) "wear" else "phone"}-$screen.png"))
        }
        println("Rendered ${GameId.entries.size * 16 - 2} screenshots to ${base.absolutePath}")
        return
    }
    // The window is built on the Swing event thread. With no argument the game "omok" is opened.
    SwingUtilities.invokeLater {
        val id = GameId.from(args.firstOrNull() ?: "omok")
        // Each game keeps its preferences in its own node under the user root, so games do not
        // share stored settings.
        val prefs = Preferences.userRoot().node("com/dalmefen/retrogames/${id.id}")
        val store = PreferencesStorage(prefs)
        // Unlike the render modes, this shell uses the real clock and persistent storage, and it
        // is attached to online play.
        val shell = ArcadeShell(id, store, wear = false, now = CurrentTimeReference)
        shell.attachOnline(JvmOnlineTransport(), DesktopOnlinePromptReference)
        val panel = ArcadePanel(shell, images)
        val frame = JFrame("${id.title} · RetroGames")
        // The icon is optional: when the resource is missing, ?.use skips it and the frame keeps
        // the default icon.
        Thread.currentThread().contextClassLoader.getResourceAsStream("icons/${id.id.lowercase()}-512.png")
            ?.use { frame.iconImage = ImageIO.read(it) }
        // Closing disposes only this frame. The window listener below receives the shell, panel,
        // desktop and sleep listener.
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.contentPane = panel
        frame.minimumSize = Dimension(360, 630)
        frame.setSize(500, 880)
        frame.setLocationRelativeTo(null)
        val sleepListener = ArcadeSleepListener(panel, frame)
        // runCatching returns null when getDesktop is unavailable. takeIf keeps the desktop only
        // when system-sleep events are supported, so the sleep listener is registered only in that
        // case.
        val desktop = runCatching { Desktop.getDesktop().takeIf { it.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP) } }.getOrNull()
        runCatching { desktop?.addAppEventListener(sleepListener) }
        frame.addWindowListener(ArcadeWindowListener(shell, panel, desktop, sleepListener))
        frame.isVisible = true
        // Focus is requested after the frame becomes visible so key input reaches the panel.
        panel.requestFocusInWindow()
    }
}
