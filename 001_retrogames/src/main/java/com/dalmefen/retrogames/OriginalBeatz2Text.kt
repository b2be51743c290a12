/*
 * Holds a fixed, read-only catalogue of track labels in a singleton object, so every caller reads
 * the same list in the same order without building it.
 */
package com.dalmefen.retrogames

/**
 * Has no state besides the list, and the list is created once when the object is first accessed.
 */
object OriginalBeatz2Text {
    /**
     * Holds 42 entries, indexed 0 to 41, where each entry reads "title - artist" or is a bare
     * title. Only the full strings are distinct, since titles such as "Now or Never!" repeat at
     * indices 5 and 23. A split on " - " therefore yields no artist for bare titles like "Low
     * Tide" at index 8.
     */
    val names = listOf(
        "Inkoming! - Wet Floor",
        "Rip Entry - Wet Floor",
        "Undertow - Wet Floor",
        "Don't Slip - Wet Floor",
        "Endolphin Surge - Wet Floor",
        "Now or Never! - Wet Floor",
        "Turf Master - Wet Floor",
        "Ink Another Day - Wet Floor",
        "Low Tide",
        "Octo Canyon - Turquoise October",
        "Octo Eight-Step - Turquoise October",
        "The Girl from Inkopolis - Turquoise October",
        "Buoyant Boogie - Turquoise October",
        "Shooting Starfish - Turquoise October",
        "Octarmaments - Turquoise October",
        "Bomb Rush Blush - DJ Octavio feat. Callie",
        "Tidal Rush - DJ Octavio feat. Callie vs. Marie",
        "Spicy Calamari Inkantation - Squid Sisters",
        "Fresh Start - Squid Sisters",
        "Color Pulse - Off the Hook",
        "Ebb & Flow - Off the Hook",
        "Acid Hues - Off the Hook",
        "Muck Warfare - Off the Hook",
        "Now or Never! - Off the Hook",
        "Fest Zest - Off the Hook",
        "Party's Over - Off the Hook",
        "Inkopolis News - Off the Hook",
        "New You",
        "Without a Dop Doubt",
        "Dubble Bath (DIY Remix) - Bob Dub",
        "Happy Little Workers - Grizzco Industries",
        "Deluge Dirge - ω-3",
        "Fishing Frenzy - ω-3",
        "Ever Further - Grizzco Industries",
        "Splattack! - Squid Squad",
        "Seaskape - Squid Squad",
        "Shellfie - Chirpy Chips",
        "Split & Splat - Chirpy Chips",
        "Hooked - Hightide Era",
        "Sucker Punch - Hightide Era",
        "Bomb Rush Blush - Callie",
        "Tide Goes Out - Marie",
    )
}
