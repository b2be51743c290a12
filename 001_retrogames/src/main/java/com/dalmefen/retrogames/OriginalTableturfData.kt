/*
 * Holds the fixed reference data for Tableturf: the board size and start values, a catalogue of
 * 162 cards, and named preset decks that refer to cards by number. The cards are built once, when
 * the object is first used, by passing each text layout through the private card helper into
 * TurfCard.fromGrid. byNumber then indexes that list, and the starter and babyJelly getters use it
 * to turn the integer deck lists into card lists. Properties initialize in declaration order, so
 * cards must stay above byNumber. Every number used in a deck must exist in cards, or resolving
 * that deck throws.
 */
package com.dalmefen.retrogames

/**
 * Shared original Splatoon Tableturf card, board, and preset deck data.
 */
object OriginalTableturfData {
    /**
     * As a const val, this string is inlined into every caller at compile time, so code compiled
     * against an older value keeps that value until it is recompiled. Nothing inside this object
     * reads it.
     */
    const val revision: String = "1.1.0"

    /**
     * The board is boardWidth columns by boardHeight rows, 9 × 26 = 234 cells. Both values are
     * compile-time constants, and nothing in this object checks a card layout or a start value
     * against them.
     */
    const val boardWidth: Int = 9
    /**
     * Changing the height changes the cell count, for example 9 × 26 = 234. Any code that derives
     * positions from these two constants must agree with both of them.
     */
    const val boardHeight: Int = 26
    /**
     * A plain compile-time constant that callers read directly. It is below 9 × 26 = 234, but
     * nothing here enforces that, so it must be kept consistent with the board size by hand.
     */
    const val playerStart: Int = 202
    /**
     * Like playerStart, this constant is not checked against boardWidth or boardHeight in this
     * object. If the board dimensions change, the two start values must be reviewed together with
     * them.
     */
    const val opponentStart: Int = 31

