/*
 * Checks only how the SleepSound screen opens: the source area visible, and both the 2x2 and the
 * 3x3 grid gone.
 */
package com.evrato.antidementiaprotector

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * No graphics mode is set here, since the test reads visibility and no pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class SleepSoundTest {
    @Test
    fun itOpensOnTheSourceAreaWithBothGridsHidden() {
        val activity = Screen.start(SleepSound::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_sourceshape).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_imagematrix2x2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_imagematrix3x3).visibility)
    }
}
