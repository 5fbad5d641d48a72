/*
 * Returns Manrope TextStyles for numerals in three presets. Each call builds a new style from its
 * size argument in sp, with a default size per preset.
 */
package app.telvilio.android.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Manrope numeral styles; screens reference these presets instead of repeating sizes.
 */
object Num {

  /**
   * Only huge and big tighten the letter spacing, by half and by three tenths of an sp; med keeps
   * the default spacing.
   */
  fun huge(size: Int = 52): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = FontWeight(800),
    fontFamily = Manrope,
    letterSpacing = (-0.5).sp,
  )

  fun big(size: Int = 30): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = FontWeight(800),
    fontFamily = Manrope,
    letterSpacing = (-0.3).sp,
  )

  fun med(size: Int = 20): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = FontWeight(700),
    fontFamily = Manrope,
  )
}