    /**
     * An eager list built during object initialization, in the order written, with one TurfCard
     * per call to card. Numbers run from 1 to 162 without gaps, so cards[n - 1].number equals n,
     * though deck lookups go through byNumber rather than relying on position. Layout strings use
     * only '.', '#' and 'S', and each is handed unchanged to TurfCard.fromGrid, which does the
     * parsing. A name with an embedded "\n", such as "Splattershot\nPro", keeps that line break in
     * the stored string. If fromGrid throws for any entry, initialization of the whole object
     * fails and none of its members can be used.
     */
    val cards: List<TurfCard> = listOf(
        card(number = 1, texture = "HeroShooter", name = "Hero Shot", special = 5, layout = ".................#####...###S#....#......#......................"), // 001
        card(number = 2, texture = "ShooterShort00", name = "Sploosh-o-matic", special = 4, layout = "..................#S.#....####.....#.#.........................."), // 002
        card(number = 3, texture = "ShooterFirst00", name = "Splattershot Jr.", special = 2, layout = "..........................#S#.....#............................."), // 003
        card(number = 4, texture = "ShooterPrecision00", name = "Splash-o-matic", special = 3, layout = "....................#.....###S.....##..........................."), // 004
        card(number = 5, texture = "ShooterBlaze00", name = "Aerospray MG", special = 3, layout = "..................#S......####.....#............................"), // 005
        card(number = 6, texture = "ShooterNormal00", name = "Splattershot", special = 3, layout = "..................##S.....####....#............................."), // 006
        card(number = 7, texture = "ShooterGravity00", name = ".52 Gal", special = 3, layout = "..................###S.....##.....#............................."), // 007
        card(number = 8, texture = "ShooterQuickMiddle00", name = "N-ZAP '85", special = 2, layout = "..........................##S#....#............................."), // 008
        card(number = 9, texture = "ShooterExpert00", name = "Splattershot\nPro", special = 4, layout = "....................#S...######....#............................"), // 009
        card(number = 10, texture = "ShooterHeavy00", name = ".96 Gal", special = 4, layout = ".................#####S...###....#.............................."), // 010
        card(number = 11, texture = "ShooterLong00", name = "Jet Squelcher", special = 4, layout = ".................#S####..#.......###............................"), // 011
        card(number = 12, texture = "BlasterShort00", name = "Luna Blaster", special = 3, layout = ".....................S....###......##......#...................."), // 012
        card(number = 13, texture = "BlasterMiddle00", name = "Blaster", special = 3, layout = ".................#..#S....####....#............................."), // 013
        card(number = 14, texture = "BlasterLong00", name = "Range Blaster", special = 4, layout = ".................#...#S...#####...#............................."), // 014
        card(number = 15, texture = "BlasterLightShort00", name = "Clash Blaster", special = 3, layout = "...................###....###S....#............................."), // 015
        card(number = 16, texture = "BlasterLight00", name = "Rapid Blaster", special = 3, layout = "..................##S#....###.....#............................."), // 016
        card(number = 17, texture = "BlasterLightLong00", name = "Rapid Blaster\nPro", special = 4, layout = ".................#####...##S.....#.............................."), // 017
        card(number = 18, texture = "ShooterTripleQuick00", name = "L-3 Nozzlenose", special = 3, layout = "..................#S##....##......#............................."), // 018
        card(number = 19, texture = "ShooterTripleMiddle00", name = "H-3 Nozzlenose", special = 3, layout = ".................###S#...##......#.............................."), // 019
        card(number = 20, texture = "ShooterFlash00", name = "Squeezer", special = 3, layout = ".............S......#.....##......##......#....................."), // 020
        card(number = 21, texture = "RollerCompact00", name = "Carbon Roller", special = 3, layout = "..................####.....#S.......#..........................."), // 021
        card(number = 22, texture = "RollerNormal00", name = "Splat Roller", special = 4, layout = ".................##S##.....###.....#............................"), // 022
        card(number = 23, texture = "RollerHeavy00", name = "Dynamo Roller", special = 5, layout = "................#######....S###....#.......#...................."), // 023
        card(number = 24, texture = "RollerHunter00", name = "Flingza Roller", special = 4, layout = ".................##S##.....##......##......#...................."), // 024
        card(number = 25, texture = "BrushMini00", name = "Inkbrush", special = 3, layout = "............S#......##.....#......#......#......................"), // 025
        card(number = 26, texture = "BrushNormal00", name = "Octobrush", special = 4, layout = ".............#......S##.....##.....#......#......#.............."), // 026
        card(number = 27, texture = "ChargerQuick00", name = "Classic Squiffer", special = 3, layout = ".........................######..#S............................."), // 027
        card(number = 28, texture = "ChargerNormal00", name = "Splat Charger", special = 3, layout = "........................#######...S............................."), // 028
        card(number = 29, texture = "ChargerNormalScope00", name = "Splatterscope", special = 4, layout = "..................#S....#######...#............................."), // 029
        card(number = 30, texture = "ChargerLong00", name = "E-liter 4K", special = 4, layout = "........................#######.###..S.........................."), // 030
        card(number = 31, texture = "ChargerLongScope00", name = "E-liter 4K Scope", special = 5, layout = "...................#S...#######.###..#.........................."), // 031
        card(number = 32, texture = "ChargerLight00", name = "Bamboozler\n14 Mk I", special = 3, layout = ".........................#...#...#S###.........................."), // 032
        card(number = 33, texture = "ChargerKeeper00", name = "Goo Tuber", special = 4, layout = ".................######..##S.#......#..........................."), // 033
        card(number = 34, texture = "SlosherStrong00", name = "Slosher", special = 3, layout = "..................#........S#.....###..........................."), // 034
        card(number = 35, texture = "SlosherDiffusion00", name = "Tri-Slosher", special = 2, layout = "...................#.......#S......##..........................."), // 035
        card(number = 36, texture = "SlosherLauncher00", name = "Sloshing\nMachine", special = 3, layout = "..................#S#......##......##..........................."), // 036
        card(number = 37, texture = "SlosherBathtub00", name = "Bloblobber", special = 4, layout = ".................#.......S####...####..........................."), // 037
        card(number = 38, texture = "SlosherWashtub00", name = "Explosher", special = 4, layout = ".................#..#....####....####S.........................."), // 038
        card(number = 39, texture = "SpinnerQuick00", name = "Mini Splatling", special = 3, layout = ".........................####S...##............................."), // 039
        card(number = 40, texture = "SpinnerStandard00", name = "Heavy Splatling", special = 5, layout = ".........##......##......##.......##.......#S.......##.........."), // 040
        card(number = 41, texture = "SpinnerHyper00", name = "Hydra Splatling", special = 5, layout = ".................##......##......#####S...###..................."), // 041
        card(number = 42, texture = "SpinnerDownpour00", name = "Ballpoint\nSplatling", special = 4, layout = "..................#......####....###S#.........................."), // 042
        card(number = 43, texture = "SpinnerSerein00", name = "Nautilus 47", special = 4, layout = ".................##......##......####S.........................."), // 043
        card(number = 44, texture = "ManeuverShort00", name = "Dapple Dualies", special = 3, layout = "..................###.....#.S......##..........................."), // 044
        card(number = 45, texture = "ManeuverNormal00", name = "Splat Dualies", special = 3, layout = "..................####....#S.....##............................."), // 045
        card(number = 46, texture = "ManeuverGallon00", name = "Glooga Dualies", special = 4, layout = "....................#.....###S.....##......##..................."), // 046
        card(number = 47, texture = "ManeuverDual00", name = "Dualie\nSquelchers", special = 4, layout = ".................##......#####...S.......##....................."), // 047
        card(number = 48, texture = "ManeuverStepper00", name = "Dark Tetra\nDualies", special = 3, layout = "...................#S#....#.##.....##..........................."), // 048
        card(number = 49, texture = "ShelterNormal00", name = "Splat Brella", special = 4, layout = "...........#.......##.....#S##...#.##......#...................."), // 049
        card(number = 50, texture = "ShelterWide00", name = "Tenta Brella", special = 5, layout = "...........##.......##.....#S#....#.##.....##..................."), // 050
        card(number = 51, texture = "ShelterCompact00", name = "Undercover\nBrella", special = 3, layout = "...........#........#.....##.S....#.#......#...................."), // 051
        card(number = 52, texture = "StringerNormal00", name = "Tri-Stringer", special = 4, layout = ".........#S###...#.#.....##......#.......#......................"), // 052
        card(number = 53, texture = "StringerShort00", name = "REEF-LUX 450", special = 4, layout = "..................#.##.....S#.....###.....#....................."), // 053
        card(number = 54, texture = "SaberNormal00", name = "Splatana\nStamper", special = 3, layout = "...........S.......#.......#.......#.......#.......#............"), // 054
        card(number = 55, texture = "SaberLight00", name = "Splatana\nWiper", special = 2, layout = "...........S.......#.......#.......#.......#...................."), // 055
        card(number = 56, texture = "BombSplash", name = "Splat Bomb", special = 1, layout = "............................S......##..........................."), // 056
        card(number = 57, texture = "BombSuction", name = "Suction Bomb", special = 1, layout = "...................#.......#.......S............................"), // 057
        card(number = 58, texture = "BombQuick", name = "Burst Bomb", special = 1, layout = "...........................S...................................."), // 058
        card(number = 59, texture = "Sprinkler", name = "Sprinkler", special = 1, layout = "..........................#.#......S............................"), // 059
        card(number = 60, texture = "Shield", name = "Splash Wall", special = 2, layout = "..................###......S.......#............................"), // 060
        card(number = 61, texture = "BombFizzy", name = "Fizzy Bomb", special = 1, layout = "...................#.......S.......#............................"), // 061
        card(number = 62, texture = "BombCurling", name = "Curling Bomb", special = 2, layout = "...........................S......###..........................."), // 062
        card(number = 63, texture = "BombRobot", name = "Autobomb", special = 3, layout = "...................#S.....###......#............................"), // 063
        card(number = 64, texture = "Beacon", name = "Squid Beakon", special = 4, layout = "..................###.....#S#......#......#.#..................."), // 064
        card(number = 65, texture = "PointSensor", name = "Point Sensor", special = 2, layout = "..................#.#......S......#.#..........................."), // 065
        card(number = 66, texture = "Trap", name = "Ink Mine", special = 2, layout = "...................#......#.#......S............................"), // 066
        card(number = 67, texture = "PoisonMist", name = "Toxic Mist", special = 2, layout = "..................#........S#......##..........................."), // 067
        card(number = 68, texture = "LineMarker", name = "Angle Shooter", special = 2, layout = "............S......#......#........#........#..................."), // 068
        card(number = 69, texture = "BombTako", name = "Torpedo", special = 2, layout = "...................#.......##.....S............................."), // 069
        card(number = 70, texture = "SpUltraShot", name = "Trizooka", special = 3, layout = ".............##....#.##...#.#....#.#......##.......#............"), // 070
        card(number = 71, texture = "SpGreatBarrier", name = "Big Bubbler", special = 3, layout = "...........##.....#..#...#....#..#....#...#..#.....##..........."), // 071
        card(number = 72, texture = "SpSuperHook", name = "Zipcaster", special = 3, layout = "..............#......#...##.#....###......###......#............"), // 072
        card(number = 73, texture = "SpMultiMissile", name = "Tenta Missiles", special = 3, layout = ".................##..##..######...#..#.........................."), // 073
        card(number = 74, texture = "SpInkStorm", name = "Ink Storm", special = 3, layout = ".................#.#......####....####...#.#...................."), // 074
        card(number = 75, texture = "SpNiceBall", name = "Booyah Bomb", special = 3, layout = "...................##.....####....####.....##..................."), // 075
        card(number = 76, texture = "ShockSonar", name = "Wave Breaker", special = 3, layout = ".........#.#.#....#.#....#...#....#.#....#.#.#.................."), // 076
        card(number = 77, texture = "Kyuinki", name = "Ink Vac", special = 3, layout = ".................##...#..###..#...##..#.....##.................."), // 077
        card(number = 78, texture = "SpMegaphoneLaser51", name = "Killer Wail 5.1", special = 3, layout = "...........#.....#.#.#....#.#.....#.#....#.#.#.....#............"), // 078
        card(number = 79, texture = "Jetpack", name = "Inkjet", special = 3, layout = ".................######..#.##.#....##..........................."), // 079
        card(number = 80, texture = "SpUltraStamp", name = "Ultra Stamp", special = 3, layout = "....................##...######....####........................."), // 080
        card(number = 81, texture = "Kanitank", name = "Crab Tank", special = 3, layout = "..........#..#.....##.....#..#...#....#..##..##................."), // 081
        card(number = 82, texture = "Chidori", name = "Reefslider", special = 3, layout = "...................#......###.#..######....#...................."), // 082
        card(number = 83, texture = "TripleTornado", name = "Triple Inkstrike", special = 3, layout = "...................##......##....##..##..##..##................."), // 083
        card(number = 84, texture = "EnergyStand", name = "Tacticooler", special = 3, layout = "..........###.....#.#....#.#.#....###......#...................."), // 084
        card(number = 85, texture = "Bukichi", name = "Sheldon", special = 5, layout = "..................###....#####...#.#.#....S.#..................."), // 085
        card(number = 86, texture = "Omura", name = "Gnarly Eddy", special = 5, layout = "..........##S....#.#.#...#####...#.#......##...................."), // 086
        card(number = 87, texture = "Hanagasa", name = "Jel La Fleur", special = 5, layout = "...........#......###.....###....#.S.#....#.#..................."), // 087
        card(number = 88, texture = "Yashiganisan", name = "Mr. Coco", special = 5, layout = "...........#......###.....###....#####...S.#.#.................."), // 088
        card(number = 89, texture = "Paruko", name = "Harmony", special = 5, layout = "..........###.....####.....#S.....#..#....#..#...#....#........."), // 089
        card(number = 90, texture = "Spiky", name = "Murch", special = 5, layout = "..........#.#....#.#.#....#.#....#.S.#....#.#..................."), // 090
        card(number = 91, texture = "Kumasan", name = "Mr. Grizz", special = 5, layout = "...........#......S......#.#.....###.....#####.....#.#.........."), // 091
        card(number = 92, texture = "Mother", name = "Marigold", special = 5, layout = "...........#......###....#.#.#...##S##....###..................."), // 092
        card(number = 93, texture = "Kojake", name = "Smallfry", special = 1, layout = "...........................S.......##..........................."), // 093
        card(number = 94, texture = "Atarime", name = "Cuttlefish", special = 5, layout = "...........#......###......#......###.....###....#.S.#.........."), // 094
        card(number = 95, texture = "Shirei", name = "Captain", special = 6, layout = ".........###.....####...##S#.#....#...#....#........#..........."), // 095
        card(number = 96, texture = "Aori", name = "Callie", special = 5, layout = ".........##......####.....##S......#.#...#.#......#.#..........."), // 096
        card(number = 97, texture = "Hotaru", name = "Marie", special = 5, layout = "............##....####....S##....#.#.......#.#....#.#..........."), // 097
        card(number = 98, texture = "Fuka", name = "Shiver", special = 6, layout = "...#.......#......###....S.#.#...##.##....###.....#.#..........."), // 098
        card(number = 99, texture = "Utsuho", name = "Frye", special = 6, layout = "..#.#.....###....#.#.S...##.##....#.#.....#.#......#............"), // 099
        card(number = 100, texture = "Mantaro", name = "Big Man", special = 6, layout = "..........#..#...#.###....###.....###.#..##..S......#..........."), // 100
        card(number = 101, texture = "Judgekun", name = "Judd", special = 5, layout = "..................#.#....#####...#.#.#...##.S#.................."), // 101
        card(number = 102, texture = "KoJudgekun", name = "Li'l Judd", special = 3, layout = "..................#.#.....###.....##S..........................."), // 102
        card(number = 103, texture = "Batoroika", name = "SquidForce", special = 4, layout = "...........#.......#.....#####.....#S......#...................."), // 103
        card(number = 104, texture = "Ironic", name = "Zink", special = 5, layout = "..........####.....###....#.##...#.S.#....#....................."), // 104
        card(number = 105, texture = "Kuraagesu", name = "Krak-On", special = 5, layout = "...................S#.....#####..#####.....##..................."), // 105
        card(number = 106, texture = "Rokkenberugu", name = "Rockenberg", special = 4, layout = "..................#.#.....#S......#.#.....###..................."), // 106
        card(number = 107, texture = "Ezokko", name = "Zekko", special = 5, layout = "...................#.....##S##...#####.....#...................."), // 107
        card(number = 108, texture = "Forima", name = "Forge", special = 4, layout = "...................###....###.....S#......#....................."), // 108
        card(number = 109, texture = "Hokkorii", name = "Firefin", special = 4, layout = "....................S........#.....###....####.................."), // 109
        card(number = 110, texture = "Hotakkusu", name = "Skalop", special = 5, layout = "..................S.#....#####...#####....#.#..................."), // 110
        card(number = 111, texture = "Jimon", name = "Splash Mob", special = 4, layout = ".........................##S#.#..##.###........................."), // 111
        card(number = 112, texture = "Shigureni", name = "Inkline", special = 4, layout = ".........................##S##...##.##...#...#.................."), // 112
        card(number = 113, texture = "Arome", name = "Tentatek", special = 1, layout = "............................S......#............................"), // 113
        card(number = 114, texture = "Yako", name = "Takoroka", special = 5, layout = ".................##S.#....#####..###.#.........................."), // 114
        card(number = 115, texture = "Anaaki", name = "Annaki", special = 5, layout = "...........#......###.....###.....#S#....#...#.................."), // 115
        card(number = 116, texture = "Enperii", name = "Enperry", special = 5, layout = "....................#....#.S##....###....#####.................."), // 116
        card(number = 117, texture = "Tatakikensaki", name = "Toni Kensa", special = 3, layout = "..................#.......###.....#.......#S#..................."), // 117
        card(number = 118, texture = "Barazushi", name = "Barazushi", special = 4, layout = ".....................#......##.....#.S....####.................."), // 118
        card(number = 119, texture = "Shichirin", name = "Emberz", special = 4, layout = "..........#.#....#...#....#.#......S......#.#..................."), // 119
        card(number = 120, texture = "TakoTrooper", name = "Octotrooper", special = 3, layout = "...................#.......S#.....###......##..................."), // 120
        card(number = 121, texture = "TateTakoTrooper", name = "Shielded\nOctotrooper", special = 4, layout = "....................#.....#.S#....####....#.##.................."), // 121
        card(number = 122, texture = "BaiTakoTrooper", name = "Twintacle\nOctotrooper", special = 4, layout = ".................###.#.....S#.....###......##..................."), // 122
        card(number = 123, texture = "TakoHopper", name = "Octohopper", special = 4, layout = "...........#.......S#.....###......##......#.......#............"), // 123
        card(number = 124, texture = "Takopter", name = "Octocopter", special = 2, layout = "..................#.#......S.......#............................"), // 124
        card(number = 125, texture = "BombTakopter", name = "Octobomber", special = 5, layout = "...................#......###....#####....###.S................."), // 125
        card(number = 126, texture = "BarrierTakopter", name = "Octodisco", special = 5, layout = "...........#.....#####...#...#...S...#...#...#.................."), // 126
        card(number = 127, texture = "TakoPod", name = "Octopod", special = 1, layout = "...........................S#..................................."), // 127
        card(number = 128, texture = "TakopodDEV", name = "Oversized\nOctopod", special = 4, layout = "..................####....####.....S......#.#..................."), // 128
        card(number = 129, texture = "Sutakoraa", name = "Tentakook", special = 3, layout = ".....................#......##....#S......##...................."), // 129
        card(number = 130, texture = "TakoSniper", name = "Octosniper", special = 4, layout = "............##......#.......#S....####......#..................."), // 130
        card(number = 131, texture = "TakoCommander", name = "Octocommander", special = 5, layout = "...........##......#.......#S....#####.....#.#.................."), // 131
        card(number = 132, texture = "TakoMissile", name = "Octomissile", special = 2, layout = "...........................#......S###.........................."), // 132
        card(number = 133, texture = "TakopperinGo", name = "Octozeppelin", special = 4, layout = "...................#......S###....####.........................."), // 133
        card(number = 134, texture = "Incleaner", name = "Squee-G", special = 3, layout = "..................###.....###......S......#....................."), // 134
        card(number = 135, texture = "TakoStamp", name = "Octostamp", special = 2, layout = "...........................##......S#..........................."), // 135
        card(number = 136, texture = "StampWave", name = "Amped\nOctostamp", special = 4, layout = "...........#......#.#....#.S.#....#.#......#...................."), // 136
        card(number = 137, texture = "TakoDozer", name = "Flooder", special = 5, layout = ".................#S###...#.#.#...#.#.#...#.#.#.................."), // 137
        card(number = 138, texture = "TakoStrike", name = "Octoballer", special = 5, layout = "..........#........##.....####....####.....#S..................."), // 138
        card(number = 139, texture = "TakoZonesu", name = "Octoling", special = 4, layout = "..................#.#.....###.....#S#....#.#.#.................."), // 139
        card(number = 140, texture = "TakowasaShogun", name = "DJ Octavio", special = 6, layout = "..........#......####.....###.#...##S#......#.#....#.#.........."), // 140
        card(number = 141, texture = "Shake", name = "Chum", special = 2, layout = "...................#......S#.......##..........................."), // 141
        card(number = 142, texture = "Dosukoi", name = "Cohock", special = 4, layout = "....................#......##.....S##......###.................."), // 142
        card(number = 143, texture = "Tamahiroi", name = "Snatcher", special = 3, layout = "...................#......##.......#......#.S..................."), // 143
        card(number = 144, texture = "Bakudan", name = "Steelhead", special = 5, layout = "..........S......###......###......##......###.................."), // 144
        card(number = 145, texture = "Hebi", name = "Steel Eel", special = 4, layout = "........................#S####..##...##........................."), // 145
        card(number = 146, texture = "Teppan", name = "Scrapper", special = 4, layout = "...................#S....#.##.#...####.........................."), // 146
        card(number = 147, texture = "Tower", name = "Stinger", special = 3, layout = "...........S#.......#.......#.......#.......#.......#..........."), // 147
        card(number = 148, texture = "Mogura", name = "Maws", special = 5, layout = "..................#..#...##..##..####S#........................."), // 148
        card(number = 149, texture = "Koumori", name = "Drizzler", special = 5, layout = "...................#......###....#####...#.S.#.................."), // 149
        card(number = 150, texture = "Katapaddo", name = "Flyfish", special = 5, layout = ".................##.##...##S##...##.##.........................."), // 150
        card(number = 151, texture = "Buranko", name = "Fish Stick", special = 4, layout = ".........##.##.....#.......#.......#.......S.......#............"), // 151
        card(number = 152, texture = "Iruka", name = "Flipper-Flopper", special = 5, layout = "...........#.#......#.....###......###.....S#.......#..........."), // 152
        card(number = 153, texture = "Nabebuta", name = "Slammin' Lid", special = 3, layout = "...........................S.....#####.........................."), // 153
        card(number = 154, texture = "Taihou", name = "Big Shot", special = 5, layout = "....................#......###...S#.##...##.###................."), // 154
        card(number = 155, texture = "Kinshake", name = "Goldie", special = 5, layout = "...........#.....##.......#.#....##S.#....###..................."), // 155
        card(number = 156, texture = "Grill", name = "Griller", special = 5, layout = "..................####...S####.....##.....#..#.................."), // 156
        card(number = 157, texture = "Hakobiya", name = "Mothership", special = 5, layout = ".................#####...#####.....#.......S...................."), // 157
        card(number = 158, texture = "Tamaire", name = "Mudmouth", special = 5, layout = "...........#......#.#.....#.#.....#.#.....#S#.....###..........."), // 158
        card(number = 159, texture = "Denchinamazu", name = "Zapfish", special = 4, layout = ".....................#.....##......#S#....#.##.................."), // 159
        card(number = 160, texture = "GachiYagura", name = "Tower Control\nTower", special = 5, layout = "...........#.......#.....##S##....###.....###..................."), // 160
        card(number = 161, texture = "GachiHoko", name = "Rainmaker", special = 5, layout = "...........#......#.......#S##...####.......##.................."), // 161
        card(number = 162, texture = "GachiAsari", name = "Power Clam", special = 4, layout = "..................S##....#####....###..........................."), // 162
    )

