package app.telvilio.android.theme

import androidx.compose.ui.graphics.Color

object Birch {
  // ---- Greens ----
  val Green = Color(0xFF205C64)
  val GreenDeep = Color(0xFF184A51)
  val GreenSoft = Color(0xFF2E6F77)
  val Tint = Color(0xFFE3EDED)

  // ---- Neutrals ----
  val Cream = Color(0xFFF6F3EA)
  val Card = Color(0xFFFFFFFF)
  val CardAlt = Color(0xFFF1EEE3)
  val Brass = Color(0xFFB07B35)
  val BrassSoft = Color(0xFFD8B583)
  val Line = Color(0xFFE8E2D4)

  // ---- Text ----
  val Ink = Color(0xFF1B2A2C)
  val Muted = Color(0xFF586A6C)
  val Faint = Color(0xFF8A938F)

  // ---- Semantic ----
  val Signal = Color(0xFFC5422E)

  // ---- On green ----
  val OnGreen = Color(0xFFFFFFFF)
  val OnGreenMuted = Color(0xC2FFFFFF)

  // ---- Teams ----
  val TeamA = Green
  /**
   * Object init runs top-down, so TeamA and TeamB must stay declared below Green and Brass.
   */
  val TeamB = Brass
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
