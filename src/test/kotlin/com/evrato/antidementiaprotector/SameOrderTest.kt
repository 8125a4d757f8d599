/*
 * Checks the shape-order screen. A run of shapes is shown one at a time for a number of passes,
 * then nine choices appear, and the player taps them in the order shown. order reads the shown
 * order from the activity's choiceOrderIndexes, which lets the tests tap the right or a reversed
 * order. A long press on a choice clears the picks, and a tap after a round is checked starts the
 * next one. Scores are stored only after more than three rounds.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class SameOrderTest {
    private lateinit var activity: BADP_SameOrder
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val length get() = tile(R.id.iv_sourcenumber)
    private val repeats get() = tile(R.id.iv_cyclenumber)
    private val source get() = tile(R.id.iv_sourcshape)
    /**
     * The nine choice tiles in matrix order. A cChoiceOption's imageIndex selects one of them.
     */
    private val choices get() = listOf(R.id.iv_shape_911, R.id.iv_shape_912, R.id.iv_shape_913, R.id.iv_shape_921,
        R.id.iv_shape_922, R.id.iv_shape_923, R.id.iv_shape_931, R.id.iv_shape_932, R.id.iv_shape_933).map { tile(it) }
    /** The choices in the order the shapes were shown. */
    private val order get() = Screen.field<List<BADP_SameOrder.cChoiceOption>>(activity, "choiceOrderIndexes").map { choices[it.imageIndex] }
    private val correct get() = tile(R.id.iv_correct)

    @Before
    fun start() {
        // No settling idle here: playFirstRound and the tests wait for themselves.
        activity = Screen.start(BADP_SameOrder::class.java)
    }

    /** Starts a round of [shapes] shapes shown once, and waits for the choices. */
    private fun playFirstRound(shapes: Int = 2) {
        // Length starts at 2 and takes one upward drag per extra shape. Two downward drags take
        // the passes from 3 to 1, and the long press then starts the round.
        repeat(shapes - 2) { Screen.swipe(length, 0f, 120f) }
        repeat(2) { Screen.swipe(repeats, 0f, -120f) }
        Screen.longPress(repeats)
        // The wait covers one second per shape and then the time until the choices are drawn. For
        // three shapes that is 9100 ms.
        Screen.idle(1000L * shapes + 6100)
    }

    @Test
    fun aRound() {
        assertTrue(reads(length, "2", Color.WHITE, Color.GREEN))
        assertTrue(reads(repeats, "3", Color.WHITE, Color.GREEN))
        Screen.swipe(repeats, 0f, -120f)
        assertTrue(reads(repeats, "2", Color.WHITE, Color.GREEN))
        Screen.longPress(length)
        // Once started, the length tile turns grey.
        assertTrue(reads(length, "2", Color.WHITE, Screen.GREY))

        val shown = (1..4).map { Screen.idle(1000); Screen.snapshot(source) } // two passes of two
        // With two passes of two shapes, shapes 0 and 2 match, shapes 1 and 3 match, and the two
        // shapes differ.
        assertTrue(shown[0].sameAs(shown[2]) && shown[1].sameAs(shown[3]))
        assertFalse(shown[0].sameAs(shown[1]))
        // the first shape of a pass carries the mark 1 at its top right
        activity.redrawSourceShape(source, activity.sourceShapeInfos[0])
        Screen.idle(0)
        val unmarked = Screen.snapshot(source)
        val marks = (0 until source.width).flatMap { x -> (0 until source.height).map { y -> x to y } }
            .filter { (x, y) -> unmarked.getPixel(x, y) != shown[0].getPixel(x, y) }
        // Every differing pixel lies in the last 80 columns and the top 130 rows.
        assertTrue(marks.isNotEmpty() && marks.all { (x, y) -> x > source.width - 80 && y < 130 })

        Screen.idle(1000) // nine placeholders, then nine choices
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_sourceshape).visibility)
        // At first, each choice holds a 64-pixel-wide placeholder bitmap.
        choices.forEach { assertEquals(64, (it.drawable as BitmapDrawable).bitmap.width) }
        Screen.idle(3000)
        // After three more seconds the choices are drawn at full view width. These snapshots are
        // the unpicked look.
        val blank = choices.map { assertEquals(it.width, Screen.bitmap(it)!!.width); Screen.snapshot(it) }

        Screen.tap(order[0])
        assertFalse(Screen.shows(order[0], blank[choices.indexOf(order[0])]))
        // A long press on the last choice clears every pick, so all nine choices return to their
        // unpicked look.
        Screen.longPress(choices[8]) // clears the picks
        choices.forEachIndexed { i, choice -> assertTrue(Screen.shows(choice, blank[i])) }

        order.forEach { Screen.tap(it) }
        assertTrue(reads(correct, "1", Color.BLUE, Color.GREEN))
        // Once a round is checked, tapping any choice brings the shape display back and hides the
        // matrix.
        Screen.tap(choices[0]) // the next round
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_sourceshape).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_imagematrix3x3).visibility)
    }

    @Test
    fun aRoundOfEveryLengthEndsWithItsChoicesDrawn() {
        // start() makes a fresh screen for each length, so the drags in playFirstRound always
        // begin from the starting settings.
        for (shapes in 2..9) {
            start()
            playFirstRound(shapes)
            assertTrue(reads(length, "$shapes", Color.WHITE, Screen.GREY))
            choices.forEach { assertEquals(it.width, Screen.bitmap(it)!!.width) }
            order.forEach { Screen.tap(it) }
            assertTrue(reads(correct, "1", Color.BLUE, Color.GREEN))
        }
    }

    @Test
    fun aWrongOrderIsCountedWrong() {
        playFirstRound(3)
        // Reversing the shown order always differs from it, because the test passes only when the
        // wrong count rises. The right count stays 0 on light.
        order.reversed().forEach { Screen.tap(it) }
        assertTrue(reads(tile(R.id.iv_wrong), "1", Color.RED, Color.GREEN))
        assertTrue(reads(correct, "0", Color.BLUE, Screen.LIGHT))
    }

    /** Plays [rounds] rounds of two shapes, each answered right. */
    private fun play(rounds: Int) {
        playFirstRound()
        order.forEach { Screen.tap(it) }
        repeat(rounds - 1) {
            // Tapping a choice after a check starts the next round. 8100 ms is the same wait as
            // playFirstRound uses for two shapes.
            Screen.tap(choices[1])
            Screen.idle(8100)
            order.forEach { Screen.tap(it) }
        }
    }

    @Test
    fun savingStoresTheScoreAfterMoreThanThreeRounds() {
        play(4)
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        val seconds = Screen.read(tile(R.id.iv_elapsedseconds), 20..60, Color.WHITE, Screen.GREY)!!.toInt()
        // Four rounds, all right, are stored as 4 and 4 under BADP_SameOrder.BADP, with elapsed
        // seconds from 20 to 60.
        assertEquals(listOf(Row("BADP_SameOrder.BADP", 4, 4, seconds)), Screen.rows())
    }

    @Test
    fun threeRoundsOrClosingStoreNothing() {
        play(3)
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        start()
        play(4)
        // A long press on the elapsed tile closes the screen without saving, even after four
        // rounds.
        Screen.longPress(tile(R.id.iv_elapsedseconds))
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<Row>(), Screen.rows())
    }

    @Test
    fun theSettingsClampAtTheirEnds() {
        Screen.swipe(length, 0f, -120f)
        // The length stops at 2 going down and at 9 going up.
        assertTrue(reads(length, "2", Color.WHITE, Color.GREEN))
        repeat(8) { Screen.swipe(length, 0f, 120f) }
        assertTrue(reads(length, "9", Color.WHITE, Color.GREEN))
        repeat(8) { Screen.swipe(repeats, 0f, 120f) }
        // The passes stop at 10 going up and at 1 going down.
        assertTrue(reads(repeats, "10", Color.WHITE, Color.GREEN))
        repeat(10) { Screen.swipe(repeats, 0f, -120f) }
        assertTrue(reads(repeats, "1", Color.WHITE, Color.GREEN))
    }
}
