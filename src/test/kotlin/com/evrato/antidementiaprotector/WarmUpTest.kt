/*
 * Drives MainActivity's warm-up, in which nine parts appear one at a time on the part tile, each
 * followed by a yellow countdown. A part can be moved on by holding volume down, by a long press
 * once the countdown has run out, or by a leftward swipe. Parts are compared only as bitmap
 * snapshots: each must differ from the title and from the part before it. Held-key combinations
 * and a long press on the countdown open the game menu or close the screen, depending on whether
 * the warm-up is over. started is used to see which screen was opened.
 */
package com.evrato.antidementiaprotector

import android.graphics.Bitmap
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class WarmUpTest {
    private lateinit var activity: MainActivity
    private val part get() = activity.findViewById<ImageView>(R.id.iv_warminguppart)
    private val countdown get() = activity.findViewById<ImageView>(R.id.iv_countdown)

    @Before
    fun start() {
        activity = Screen.start(MainActivity::class.java)
        Screen.idle(1000)
    }

    /** Counts the part down tick by tick and returns the numbers' pictures. */
    private fun countDown(ticks: Int = 9): List<Bitmap> = (0 until ticks).map {
        // Each tick is 1000 ms, the countdown must still hold yellow, and a copy is kept so
        // consecutive numbers can be compared after the count has moved on.
        Screen.idle(1000)
        assertTrue(Screen.holds(countdown, Color.YELLOW))
        Screen.snapshot(countdown)
    }

    @Test
    fun nextRunsTheNinePartsInTurnEachWithItsCountdown() {
        val title = Screen.snapshot(part)
        assertEquals(View.GONE, countdown.visibility)
        val parts = mutableListOf<Bitmap>()
        repeat(9) {
            Screen.next(activity)
            assertEquals(Screen.GREY, Screen.background(part))
            assertTrue(Screen.holds(part, Color.GREEN))
            parts += Screen.snapshot(part)
            assertEquals(View.VISIBLE, countdown.visibility)

            if (it == 0) {
                Screen.next(activity) // too early: the countdown has only begun
                assertTrue(Screen.shows(part, parts[0]))
            }
            // The early press spent another 600 ms, so the first part samples one tick fewer.
            val numbers = countDown(if (it == 0) 8 else 9)
            // Each tick must show a different picture from the one before it.
            for (i in 1 until numbers.size) assertFalse(numbers[i].sameAs(numbers[i - 1]))
            // The extra second lets the countdown run out before the next part is asked for.
            Screen.idle(1000)
        }
        // No part may look like the title, and no part may look like the one before it.
        assertFalse(parts.any { it.sameAs(title) })
        for (i in 1 until 9) assertFalse(parts[i].sameAs(parts[i - 1]))

        // after the ninth part the countdown shows a white 0 and the warm-up is over
        assertTrue(Screen.holds(countdown, Color.WHITE))
        assertFalse(Screen.holds(countdown, Color.YELLOW))
        // Once the warm-up is over, next leaves the ninth part in place.
        Screen.next(activity)
        assertTrue(Screen.shows(part, parts[8]))
    }

    @Test
    fun touchStartsTheWarmUpAndBringsTheNextPart() {
        val title = Screen.snapshot(part)
        // Before the start, neither a tap nor a leftward swipe changes the title; only the long
        // press that follows does.
        Screen.tap(part)
        Screen.swipe(part, -150f, 0f)
        assertTrue(Screen.shows(part, title))

        Screen.longPress(part)
        val first = Screen.snapshot(part)
        assertFalse(first.sameAs(title))
        Screen.longPress(part) // the countdown has not run out yet
        assertTrue(Screen.shows(part, first))

        Screen.swipe(part, -150f, 0f) // a leftward swipe brings the next part at once
        val second = Screen.snapshot(part)
        assertFalse(second.sameAs(first))
        Screen.swipe(part, -80f, 0f) // too short
        Screen.swipe(part, 150f, 0f) // rightward
        assertTrue(Screen.shows(part, second))

        // Nine ticks and one more second run the countdown out, after which a long press brings
        // the next part.
        countDown()
        Screen.idle(1000)
        Screen.longPress(part)
        assertFalse(Screen.shows(part, second))
    }

    private fun finishWarmUp() {
        // The long press shows part one, eight leftward swipes bring parts two to nine, and 11000
        // ms lets the last countdown run down to its white 0.
        Screen.longPress(part)
        repeat(8) { Screen.swipe(part, -150f, 0f) }
        Screen.idle(11000)
    }

    @Test
    fun completedOpensTheMenuAtAnyTime() {
        // 600 ms of volume up opens the menu even before the warm-up has begun.
        Screen.completed(activity)
        assertEquals("GameSelection", Screen.started(activity))
    }

    @Test
    fun afterTheWarmUpTheCountdownAndTheHeldKeysLeadOn() {
        // While the warm-up is not over, neither a long press on the countdown nor either held
        // combination opens a screen or closes this one.
        Screen.longPress(countdown)
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_UP)
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertNull(Screen.started(activity))
        assertFalse(activity.isFinishing)

        finishWarmUp()
        assertTrue(Screen.holds(countdown, Color.WHITE))
        // Once it is over, the countdown and down-then-up each open the menu; started is read
        // twice because each call takes one start off the queue. Up-then-down finishes the
        // activity.
        Screen.longPress(countdown)
        assertEquals("GameSelection", Screen.started(activity))
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals("GameSelection", Screen.started(activity))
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
        val title = Screen.snapshot(part)
        // A 499 ms hold sends no repeat; 2000 ms is already too long to open the menu, and 1999 ms
        // opens it, so completed lies between 500 and 1999 ms.
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 499) // UP
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 2000) // past COMPLETED
        assertNull(Screen.started(activity))
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_UP, 1999)
        assertEquals("GameSelection", Screen.started(activity))

        // Volume down behaves the same way: 499 and 2000 ms leave the title, and 500 ms brings the
        // first part.
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 499) // DOWN
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 2000) // past NEXT
        assertTrue(Screen.shows(part, title))
        Screen.press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 500)
        assertFalse(Screen.shows(part, title))
    }

    @Test
    fun aDragThatLeavesItsViewDoesNothing() {
        Screen.longPress(part)
        val first = Screen.snapshot(part)
        // The drag starts 25 pixels right of the view and ends 25 pixels left of it, so although
        // it is long and leftward it does not move the part on.
        Screen.swipe(part, -(part.width + 50f), 0f)
        assertTrue(Screen.shows(part, first))
    }
}
