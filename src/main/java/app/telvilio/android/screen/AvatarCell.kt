/*
 * Renders one avatar choice in a lazy grid. The number at the given index becomes an asset key,
 * and that image is drawn cropped into a circle. A tap saves the key as pid's avatar, then calls
 * onClose.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import app.telvilio.android.AppStore
import app.telvilio.android.ui.clickableNoRipple
import coil.compose.AsyncImage
import kotlin.jvm.internal.Lambda

class AvatarCell(
    private val items: List<Any?>,
    private val app: AppStore,
    private val pid: String,
    private val onClose: () -> Unit
) : Lambda<Unit>(4), @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // A non-number item throws ClassCastException.
        val id = (items[index] as Number).toInt()
        // Pads to two digits, so 7 gives av07 and 123 gives av123; this key names both the asset
        // file and the saved avatar.
        val avatarKey = "av%02d".format(id)
        Box(
            modifier = Modifier.aspectRatio(1f).clip(CircleShape).clickableNoRipple {
                app.mutate { it.setAvatar(pid, avatarKey) }
                // Runs only after the avatar has been saved.
                onClose()
            },
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = "file:///android_asset/avatars/$avatarKey.png",
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}
