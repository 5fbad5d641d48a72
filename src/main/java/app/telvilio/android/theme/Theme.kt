/*
 * Builds a light Material 3 color scheme, a corner-radius scale and a type scale from the Birch
 * palette, and TelvilioTheme passes all three to MaterialTheme around its content. The Manrope
 * family declared here is used by the Num presets, not by this type scale.
 */
package app.telvilio.android.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.R

/**
 * Birch Material theme: color scheme, shapes and typography built from the Birch tokens.
 */

// Manrope variable font, one entry per weight.
val Manrope = FontFamily(
  manrope(400),
  manrope(500),
  manrope(600),
  manrope(700),
  manrope(800),
)

/**
 * Slots not set here, such as tertiary, keep the lightColorScheme defaults; brass secondary pairs
 * with plain white text.
 */
private val BirchColors = lightColorScheme(
  primary = Birch.green,
  onPrimary = Birch.onGreen,
  secondary = Birch.brass,
  onSecondary = Color.White,
  background = Birch.cream,
  onBackground = Birch.ink,
  surface = Birch.card,
  onSurface = Birch.ink,
  surfaceVariant = Birch.cardAlt,
  onSurfaceVariant = Birch.muted,
  error = Birch.signal,
  outline = Birch.line,
)

/**
 * Radii grow from 8 to 28 dp, and components pick a size by slot.
 */
private val BirchShapes = Shapes(
  extraSmall = RoundedCornerShape(8.dp),
  small = RoundedCornerShape(12.dp),
  medium = RoundedCornerShape(18.dp),
  large = RoundedCornerShape(24.dp),
  extraLarge = RoundedCornerShape(28.dp),
)

// Copy M3 defaults with the default font family; titles and labels step up to Bold.
private val BirchType = Typography().run {
  // Headline, title and body styles use the platform default family, not Manrope.
  val family = FontFamily.Default
  copy(
    headlineLarge = headlineLarge.copy(fontFamily = family, fontWeight = FontWeight.Black),
    titleLarge = titleLarge.copy(fontFamily = family, fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleMedium = titleMedium.copy(fontFamily = family, fontWeight = FontWeight.Bold),
    bodyLarge = bodyLarge.copy(fontFamily = family, fontSize = 15.sp),
    bodyMedium = bodyMedium.copy(fontFamily = family, fontSize = 14.sp),
    labelLarge = labelLarge.copy(fontFamily = family, fontWeight = FontWeight.Bold),
    labelMedium = labelMedium.copy(fontFamily = family, fontWeight = FontWeight.Bold),
  )
}

/**
 * All five entries load the same variable font resource. FontWeight lets Compose match a requested
 * weight to an entry, and the weight variation sets the font's weight axis so the glyphs render at
 * that weight.
 */
@OptIn(ExperimentalTextApi::class)
private fun manrope(weight: Int): Font = Font(
  R.font.manrope,
  FontWeight(weight),
  variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

@Composable
fun TelvilioTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = BirchColors,
    shapes = BirchShapes,
    typography = BirchType,
    content = content,
  )
}
