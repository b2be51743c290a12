/*
 * Tests whether the actor overlaps a wall or an obstacle through RecoveredRaidersCollision,
 * counting only objects whose state is 3.
 */
package com.dalmefen.retrogames

object RecoveredMiningContacts {
    fun overlapsWall(actor: RecoveredMiningActor, wall: RecoveredMiningField.Wall): Boolean {
        if (wall.state != 3) return false
        val motion = actor.motion
        return RecoveredRaidersCollision.overlaps(
            RecoveredRaidersCollision.Shape(
                1,
                motion.x,
                motion.y + 2.5f,
                1f,
                23.5f,
                23.5f
            ),
            RecoveredRaidersCollision.Shape(
                0,
                wall.x,
                wall.y,
                1f,
                40f,
                40f
            )
        )
    }

    fun overlaps(actor: RecoveredMiningActor, obj: RecoveredMiningObjects.Obstacle): Boolean {
        if (obj.state != 3) return false
        val motion = actor.motion
        // The small 23.5 shape raised by 2.5 is used against walls and against kind 0 obstacles
        // unless gold is active; every other case uses the 85 shape at the actor's own y.
        val player = if (obj.kind == 0 && !actor.gold) {
            RecoveredRaidersCollision.Shape(
                1,
                motion.x,
                motion.y + 2.5f,
                1f,
                23.5f,
                23.5f
            )
        } else {
            RecoveredRaidersCollision.Shape(
                1,
                motion.x,
                motion.y,
                1f,
                85f,
                85f
            )
        }
        // Kind 0 rocks are scaled by rockScales with rockKind clamped to 0..2, so a rockKind of 5
        // uses entry 2; other kinds use a 60 shape shifted by -2.5 on both axes.
        val obstacle = if (obj.kind == 0) {
            RecoveredRaidersCollision.Shape(
                1,
                obj.x,
                obj.y,
                RecoveredMiningObjectData.rockScales[obj.rockKind.coerceIn(0, 2)],
                75f,
                75f
            )
        } else {
            RecoveredRaidersCollision.Shape(
                0,
                obj.x - 2.5f,
                obj.y - 2.5f,
                1f,
                60f,
                60f
            )
        }
        return RecoveredRaidersCollision.overlaps(player, obstacle)
    }
}
