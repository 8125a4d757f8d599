/*
 * Checks the scattered-digit screen. Digits show in some of nine tiles, then hide, and the player
 * fills the same tiles from memory. A long press empties or fills a tile with 5, drags move its
 * digit, and a long press on the check button checks the entry or starts the next round. After a
 * check, missed digits show in blue and wrong entries in red. The tiles holding digits are found
 * by reading the green-on-light digits drawn in them. A pause during a round drops that round.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.widget.ImageView
import com.evrato.antidementiaprotector.Screen.Row
import com.evrato.antidementiaprotector.Screen.reads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class RandomLetterTest {
    private lateinit var activity: BADP_RandomLetter
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val letterNumber get() = tile(R.id.iv_letternumber)
    private val waiting get() = tile(R.id.iv_waitingseconds)
    private val checkNext get() = tile(R.id.iv_checknext)
    /**
     * The nine answer tiles in order. The mapping is done again on every access, so it always
     * follows the current activity.
     */
    private val letters get() = listOf(R.id.iv_letter1, R.id.iv_letter2, R.id.iv_letter3, R.id.iv_letter4,
        R.id.iv_letter5, R.id.iv_letter6, R.id.iv_letter7, R.id.iv_letter8, R.id.iv_letter9).map { tile(it) }

    @Before
    fun start() {
        activity = Screen.start(BADP_RandomLetter::class.java)
        Screen.idle(1000)
    }

    /** Sets a memorise time of one second, starts, and reads the digits shown: tile to digit. */
    private fun startQuickly(): Map<ImageView, Int> {
        // Four downward drags bring the starting memorise time down to 1 second. A long press on
        // the count tile starts the round.
        repeat(4) { Screen.swipe(waiting, 0f, -120f) }
        Screen.longPress(letterNumber)
        return shownDigits()
    }

    /**
     * A tile with no green digit from 0 to 9 is left out of the map, so the map holds only the
     * tiles with digits showing.
     */
    private fun shownDigits(): Map<ImageView, Int> = letters.mapNotNull { tile ->
        Screen.read(tile, 0..9, Color.GREEN, Screen.LIGHT)?.let { tile to it.toInt() }
    }.toMap()

    /** Fills an empty tile with [digit]: a long press gives 5, swipes change it. */
    private fun enter(tile: ImageView, digit: Int) {
        Screen.longPress(tile)
        // Each drag of 120 pixels moves the digit one step from the 5 a fill gives. For 2, that is
        // three downward drags.
        repeat(Math.abs(digit - 5)) { Screen.swipe(tile, 0f, if (digit > 5) 120f else -120f) }
    }

    @Test
    fun aRound() {
        val digits = startQuickly()
        // With the starting count of 3, three tiles get digits and every other tile shows a dash.
        assertEquals(3, digits.size)
        letters.filter { it !in digits }.forEach { assertTrue(reads(it, "-", Screen.GREY, Screen.LIGHT)) }
        Screen.idle(1000)
        // After the 1 second memorise time, every tile shows a dash.
        letters.forEach { assertTrue(reads(it, "-", Screen.GREY, Screen.LIGHT)) }

        val extra = letters.first { it !in digits }
        Screen.longPress(extra) // fills the tile, and a second long press empties it
        assertTrue(reads(extra, "5", Color.WHITE, Color.GREEN))
        Screen.longPress(extra)
        digits.forEach { (tile, digit) -> enter(tile, digit) }
        Screen.longPress(checkNext)
        assertTrue(reads(checkNext, ">", Color.WHITE, Color.GREEN))
        assertTrue(reads(tile(R.id.iv_correct), "1", Color.BLUE, Color.GREEN))
        // The check leaves the extra tile, filled then emptied, as an empty dash.
        assertTrue(reads(extra, "-", Screen.GREY, Screen.LIGHT))

        Screen.longPress(checkNext)
        assertEquals(3, shownDigits().size)
    }

    @Test
    fun aPauseMidRoundReturnsToTheStart() {
        val controller = Robolectric.buildActivity(BADP_RandomLetter::class.java).setup()
        activity = controller.get()
        Screen.idle(1000)
        val digits = startQuickly()
        // Pausing and resuming returns the screen to its settings, with the count still 3, and the
        // old tiles no longer take input.
        controller.pause().resume()
        Screen.idle(2000)
        assertTrue(reads(letterNumber, "3", Color.WHITE, Color.GREEN))
        val tile = digits.keys.first()
        Screen.longPress(tile) // the old round takes no input
        assertFalse(reads(tile, "5", Color.WHITE, Color.GREEN))
        assertEquals(3, startQuickly().size)
    }

    @Test
    fun missedDigitsShowBlueAndWrongEntriesRed() {
        // Takes the three shown digits as one to answer right, one to answer wrong and one to
        // leave out.
        val (right, wrong, missed) = startQuickly().entries.toList()
        val (extra, emptied) = letters.filter { it != right.key && it != wrong.key && it != missed.key }
        Screen.idle(1000)
        enter(right.key, right.value)
        // Adds one to the digit, except that 9 becomes 8, so the entry always differs and stays
        // within 0 to 9.
        val entered = if (wrong.value == 9) 8 else wrong.value + 1
        enter(wrong.key, entered)
        enter(emptied, 5)
        enter(extra, 5)
        // A later tile was filled last, so this checks that emptying works on any filled tile and
        // not just the most recent one.
        Screen.longPress(emptied) // empties a tile other than the one edited last
        assertTrue(reads(emptied, "-", Screen.GREY, Screen.LIGHT))
        Screen.longPress(checkNext)
        assertTrue(reads(emptied, "-", Screen.GREY, Screen.LIGHT))
        assertTrue(reads(right.key, "${right.value}", Screen.GREY, Screen.LIGHT))
        assertTrue(reads(wrong.key, "$entered", Color.RED, Screen.LIGHT))
        assertTrue(reads(missed.key, "${missed.value}", Color.BLUE, Screen.LIGHT))
        // After the check, a right digit is grey, a wrong entry and an extra filled tile are red,
        // and a missed digit shows its true value in blue.
        assertTrue(reads(extra, "5", Color.RED, Screen.LIGHT))
        assertTrue(reads(tile(R.id.iv_wrong), "1", Color.RED, Color.GREEN))
    }

    @Test
    fun tileDigitsAndTheSettingsClampAtTheirEnds() {
        // The count stops at 9 going up and at 1 going down.
        repeat(7) { Screen.swipe(letterNumber, 0f, 120f) }
        assertTrue(reads(letterNumber, "9", Color.WHITE, Color.GREEN))
        repeat(9) { Screen.swipe(letterNumber, 0f, -120f) }
        assertTrue(reads(letterNumber, "1", Color.WHITE, Color.GREEN))
        repeat(6) { Screen.swipe(waiting, 0f, 120f) }
        assertTrue(reads(waiting, "10", Color.WHITE, Color.GREEN))
        repeat(10) { Screen.swipe(waiting, 0f, -120f) }
        assertTrue(reads(waiting, "1", Color.WHITE, Color.GREEN))

        Screen.longPress(waiting)
        Screen.idle(1000)
        val tile = letters[0]
        enter(tile, 9)
        // A tile's digit stops at 9 and at 0 instead of wrapping: one more upward drag keeps 9,
        // and ten downward ones give 0.
        Screen.swipe(tile, 0f, 120f)
        assertTrue(reads(tile, "9", Color.WHITE, Color.GREEN))
        repeat(10) { Screen.swipe(tile, 0f, -120f) }
        assertTrue(reads(tile, "0", Color.WHITE, Color.GREEN))
    }

    @Test
    fun savingStoresTheScoreUnderThisGamesName() {
        startQuickly()
        // Each pass waits out the memorise time, checks an empty entry, and starts the next round.
        repeat(3) {
            Screen.idle(1000)
            Screen.longPress(checkNext)
            Screen.longPress(checkNext)
        }
        Screen.longPress(tile(R.id.iv_correct))
        assertTrue(activity.isFinishing)
        val seconds = Screen.read(tile(R.id.iv_elapsedseconds), 1..30, Color.WHITE, Screen.GREY)!!.toInt()
        // After three checks, with a fourth round started, the row holds 0 and 4 under this game's
        // name.
        assertEquals(listOf(Row("RandomLetter.BADP", 0, 4, seconds)), Screen.rows())

        start()
        startQuickly()
        // Only two checked rounds add no row, so the single row from before remains.
        repeat(2) {
            Screen.idle(1000)
            Screen.longPress(checkNext)
            Screen.longPress(checkNext)
        }
        Screen.longPress(tile(R.id.iv_correct))
        assertTrue(activity.isFinishing)
        assertEquals(1, Screen.rows().size)
    }
}