    /**
     * associateBy walks cards in order, and on a duplicate number the later card would replace the
     * earlier one. The numbers shown are unique, so the map holds 162 entries. It must be declared
     * after cards, because it reads that list while the object initializes. Callers that use
     * getValue get a NoSuchElementException for an unknown number. For example, getValue(56)
     * returns the Splat Bomb card and getValue(0) throws.
     */
    val byNumber: Map<Int, TurfCard> = cards.associateBy { it.number }
    /**
     * A computed getter, so every read builds a new list by mapping over all of cards. Element i
     * is the texture of cards[i], and nothing is deduplicated or sorted. Callers that read it
     * repeatedly may want to keep their own copy.
     */
    val textureNames: List<String>
        get() = cards.map { it.texture }

    /**
     * mapOf keeps insertion order when iterated, so decks come out in the order written, which
     * here is alphabetical by key. All 20 decks list exactly 15 card numbers, each within 1 to
     * 162, and the order inside each list is preserved. Numbers are only resolved when a getter
     * maps them through byNumber, so a bad number added here would not fail until that deck is
     * resolved. "Starter" and "Kurage0" currently hold identical lists.
     */
    val presetDecks: Map<String, List<Int>> = mapOf(
        "Aori" to listOf(96, 97, 140, 21, 22, 23, 24, 62, 57, 71, 124, 128, 129, 133, 135),
        "Atarime" to listOf(94, 95, 140, 93, 1, 32, 159, 120, 121, 122, 124, 127, 134, 77, 139),
        "Fuka" to listOf(98, 99, 100, 52, 53, 152, 148, 82, 132, 133, 147, 69, 59, 127, 68),
        "GearShopClothes" to listOf(87, 73, 117, 106, 115, 105, 64, 108, 119, 128, 111, 112, 113, 114, 118),
        "GearShopHead" to listOf(86, 109, 113, 105, 118, 110, 44, 53, 12, 20, 69, 125, 143, 75, 161),
        "GearShopShoes" to listOf(88, 81, 31, 23, 41, 40, 10, 38, 62, 113, 154, 135, 114, 105, 131),
        "GoodsShop" to listOf(89, 155, 129, 67, 68, 20, 30, 40, 80, 116, 114, 119, 138, 147, 146),
        "Hotaru" to listOf(97, 96, 85, 27, 28, 29, 30, 31, 32, 33, 51, 56, 60, 66, 78),
        "Judge" to listOf(101, 102, 160, 161, 162, 6, 43, 23, 16, 35, 25, 29, 59, 63, 70),
        "JudgeJr" to listOf(102, 91, 93, 141, 157, 144, 145, 147, 146, 148, 150, 155, 149, 142, 79),
        "Kurage0" to listOf(6, 13, 22, 28, 40, 34, 45, 52, 55, 56, 159, 137, 141, 103, 92),
        "Kurage1" to listOf(3, 5, 8, 27, 37, 49, 57, 107, 114, 117, 120, 123, 130, 142, 156),
        "Kurage2" to listOf(10, 9, 24, 41, 47, 26, 54, 151, 111, 15, 43, 126, 132, 36, 17),
        "Kurage3" to listOf(6, 52, 22, 28, 13, 39, 56, 59, 114, 116, 110, 144, 120, 125, 137),
        "Mantaro" to listOf(100, 98, 99, 56, 69, 83, 127, 128, 52, 66, 155, 64, 58, 67, 125),
        "Mother" to listOf(92, 56, 57, 58, 121, 3, 61, 62, 63, 64, 18, 39, 67, 74, 69),
        "Starter" to listOf(6, 13, 22, 28, 40, 34, 45, 52, 55, 56, 159, 137, 141, 103, 92),
        "Utsuho" to listOf(99, 100, 98, 54, 55, 57, 61, 72, 122, 135, 124, 137, 151, 145, 159),
        "Vendor" to listOf(90, 136, 68, 76, 65, 66, 59, 26, 51, 33, 50, 104, 108, 119, 103),
        "WeaponShop" to listOf(85, 10, 14, 24, 25, 31, 37, 42, 48, 50, 53, 54, 84, 61, 59),
    )

