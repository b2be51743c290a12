/*
 * Keeps a hopping enemy's contact record, its visibility and its animation in step. advanceActor
 * and setLife copy fields into a RecoveredHoppingEnemy.State, run the pure rule and write selected
 * fields back. advanceActor reads the flags and speeds of clocks 6 and 7 to drive move. attack and
 * applyContact turn gameplay changes into animation events so the clips follow the state.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.Actor
import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.Enemy
import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.Event
import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.EventKind

class RecoveredHoppingEnemyActor(
    type: Int,
    altitude: Int,
    x: Float,
    y: Float,
    vx: Float,
    gold: Boolean,
    active: Boolean = true,
) {
    /**
     * The constructor sets the old position to the spawn point; inactive enemies start in mode 0.
     */
    var state = Enemy(Actor(x, y, x, y, vx, 0f), type, altitude, gold = gold, mode = if (active) 3 else 0)
        private set
    var visible = active
        private set
    var persistentGold = gold
        private set
    val animation = RecoveredHoppingEnemyAnimation().also {
        if (active) it.spawn(type, vx, gold) else {
            // Seeds order with clips 0 to 9 so clips 0 and 1, which reset leaves alone, are still
            // listed; reset then moves the other eight to the end.
            it.order += (0..9).toList()
            it.reset()
        }
    }

    fun cull() {
        state = state.copy(mode = 0)
        visible = false
    }

    fun spawn(type: Int, altitude: Int, x: Float, y: Float, vx: Float, gold: Boolean) {
        val old = state.actor
        // Unlike the constructor, respawn keeps the previous old position rather than the new
        // point.
        state = Enemy(Actor(x, y, old.oldX, old.oldY, vx, 0f), type, altitude, gold = gold)
        visible = true
        persistentGold = gold
        animation.spawn(type, vx, gold)
    }

    fun advanceActor() {
        // When clock 5's low flag bit is set, the move clip is played again before stepping.
        if (animation.clocks[5].flags and 1 != 0) animation.resumeMove(state.type)
        // A set low bit on clock 6 or 7 finishes the enemy (mode 0, hidden); nonzero speed on
        // either means crush is playing and position is frozen.
        val m = RecoveredHoppingEnemy.move(
            RecoveredHoppingEnemy.State(
                state.actor.x, state.actor.y, state.actor.vx, state.actor.vy,
                state.attacked, state.mode, visible, state.life,
            ),
            animation.clocks[6].flags and 1 != 0 || animation.clocks[7].flags and 1 != 0,
            animation.clocks[6].speed != 0f || animation.clocks[7].speed != 0f,
        )
        val s = m.state
        visible = s.visible
        // Only position, velocity and mode are written back; life and attacked are kept.
        state = state.copy(
            actor = state.actor.copy(
                x = s.x,
                y = s.y,
                oldX = m.oldX,
                oldY = m.oldY,
                vx = s.vx,
                vy = s.vy,
            ),
            mode = s.mode,
        )
    }

    fun setLife(amount: Int) {
        val s = RecoveredHoppingEnemy.setLife(
            RecoveredHoppingEnemy.State(
                state.actor.x, state.actor.y, state.actor.vx, state.actor.vy,
                state.attacked, state.mode, visible, state.life,
            ),
            amount,
        )
        state = state.copy(life = s.life, mode = s.mode)
        visible = s.visible
    }

    fun attack(vx: Float, vy: Float) {
        // The event takes the old vx before state is overwritten, so the animation can choose a
        // turn frame.
        animation.contact(Event(EventKind.ATTACK, state.type, state.altitude, state.life, state.gold, state.actor.vx, vx))
        state = state.copy(actor = state.actor.copy(vx = vx, vy = vy), attacked = true)
    }

    fun applyContact(next: Enemy, events: List<Event>) {
        state = next
        // Mode 2 forces visibility, as setLife does at zero life.
        if (state.mode == 2) visible = true
        events.forEach { animation.contact(it) }
    }
}
