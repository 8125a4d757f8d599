/*
 * Renders the launcher screen after three seconds of looper time into target/screen.png, drawing
 * the whole decor view so every view on the window appears in the file.
 */
package com.evrato.antidementiaprotector

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here, not a test: `mvn -q test -Dtest=StartApp` launches the manifest's
 * launcher activity in Robolectric, lets it run three seconds and writes its screen to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class StartApp {
    @Test
    fun start() {
        val activity = Screen.startLauncher()
        Screen.idle(3000)
        val bitmap = Screen.rendered(activity.window.decorView)
        // The path is relative to the working directory; absoluteFile makes the printed location a
        // full path.
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
