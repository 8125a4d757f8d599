/*
 * Checks the game menu. It has three tiles, with the selected game in the centre on green between
 * its neighbours, and the selection can be moved by keys, swipes and long presses on the side
 * tiles. Five selections cycle as Calc, ThrowBall, a reserved entry, NumberString and
 * RandomLetter, and they wrap at both ends. selected() starts whatever is selected and reports
 * which screen opened, so each check also shows that a start happened.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.view.KeyEvent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class MenuTest {
    private lateinit var activity: GameSelection
    private val left get() = activity.findViewById<ImageView>(R.id.iv_left)
    private val center get() = activity.findViewById<ImageView>(R.id.iv_center)
    private val right get() = activity.findViewById<ImageView>(R.id.iv_right)

    @Before
    fun start() {
        activity = Screen.start(GameSelection::class.java)
        // Each test begins from a fresh menu after one second of drawing, with BADP_Calc selected.
        Screen.idle(1000)
    }

    /** Starts the selected game with COMPLETED and names what opened. */
    private fun selected(): String? {
        Screen.completed(activity)
        return Screen.started(activity)
    }

    @Test
    fun theCentreShowsTheSelectedGameOnGreenBetweenItsNeighbours() {
        assertEquals(Color.GREEN, Screen.background(center))
        assertEquals(Color.BLACK, Screen.background(left))
        assertEquals(Color.BLACK, Screen.background(right))
        assertTrue(Screen.holds(center, Color.WHITE))

        val first = Screen.snapshot(center)
        val firstRight = Screen.snapshot(right)
        Screen.up(activity)
        // snapshot() and shows() compare drawn pixels, so moving the selection must change the
        // centre picture, and moving it back must restore both tiles exactly.
        assertFalse(Screen.shows(center, first))
        assertEquals(Color.GREEN, Screen.background(center))
        assertEquals("BADP_ThrowBall", selected())
        Screen.down(activity)
        assertTrue(Screen.shows(center, first))
        assertTrue(Screen.shows(right, firstRight))
    }

    @Test
    fun upAndDownWrapAtBothEnds() {
        Screen.down(activity)
        // Down from the first entry wraps to the last one, and five ups make a full turn back to
        // the start.
        assertEquals("BADP_RandomLetter", selected())
        Screen.up(activity)
        assertEquals("BADP_Calc", selected())
        repeat(5) { Screen.up(activity) }
        assertEquals("BADP_Calc", selected())
    }

    @Test
    fun swipesAndLongPressesOnTheTilesStep() {
        // A leftward swipe on the centre moves forward, and a rightward one moves back. Long
        // presses or inward swipes on a side tile move toward that tile.
        Screen.swipe(center, -150f, 0f)
        assertEquals("BADP_ThrowBall", selected())
        Screen.swipe(center, 150f, 0f)
        assertEquals("BADP_Calc", selected())
        Screen.longPress(right)
        assertEquals("BADP_ThrowBall", selected())
        Screen.longPress(left)
        assertEquals("BADP_Calc", selected())
        Screen.swipe(right, -150f, 0f)
        assertEquals("BADP_ThrowBall", selected())
        Screen.swipe(left, 150f, 0f)
        assertEquals("BADP_Calc", selected())
        // outward swipes on the side tiles and taps do nothing
        Screen.swipe(right, 150f, 0f)
        Screen.swipe(left, -150f, 0f)
        Screen.tap(center)
        assertEquals("BADP_Calc", selected())
    }

    @Test
    fun completedOrALongPressStartsTheSelectedGame() {
        assertEquals("BADP_Calc", selected())
        Screen.up(activity)
        Screen.longPress(center)
        assertEquals("BADP_ThrowBall", Screen.started(activity))
        Screen.up(activity)
        // The third entry opens nothing and shows a Reserved toast instead.
        assertNull(selected())
        assertEquals("[!] Reserved", ShadowToast.getTextOfLatestToast())
        Screen.up(activity)
        assertEquals("BADP_NumberString", selected())
        Screen.up(activity)
        assertEquals("BADP_RandomLetter", selected())
    }

    @Test
    fun aHeldKeyThenUpStartsAndThenDownCloses() {
        // holdThen with UP alone starts the selected game. With DOWN and then UP it finishes the
        // menu.
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals("BADP_Calc", Screen.started(activity))
        assertFalse(activity.isFinishing)
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesTheScreen() {
        Screen.press(activity, KeyEvent.KEYCODE_BACK, 50)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun holdTimesSplitAtHalfASecondAndTwoSeconds() {
        // The hold lengths split the key actions. A 2000 ms UP on its own starts nothing, a 499 ms
        // UP steps forward, and a 500 ms DOWN does nothing. After a 2000 ms DOWN, a 1999 ms UP
        // starts the selected game, and so does a later 500 ms UP.
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 2000)
        assertNull(Screen.started(activity))
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 499) // UP steps
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 500) // NEXT does nothing
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 2000)
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 1999)
        assertEquals("BADP_ThrowBall", Screen.started(activity))
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 500)
        assertEquals("BADP_ThrowBall", Screen.started(activity))
    }

    @Test
    fun aDragThatLeavesItsViewDoesNothing() {
        // The drags run past the view's width, so they end outside it and move nothing.
        Screen.swipe(center, -(center.width + 50f), 0f)
        Screen.swipe(right, -(right.width + 50f), 0f)
        assertEquals("BADP_Calc", selected())
    }
}
