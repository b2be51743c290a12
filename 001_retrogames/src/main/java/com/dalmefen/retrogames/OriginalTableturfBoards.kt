/*
 * Lists the Tableturf boards as TableturfStage values, each given two names, two sizes and its
 * rows as strings of '.', 'x', '1' and '2' characters, with the first list entry as row 0.
 * textureNames is built from the same stages in the same order, so one index selects the same
 * board in both lists. The grids are fixed literals and nothing here checks their shape.
 */
package com.dalmefen.retrogames

/** The Tableturf stage layouts, one string per board row. */
object OriginalTableturfBoards {
    /**
     * In every entry the third argument equals the length of each row string and the fourth equals
     * the number of rows; for example, Zigzag has 22 strings of 16 characters, so both numbers
     * must change together with the grid. Each board holds exactly one '1' and one '2', and the
     * '2' sits at the 180-degree rotation of the '1'. On Zigzag, the '1' at row 18, column 3 maps
     * to row 21 - 18 = 3, column 15 - 3 = 12, where the '2' is. Any 'x' cells follow the same
     * rotation.
     */
    val stages = listOf(
        TableturfStage("Rectangle", "Main Street", 9, 26, listOf(
            ".........", ".........", ".........", "....2....", ".........",
            ".........", ".........", ".........", ".........", ".........",
            ".........", ".........", ".........", ".........", ".........",
            ".........", ".........", ".........", ".........", ".........",
            ".........", ".........", "....1....", ".........", ".........",
            ".........",
        )),
        TableturfStage("Zigzag", "Thunder Point", 16, 22, listOf(
            "xxxxxxxx........", "xxxxxxxx........", "xxxxxxxx........", "xxxxxxxx....2...",
            "xxxxxxxx........", "xxxxxxxx........", "xxxxxxxx........", "................",
            "................", "................", "................", "................",
            "................", "................", "................", "........xxxxxxxx",
            "........xxxxxxxx", "........xxxxxxxx", "...1....xxxxxxxx", "........xxxxxxxx",
            "........xxxxxxxx", "........xxxxxxxx",
        )),
        TableturfStage("Cross", "X Marks the Garden", 19, 23, listOf(
            "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx",
            "xxxxxx...2...xxxxxx", "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx",
            "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx", "...................",
            "...................", "...................", "...................",
            "...................", "...................", "...................",
            "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx",
            "xxxxxx.......xxxxxx", "xxxxxx...1...xxxxxx", "xxxxxx.......xxxxxx",
            "xxxxxx.......xxxxxx", "xxxxxx.......xxxxxx",
        )),
        TableturfStage("Square", "Square Squared", 15, 15, listOf(
            "...............", "...............", "...............", "...........2...",
            "...............", "...............", "...............", "...............",
            "...............", "...............", "...............", "...1...........",
            "...............", "...............", "...............",
        )),
        TableturfStage("CenterHole", "Lakefront Property", 16, 16, listOf(
            "................", "................", "................", "............2...",
            "................", "................", "......xxxx......", "......xxxx......",
            "......xxxx......", "......xxxx......", "................", "................",
            "...1............", "................", "................", "................",
        )),
        TableturfStage("WDiamond", "Double Gemini", 17, 25, listOf(
            "xxxxxxxx.xxxxxxxx", "xxxxxxx...xxxxxxx", "xxxxxx.....xxxxxx",
            "xxxxx.......xxxxx", "xxxx.........xxxx", "xxx.....2.....xxx",
            "xx.............xx", "x...............x", ".................",
            "x...............x", "xx.............xx", "xxx...........xxx",
            "xxxx.........xxxx", "xxx...........xxx", "xx.............xx",
            "x...............x", ".................", "x...............x",
            "xx.............xx", "xxx.....1.....xxx", "xxxx.........xxxx",
            "xxxxx.......xxxxx", "xxxxxx.....xxxxxx", "xxxxxxx...xxxxxxx",
            "xxxxxxxx.xxxxxxxx",
        )),
        TableturfStage("SShape", "River Drift", 17, 25, listOf(
            "xxxxx............", "xxxxx............", "xxxxx............",
            "xxxxx........2...", "xxxxx............", "xxxxx............",
            "xxxxx............", "xxxxx.......xxxxx", "xxxxx.......xxxxx",
            "xxxxx.......xxxxx", "xxxxx.......xxxxx", "xxxxx.......xxxxx",
            "xxxxx.......xxxxx", "xxxxx.......xxxxx", "xxxxx.......xxxxx",
            "xxxxx.......xxxxx", "xxxxx.......xxxxx", "xxxxx.......xxxxx",
            "............xxxxx", "............xxxxx", "............xxxxx",
            "...1........xxxxx", "............xxxxx", "............xxxxx",
            "............xxxxx",
        )),
        TableturfStage("SmallSquare", "Box Seats", 10, 10, listOf(
            "..........", "..........", ".......2..", "..........", "..........",
            "..........", "..........", "..1.......", "..........", "..........",
        )),
    )

    /**
     * Holds each stage's texture in stages order, so index i belongs to stages[i]. This works
     * because stages is declared above, so it is already built when this map runs during object
     * initialization.
     */
    val textureNames = stages.map { it.texture }
}
