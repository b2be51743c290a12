/*
 * Draws the juggling screen through a Painter and collects the image names the scene and its
 * helper renderers use. renderViewport paints in a fixed order: black fill, background, optional
 * crowd, perfect-clear text, balls, the two juggling actors, then the HUD. Each later layer covers
 * the earlier ones. Text is drawn from a bitmap font atlas.
 */
package com.dalmefen.retrogames

object JugglingPresentation {
  /**
   * Merges the result, countdown and actor-bank texture names with this scene's fixed names. It
   * also adds one hopping-glyph name for each character of SCORE0123456789, keyed by its character
   * code, so '0' becomes hopping-glyph-48.
   */
  val textureNames: List<String> =
    RecoveredRaidersResult.textureNames +
      OriginalRaidersCountdown.textureNames +
      listOf(
        "raiders-juggling-background",
        "juggling-bot",
        "juggling-font",
        "juggling-heart",
        "juggling-heart-empty",
      ) +
      RecoveredRaidersActors.source.keys.flatMap { RaidersActor.bank(it).textureNames } +
      "SCORE0123456789".map { "hopping-glyph-${it.code}" }

  /**
   * Draws one square glyph of side size per character. Characters outside 0-9 and A-Z are skipped
   * but still advance the position, so they leave a gap.
   */
  fun text(
    p: Painter,
    text: String,
    x: Float,
    y: Float,
    size: Float,
    centered: Boolean = false,
  ) {
    // Centering uses the full run width, so "AB" at size 10 centered on 100 starts at 90.
    val start = if (centered) x - text.length * size / 2 else x
    val characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    text.uppercase().forEachIndexed { index, character ->
      val glyph = characters.indexOf(character)
      if (glyph >= 0) {
        // The atlas holds ten glyphs per row on a 9-pixel pitch, and each glyph is an 8x8 cell.
        // 'A' has index 10, so it is read from column 0, row 1, at source (0, 9).
        p.imageRegion(
          "juggling-font",
          start + index * size,
          y,
          size,
          size,
          (glyph % 10) * 9f,
          (glyph / 10) * 9f,
          8f,
          8f,
        )
      }
    }
  }

  /**
   * Renders into a 360x360 viewport with default poses and the HUD shown.
   */
  fun render(
    p: Painter,
    left: Float,
    right: Float,
    balls: List<JugglingGame.Ball>,
    lives: Int,
    score: Int,
  ) = renderViewport(p, 360f, 360f, left, right, balls, lives, score)

  fun renderViewport(
    p: Painter,
    width: Float,
    height: Float,
    left: Float,
    right: Float,
    balls: List<JugglingGame.Ball>,
    lives: Int,
    score: Int,
    leftToss: Int = 24,
    rightToss: Int = 16,
    leftMoveFrame: Float = 0f,
    rightMoveFrame: Float = 0f,
    leftUseMove: Boolean = false,
    rightUseMove: Boolean = false,
    showHud: Boolean = true,
    perfectClear: Boolean = false,
    crowd: ((Painter, Float, Float) -> Unit)? = null,
  ) {
    val sx = width / 360f
    val sy = height / 360f
    p.rect(0f, 0f, width, height, 0xff000000.toInt())
    p.image("raiders-juggling-background", 0f, 0f, width, height)
    crowd?.invoke(p, width, height)
    RecoveredJugglingPerfectText.render(p, width, height, perfectClear)
    // Three passes draw common gems, then rare gems, then plain balls, so plain balls always end
    // up on top whatever the list order.
    for (kind in 0..2) {
      balls.forEach {
        val ballKind = if (!it.gem) 2 else if (it.rare) 1 else 0
        if (kind == ballKind) {
          val position =
            RecoveredJugglingPhysics.displayPosition(
              it.sourceX,
              it.sourceY,
              if (it.gem) 165f else 160f,
              if (it.gem) 165f else 160f,
            )
          val x = position.first
          val y = position.second
          if (it.gem) {
            RaidersActor.bank("Twin_Coin")
              .render(p, width, height, x, y, RaidersActor.Clip("Variation", if (it.rare) 1f else 0f))
          } else {
            RaidersActor.bank("Twin_Ball")
              .render(
                p,
                width,
                height,
                x,
                y,
                RaidersActor.Clip("Type", it.type.toFloat()),
                RaidersActor.Clip("LoopToss", it.spinFrame),
              )
          }
        }
      }
    }
    // left and right are horizontal positions on a 0-360 scale mapped to -640..640, so 180 lands
    // at 0.
    val robot =
      RecoveredJugglingPhysics.displayPosition(
        left / 360f * 1280f - 640f,
        -377.5f,
        160f,
        155f,
      )
    val ika =
      RecoveredJugglingPhysics.displayPosition(
        right / 360f * 1280f - 640f,
        -390f,
        85f,
        90f,
      )
    val leftClip =
      if (leftUseMove) RaidersActor.Clip("Move", leftMoveFrame)
      else RaidersActor.Clip("Toss", leftToss.toFloat())
    val rightClip =
      if (rightUseMove) RaidersActor.Clip("Move", rightMoveFrame)
      else RaidersActor.Clip("Toss", rightToss.toFloat())
    // Ika is drawn before the robot, so the robot overlaps it.
    RaidersActor.bank("Twin_Ika").render(p, width, height, ika.first, ika.second, rightClip)
    RaidersActor.bank("Twin_Robot").render(p, width, height, robot.first, robot.second, leftClip)
    if (showHud) {
      // With no lives, a single heart is shown at frame 15 of its In clip. Otherwise there is one
      // heart per life, capped at five, each at frame 0.
      val hearts =
        if (lives <= 0) listOf(15f) else List(lives.coerceIn(0, 5)) { 0f }
      renderHud(p, width, height, score, hearts)
    }
  }

  /**
   * Hearts are placed 40 units apart, starting at x -110 and y 456, through the heart bank's
   * render. The score is drawn by OriginalRaidersHud after them.
   */
  internal fun renderHud(
    p: Painter,
    width: Float,
    height: Float,
    score: Int,
    heartFrames: List<Float>,
  ) {
    heartFrames.forEachIndexed { index, frame ->
      RaidersActor.bank("Twin_Heart")
        .render(
          p,
          width,
          height,
          -110f + index * 40f,
          456f,
          RaidersActor.Clip("In", frame),
        )
    }
    OriginalRaidersHud.score(p, width, height, score)
  }

  private fun Painter.renderViewportImage(
    name: String,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    sx: Float,
    sy: Float,
  ) {
    image(name, x * sx, y * sy, w * sx, h * sy)
  }
}
