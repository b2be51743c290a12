package com.dalmefen.retrogames

/**
 * Placeholder actor banks: bank name to the layout/animation JSON that RaidersActor parses. The
 * source game's layouts are not in the tree, so each bank holds one centred pane per look, each
 * showing one solid placeholder texture, and every clip the games ask for with its frame count
 * (the clip lengths of the clocks that drive it), so clips end and their end flags fire. A bank
 * with several looks picks one with its selector clip: frame i shows look i (a Type clip, gold on
 * or off). Other clips carry no tracks.
 *
 * Looks are written "texture:width:height" in 1280x960 layout units, clips "name:frames".
 */
object RecoveredRaidersActors {
    private fun bank(looks: String, clips: String, selector: String? = null): String {
        val parts = looks.split(' ').map { it.split(':') }
        val panes = parts.indices.joinToString(",") { i ->
            """{"name":"P$i","parent":null,"translation":[0,0,0],"rotation":[0,0,0],"scale":[1,1],""" +
                """"size":[${parts[i][1]},${parts[i][2]}],"flags":${if (i == 0) 1 else 0},"alpha":255,"origin":0,"material":$i}"""
        }
        val materials = parts.indices.joinToString(",") {
            """{"name":"M$it","textures":[$it],"black":[0,0,0,0],"white":[255,255,255,255]}"""
        }
        val animations = clips.split(' ').map { it.split(':') }.joinToString(",") { (name, frames) ->
            val entries = if (name != selector) "" else parts.indices.joinToString(",") { i ->
                val keys = parts.indices.joinToString(",") { k -> "[$k,${if (k == i) 1 else 0}]" }
                """{"name":"P$i","tracks":[{"tag":"FLVI","curve":0,"keys":[$keys],"target":0,"index":0}]}"""
            }
            """"$name":{"frames":$frames,"textures":[],"entries":[$entries]}"""
        }
        val textures = parts.joinToString(",") { "\"${it[0]}\"" }
        return """{"layout":{"panes":[$panes],"materials":[$materials],"textures":[$textures]},"animations":{$animations}}"""
    }

    private fun clips(names: List<String>, durations: IntArray) =
        names.indices.joinToString(" ") { "${names[it]}:${durations[it]}" }

    val source: Map<String, String> = mapOf(
        "Mining_Robot" to bank(
            "mining-robot:85:85 mining-robot-gold:85:85",
            "Damage:30 Muteki:120 Gold:1 MoveLoop:15 MoveLoopNoAccel:15 GoldMoveLoop:19 EffectLoop:15 TypeEffect:2 GoldEndLoop:15 TypeDamageSide:1",
            "Gold"),
        "Mining_Obstacle" to bank(
            "mining-crystal:60:60 mining-ikura:60:60 mining-rock-small:80:80 mining-rock-medium:120:120 mining-rock-large:320:320",
            "Type:4 CrashRock:16 Loop:31", "Type"),
        "Trampoline_Robot" to bank(
            "trampoline-robot:160:85 trampoline-robot-gold:160:85",
            clips(RecoveredHoppingData.robotClipNames, RecoveredHoppingData.robotDurations), "TypeGold"),
        "Trampoline_Ika" to bank(
            "trampoline-ika:85:70 trampoline-ika-gold:85:70",
            clips(RecoveredHoppingData.squidClipNames, RecoveredHoppingData.squidDurations), "TypeGold"),
        "Trampoline_Sake" to bank(
            "trampoline-sake-0:80:60 trampoline-sake-1:80:60 trampoline-sake-2:80:60 trampoline-sake-3:80:60",
            clips(RecoveredHoppingData.enemyClipNames, RecoveredHoppingData.enemyDurations), "TypeSake"),
        "Trampoline_RedIkura" to bank("trampoline-red-ikura:40:40", "In:5"),
        "Trampoline_GoldIkura" to bank("trampoline-gold-ikura:60:60", "Loop:31"),
        "Twin_Jelly" to bank("twin-jelly:40:40", clips(RecoveredJugglingJellyData.names, RecoveredJugglingJellyData.durations)),
        "Twin_Coin" to bank("twin-coin:60:60 twin-coin-rare:60:60", "Variation:1", "Variation"),
        "Twin_Ball" to bank("twin-ball-0:120:80 twin-ball-1:120:80 twin-ball-2:120:80 twin-ball-3:120:80", "Type:3 LoopToss:39", "Type"),
        "Twin_Ika" to bank("twin-ika:85:90", "Move:15 Toss:16"),
        "Twin_Robot" to bank("twin-robot:160:155", "Move:15 Toss:24"),
        "Twin_Heart" to bank("twin-heart:36:36", "In:60"),
        "Twin_DashEffect" to bank("twin-dash-effect:40:40", "TypeDirection:1 Anim:11"),
        "Landing_Jump" to bank("landing-jump-ika:60:60", "JumpingIka:48"),
        "Landing_Land" to bank("landing-land-ika:60:60", "LandingIka:48"),
    )
}
