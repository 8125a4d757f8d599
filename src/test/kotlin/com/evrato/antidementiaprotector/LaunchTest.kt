package com.evrato.antidementiaprotector

import android.graphics.Color
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class LaunchTest {
    @Test
    fun launcherStartsAndPaintsTheTitle() {
        val activity = Screen.startLauncher()
        val part = activity.findViewById<ImageView>(R.id.iv_warminguppart)
        assertTrue(Screen.bitmap(part) == null)

        Screen.idle(1000)

        assertEquals(part.width, Screen.bitmap(part)!!.width)
        assertEquals(Color.BLACK, Screen.background(part))
        assertTrue(Screen.holds(part, Color.YELLOW))
    }
}
