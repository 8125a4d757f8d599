/*
 * Checks the number-memory screen. A number of the chosen length is shown for the memorise time,
 * then dimmed, and only then can the edit box be typed into. A long press on the answer tile
 * checks the entry and colours each digit. The memorised value is read from the activity's
 * sourceNumber field, so a test can always answer it right or change it on purpose. Bad entries
 * raise toasts and are not scored, and the score is stored only after more than three numbers.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import com.evrato.antidementiaprotector.Screen.Row
import com.evrato.antidementiaprotector.Screen.reads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class NumberStringTest {
    private lateinit var activity: BADP_NumberString
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val letterNumber get() = tile(R.id.iv_letternumber)
    private val waiting get() = tile(R.id.iv_waitingseconds)
    private val source get() = tile(R.id.iv_sourcestring)
    private val answer get() = tile(R.id.iv_answerstring)
    private val input get() = activity.findViewById<EditText>(R.id.et_inputstring)
    /**
     * Read from the activity on each access, so after a new round starts it gives the new number.
     */
    private val number get() = Screen.field<Int>(activity, "sourceNumber")

    @Before
    fun start() {
        activity = Screen.start(BADP_NumberString::class.java)
        Screen.idle(1000)
    }

    /** Sets a memorise time of one second and starts. */
    private fun startQuickly() {
        // Four downward drags take the starting five seconds down to the 1 second floor, and the
        // long press then starts the round.
        repeat(4) { Screen.swipe(waiting, 0f, -120f) }
        Screen.longPress(waiting)
    }

    /** Waits for the number to hide, types [text] and checks it. */
    private fun answerWith(text: String) {
        Screen.idle(1000)
        input.setText(text)
        Screen.longPress(answer)
    }

    @Test
    fun aRound() {
        Screen.swipe(letterNumber, 0f, 120f)
        // One upward drag raises the starting length of 3 to 4, so the shown number has four
        // digits.
        assertTrue(reads(letterNumber, "4", Color.WHITE, Color.GREEN))
        startQuickly()
        assertTrue(reads(source, "$number", Screen.GREY, Color.GREEN))
        assertTrue("$number".length == 4)
        // The edit box cannot be focused while the number is being memorised.
        assertFalse(input.isFocusable)
        Screen.idle(1000)
        // After the memorise time the number stays on screen but is dimmed, and typing is allowed.
        assertTrue(reads(source, "$number", Color.rgb(208, 208, 208), Screen.LIGHT))
        assertTrue(input.isFocusable)

        val first = number
        input.setText("$first")
        Screen.longPress(answer)
        assertTrue(reads(tile(R.id.iv_correct), "1", Color.BLUE, Color.GREEN))
        // After a check, the source tile shows the number followed by >.
        assertTrue(reads(source, "$first >", Screen.GREY, Screen.LIGHT))
        assertTrue(Screen.holds(answer, Color.BLUE) && !Screen.holds(answer, Color.RED)) // each digit matches

        Screen.longPress(source)
        assertTrue(reads(source, "$number", Screen.GREY, Color.GREEN))
        // xor 1 changes only the lowest bit, so only the last digit changes and the length stays
        // the same. For example, 4827 becomes 4826.
        answerWith("${number xor 1}") // a wrong number of the same length
        assertTrue(reads(tile(R.id.iv_wrong), "1", Color.RED, Color.GREEN))
        assertTrue(Screen.holds(answer, Color.RED) && Screen.holds(answer, Color.BLUE)) // the last digit differs
    }

    @Test
    fun badInputIsToldAndNotScored() {
        startQuickly()
        answerWith("")
        assertEquals("[??] Not a Number", ShadowToast.getTextOfLatestToast())
        input.setText("12")
        Screen.longPress(answer)
        // A number of the wrong length is refused with its own toast, and the wrong count stays at
        // 0.
        assertEquals("[??] Check the Number", ShadowToast.getTextOfLatestToast())
        assertTrue(reads(tile(R.id.iv_wrong), "0", Color.RED, Screen.LIGHT))
        input.setText("$number")
        Screen.longPress(answer)
        assertTrue(reads(tile(R.id.iv_correct), "1", Color.BLUE, Color.GREEN))
        assertTrue(reads(tile(R.id.iv_wrong), "0", Color.RED, Screen.LIGHT))
    }

    @Test
    fun theSettingsClampAtTheirEnds() {
        // The length stops at 9 going up and at 1 going down.
        repeat(9) { Screen.swipe(letterNumber, 0f, 120f) }
        assertTrue(reads(letterNumber, "9", Color.WHITE, Color.GREEN))
        repeat(9) { Screen.swipe(letterNumber, 0f, -120f) }
        assertTrue(reads(letterNumber, "1", Color.WHITE, Color.GREEN))
        repeat(6) { Screen.swipe(waiting, 0f, 120f) }
        assertTrue(reads(waiting, "10", Color.WHITE, Color.GREEN))
        repeat(10) { Screen.swipe(waiting, 0f, -120f) }
        // The memorise time stops at 1 going down and at 10 going up, and it moves one second per
        // drag.
        assertTrue(reads(waiting, "1", Color.WHITE, Color.GREEN))
        Screen.swipe(waiting, 0f, 120f)
        assertTrue(reads(waiting, "2", Color.WHITE, Color.GREEN))
    }

    /** Plays [rounds] rounds of three digits, the first answered right. */
    private fun play(rounds: Int) {
        startQuickly()
        // Only the first round is answered right. Every later round gets a number that differs in
        // its last digit.
        answerWith("$number")
        repeat(rounds - 1) {
            // A long press on the source tile starts the next number.
            Screen.longPress(source)
            answerWith("${number xor 1}")
        }
    }

    @Test
    fun savingStoresTheScoreAfterMoreThanThreeNumbers() {
        play(4)
        Screen.longPress(tile(R.id.iv_correct))
        assertTrue(activity.isFinishing)
        // Elapsed seconds are read from the closed screen to match the stored row, and only a
        // value from 1 to 30 is accepted.
        val seconds = Screen.read(tile(R.id.iv_elapsedseconds), 1..30, Color.WHITE, Screen.GREY)!!.toInt()
        assertEquals(listOf(Row("NumberString.BADP", 1, 4, seconds)), Screen.rows())

        // Opens a fresh screen. Three numbers add no row, so one row remains.
        start()
        play(3)
        Screen.longPress(tile(R.id.iv_correct))
        assertTrue(activity.isFinishing)
        assertEquals(1, Screen.rows().size)
    }
}
