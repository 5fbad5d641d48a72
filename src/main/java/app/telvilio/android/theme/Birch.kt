package app.telvilio.android.theme

import androidx.compose.ui.graphics.Color

object Birch {
  // ---- Greens ----
  val green = Color(0xFF205C64)
  val greenDeep = Color(0xFF184A51)
  val greenSoft = Color(0xFF2E6F77)
  val tint = Color(0xFFE3EDED)

  // ---- Neutrals ----
  val cream = Color(0xFFF6F3EA)
  val card = Color(0xFFFFFFFF)
  val cardAlt = Color(0xFFF1EEE3)
  val brass = Color(0xFFB07B35)
  val brassSoft = Color(0xFFD8B583)
  val line = Color(0xFFE8E2D4)

  // ---- Text ----
  val ink = Color(0xFF1B2A2C)
  val muted = Color(0xFF586A6C)
  val faint = Color(0xFF8A938F)

  // ---- Semantic ----
  val signal = Color(0xFFC5422E)
  // Pending state (e.g. a friend request awaiting an answer): the palette's brass.
  val khaki = brass

  // ---- On green ----
  val onGreen = Color(0xFFFFFFFF)
  val onGreenMuted = Color(0xC2FFFFFF)

  // ---- Teams ----
  val TeamA = green
  /**
   * Object init runs top-down, so TeamA and TeamB must stay declared below green and brass.
   */
  val TeamB = brass
  val TeamC = Color(0xFF8E978F)

  /**
   * A negative i gives a negative remainder and falls to TeamC: team(4) is TeamB, team(-1) is
   * TeamC.
   */
  fun team(i: Int): Color = when (i % 3) {
    0 -> TeamA
    1 -> TeamB
    else -> TeamC
  }
}
