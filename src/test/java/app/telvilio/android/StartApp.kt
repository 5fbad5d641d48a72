package app.telvilio.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric (not a test: `tools/start.sh` runs it). Launches MainActivity
 * the way the launcher does, or with the deep link given as -Dlink=URI, lets it settle and writes
 * a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = if (link == null) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.packageName)
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            // Real time too, so answers of the sync server (-Dtelvilio.sync) land before the shot.
            repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val out = File(System.getProperty("screen", "target/screen.png"))
                out.parentFile?.mkdirs()
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
    }
}
