/*
 * Holds the level data for a landing game as a single immutable object. It defines fifteen maps,
 * each made of wall rectangles, coin points, wind regions, fish and fan points, and a pad width.
 * Two ten-map sequences then pick maps from that table by id, which sets the play order. Every map
 * is built once, when the object is first accessed, and both sequences hold the same Map instances
 * as the table.
 */
package com.dalmefen.retrogames

object OriginalLandingMaps {
    /**
     * An axis-aligned box with its origin at (x, y) that extends by w and h; for example,
     * Rect(40f,190f,240f,50f) spans x 40..280 and y 190..240.
     */
    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float)
    data class Point(val x: Float, val y: Float)
    /**
     * Pairs a box region, laid out like Rect, with a push vector (dx, dy). In every shown wind,
     * exactly one component is nonzero and it is 1 or -1. For example,
     * Wind(40f,170f,240f,40f,1f,0f) in wind-crossing covers x 40..280 and y 170..210 and pushes
     * along +x.
     */
    data class Wind(val x: Float, val y: Float, val w: Float, val h: Float, val dx: Float, val dy: Float)
    /**
     * The id is the only key the sequences use for lookup, so ids must be unique, because first
     * returns only the earliest match. Any of the lists may be empty, as in basin. padWidth is 50
     * for basin and 40 for every other map.
     */
    data class Map(val id: String, val walls: List<Rect>, val coins: List<Point>, val winds: List<Wind>, val fish: List<Point>, val fans: List<Point>, val padWidth: Float)

    /**
     * Listing order here is not play order, since the sequences set that. This property must stay
     * declared above the sequences: object properties initialise in textual order, and moving it
     * below them would make their lookups read an uninitialised list.
     */
    val all = listOf(
        Map("basin", listOf(Rect(40f,120f,10f,120f),Rect(270f,120f,10f,120f),Rect(40f,190f,240f,50f)), emptyList(), emptyList(), emptyList(), emptyList(), 50f),
        Map("hanging-rock", listOf(Rect(120f,0f,100f,160f),Rect(40f,190f,240f,50f)), listOf(Point(130f,175f),Point(170f,175f),Point(210f,175f)), emptyList(), emptyList(), emptyList(), 40f),
        Map("steps", listOf(Rect(40f,0f,180f,40f),Rect(220f,0f,10f,120f),Rect(40f,120f,70f,120f),Rect(110f,180f,170f,60f)), listOf(Point(125f,85f),Point(165f,125f),Point(205f,165f)), emptyList(), emptyList(), emptyList(), 40f),
        Map("gate", listOf(Rect(140f,0f,40f,60f),Rect(140f,180f,40f,60f)), listOf(Point(70f,95f),Point(105f,75f),Point(140f,95f),Point(180f,145f),Point(215f,165f),Point(250f,145f)), emptyList(), listOf(Point(160f,120f)), emptyList(), 40f),
        Map("hanging-brick", listOf(Rect(110f,0f,80f,130f)), listOf(Point(215f,70f),Point(265f,50f),Point(215f,120f),Point(265f,100f),Point(265f,150f)), emptyList(), listOf(Point(240f,140f)), emptyList(), 40f),
        Map("open", emptyList(), listOf(Point(95f,125f),Point(160f,100f),Point(225f,135f)), emptyList(), listOf(Point(100f,55f),Point(230f,65f),Point(160f,180f)), emptyList(), 40f),
        Map("wind-shaft", listOf(Rect(40f,70f,110f,170f),Rect(220f,0f,10f,160f),Rect(220f,200f,10f,40f)), listOf(Point(165f,75f),Point(185f,95f),Point(165f,145f),Point(185f,165f),Point(205f,185f)), listOf(Wind(150f,0f,70f,240f,0f,-1f)), listOf(Point(120f,25f),Point(120f,55f)), listOf(Point(200f,140f),Point(160f,210f)), 40f),
        Map("thin-walls", listOf(Rect(110f,0f,30f,50f),Rect(110f,50f,10f,90f),Rect(200f,80f,10f,60f),Rect(210f,130f,30f,10f),Rect(230f,140f,10f,100f),Rect(70f,180f,10f,60f),Rect(270f,0f,10f,40f)), listOf(Point(215f,45f),Point(235f,65f),Point(255f,85f),Point(175f,175f),Point(155f,195f)), emptyList(), listOf(Point(170f,95f),Point(90f,160f)), listOf(Point(140f,60f),Point(260f,60f),Point(200f,200f)), 40f),
        Map("spiral", listOf(Rect(80f,0f,10f,180f),Rect(80f,170f,90f,10f),Rect(150f,40f,130f,10f),Rect(270f,50f,10f,190f),Rect(180f,90f,10f,60f)), listOf(Point(145f,20f),Point(175f,20f),Point(205f,20f),Point(235f,20f),Point(265f,20f),Point(55f,210f),Point(85f,210f),Point(115f,210f),Point(145f,210f),Point(175f,210f)), emptyList(), listOf(Point(110f,100f),Point(210f,145f)), listOf(Point(140f,50f),Point(180f,160f)), 40f),
        Map("wind-crossing", listOf(Rect(80f,0f,10f,170f),Rect(80f,160f,30f,10f),Rect(160f,0f,10f,50f),Rect(150f,50f,40f,10f),Rect(150f,100f,40f,10f),Rect(160f,110f,10f,60f),Rect(240f,0f,10f,170f),Rect(240f,160f,30f,10f),Rect(50f,210f,40f,10f),Rect(80f,220f,10f,20f),Rect(160f,220f,10f,20f),Rect(220f,210f,30f,10f),Rect(240f,220f,10f,20f)), listOf(Point(100f,80f),Point(100f,100f),Point(100f,120f),Point(160f,80f),Point(180f,80f),Point(230f,120f),Point(230f,140f),Point(230f,160f)), listOf(Wind(40f,170f,240f,40f,1f,0f)), listOf(Point(120f,120f),Point(200f,120f)), listOf(Point(160f,190f)), 40f),
        Map("slalom", listOf(Rect(100f,0f,10f,120f),Rect(220f,0f,10f,120f),Rect(160f,120f,10f,60f),Rect(40f,180f,240f,60f)), listOf(Point(95f,145f),Point(155f,95f),Point(205f,145f),Point(255f,95f)), emptyList(), emptyList(), emptyList(), 40f),
        Map("wind-shelves", listOf(Rect(40f,70f,120f,20f),Rect(40f,90f,100f,50f),Rect(200f,70f,40f,20f),Rect(230f,0f,10f,140f),Rect(170f,130f,70f,10f),Rect(120f,180f,50f,10f),Rect(160f,190f,10f,50f)), listOf(Point(155f,110f),Point(175f,110f),Point(195f,110f),Point(185f,205f),Point(205f,205f),Point(225f,205f),Point(245f,205f)), listOf(Wind(40f,30f,190f,40f,1f,0f),Wind(40f,140f,240f,40f,-1f,0f)), emptyList(), listOf(Point(170f,20f),Point(50f,210f),Point(270f,210f)), 40f),
        Map("wind-pillars", listOf(Rect(40f,90f,40f,150f),Rect(120f,0f,70f,150f),Rect(120f,200f,70f,40f),Rect(270f,0f,10f,20f),Rect(270f,50f,10f,190f)), listOf(Point(205f,35f),Point(215f,65f),Point(225f,95f),Point(235f,125f),Point(245f,155f),Point(225f,175f),Point(205f,195f)), listOf(Wind(80f,0f,40f,240f,0f,1f),Wind(190f,0f,80f,240f,0f,-1f)), emptyList(), listOf(Point(260f,70f),Point(200f,150f)), 40f),
        Map("brick-pillars", listOf(Rect(110f,0f,60f,110f),Rect(200f,40f,40f,100f),Rect(80f,170f,90f,70f),Rect(170f,210f,70f,30f)), listOf(Point(130f,120f),Point(150f,120f),Point(185f,175f),Point(205f,175f),Point(225f,175f),Point(185f,195f),Point(205f,195f),Point(225f,195f)), emptyList(), listOf(Point(260f,100f),Point(155f,155f)), listOf(Point(90f,120f),Point(260f,200f)), 40f),
        Map("low-ceiling", listOf(Rect(90f,0f,110f,140f),Rect(40f,90f,10f,80f),Rect(120f,140f,10f,30f),Rect(270f,0f,10f,50f),Rect(270f,90f,10f,50f)), listOf(Point(220f,70f),Point(220f,100f),Point(220f,130f),Point(110f,220f),Point(140f,220f),Point(170f,220f)), emptyList(), listOf(Point(150f,190f),Point(200f,150f)), listOf(Point(100f,160f),Point(250f,130f),Point(210f,220f)), 40f)
    )

    /**
     * Resolves each id with first, which throws NoSuchElementException when no map matches. A
     * misspelt id therefore fails as soon as the object initialises. steps, wind-shaft,
     * thin-walls, spiral and wind-crossing appear only in this sequence.
     */
    val sequenceA = listOf("basin","hanging-rock","steps","gate","hanging-brick","open","wind-shaft","thin-walls","spiral","wind-crossing").map { id -> all.first{ it.id == id } }
    /**
     * Shares basin, hanging-rock, open, hanging-brick and gate with sequenceA but in a different
     * order. slalom, wind-shelves, wind-pillars, brick-pillars and low-ceiling appear only here,
     * so the two sequences together use all fifteen maps.
     */
    val sequenceS = listOf("basin","slalom","hanging-rock","open","hanging-brick","gate","wind-shelves","wind-pillars","brick-pillars","low-ceiling").map { id -> all.first{ it.id == id } }
}
