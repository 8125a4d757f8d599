/*
 * Checks that TempActivity's elapsed-time text keeps counting through a recreation, that a
 * volume-up press draws a digit on a coloured key, and that back finishes it.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class TempActivityTest {
    @Test
    fun itCountsSecondsThroughARecreationAndDrawsADigitOnAKey() {
        val controller = Robolectric.buildActivity(TempActivity::class.java).setup()
        Screen.idle(3000)
        // The lambda looks the activity up through the controller each time, because recreate
        // replaces the instance and a view taken earlier would belong to the old one.
        val elapsed = { controller.get().findViewById<TextView>(R.id.ElapsedTime).text.toString() }
        assertEquals("경과 시간: 3 [초]", elapsed())
        controller.recreate()
        Screen.idle(1000)
        // One more second after the recreation shows 4, so the count carries on from 3 and does
        // not start again.
        assertEquals("경과 시간: 4 [초]", elapsed())

        val activity = controller.get()
        Screen.up(activity)
        val digit = Screen.bitmap(activity.findViewById<ImageView>(R.id.TargetNo))!!
        // Every pixel's colour is collected, so the digit is found in black or white wherever it
        // lies on the key.
        val colours = (0 until digit.width).flatMap { x -> (0 until digit.height).map { y -> digit.getPixel(x, y) } }.toSet()
        // the background and, on it, the digit in black or white
        assertTrue(digit.getPixel(0, 0) in listOf(Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Screen.GREY))
        assertTrue(Color.BLACK in colours || Color.WHITE in colours)
        // 50 ms stays under the first key repeat.
        Screen.press(activity, KeyEvent.KEYCODE_BACK, 50)
        assertTrue(activity.isFinishing)
    }
}