    /**
     * Each read looks up the "Starter" key with getValue, which throws NoSuchElementException if
     * that key is renamed or removed. It then maps every number through byNumber::getValue. The
     * result is a new list of 15 entries that share the TurfCard instances held in cards, in deck
     * order, so the first element is card 6 (Splattershot) and the last is card 92 (Marigold).
     */
    val starter: List<TurfCard>
        get() = presetDecks.getValue("Starter").map(byNumber::getValue)
    /**
     * Works like starter but resolves the "Kurage0" key. That list currently matches "Starter"
     * number for number, so both getters return equal lists made of the same card objects. Because
     * they are separate map entries, editing one deck leaves the other unchanged.
     */
    val babyJelly: List<TurfCard>
        get() = presetDecks.getValue("Kurage0").map(byNumber::getValue)

    /**
     * Forwards its arguments positionally to TurfCard.fromGrid in the order number, texture, name,
     * special, layout. Reordering these parameters therefore needs a matching change in that call.
     * The call sites in cards use named arguments, so they are unaffected by parameter order. It
     * is called while cards is initializing, which is allowed because a function, unlike a
     * property, does not depend on declaration order.
     */
    private fun card(
        number: Int,
        texture: String,
        name: String,
        special: Int,
        layout: String,
    ): TurfCard = TurfCard.fromGrid(number, texture, name, special, layout)

}
