package com.jalvodor.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.web.WebRelayStandIn
import com.jalvodor.messenger.service.MapsStandIn
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine: Robolectric runs the real [OSHIApplication] and [MainActivity]
 * with the stand-ins of `stubs/` on loopback, lets it run for `-Dstart.seconds` (default 3) and
 * saves what the window shows as a PNG (`target/start.png`, or the file `-Dstart.png` names).
 * Run: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        RelayStandIn.ensure()
        MapsStandIn.ensure()
        WebRelayStandIn.ensure()
        // Robolectric doesn't create the manifest's content providers; ML Kit's init provider is
        // one of them.
        MlKitStart.run()
        // Confirms that Robolectric built the manifest's own Application class.
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is OSHIApplication)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val seconds = (System.getProperty("start.seconds") ?: "3").toLong()
            // Ten steps per second: the default 3 seconds gives 30 steps. Each step moves the main
            // looper's clock by 100 ms and also sleeps 100 ms of real time, so work on other
            // threads gets real time too. A start.seconds value that is no whole number makes
            // toLong throw.
            repeat((seconds * 10).toInt()) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics
                // mode is what makes draw() fill real pixels.
                val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(image))
                val png = File(System.getProperty("start.png") ?: "target/start.png")
                // absoluteFile is needed because a bare relative name like "start.png" has no
                // parent; mkdirs creates the folder when it is absent.
                png.absoluteFile.parentFile.mkdirs()
                // Quality 100 is ignored for PNG, which is lossless.
                png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
