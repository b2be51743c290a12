/*
 * Shared base for games: score, over flag, status text, seeded random and a sound-cue queue. A
 * nonzero feedback write appends a cue and a zero write clears the queue, so drainSoundCues copies
 * before resetting and emitSound overwrites the cue just appended. background draws an image
 * backdrop for four game ids, a dotted panel otherwise.
 */
package com.dalmefen.retrogames

import kotlin.random.Random

@Suppress("S1144")
abstract class BaseGame(
    override val id: GameId,
    protected val settings: Settings,
    seed: Int
) : Game {
    /**
     * The same seed yields the same random sequence, so runs repeat.
     */
    protected val random = Random(seed)
    override var score = 0
        protected set
    override var over = false
        protected set
    override var status = ""
        protected set
    private val soundEvents = mutableListOf<SoundCue>()
    override var feedback = 0
        set(value) {
            field = value
            if (value == 0) {
                soundEvents.clear()
            } else {
                soundEvents += SoundCue(value)
            }
        }

    protected var elapsed = 0f

    override fun drainSoundCues(): List<SoundCue> {
        val drained = soundEvents.toList()
        // Resetting feedback also clears the queued cues
        feedback = 0
        return drained
    }

    override fun drainFeedback() = drainSoundCues().map { it.effect }

    protected fun emitSound(cue: SoundCue) {
        feedback = cue.effect
        // Swaps in the caller's cue for the one the setter just appended.
        soundEvents[soundEvents.lastIndex] = cue
    }

    override fun press(action: Action) = Unit
    override fun tap(x: Float, y: Float) = Unit

    protected fun background(p: Painter) {
        if (id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.BEATZ)) {
            p.rect(0f, 0f, 360f, 360f, 0xFF302C63.toInt())
            p.image("classic-stars", 0f, 0f, 360f, 360f)
            return
        }
        p.rect(0f, 0f, 360f, 360f, 0xFF101326.toInt(), 16f)
        repeat(25) {
            // Example: it=4 gives x=5+388%350=43 and y=5+172%345=177; x stays within 5..354.
            val x = 5f + ((it * 97) % 350)
            val y = 5f + ((it * 43) % 345)
            p.circle(x, y, if (it % 3 == 0) 1.5f else 0.7f, 0xFF364057.toInt())
        }
    }

    protected fun sprite(p: Painter, name: String, x: Float, y: Float, size: Float = 32f) =
        p.image(name, x - size / 2, y - size / 2, size, size)
}
