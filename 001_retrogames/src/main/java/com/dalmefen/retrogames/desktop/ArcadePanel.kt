/*
 * Hosts an ArcadeShell in a Swing panel and turns its output into Java Sound and its input into
 * shell calls. A 16 ms Swing Timer drives step(), which updates music, polls the first gamepad,
 * advances the shell, plays the sound cues the shell drained and then repaints. Keyboard, mouse,
 * wheel and gamepad events become Actions or pointer calls in logical coordinates, using the scale
 * that paintComponent stores. Three music paths (rhythm song, Beatz2 session, Tableturf or Raiders
 * track) and the ambience loop load clips on one shared background executor and install them on
 * the Swing thread, where generation counters close loads that went stale. Losing focus suspends
 * the timer and silences audio, and close() releases everything.
 */
package com.dalmefen.retrogames.desktop

import com.studiohartman.jamepad.ControllerManager
import com.dalmefen.retrogames.Action
import com.dalmefen.retrogames.ArcadeShell
import com.dalmefen.retrogames.Beatz2Session
import com.dalmefen.retrogames.BeatzGame
import com.dalmefen.retrogames.BeatzPcmSpectrum
import com.dalmefen.retrogames.Game
import com.dalmefen.retrogames.GameId
import com.dalmefen.retrogames.JugglingGame
import com.dalmefen.retrogames.OnlineFeedback
import com.dalmefen.retrogames.OriginalBeatzTimeline
import com.dalmefen.retrogames.OriginalRaidersMusic
import com.dalmefen.retrogames.PlinkoSoundCatalog
import com.dalmefen.retrogames.Screen
import com.dalmefen.retrogames.SoundCue
import com.dalmefen.retrogames.TableturfGame
import com.dalmefen.retrogames.TableturfMusicTrack
import com.dalmefen.retrogames.effectAsset
import com.dalmefen.retrogames.effectGain
import com.dalmefen.retrogames.effectIds

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.BooleanControl
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * Owns every audio line and the SDL gamepad manager. Apart from decoding on the loader thread and
 * the STOP listeners of pitched clips, all state here is read and written on the Swing event
 * thread.
 */
