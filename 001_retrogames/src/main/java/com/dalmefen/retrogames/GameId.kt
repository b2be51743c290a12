/*
 * Catalogs every selectable game as an enum entry carrying a lookup key, display text, a packed
 * accent color and instruction lines. Each Game reports its entry through its id property, and
 * Game.renderGameplay compares that against OMOK to pick a plain white backdrop instead of the
 * star-tiled dark one. The companion's from turns a key string back into an entry, so the id
 * strings, not the enum constant names, are the values it can resolve.
 */
package com.dalmefen.retrogames

/**
 * id is the key matched by from and differs from the constant name, for example JUMP has id
 * squidJump; keep ids unique because from returns the first match. accent is an ARGB color: a hex
 * literal like 0xFFB9FF66 is a Long above Int.MAX_VALUE, and toInt keeps its low 32 bits, giving a
 * negative Int whose alpha byte is 0xFF. instructions are display lines, five to seven per entry
 * here.
 */
enum class GameId(
    val id: String,
    val title: String,
    val subtitle: String,
    val accent: Int,
    val instructions: List<String>,
) {
    /**
     * Also the fallback for any key from cannot match, so this entry's text is what an unknown key
     * shows; it shares the accent 0xFFB9FF66 with JUMP and HOPPING.
     */
    OMOK(
        "omok",
        "Slime & Mushroom",
        "OMOK · MAPLESTORY",
        0xFFB9FF66.toInt(),
        listOf(
            "Place five pieces in a straight line.",
            "Tap to aim, then tap again to place.",
            "Arrows move. A / Enter places a piece.",
            "B or Pause > Zoom changes the view.",
            "Strict rules forbid double open threes.",
            "Choose computer or pass & play in Settings."
        ),
    ),
    /**
     * Its key is squidJump, not jump; from compares against this exact camel-case string, while
     * other entries such as omok and mining use single lowercase words.
     */
    JUMP(
        "squidJump",
        "Squid Jump",
        "SPLATOON · 2015",
        0xFFB9FF66.toInt(),
        listOf(
            "Climb above the rising purple ink.",
            "Hold A to charge; release to jump.",
            "Steer with arrows, stick, touch or tilt.",
            "Land on platforms to charge again.",
            "Ice, moving clouds and belts appear higher up."
        ),
    ),
    RACER(
        "squidRacer",
        "Squid Racer",
        "SPLATOON · 2015",
        0xFF71DBEA.toInt(),
        listOf(
            "Beat the clock across 25 courses.",
            "A accelerates. Hold B to drift.",
            "Steer while drifting, release to launch.",
            "Follow the course to its finish line.",
            "Avoid jellyfish and collect power-ups."
        ),
    ),
    BALL(
        "squidball",
        "Squidball",
        "SPLATOON · 2015",
        0xFFFF7FA7.toInt(),
        listOf(
            "Bump the ball, then spike the targets.",
            "Move under the ball to bounce it upward.",
            "Hold A to jump after receiving. Tap again to spike.",
            "Steer while spiking to change the angle.",
            "Three ball sizes per stage; 30 stages."
        ),
    ),
    BEATZ(
        "squidBeatz",
        "Squid Beatz",
        "SPLATOON · 2015",
        0xFFAC92FF.toInt(),
        listOf(
            "Hit the notes as they reach the target.",
            "Touch left/right for the two note groups.",
            "Controller: D-pad/L left; face buttons/R right.",
            "Keyboard: Space left; J right.",
            "Pause > Song and mode opens the selector.",
            "Adjust audio offset in Settings."
        ),
    ),
    BEATZ2(
        "squidBeatz2",
        "Squid Beatz 2",
        "SPLATOON 2 · 2017",
        0xFFFF7FA7.toInt(),
        listOf(
            "Choose from 42 original songs and two charts each.",
            "Upper touch regions play shoulder notes; lower regions play face / direction notes.",
            "Large notes need both sides together.",
            "Keyboard: Z / C upper, arrows / Space lower.",
            "Controller shoulders, triggers, directions and face buttons retain their original sounds.",
            "Plus / P starts or stops. Minus / M changes mode.",
            "Pause > Song and mode opens the selector."
        ),
    ),
    MINING(
        "mining",
        "Mining",
        "SPLATOON RAIDERS · 2026",
        0xFFFFCD76.toInt(),
        listOf(
            "Drill downward before the clock expires.",
            "Left/right steer; hold A to accelerate.",
            "Collect crystals to extend your time.",
            "Boulders and walls slow your drill.",
            "Start with 40 seconds. Go for distance."
        ),
    ),
    HOPPING(
        "hopping",
        "Hopping",
        "SPLATOON RAIDERS · 2026",
        0xFFB9FF66.toInt(),
        listOf(
            "Keep your squid friend bouncing.",
            "Move beneath it; hold A for a higher jump.",
            "Stomp Salmonids and collect crystals.",
            "Dropping the squid costs 10 seconds.",
            "Start with 60 seconds."
        ),
    ),
    JUGGLING(
        "juggling",
        "Juggling",
        "SPLATOON RAIDERS · 2026",
        0xFF71DBEA.toInt(),
        listOf(
            "Keep the Salmonids in the air.",
            "Left stick moves the left paddle.",
            "Right stick or B + directions: right paddle.",
            "Move + ZL / L: bot dash; ZR / R: squid dash.",
            "Touch either half to position its paddle.",
            "Five drops end the run; collect crystals."
        ),
    ),
    LANDING(
        "landing",
        "Landing",
        "SPLATOON RAIDERS · 2026",
        0xFFFFCD76.toInt(),
        listOf(
            "Land your bot softly on the green pad.",
            "L / Q turns left; R / E turns right.",
            "A / Space fires both boosters.",
            "Short pulses keep your craft upright.",
            "Collect crystals across ten stages."
        ),
    ),
    CARDS(
        "matchCards",
        "Match Cards",
        "MAPLESTORY · GAME PARK",
        0xFFFF7FA7.toInt(),
        listOf(
            "Find matching pairs of monster cards.",
            "A match earns a point and another turn.",
            "Most pairs wins. Ties are possible.",
            "Arrows move the cursor. A flips a card.",
            "Choose 12, 20 or 30 cards in Settings."
        ),
    ),
    FLAPPY(
        "flappyBird",
        "Flappy Bird",
        "CLASSIC · .GEARS",
        0xFFF9D64A.toInt(),
        listOf(
            "Tap anywhere to flap; avoid the pipes.",
            "A / Space / Enter also flaps.",
            "One point for each cleared pipe.",
            "Hold does not repeat: release and tap again.",
            "Tilt does not affect the bird."
        ),
    ),
    TABLETURF(
        "tableturf",
        "Tableturf Battle",
        "SPLATOON 3 · PRACTICE",
        0xFFAC92FF.toInt(),
        listOf(
            "Cover more of the board in 12 turns.",
            "Choose one of four cards; B rotates.",
            "Place next to your ink. X changes card.",
            "Y passes. R toggles a special attack.",
            "Surround special cells to earn points."
        ),
    ),
    /**
     * The semicolon after this last entry closes the constant list so the companion object can
     * follow; new entries go before it.
     */
    PLINKO(
        "plinko",
        "Plinko",
        "ORIGINAL · IDLE",
        0xFFFFCD76.toInt(),
        listOf(
            "Balls drop automatically. There is no failure.",
            "Buckets pay ball value times their multiplier.",
            "Gold pins turn balls gold for a 3x payout.",
            "Green pins split balls; each keeps half, rounded up.",
            "Tap upgrades once to buy. Buy x10 buys ten levels.",
            "The store stays open while the board runs.",
            "Saved progress earns up to eight hours offline."
        ),
    );

    companion object {
        /**
         * Scans entries in declaration order with exact, case-sensitive equality on id; a miss,
         * including an empty string or different casing, yields OMOK rather than null or an
         * exception. Example: from("squidRacer") gives RACER, while from("RACER") gives OMOK
         * because constant names are never compared.
         */
        fun from(id: String): GameId = entries.firstOrNull { it.id == id } ?: OMOK
    }
}
