/*
 * Plays ThrowBall through touches and volume keys. A long press on the number tile draws a number,
 * and a downward swipe on the score tile or a volume-up press marks a hit. Volume down marks a
 * miss, and volume down held past half a second moves to the next ball. A long press on the score
 * saves and closes. The score tile shows blue text on green or on LIGHT, so scoreIs tries both.
 * Saved rows are read back from the records database.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.view.KeyEvent
import android.widget.ImageView
import com.evrato.antidementiaprotector.Screen.Row
import com.evrato.antidementiaprotector.Screen.reads
import org.junit.Assert.assertEquals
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
class ThrowBallTest {
    private lateinit var activity: BADP_ThrowBall
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val number get() = tile(R.id.iv_specifiednumber)
    private val score get() = tile(R.id.iv_score)
    private val balls get() = tile(R.id.iv_ballnumber)

    @Before
    fun start() {
        activity = Screen.start(BADP_ThrowBall::class.java)
        // Each test begins one second of looper time after the screen opens.
        Screen.idle(1000)
    }

    /**
     * Returns the value as text when the tile shows it on either background, and null otherwise,
     * so assertEquals against "1" also fails on a wrong colour.
     */
    private fun scoreIs(value: Int) = Screen.read(score, listOf(value), Color.BLUE, Color.GREEN)
        ?: Screen.read(score, listOf(value), Color.BLUE, Screen.LIGHT)

    @Test
    fun numbersBallsAndMarks() {
        // Before the start the number tile shows a dash.
        assertTrue(reads(number, "-", Color.BLUE, Screen.LIGHT))
        Screen.longPress(number)
        // Any digit from 0 to 9 passes, since the drawn number is not known in advance.
        assertTrue(Screen.read(number, 0..9, Color.GREEN, Color.BLACK) != null)
        assertTrue(reads(balls, "1", Color.WHITE, Color.GREEN))
        // A 60-pixel downward swipe on the score tile is a hit.
        Screen.swipe(score, 0f, 60f) // a hit
        assertEquals("1", scoreIs(1))

        // next holds volume down for 600 ms and moves on to ball 2.
        Screen.next(activity)
        assertTrue(reads(balls, "2", Color.WHITE, Color.GREEN))
        Screen.up(activity) // a hit
        assertEquals("2", scoreIs(2))
        // After completed and 500 ms, the ball count reads 3 on LIGHT and the number is drawn in
        // LIGHT on black.
        Screen.completed(activity)
        Screen.idle(500)
        assertTrue(reads(balls, "3", Color.WHITE, Screen.LIGHT))
        assertTrue(Screen.read(number, 0..9, Color.rgb(210, 210, 210), Color.BLACK) != null)
        Screen.down(activity) // a miss
        assertEquals("2", scoreIs(2))
        Screen.longPress(number)
        Screen.swipe(score, 0f, -60f) // a miss by touch takes a point back
        assertEquals("1", scoreIs(1))
    }

    @Test
    fun eachNumberTakesOneMarkAndNoneBeforeTheStart() {
        Screen.up(activity)
        Screen.swipe(score, 0f, 60f)
        assertEquals(null, Screen.bitmap(score))
        Screen.longPress(number)
        Screen.up(activity)
        Screen.up(activity)
        Screen.swipe(score, 0f, 60f)
        assertEquals("1", scoreIs(1))
        Screen.longPress(number)
        Screen.down(activity)
        Screen.up(activity)
        assertEquals("1", scoreIs(1))
    }

    @Test
    fun savingStoresTheScoreAndTheBalls() {
        Screen.longPress(number)
        Screen.up(activity)
        Screen.longPress(number)
        Screen.longPress(score)
        assertTrue(activity.isFinishing)
        // One hit over two numbers, stored as score 1 of total 2 with 1 second elapsed.
        assertEquals(listOf(Row("ThrowBall.BADP", 1, 2, 1)), Screen.rows())

        // The first test's row stays in the database, so drop(1) leaves only the second game: no
        // hits, one number, 2 seconds.
        start()
        Screen.longPress(number)
        // Holding volume down for 2100 ms and then pressing volume up saves the game as well.
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(activity.isFinishing)
        assertEquals(listOf(Row("ThrowBall.BADP", 0, 1, 2)), Screen.rows().drop(1))
    }
}
