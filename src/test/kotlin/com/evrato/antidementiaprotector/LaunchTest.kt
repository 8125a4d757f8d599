/*
 * Checks two things the screens share. The launcher paints its title image only after its first
 * layout. No screen leaves a task queued on the main looper once it has been paused, stopped and
 * destroyed, even after its game was started by a long press. A main looper with no work left is
 * the test for a stopped timer or round.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class LaunchTest {
    @Test
    fun launcherStartsAndPaintsTheTitle() {
        val activity = Screen.startLauncher()
        val part = activity.findViewById<ImageView>(R.id.iv_warminguppart)
        // Nothing is drawn until the views are laid out, so the tile has no bitmap before the
        // first idle.
        assertTrue(Screen.bitmap(part) == null)

        Screen.idle(1000)

        // The painted bitmap is as wide as the view, drawn in yellow on black.
        assertEquals(part.width, Screen.bitmap(part)!!.width)
        assertEquals(Color.BLACK, Screen.background(part))
        assertTrue(Screen.holds(part, Color.YELLOW))
    }

    @Test
    fun noScreenLeavesItsTimerOrRoundRunningOnceClosed() {
        // each screen, and the tile whose long press starts its game
        val screens = listOf(MainActivity::class.java to null, TempActivity::class.java to null,
            BADP_Calc::class.java to R.id.iv_letternumber, BADP_ThrowBall::class.java to null,
            BADP_NumberString::class.java to R.id.iv_letternumber, BADP_RandomLetter::class.java to R.id.iv_letternumber,
            BADP_SameShape::class.java to R.id.iv_levelindex, BADP_SameOrder::class.java to R.id.iv_sourcenumber)
        for ((screen, start) in screens) {
            // setup() runs the activity through create, start and resume, so each screen is fully
            // up before its game is started.
            val controller = Robolectric.buildActivity(screen).setup()
            Screen.idle(1000)
            // A null id means the screen is only opened and closed, with no game started.
            start?.let { Screen.longPress(controller.get().findViewById(it)) }
            controller.pause().stop().destroy()
            Screen.idle(1000)
            // A zero next-task time means nothing is scheduled. The message names the screen that
            // fails.
            assertEquals(screen.simpleName, Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        }
    }
}
