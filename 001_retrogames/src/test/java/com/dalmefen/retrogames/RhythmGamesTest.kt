/*
 * Tests both rhythm games by driving their clocks by hand. Beatz starts the first track of
 * OriginalBeatzTracks and gives the song a frame clock that moves only when tick adds 735 samples,
 * one 60 Hz step at 44100 Hz. It maps that clock into the audio loop and drums every note within
 * 368 samples of it. beatz2 does the same for a Beatz2 session until the session gives a record,
 * and the spectrum test checks the smoothing arithmetic.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RhythmGamesTest {
    private val input = Input()

    /** Starts squidBeatz track 1 as the window does: Play on the selector, then the music's frame clock. */
    private class Beatz {
        val session = createGame(GameId.BEATZ, Settings(MemoryStorage()), 0) as BeatzSession
        var frame = 0L
        val song: BeatzGame
        val track = OriginalBeatzTracks.all[0]
        // The points for one hit: integer division plus one, so a queue of 20 entries would give
        // 50,001.
        val base = 1_000_000 / OriginalBeatzQueue(track, false).entries.size + 1

        init {
            session.press(Action.R)
            // Loops with no limit until pressing R on the selector has produced a song.
            while (session.song == null) session.update(1f / 60f, Input())
            song = session.song!!
            song.followPlaybackFrames { frame }
        }

        /** One 60 Hz tick; with [hit], drums every note that is due on it. */
        fun tick(hit: Boolean) {
            frame += 735
            // Caps the while loops in the tests at three passes through the track.
            check(frame < 3 * track.frames) { "the song never got there" }
            // After the last frame, sourceFrame carries on from audioLoopStartSample; for the
            // chart the period is 64 · 22050 − 8 · 22050, which is 1,234,800.
            val raw = OriginalBeatzTimeline.sourceFrame(frame, track.frames, track.audioLoopStartSample)
            val period = track.chartBoundarySample - track.chartLoopStartSample
            // Type 1 gets only A, type 0 only LEFT, and any other type both drums.
            if (hit) song.notes.filter { it.state == 0 && abs(OriginalBeatzRules.error(it.sample, raw, period)) < 368f }
                .forEach { note -> if (note.type != 1) session.pressDrum(Action.LEFT); if (note.type != 0) session.pressDrum(Action.A) }
            session.update(1f / 60f, Input())
        }
    }

    @Test
    fun beatzScoresHitsAndChargesMisses() {
        val game = Beatz()
        while (game.song.combo < 6) game.tick(hit = true)
        assertEquals(6 * game.base, game.session.score)
        while (game.session.score == 6 * game.base) game.tick(hit = false)
        // The first change in score after the six hits leaves 3 · base and clears the combo.
        assertEquals(3 * game.base, game.session.score)
        assertEquals(0, game.song.combo)
    }

    @Test
    fun beatzRepeatLoopsTheChartAfterTheLastFrame() {
        val game = Beatz()
        // The whole first pass goes unplayed, so any points that follow come from the looped
        // chart.
        while (game.frame < game.track.frames) game.tick(hit = false)
        assertEquals(0, game.session.score)
        while (game.song.combo < 2) game.tick(hit = true)
        assertEquals(2 * game.base, game.session.score)
        assertFalse(game.song.over)
        // 4 · 22050 is four beats at 120 bpm and 44100 Hz.
        assertTrue(game.frame < game.track.frames + 4 * 22050)
    }

    private fun beatz2(hit: Boolean): Beatz2Session {
        val session = createGame(GameId.BEATZ2, Settings(MemoryStorage()), 0) as Beatz2Session
        session.press(Action.START)
        var ticks = 0
        // Stops at the first record or after 2000 ticks.
        while (session.drainRecords().isEmpty() && ticks++ < 2000) {
            val due = session.chart.notes.indices.filter {
                // A note is due when its sample lies within 368 of the clock one tick ahead plus
                // 1500, and it has no grade yet.
                session.judgment.grades[it] == 0 && abs(session.clock + 735 + 1500 - session.chart.notes[it].sample) < 368
            }
            val buttons = due.flatMap { listOfNotNull(Action.L.takeIf { _ -> session.chart.notes[it].type != 1 }, Action.A.takeIf { _ -> session.chart.notes[it].type != 0 }) }
            if (hit) buttons.forEach(session::pressDrum)
            session.update(1f / 60f, input)
            // Releasing after the update makes every press a single tap.
            buttons.forEach(session::releaseDrum)
        }
        return session
    }

    @Test
    fun beatz2RatesHitsAndMisses() {
        val played = beatz2(hit = true)
        assertEquals(4, played.score)
        // Hitting every note scores 4 with every grade 4; an idle run leaves score 0 and every
        // grade 1.
        assertTrue(played.judgment.grades.all { it == 4 })
        val idle = beatz2(hit = false)
        assertEquals(0, idle.score)
        assertTrue(idle.judgment.grades.all { it == 1 })
    }

    @Test
    fun beatzSpectrumSmoothsEachBandWithTheTickBefore() {
        val spectrum = OriginalBeatzSpectrum()
        repeat(2) { spectrum.tick(FloatArray(16) { .5f }) }
        // 0.2 · 0.4 + 0.8 · 0.5 = 0.48 lights 7 of 16 rows.
        assertEquals(7, spectrum.levels[0][spectrum.head])
    }
}