internal class ArcadePanel(
    val shell: ArcadeShell,
    val images: Map<String, BufferedImage>,
) : JPanel() {
    private val flappyFramebuffer = FlappyDesktopFramebuffer(images)
    private val raidersCrt = RaidersDesktopCrt(images)
    /**
     * Null when SDL gamepad setup throws, so polling and vibration are then skipped.
     */
    private val controllers: ControllerManager? = runCatching {
        ControllerManager().also { it.initSDLGamepad() }
    }.getOrNull()
    /**
     * Actions the gamepad held at the previous poll. Diffing them against the current poll sends
     * each press and release exactly once.
     */
    private val buttons = linkedSetOf<Action>()
    private val keys = linkedSetOf<Int>()
    private var gestureMouse = false
    private var heldTouch: Action? = null
    private var last = System.nanoTime()
    /**
     * scale, left and top are written by paintComponent and read by the mouse handlers. left and
     * top stay 0, so a click at x = 300 with scale 1.5 maps to logical x = 200.
     */
    private var scale = 1f
    private var left = 0f
    private var top = 0f
    private var music: javax.sound.sampled.Clip? = null
    private var song: Game? = null
    private var beatz2Game: Beatz2Session? = null
    /**
     * -1 until a session is attached. This makes the first compare against a real revision always
     * differ.
     */
    private var beatz2Revision = -1
    private var beatz2TrackIndex = -1
    private var beatz2Music: javax.sound.sampled.Clip? = null
    /**
     * Bumped by releaseBeatz2Music. A load that finishes with an older captured value closes its
     * clip instead of installing it.
     */
    private var beatz2Generation = 0
    private var beatz2Load: Future<*>? = null
    private var musicSpectrum: BeatzPcmSpectrum? = null
    /**
     * A single thread, so music, track and ambience decodes run one at a time and in submission
     * order.
     */
    private val musicLoader = Executors.newSingleThreadExecutor()
    private var musicLoad: Future<*>? = null
    /**
     * Bumped by releaseMusic. Rhythm-song loads whose captured generation no longer matches are
     * discarded.
     */
    private var musicGeneration = 0
    /**
     * Set when the rhythm song failed to load. It stops the playback and spectrum followers from
     * being reattached until a different game arrives.
     */
    private var musicFailed = false
    /**
     * Game frame minus clip frame after the last seek. It is added back when reporting position,
     * so time keeps counting across loops. Example: desired 500000, mapped source frame 300000,
     * offset 200000.
     */
    private var musicFrameOffset = 0L
    /**
     * Preloaded voice pools per effect id: Plinko takes its catalog's voice count, Beatz2 gets 2
     * and others get 1, so overlapping triggers can sound together. Linear gain becomes decibels
     * via 20·log10, e.g. 0.5 gives about -6.02 dB, clamped to the control's range. Entries are
     * null where loading failed.
     */
    private val effects = shell.id.effectIds().associateWith { event ->
        val voices = if (shell.id == GameId.PLINKO) PlinkoSoundCatalog.voices(event)
            else if (shell.id == GameId.BEATZ2) 2 else 1
        List(voices) { loadClip(shell.id.effectAsset(event))?.also { clip ->
        if (clip.isControlSupported(javax.sound.sampled.FloatControl.Type.MASTER_GAIN)) {
            val control = clip.getControl(javax.sound.sampled.FloatControl.Type.MASTER_GAIN) as javax.sound.sampled.FloatControl
            control.value = (20f * log10(shell.id.effectGain(event))).coerceIn(control.minimum, control.maximum)
        }
    } }
    }
    private var turfMusic: javax.sound.sampled.Clip? = null
    /**
     * Fresh clips for rate-shifted cues. The set is concurrent because their STOP listener removes
     * them on the audio event thread.
     */
    private val pitchedEffects = ConcurrentHashMap.newKeySet<javax.sound.sampled.Clip>()
    /**
     * At most one looping clip per effect id. A stop cue, stopEffectLoops or a game change removes
     * it.
     */
    private val loopingEffects = mutableMapOf<Int, javax.sound.sampled.Clip>()
    private val effectReleases = ClipEffectRelease()
    /**
     * The game whose loops are running. When shell.game changes identity, those loops are stopped
     * before new cues play.
     */
    private var effectOwner: Game? = null
    private var turfTrack: TableturfMusicTrack? = null
    /**
     * Typed Any because, in online Tableturf, the owner is the shell's online object rather than a
     * game.
     */
    private var turfGame: Any? = null
    private var turfGeneration = 0
    private var turfLoad: Future<*>? = null
    private var ambience: javax.sound.sampled.Clip? = null
    /**
     * Guards against submitting a second ambience load while one is pending. After a failed load,
     * ambienceFailed blocks every retry.
     */
    private var ambienceLoading = false
    private var ambienceFailed = false
    private var closed = false
    /**
     * True between hostPause and hostResume. step() returns at once while it is set.
     */
    private var hostSuspended = false
    /**
     * The delay is retuned each step to 16 or 33 ms from the fps setting.
     */
    private val timer = Timer(16) { step() }
    /**
     * Seconds since the last stick-driven menu move. A new move needs more than 0.2 s.
     */
    private var menuRepeat = 0f

    init {
        isFocusable = true
        background = Color(0xFF101326.toInt(), true)
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Held keys repeat keyPressed. Only the first event, which newly adds the code,
                // reaches key().
                if (keys.add(e.keyCode)) key(e.keyCode, true)
            }

            override fun keyReleased(e: KeyEvent) {
                // The code is removed first, so the I/L check in pollControllers sees the key as
                // up from now on.
                keys.remove(e.keyCode)
                key(e.keyCode, false)
            }
        })
        addFocusListener(object : FocusAdapter() {
            // Focus loss and gain map directly to suspending and resuming the host.
            override fun focusLost(e: FocusEvent) = hostPause()

            override fun focusGained(e: FocusEvent) = hostResume()
        })
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Clicking takes focus, because keys and gamepad polling only reach the shell
                // while focused.
                requestFocusInWindow()
                // The pixel position is mapped into logical space, and the right button is flagged
                // as a secondary press.
                shell.pointerDown(
                    e.button,
                    (e.x - left) / scale,
                    (e.y - top) / scale,
                    e.button == MouseEvent.BUTTON3,
                )
            }

            override fun mouseReleased(e: MouseEvent) {
                shell.pointerUp(e.button, (e.x - left) / scale, (e.y - top) / scale)
            }
        })
        addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                // Each held button sends its own move, so a drag with both buttons down produces
                // two moves.
                if (e.modifiersEx and InputEvent.BUTTON1_DOWN_MASK != 0)
                    shell.pointerMove(MouseEvent.BUTTON1, (e.x - left) / scale, (e.y - top) / scale)
                if (e.modifiersEx and InputEvent.BUTTON3_DOWN_MASK != 0)
                    shell.pointerMove(MouseEvent.BUTTON3, (e.x - left) / scale, (e.y - top) / scale)
            }
        })
        // Only the sign counts: any scroll amount moves the menu by one step, and a zero rotation
        // is ignored.
        addMouseWheelListener { event ->
            if (event.preciseWheelRotation != 0.0) shell.scrollMenu(if (event.preciseWheelRotation > 0) 1 else -1)
        }
        timer.start()
    }

    /**
     * Stops loops held by this panel and every fade still pending in effectReleases.
     */
    private fun stopEffectLoops() {
        loopingEffects.values.forEach(Clip::stop)
        loopingEffects.clear()
        effectReleases.stopAll()
    }

    /**
     * Stop cues hand the running loop to effectReleases with the cue's fade length. A loop cue for
     * an effect that already loops is ignored, so it is not restarted each frame. Exclusive cues
     * first silence every voice of the effect and cancel their releases.
     */
    private fun playEffect(cue: SoundCue) {
        if (cue.stop) {
            loopingEffects.remove(cue.effect)?.let { clip ->
                effectReleases.release(clip, cue.fadeFrames)
            }
            return
        }
        if (cue.loop && loopingEffects.containsKey(cue.effect)) return
        if (cue.exclusive) effects[cue.effect].orEmpty().filterNotNull().forEach {
            effectReleases.cancel(it)
            it.stop()
        }
        // At the normal rate a preloaded voice is reused: the first idle one, otherwise the first
        // voice is cut off and restarted. An empty pool drops the cue.
        if (cue.rate == 1f) {
            val clip = effects[cue.effect].orEmpty().filterNotNull().let { pool ->
                pool.firstOrNull { !it.isRunning } ?: pool.firstOrNull()
            } ?: return
            effectReleases.cancel(clip)
            clip.stop()
            clip.framePosition = 0
            if (cue.loop) {
                // Loop start is converted from seconds to frames, e.g. 1.5 s at 44100 Hz gives
                // frame 66150. The loop runs to the last frame.
                clip.setLoopPoints((cue.loopStartSeconds * clip.format.sampleRate).roundToInt(), clip.frameLength - 1)
                loopingEffects[cue.effect] = clip
                clip.loop(Clip.LOOP_CONTINUOUSLY)
            } else {
                clip.start()
            }
            return
        }
        // Other rates replay the decoded samples at a shifted sample rate on a fresh clip.
        val clip = runCatching {
            // A missing resource returns from playEffect. A decode or open failure yields null
            // from runCatching, and the cue is dropped.
            val resource = javaClass.classLoader.getResource(shell.id.effectAsset(cue.effect)) ?: return
            AudioSystem.getAudioInputStream(resource).use { input ->
                val source = AudioFormat(
                    input.format.sampleRate,
                    16,
                    input.format.channels,
                    true,
                    false,
                )
                AudioSystem.getAudioInputStream(source, input).use { decoded ->
                    val bytes = decoded.readAllBytes()
                    // The same bytes are labelled with a scaled rate. Rate 2 on 22050 Hz audio
                    // plays at 44100 Hz, twice as fast and an octave higher.
                    val shifted = AudioFormat(
                        source.sampleRate * cue.rate,
                        16,
                        source.channels,
                        true,
                        false,
                    )
                    AudioSystem.getClip().also { clip ->
                        try {
                            // If open throws, the clip is closed before the error reaches
                            // runCatching, so the line is not left allocated.
                            clip.open(shifted, bytes, 0, bytes.size)
                        } catch (error: Exception) {
                            clip.close()
                            throw error
                        }
                    }
                }
            }
        }.getOrNull() ?: return
        if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            val control = clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
            control.value = (20f * log10(
                shell.id.effectGain(cue.effect),
            )).coerceIn(control.minimum, control.maximum)
        }
        pitchedEffects.add(clip)
        // The fresh clip closes itself on STOP, whether it ended, was stopped by a fade release,
        // or was stopped by hostPause.
        clip.addLineListener { event ->
            if (event.type == LineEvent.Type.STOP) {
                pitchedEffects.remove(clip)
                clip.close()
            }
        }
        if (cue.loop) {
            clip.setLoopPoints(
                (cue.loopStartSeconds * clip.format.sampleRate).roundToInt(),
                clip.frameLength - 1,
            )
            // A looping pitched clip only sends STOP when stopped, so it stays open until a stop
            // cue or stopEffectLoops.
            loopingEffects[cue.effect] = clip
            clip.loop(Clip.LOOP_CONTINUOUSLY)
        } else {
            clip.start()
        }
    }

    /**
     * Converts any readable resource to 16-bit signed little-endian PCM at its own rate and
     * channel count, then opens a clip on it. Returns null when the resource is missing or any
     * step throws.
     */
    private fun loadClip(name: String): javax.sound.sampled.Clip? = runCatching {
        val resource = javaClass.classLoader.getResource(name) ?: return null
        AudioSystem.getAudioInputStream(resource).use { input ->
            val format = AudioFormat(
                input.format.sampleRate, 16, input.format.channels, true, false,
            )
            AudioSystem.getAudioInputStream(format, input).use { decoded ->
                AudioSystem.getClip().also {
                    try {
                        it.open(decoded)
                    } catch (error: Exception) {
                        it.close()
                        throw error
                    }
                }
            }
        }
    }.getOrNull()

    /**
     * Only for games with an originalTrack. The audio must be stereo at the track's sample rate,
     * otherwise require throws and the result is null. One PCM buffer feeds both the clip and the
     * spectrum, so the analysis matches what is heard.
     */
    private fun loadBeatzClip(game: BeatzGame): Pair<javax.sound.sampled.Clip, BeatzPcmSpectrum>? =
        runCatching {
            val source = game.originalTrack ?: return null
            val resource = javaClass.classLoader.getResource(game.musicAsset) ?: return null
            AudioSystem.getAudioInputStream(resource).use { input ->
                val format = AudioFormat(
                    input.format.sampleRate, 16, input.format.channels, true, false,
                )
                require(format.channels == 2 && format.sampleRate.toInt() == source.sampleRate)
                AudioSystem.getAudioInputStream(format, input).use { decoded ->
                    val pcm = decoded.readBytes()
                    val spectrum = BeatzPcmSpectrum(
                        pcm, source.frames, game.audioLoopStartFrame,
                    )
                    AudioSystem.getClip().let { clip ->
                        try {
                            clip.open(format, pcm, 0, pcm.size)
                            clip to spectrum
                        } catch (error: Exception) {
                            clip.close()
                            throw error
                        }
                    }
                }
            }
        }.getOrNull()

    private fun key(key: Int, down: Boolean) {
        when (key) {
            KeyEvent.VK_I, KeyEvent.VK_L -> shell.input.rightX =
                if (!down) 0f else if (key == KeyEvent.VK_I) -1f else 1f
            else -> {
                val action = when (key) {
                    KeyEvent.VK_A, KeyEvent.VK_LEFT -> Action.LEFT
                    KeyEvent.VK_D, KeyEvent.VK_RIGHT -> Action.RIGHT
                    KeyEvent.VK_W, KeyEvent.VK_UP -> Action.UP
                    KeyEvent.VK_S, KeyEvent.VK_DOWN -> Action.DOWN
                    KeyEvent.VK_Q -> Action.L; KeyEvent.VK_Z -> Action.ZL
                    KeyEvent.VK_E -> Action.R; KeyEvent.VK_C -> Action.ZR
                    KeyEvent.VK_J -> Action.B; KeyEvent.VK_K -> Action.X; KeyEvent.VK_U -> Action.Y
                    KeyEvent.VK_SPACE -> Action.A; KeyEvent.VK_ENTER -> Action.A; KeyEvent.VK_ESCAPE -> Action.BACK
                    KeyEvent.VK_P -> Action.START
                    KeyEvent.VK_M -> Action.MODE
                    else -> return
                }
                if (down) {
                    if (key == KeyEvent.VK_SPACE || !shell.pressDrum(action, "key:$key")) {
                        shell.press(action, "key:$key")
                    }
                } else if (!shell.releaseDrum(action, "key:$key")) {
                    shell.release(action, "key:$key")
                }
            }
        }
    }

    private fun pollControllers(dt: Float) {
        val manager = controllers ?: return
        val state = manager.getState(0) ?: return
        val current = mutableSetOf<Action>()
        if (state.isConnected) {
            shell.input.stickX = state.leftStickX
            shell.input.stickY = -state.leftStickY
            if (keys.none { it == KeyEvent.VK_I || it == KeyEvent.VK_L }) shell.input.rightX = state.rightStickX
            // Triggers count as pressed above half travel. In Beatz2 they become ZL and ZR, and
            // Back becomes MODE.
            listOf(
                state.a to Action.A, state.b to Action.B, state.x to Action.X, state.y to Action.Y,
                // Beatz II reserves triggers for Z/C. Elsewhere, keep shoulders and triggers equivalent.
                (state.lb || (shell.id != GameId.BEATZ2 && state.leftTrigger > 0.5f)) to Action.L,
                (state.rb || (shell.id != GameId.BEATZ2 && state.rightTrigger > 0.5f)) to Action.R,
                (shell.id == GameId.BEATZ2 && state.leftTrigger > 0.5f) to Action.ZL,
                (shell.id == GameId.BEATZ2 && state.rightTrigger > 0.5f) to Action.ZR,
                state.start to Action.START,
                state.back to if (shell.id == GameId.BEATZ2) Action.MODE else Action.BACK, state.dpadLeft to Action.LEFT, state.dpadRight to Action.RIGHT,
                state.dpadUp to Action.UP, state.dpadDown to Action.DOWN,
            ).filter { it.first }.forEach { current += it.second }
            val second = manager.getState(1)
            if (second.isConnected) shell.input.rightX = second.leftStickX
            // Menu repeat: with 16 ms steps the counter first exceeds 0.2 s on the thirteenth
            // step, about 0.21 s. A stick held past 0.6 then moves the menu about five times a
            // second. Raw positive Y maps to UP.
            menuRepeat += dt
            if (!shell.isPlaying && !shell.handlesRaidersMenuDirections && shell.initialsEditor == null &&
                menuRepeat > 0.2f && abs(state.leftStickY) > 0.6f
            ) {
                shell.press(if (state.leftStickY > 0f) Action.UP else Action.DOWN)
                menuRepeat = 0f
            }
        } else {
            shell.input.stickX = 0f
            shell.input.stickY = 0f
            // A disconnected pad leaves nothing in current, so the diff below releases every
            // button it held.
            if (keys.none { it == KeyEvent.VK_I || it == KeyEvent.VK_L }) shell.input.rightX = 0f
        }
        (buttons - current).forEach { if (!shell.releaseDrum(it, "controller")) shell.release(it, "controller") }
        (current - buttons).forEach { if (!shell.pressDrum(it, "controller")) shell.press(it, "controller") }
        // The buttons set becomes a copy of the current poll, ready for the next diff.
        buttons.clear()
        buttons.addAll(current)
    }

    /**
     * dt is capped at 0.1 s, so a 0.5 s stall advances the game only 0.1 s. Music state is updated
     * before the shell advances, and gamepads are read only while the panel has focus.
     */
    private fun step() {
        if (hostSuspended || closed) return
        val now = System.nanoTime()
        val dt = ((now - last) / 1e9).toFloat().coerceAtMost(0.1f)
        last = now
        updateMusic()
        if (hasFocus()) pollControllers(dt)
        shell.update(dt)
        updateBeatz2Music()
        // Tilt calibration is not supported on desktop.
        if (shell.calibrateRequested) {
            shell.calibrateRequested = false
            if (shell.settings.tilt) {
                shell.message("Tilt is available on Android / Wear OS")
            }
        }
        // Cues are drained every step, even while muted, so they do not pile up and burst out when
        // sound returns.
        val events = shell.drainSoundCues()
        // Identity compare: a new game instance drops the previous game's loops even when it is
        // the same kind of game.
        if (effectOwner !== shell.game) {
            stopEffectLoops()
            effectOwner = shell.game
        }
        if (shell.settings.sound) events.forEach(::playEffect)
        // Runs after the cues play, so a loop cue issued outside play or while muted is stopped in
        // the same step.
        if (!shell.isPlaying || !shell.settings.sound) stopEffectLoops()
        // Only one-shot cues vibrate the pad. Vibration errors are swallowed.
        if (events.any { !it.loop && !it.stop } && shell.settings.haptics) {
            runCatching { controllers?.getControllerIndex(0)?.doVibration(0.15f, 0.15f, 70) }
        }
        if (!shell.isPlaying) {
            music?.stop()
            // The online lobby keeps the ambience playing.
            if (shell.screen != Screen.ONLINE) ambience?.stop()
        }
        // An fps setting of 0 means 16 ms ticks (about 60 Hz). Any other value means 33 ms (about
        // 30 Hz).
        timer.delay = if (shell.settings.fps == 0) 16 else 33
        repaint()
    }

    /**
     * In online Tableturf the track comes from the room feedback and the owner is the online
     * object. Otherwise it is the game's own track or the Raiders track for the current game. When
     * hidden, muted or without a track, the clip is only stopped, not released, so it can resume.
     * A change of owner or track releases the clip and starts a new load.
     */
    private fun updateTableturfMusic() {
        val game = shell.game as? TableturfGame
        val online = shell.screen == Screen.ONLINE && shell.id == GameId.TABLETURF
        val visible = shell.screen == Screen.PLAY || shell.screen == Screen.RESULT || online
        val owner = if (online) shell.online else shell.game
        val requested = if (!online) game?.musicTrack ?: OriginalRaidersMusic.track(shell.game)
            else OnlineFeedback.tableturfMusic(shell.online.room)
        if (closed || !visible || !shell.settings.sound || requested == null) {
            turfMusic?.stop()
            return
        }
        if (
            turfGame !== owner ||
            turfTrack != requested
        ) {
            releaseTableturfMusic()
            turfGame = owner
            turfTrack = requested
            (owner as? JugglingGame)?.followPlaybackFrames {
                // Once the owner changes, or while no clip is loaded, the frame source reports -1,
                // which the game takes as no playback.
                if (turfGame === owner) turfMusic?.longFramePosition ?: -1L else -1L
            }
            // Captured after releaseTableturfMusic bumped the counter, so only this load's
            // callback can install its clip.
            val generation = turfGeneration
            turfLoad = musicLoader.submit {
                val loaded = loadClip(requested.asset)
                // A clip whose frame count or sample rate differs from the track's declared values
                // is rejected and closed.
                val clip = loaded?.takeIf {
                    it.frameLength == requested.frames &&
                        it.format.sampleRate.toInt() == requested.sampleRate
                }
                if (clip == null) loaded?.close() else ClipMusicPlayback.configure(clip, requested)
                SwingUtilities.invokeLater {
                    // The panel closed, or a newer request replaced this one, so the clip is
                    // discarded.
                    if (closed || generation != turfGeneration) {
                        clip?.close()
                    } else {
                        turfMusic = clip
                        if (clip == null) shell.message("Music could not load.")
                    }
                }
            }
        }
        // Runs every step once a clip is installed, with the current request.
        turfMusic?.let { ClipMusicPlayback.play(it, requested) }
    }

    /**
     * The generation is bumped first so a load still in flight is discarded. cancel(true) may not
     * stop a decode that has already started.
     */
    private fun releaseTableturfMusic() {
        turfGeneration++
        turfLoad?.cancel(true)
        turfLoad = null
        turfMusic?.close()
        turfMusic = null
        turfTrack = null
        turfGame = null
    }

    /**
     * Runs track music and Beatz2 music first. Then it runs the OMOK/CARDS ambience, which also
     * plays on the online screen, and the rhythm song.
     */
    private fun updateMusic() {
        updateTableturfMusic()
        updateBeatz2Music()
        val ambientPlaying = shell.id in listOf(GameId.OMOK, GameId.CARDS) &&
            shell.settings.sound && (shell.isPlaying || shell.screen == Screen.ONLINE)
        // Loads at most once per panel. After a failure it is never retried.
        if (ambientPlaying && ambience == null && !ambienceLoading && !ambienceFailed) {
            ambienceLoading = true
            musicLoader.submit {
                val loaded = loadClip("omok-FloralLife.flac")
                SwingUtilities.invokeLater {
                    if (closed) {
                        loaded?.close()
                    } else {
                        ambience = loaded
                        ambienceLoading = false
                        ambienceFailed = loaded == null
                    }
                }
            }
        }
        // Restarts the loop only when it is not running, so calling this each step keeps one
        // continuous loop.
        ambience?.let { if (ambientPlaying) { if (!it.isRunning) it.loop(Clip.LOOP_CONTINUOUSLY) } else it.stop() }
        val game = shell.rhythmGame
        // While muted, the followers are detached so the game stops reading clip position. The
        // clip is only stopped and stays loaded.
        if (game == null || !shell.settings.sound || !shell.isPlaying) {
            if (!shell.settings.sound) {
                shell.rhythmGame?.let {
                    it.followPlayback(null)
                    it.followSpectrum(null)
                }
            }
            music?.stop()
            return
        }
        // A new rhythm game detaches the old game's followers, releases its clip and starts a
        // fresh load.
        if (song !== game) {
            (song as? BeatzGame)?.let { it.followPlayback(null); it.followSpectrum(null) }
            releaseMusic()
            song = game
            musicFailed = false
            val generation = musicGeneration
            musicLoad = musicLoader.submit {
                val sourceLoaded =
                    if (game.originalTrack == null) null else loadBeatzClip(game)
                val loaded =
                    if (game.originalTrack == null) loadClip(game.musicAsset) else sourceLoaded?.first
                // Loop points are set on the loader thread before handover, running from the loop
                // start to the last frame.
                game.audioLoopStartFrame?.let { start ->
                    if (loaded != null) loaded.setLoopPoints(start, loaded.frameLength - 1)
                }
                SwingUtilities.invokeLater {
                    if (generation != musicGeneration) {
                        loaded?.close()
                    } else {
                        music = loaded
                        musicSpectrum = sourceLoaded?.second
                        // A failed load pauses the shell and detaches playback, and musicFailed
                        // blocks reattaching it later.
                        if (loaded == null) {
                            musicFailed = true
                            game.followPlayback(null)
                            shell.pause()
                            shell.message("Music could not load. Playback is unavailable.")
                        }
                    }
                }
            }
        }
        if (!musicFailed) {
            if (game.originalTrack == null) {
                // Seconds are frames divided by the rate, e.g. 88200 at 44100 Hz gives 2.0 s. The
                // result is null until a clip is installed.
                game.followPlayback { music?.let { it.longFramePosition / it.format.sampleRate } }
            } else {
                game.followPlaybackFrames { music?.let { it.longFramePosition + musicFrameOffset } }
                game.followSpectrum {
                    // Returns 16 zero bins until the spectrum is ready.
                    musicSpectrum?.sample(it) ?: FloatArray(16)
                }
            }
        }
        // A stopped clip is restarted only if it loops or has not reached its end, so a one-shot
        // song that finished stays stopped.
        music?.let { clip ->
            if (!clip.isRunning && (game.audioLoopStartFrame != null ||
                    clip.longFramePosition < clip.frameLength)
            ) {
                val desired = if (game.originalTrack == null) {
                    (game.songTime.toDouble() * clip.format.sampleRate).toLong()
                } else {
                    game.songFrame
                }
                // A seek happens only when the game leads the clip by more than 1/100 s, e.g. 441
                // frames at 44100 Hz. Smaller lag, or a clip ahead of the game, resumes from where
                // it is. sourceFrame maps the game frame into the clip, and the offset keeps the
                // remainder.
                if (desired - (clip.longFramePosition + musicFrameOffset) >
                    clip.format.sampleRate / 100f
                ) {
                    val source = OriginalBeatzTimeline.sourceFrame(
                        desired, clip.frameLength, game.audioLoopStartFrame,
                    )
                    clip.framePosition = source
                    musicFrameOffset = desired - source
                }
                if (game.audioLoopStartFrame != null) {
                    clip.loop(Clip.LOOP_CONTINUOUSLY)
                } else {
                    clip.start()
                }
            }
        }
    }

    /**
     * The logical size is pixels divided by scale, e.g. 1280 wide at scale 2 gives 640. Drawing
     * goes through a copied Graphics that is disposed, so the transform does not leak to the
     * caller.
     */
    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        scale = shell.presentationScale(width.toFloat(), height.toFloat())
        val logicalW = width / scale
        val logicalH = height / scale
        left = 0f
        top = 0f
        val g = graphics.create() as Graphics2D
        g.translate(left.toDouble(), top.toDouble())
        g.scale(scale.toDouble(), scale.toDouble())
        shell.render(AwtPainter(g, images, flappyFramebuffer, raidersCrt), logicalW, logicalH)
        g.dispose()
    }

    /**
     * Without a Beatz2 session, any held clip is released. A new revision on the same track
     * rewinds the existing clip in place. A new session, or a revision change together with a
     * track change, reloads it.
     */
    private fun updateBeatz2Music() {
        val game = shell.game as? Beatz2Session
        if (game == null) {
            if (beatz2Game != null) releaseBeatz2Music()
            return
        }
        if (
            beatz2Game === game &&
            beatz2TrackIndex == game.musicTrack.index &&
            beatz2Revision != game.musicRevision
        ) {
            // The revision is recorded here, so the reload check below does not also fire for this
            // in-place rewind.
            beatz2Revision = game.musicRevision
            beatz2Music?.stop()
            beatz2Music?.framePosition = 0
        }
        if (beatz2Game !== game || beatz2Revision != game.musicRevision) {
            releaseBeatz2Music()
            beatz2Game = game
            beatz2Revision = game.musicRevision
            beatz2TrackIndex = game.musicTrack.index
            // Until the load finishes the frame source yields null.
            game.followPlaybackFrames { beatz2Music?.longFramePosition }
            val request = game.musicTrack
            val generation = beatz2Generation
            beatz2Load = musicLoader.submit {
                val loaded = loadClip(request.asset)
                val valid = loaded?.takeIf {
                    it.frameLength == request.frames &&
                        it.format.sampleRate.toInt() == request.sampleRate
                }
                if (valid == null) {
                    loaded?.close()
                } else if (request.loopStart >= 0) {
                    // A nonnegative loopStart loops from there to the last declared frame. A
                    // negative loopStart plays once.
                    valid.setLoopPoints(request.loopStart, request.frames - 1)
                }
                SwingUtilities.invokeLater {
                    // The load is discarded if the panel closed, a newer load started, the session
                    // was replaced, or its track changed while loading.
                    if (
                        closed || generation != beatz2Generation ||
                        shell.game !== game ||
                        game.musicTrack.index != request.index
                    ) {
                        valid?.close()
                    } else {
                        beatz2Music = valid
                        if (valid == null) {
                            shell.pause()
                            shell.message("Music could not load. Playback is unavailable.")
                        }
                    }
                }
            }
        }
        game.followPlaybackFrames { beatz2Music?.longFramePosition }
        val clip = beatz2Music
        clip?.let {
            // Mute and gain are re-applied every step, so toggling sound takes effect at once. 0.8
            // gives about -1.94 dB, and muted uses the control's minimum.
            if (it.isControlSupported(BooleanControl.Type.MUTE)) {
                (it.getControl(BooleanControl.Type.MUTE) as BooleanControl).value = !shell.settings.sound
            }
            if (it.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                val control = it.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                control.value = (if (shell.settings.sound) 20f * log10(0.8f)
                    else control.minimum)
                    .coerceIn(control.minimum, control.maximum)
            }
            // Plays only while open, in play and flagged as playing. A stopped one-shot clip at
            // its end is not restarted.
            if (!closed && shell.isPlaying && game.musicPlaying) {
                if (
                    !it.isRunning &&
                    (game.musicTrack.loopStart >= 0 || it.longFramePosition < it.frameLength)
                ) {
                    if (game.musicTrack.loopStart >= 0) it.loop(Clip.LOOP_CONTINUOUSLY) else it.start()
                }
            } else {
                it.stop()
            }
        }
    }

    /**
     * Resets revision and track index to -1, so the next session always reloads.
     */
    private fun releaseBeatz2Music() {
        beatz2Generation++
        beatz2Load?.cancel(true)
        beatz2Load = null
        beatz2Music?.close()
        beatz2Music = null
        beatz2Game = null
        beatz2Revision = -1
        beatz2TrackIndex = -1
    }

    /**
     * The offset is cleared with the clip, because it only has meaning relative to that clip's
     * seeks.
     */
    private fun releaseMusic() {
        musicGeneration++
        musicLoad?.cancel(true)
        musicLoad = null
        music?.close()
        music = null
        musicSpectrum = null
        musicFrameOffset = 0L
    }

    /**
     * Calling it twice has no further effect. Held keys and buttons are forgotten and shell input
     * is reset. Every line is stopped, pitched clips are also closed, and preloaded voices stay
     * open for reuse.
     */
    fun hostPause() {
        if (hostSuspended) return
        hostSuspended = true
        timer.stop()
        keys.clear()
        buttons.clear()
        shell.onHostPause()
        shell.resetInput()
        music?.stop()
        beatz2Music?.stop()
        turfMusic?.stop()
        ambience?.stop()
        stopEffectLoops()
        effects.values.flatten().forEach { it?.stop() }
        pitchedEffects.toList().forEach { effect ->
            effect.stop(); effect.close()
        }
        pitchedEffects.clear()
    }

    /**
     * Does nothing once closed, so close() cannot be undone by a later focus gain.
     */
    fun hostResume() {
        if (!hostSuspended || closed) return
        hostSuspended = false
        // Do not bank time spent behind another window.
        last = System.nanoTime()
        shell.onHostResume()
        timer.start()
        repaint()
    }

    /**
     * hostPause runs first to silence everything. Setting closed makes pending invokeLater
     * callbacks close their clips. Then all music is released, the loader is interrupted, effect
     * voices are closed and the gamepad library is shut down.
     */
    fun close() {
        hostPause()
        closed = true
        timer.stop()
        ambience?.close()
        ambience = null
        releaseTableturfMusic()
        releaseBeatz2Music()
        releaseMusic()
        musicLoader.shutdownNow()
        effects.values.flatten().forEach { it?.close() }
        controllers?.quitSDLGamepad()
    }
}
