/*
 * Drives the same-shape memory game through Robolectric by touch alone. Swipes on the level and
 * waiting tiles change the settings, and a long press on the level tile starts a round. The looper
 * clock is then advanced past the memorise and placeholder phases, and long presses on the choices
 * answer. Tiles are looked up again on every access, because each call to start replaces the
 * activity. Results are checked by comparing tile bitmaps with text that Screen draws, or by
 * reading the stored records.
 */
package com.evrato.antidementiaprotector

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.evrato.antidementiaprotector.Screen.Row
import com.evrato.antidementiaprotector.Screen.reads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives the bitmaps real pixels, so reads and border can compare colours; the
 * landscape qualifier fixes the tile sizes that the redrawn text depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class SameShapeTest {
    /**
     * Set by start before each test, and replaced when a test calls start again.
     */
    private lateinit var activity: BADP_SameShape
    private fun tile(id: Int) = activity.findViewById<ImageView>(id)
    private val level get() = tile(R.id.iv_levelindex)
    private val waiting get() = tile(R.id.iv_waitingseconds)
    private val source get() = tile(R.id.iv_sourcshape)
    private val choices get() = listOf(R.id.iv_shape_411, R.id.iv_shape_412, R.id.iv_shape_421, R.id.iv_shape_422).map { tile(it) }
    /**
     * Reads answerIndex on every access, so after each new round it names that round's correct
     * tile; the index follows the order of the choices list.
     */
    private val right get() = choices[Screen.field<Int>(activity, "answerIndex")]
    private val correct get() = tile(R.id.iv_correct)

    @Before
    fun start() {
        activity = Screen.start(BADP_SameShape::class.java)
    }

    /** The colour of the frame around a choice: the first pixel drawn on its middle row. */
    private fun border(view: ImageView): Int {
        val bitmap = Screen.rendered(view)
        // The bitmap from rendered starts transparent, so the first pixel whose alpha is not zero
        // belongs to the view; a row with no such pixel makes first throw.
        return (0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height / 2) }.first { Color.alpha(it) != 0 }
    }

    /** Starts at a memorise time of one second and waits for the choices. */
    private fun playFirstRound() {
        // Each upward 120-pixel swipe lowers the waiting time by one, from 3 to 1; 4100 ms is the
        // 1000 of memorising plus the 3000 of placeholders that aRound steps through, with 100 to
        // spare.
        repeat(2) { Screen.swipe(waiting, 0f, -120f) }
        Screen.longPress(level)
        Screen.idle(4100)
    }

    @Test
    fun aRound() {
        // The defaults are level 1 and a waiting time of 3, drawn white on green while they can
        // still be changed.
        assertTrue(reads(level, "1", Color.WHITE, Color.GREEN))
        assertTrue(reads(waiting, "3", Color.WHITE, Color.GREEN))
        repeat(2) { Screen.swipe(waiting, 0f, -120f) }
        assertTrue(reads(waiting, "1", Color.WHITE, Color.GREEN))
        Screen.longPress(level)
        // Once a round has started, the level tile is drawn on grey instead of green.
        assertTrue(reads(level, "1", Color.WHITE, Screen.GREY))
        // The source shape is a bitmap drawn to the full width of its view.
        assertEquals(source.width, Screen.bitmap(source)!!.width)

        Screen.idle(1000) // the shape hides and four placeholders show
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_sourceshape).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_imagematrix2x2).visibility)
        // Placeholders are 64 pixels wide, which tells them apart from the real choices; those
        // match their views' widths, as checked after the next 3000 ms.
        choices.forEach { assertEquals(64, (it.drawable as BitmapDrawable).bitmap.width) }
        Screen.idle(3000) // then the choices
        choices.forEach { assertEquals(it.width, Screen.bitmap(it)!!.width) }

        // A right answer frames the chosen tile in blue, counts 1 on the correct tile and shows
        // the source area again, ready for the next round.
        Screen.longPress(right)
        assertEquals(Color.BLUE, border(right))
        assertTrue(reads(correct, "1", Color.BLUE, Color.GREEN))
        assertEquals(View.VISIBLE, source.visibility)

        // The waiting time is still 1 second, so the same 4100 ms brings the new choices.
        Screen.tap(source) // the next round
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_imagematrix2x2).visibility)
        Screen.idle(4100)
        // right is read again here and names the new round's answer, so any other tile is a wrong
        // one; a wrong answer is framed red while the right tile is framed blue.
        val wrong = choices.first { it != right }
        Screen.longPress(wrong)
        assertEquals(Color.RED, border(wrong))
        assertEquals(Color.BLUE, border(right))
        assertTrue(reads(tile(R.id.iv_wrong), "1", Color.RED, Color.GREEN))
    }

    /** Plays [rounds] rounds, each answered right. */
    private fun play(rounds: Int) {
        playFirstRound()
        Screen.longPress(right)
        // The first round is answered in playFirstRound, so rounds minus one more follow; play(4)
        // answers four rounds, all right.
        repeat(rounds - 1) {
            Screen.tap(source)
            Screen.idle(4100)
            Screen.longPress(right)
        }
    }

    @Test
    fun savingStoresTheScoreAfterMoreThanThreeRounds() {
        play(4)
        // A long press on the correct-count tile saves and closes the game.
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        // The elapsed time is found by trying each value from 10 to 30; the stored row must hold
        // the same seconds that the screen showed.
        val seconds = Screen.read(tile(R.id.iv_elapsedseconds), 10..30, Color.WHITE, Screen.GREY)!!.toInt()
        assertEquals(listOf(Row("BADP_SameShape.BADP", 4, 4, seconds)), Screen.rows())
    }

    @Test
    fun threeRoundsOrClosingStoreNothing() {
        // Both cases share one test so that a single rows call checks that neither stored
        // anything: three rounds then a save, and four rounds closed from the elapsed tile.
        play(3)
        Screen.longPress(correct)
        assertTrue(activity.isFinishing)
        // start gives a fresh activity, while the database written so far stays for the rest of
        // the test.
        start()
        play(4)
        Screen.longPress(tile(R.id.iv_elapsedseconds))
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<Row>(), Screen.rows())
    }

    @Test
    fun aGameStartedAgainAfterAPauseCountsEachSecondOnce() {
        // The controller is kept, rather than going through Screen.start, so that the test can
        // pause and resume the activity.
        val controller = Robolectric.buildActivity(BADP_SameShape::class.java).setup()
        activity = controller.get()
        Screen.idle(0)
        // A long press starts a game, and after 2000 ms and a pause and resume a second long press
        // starts it again.
        Screen.longPress(level)
        Screen.idle(2000)
        controller.pause().resume()
        Screen.longPress(level)
        Screen.idle(3500)
        // 3 is the count of whole seconds in the 3500 ms after the second start, so the time
        // before the pause is not added in.
        assertEquals("3", Screen.read(tile(R.id.iv_elapsedseconds), 0..9, Color.WHITE, Screen.GREY))
    }

    @Test
    fun theSettingsClampAtTheirEnds() {
        // Each loop swipes once more than the range needs, for example 9 swipes for the 8 steps
        // from 1 to 9, so the last swipe must be held at the limit; downward swipes raise a value
        // and upward swipes lower it.
        repeat(9) { Screen.swipe(level, 0f, 120f) }
        assertTrue(reads(level, "9", Color.WHITE, Color.GREEN))
        repeat(9) { Screen.swipe(level, 0f, -120f) }
        assertTrue(reads(level, "1", Color.WHITE, Color.GREEN))
        repeat(8) { Screen.swipe(waiting, 0f, 120f) }
        assertTrue(reads(waiting, "10", Color.WHITE, Color.GREEN))
        repeat(10) { Screen.swipe(waiting, 0f, -120f) }
        assertTrue(reads(waiting, "1", Color.WHITE, Color.GREEN))
    }
}
