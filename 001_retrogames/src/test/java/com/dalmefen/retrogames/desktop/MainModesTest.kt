/*
 * Runs main in each command-line mode into a JUnit temporary folder and checks what it prints and
 * the files it writes. The checks cover counts of PNG files, data rows of CSV or text traces, and
 * a few named files that must or must not exist. Each mode's expected counts are fixed numbers, so
 * any change to what a mode renders shows up as a count mismatch. Output is captured by
 * redirecting System.out around the call.
 */
package com.dalmefen.retrogames.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each mode of main runs to its end (its own checks pass) and writes its files into a temporary folder. */
class MainModesTest {
    @TempDir lateinit var dir: File

    /**
     * System.out is swapped for a capturing stream and put back in finally, so a mode that throws
     * still leaves later tests printing to the console; autoflush makes sure each print reaches
     * the buffer before it is read.
     */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf(*args)) } finally { System.setOut(saved) }
        return out.toString()
    }

    private fun pngs() = dir.list()!!.count { it.endsWith(".png") }
    /**
     * Leaves out the first line as a header, so a file holding only a header gives 0.
     */
    private fun rows(name: String) = File(dir, name).readLines().size - 1

    @Test fun render() {
        assertTrue(run("--render", dir.path).startsWith("Rendered 222 screenshots"))
        assertEquals(222, pngs())
        assertTrue(File(dir, "omok-wear-play.png").isFile && !File(dir, "plinko-phone-scores.png").exists())
    }

    @Test fun renderStages() {
        run("--render-stages", dir.path)
        assertEquals(55, pngs())
        assertTrue(File(dir, "squidRacer-25.png").isFile && File(dir, "squidball-30.png").isFile)
    }

    @Test fun renderBeatzReactions() {
        run("--render-beatz-reactions", dir.path)
        assertEquals(listOf("00-approach", "01-half", "02-both", "03-rise10", "04-rise20", "05-rise30"),
            File(dir, "trace.txt").readLines().map { it.substringBefore(' ') })
        assertEquals(6, pngs())
    }

    @Test fun renderRaidersNative() {
        run("--render-raiders-native", dir.path)
        assertEquals(36, pngs())
        assertEquals(301, rows("juggling-native.csv"))
    }

    @Test fun renderRaidersPause() {
        run("--render-raiders-pause", dir.path)
        assertEquals(144, pngs())
        assertEquals(16 * 20, rows("trace.csv"))
        assertEquals(32, rows("opening.csv"))
    }

    @Test fun renderRaidersPausePointer() {
        // Adding --pointer raises the counts over the plain pause run from 144 to 176 images and
        // from 20 to 21 trace blocks of 16 rows.
        run("--render-raiders-pause", dir.path, "--pointer")
        assertEquals(176, pngs())
        assertEquals(16 * 21, rows("trace.csv"))
    }

    @Test fun renderRaidersCompeting() {
        assertTrue(run("--render-raiders-competing", dir.path).startsWith("Rendered 48 "))
        assertEquals(464, pngs())
        assertEquals(16 * (19 + 20 + 20), rows("trace.csv"))
    }

    @Test fun renderRaidersPauseMulti() {
        assertTrue(run("--render-raiders-pause-multi", dir.path).startsWith("Rendered 64 "))
        assertEquals(592, pngs())
        assertEquals(16 * (20 + 19 + 18 + 20), rows("trace.csv"))
    }

    @Test fun renderRaidersPauseFocus() {
        assertTrue(run("--render-raiders-pause-focus", dir.path).startsWith("Rendered 80 "))
        assertEquals(800, pngs())
        assertEquals(16 * 100, rows("trace.csv"))
    }

    @Test fun renderRaidersPauseController() {
        assertTrue(run("--render-raiders-pause-controller", dir.path).startsWith("Rendered 80 "))
        assertEquals(720, pngs())
        assertEquals(16 * (19 + 19 + 17 + 20 + 20), rows("trace.csv"))
    }

    @Test fun controllerCheck() {
        // The expected text reports controller 0 as not connected, so the test presumes no
        // controller is attached on the machine where it runs.
        assertEquals("SDL controller backend initialized; controller 0 connected: false", run("--controller-check").trim())
    }
}
