/*
 * Drives the arithmetic game screen under Robolectric on a landscape 800x480 layout, using remote
 * keys, swipes and long presses, and checks the digits and colours its tiles draw. Every test
 * calls start() first, which sets the shared activity. The tile getters look their views up again
 * on each use, so they always follow the activity that start() made last. The expected result is
 * read from the activity's correctAnswer field, so an entry can be made right or deliberately
 * wrong whatever equation comes up. Stored rows build up across start() calls within one test.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.view.KeyEvent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.evrato.antidementiaprotector.Screen.Row
import com.evrato.antidementiaprotector.Screen.reads

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class CalcTest {
    private lateinit var activity: BADP_Calc
    /**
     * Looks the view up on each call rather than caching it, because start() may replace the
     * activity within a test.
     */
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val letterNumber get() = tile(R.id.iv_letternumber)
    private val waiting get() = tile(R.id.iv_waitingseconds)
    private val base get() = tile(R.id.iv_basenumber)
    private val correct get() = tile(R.id.iv_correct)
    private val wrong get() = tile(R.id.iv_wrong)
    private val checkNext get() = tile(R.id.iv_checknext)
    private val elapsed get() = tile(R.id.iv_elapsedseconds)
    /**
     * The background that a visible equation tile is drawn on. It is compared both with
     * background() and as the background argument of read().
     */
    private val shown = Color.rgb(234, 234, 234)
    /**
     * Read from the activity on every access, so after each check it gives the answer to the
     * equation now on screen.
     */
    private val answer get() = Screen.field<Int>(activity, "correctAnswer")

    private fun start(): BADP_Calc {
        activity = Screen.start(BADP_Calc::class.java)
        // One second lets the first layout and drawing settle before a test reads any tile.
        Screen.idle(1000)
        return activity
    }

    /** Enters [value] with the remote: the ones digit first, each digit from 5. */
    private fun enterByKeys(value: Int, digits: Int) {
        // Digits start at 5, so each digit takes rest % 10 - 5 presses, up if positive and down if
        // negative. For 382 with three digits: the ones digit 2 takes three downs, then next; the
        // tens digit 8 takes three ups, then next; the hundreds digit 3 takes two downs and no
        // next.
        var rest = value
        repeat(digits) { index ->
            val steps = rest % 10 - 5
            repeat(Math.abs(steps)) { if (steps > 0) Screen.up(activity) else Screen.down(activity) }
            rest /= 10
            // No next follows the last digit, which leaves the entry ready for completed().
            if (index < digits - 1) Screen.next(activity)
        }
    }

    /**
     * Reads the elapsed-seconds tile as a number from 0 to 99, drawn white on grey. The !! fails
     * the test if no number in that range is drawn.
     */
    private fun seconds(): Int = Screen.read(elapsed, 0..99, Color.WHITE, Screen.GREY)!!.toInt()

    @Test
    fun aRoundByRemote() {
        start()
        // Two digits is the starting setting, and one up raises it to three.
        assertTrue(reads(letterNumber, "2", Color.WHITE, Color.GREEN))
        Screen.up(activity)
        assertTrue(reads(letterNumber, "3", Color.WHITE, Color.GREEN))
        // An upward drag raises the memorise time from 0 to 1 second.
        Screen.swipe(waiting, 0f, 120f)
        assertTrue(reads(waiting, "1", Color.WHITE, Color.GREEN))

        Screen.next(activity)
        assertEquals(shown, Screen.background(base))
        // The 1100 ms covers the 1 second memorise time just set.
        Screen.idle(1100) // the memorise time is over
        assertTrue(reads(base, "???", Color.BLACK, Color.rgb(32, 32, 32)))

        enterByKeys(answer, 3)
        Screen.completed(activity)
        assertTrue(reads(correct, "1", Color.BLUE, Color.GREEN))
        assertTrue(reads(wrong, "0", Color.RED, Screen.LIGHT))
        // The next equation is shown as soon as the last one is checked.
        assertEquals(shown, Screen.background(base)) // the next equation

        Screen.idle(1100)
        // With no keys pressed every digit stays at 5, so the entry reads 555. If the answer is
        // 555, one up makes the entry wrong as this step needs.
        if (answer == 555) Screen.up(activity)
        Screen.completed(activity)
        assertTrue(reads(wrong, "1", Color.RED, Color.GREEN))
        Screen.idle(600)
        assertTrue(reads(correct, "1", Color.BLUE, Screen.LIGHT))
        // The elapsed count is already above zero, and it then rises by exactly one per idle
        // second, as 2000 ms giving +2 checks.
        val before = seconds()
        assertTrue(before > 0)
        Screen.idle(2000)
        assertEquals(before + 2, seconds())
    }

    @Test
    fun aRoundByTouch() {
        start()
        Screen.longPress(letterNumber) // two digits, no memorise time
        // After the game starts, the setting tile turns grey instead of green.
        assertTrue(reads(letterNumber, "2", Color.WHITE, Screen.GREY))
        val value = answer
        // iv_firstletter holds the ones digit and iv_secondletter the tens. Each starts at 5 and
        // moves one step per 60-pixel drag, upward to raise it. For 73 the ones tile takes two
        // downward drags and the tens tile two upward ones.
        listOf(R.id.iv_firstletter to value % 10, R.id.iv_secondletter to value / 10).forEach { (id, digit) ->
            repeat(Math.abs(digit - 5)) { Screen.swipe(tile(id), 0f, if (digit > 5) 60f else -60f) }
        }
        Screen.longPress(checkNext)
        // After a check the button shows >, and the next long press starts another equation, after
        // which it shows !.
        assertTrue(reads(checkNext, ">", Color.WHITE, Screen.GREY))
        assertTrue(reads(correct, "1", Color.BLUE, Color.GREEN))

        Screen.longPress(checkNext)
        assertTrue(reads(checkNext, "!", Color.WHITE, Screen.GREY))
        // An untouched entry reads 55, so one drag on the ones tile makes it wrong when the answer
        // is 55.
        if (answer == 55) Screen.swipe(tile(R.id.iv_firstletter), 0f, 60f)
        Screen.longPress(checkNext)
        assertTrue(reads(wrong, "1", Color.RED, Color.GREEN))
    }

    /** Plays [equations] equations in three-digit mode, the first one answered right. */
    private fun play(equations: Int) {
        start()
        // One up selects three digits. The memorise time stays at its starting value of 0, so the
        // entry can follow at once.
        Screen.up(activity)
        Screen.next(activity)
        enterByKeys(answer, 3)
        // Each completed() checks the untouched 555 entry and moves on, so equations checks are
        // made in all.
        repeat(equations - 1) { Screen.completed(activity) }
    }

    @Test
    fun savingStoresTheScoreAndCloses() {
        play(5)
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        // The row holds the game name, 1 right, 5 equations and the elapsed seconds the closed
        // screen last drew.
        assertEquals(listOf(Row("Calc.BADP", 1, 5, seconds())), Screen.rows())

        play(4)
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(activity.isFinishing)
        // The second save adds a second row, which is why index 1 is compared.
        assertEquals(Row("Calc.BADP", 1, 4, seconds()), Screen.rows()[1])
    }

    @Test
    fun closingWithoutSavingStoresNothing() {
        play(5)
        // Holding and then pressing down and then up closes the screen. This test checks that it
        // stores nothing.
        Screen.holdThen(activity, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(activity.isFinishing)
        play(5)
        Screen.longPress(elapsed)
        assertTrue(activity.isFinishing)
        play(5)
        Screen.press(activity, KeyEvent.KEYCODE_BACK, 50)
        assertTrue(activity.isFinishing)
        play(3) // three equations are not worth a record
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<Row>(), Screen.rows())
    }

    @Test
    fun savingFromTheCounterNeedsThreeDigits() {
        start()
        Screen.next(activity)
        // With the starting setting of two digits, even five checked equations give no save on a
        // long press of the counter.
        repeat(4) { Screen.completed(activity) }
        Screen.longPress(correct)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun equationsKeepToTheDigitCountAndAnOverflowingSumIsSubtracted() {
        for (digits in 1..3) {
            start()
            // Three downs reach one digit from any setting, because the digit count stops at 1.
            // Each up then adds one digit.
            repeat(3) { Screen.down(activity) }
            repeat(digits - 1) { Screen.up(activity) }
            Screen.next(activity)
            // One digit allows 1 to 9, and d digits allow 10^(d-1) up to 10^d - 1. For example, 2
            // digits give 10..99.
            val range = if (digits == 1) 1..9 else (Math.pow(10.0, digits - 1.0).toInt() until Math.pow(10.0, digits.toDouble()).toInt())
            val signs = mutableSetOf<String>()
            var shownEquations = 0
            // Stops once both signs have been seen, or after 40 equations so that an unlucky draw
            // cannot loop forever.
            while (signs.size < 2 && shownEquations++ < 40) {
                val sign = Screen.read(tile(R.id.iv_signletter), listOf("+", "-"), Color.BLACK, shown)!!
                val first = Screen.read(base, range, Color.BLACK, shown)!!.toInt()
                // The operand is found from the answer: for + it is answer - first, and for - it
                // is first - answer.
                val second = if (sign == "+") first.let { answer - it } else first - answer
                assertTrue(second in range)
                assertTrue(reads(tile(R.id.iv_operatednumber), "$second", Color.BLACK, shown))
                if (sign == "+") assertTrue(answer <= range.last)
                else assertTrue(first > second && first + second > range.last)
                signs += sign
                Screen.completed(activity)
            }
            assertEquals(setOf("+", "-"), signs)
        }
    }

    @Test
    fun digitsWrapAndTheSettingsClamp() {
        start()
        repeat(2) { Screen.down(activity) }
        // The digit count stops at 1 going down and at 3 going up, so two downs from 2 give 1 and
        // three ups from 1 give 3.
        assertTrue(reads(letterNumber, "1", Color.WHITE, Color.GREEN))
        repeat(3) { Screen.up(activity) }
        assertTrue(reads(letterNumber, "3", Color.WHITE, Color.GREEN))
        Screen.swipe(waiting, 0f, -120f)
        // The memorise time stops at 0 going down and at 10 going up, so eleven upward drags from
        // 0 give 10.
        assertTrue(reads(waiting, "0", Color.WHITE, Color.GREEN))
        repeat(11) { Screen.swipe(waiting, 0f, 120f) }
        assertTrue(reads(waiting, "10", Color.WHITE, Color.GREEN))
        Screen.swipe(waiting, 0f, -120f)
        assertTrue(reads(waiting, "9", Color.WHITE, Color.GREEN))

        Screen.next(activity)
        // 9100 ms covers the 9 second memorise time, so the entry tiles are showing.
        Screen.idle(9100)
        val first = tile(R.id.iv_firstletter)
        repeat(5) { Screen.up(activity) }
        // Entry digits wrap: five ups from 5 pass 9 and give 0, and one down from 0 gives 9.
        assertTrue(reads(first, "0", Color.WHITE, Color.GREEN))
        Screen.down(activity)
        assertTrue(reads(first, "9", Color.WHITE, Color.GREEN))
        repeat(5) { Screen.swipe(first, 0f, -60f) }
        // Drags wrap the same way: five down from 9 give 4, and five more pass 0 and give 9. A
        // tile changed by drags is drawn on dark grey.
        assertTrue(reads(first, "4", Color.WHITE, Color.rgb(32, 32, 32)))
        repeat(5) { Screen.swipe(first, 0f, -60f) }
        assertTrue(reads(first, "9", Color.WHITE, Color.rgb(32, 32, 32)))
    }
}
