package com.evrato.antidementiaprotector

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helpers: start a screen as Android does, and drive it as a user would. */
object Screen {
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        val activity = Robolectric.buildActivity(cls, i).setup().get()
        idle(0)
        return activity
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Holds a key for [ms] milliseconds and releases it. */
    fun press(activity: Activity, keyCode: Int, ms: Long) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        idle(ms)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
    fun up(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_UP, 100)
    fun down(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 100)
    fun completed(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_UP, 600)
    fun next(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 600)

    /** Holds one volume key past 2 s, then presses [then]; both are released. */
    fun holdThen(activity: Activity, then: Int, first: Int = KeyEvent.KEYCODE_VOLUME_DOWN) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, first))
        idle(2100)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, then))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, then))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, first))
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A press, 500 ms and more, then a move and the release. */
    fun longPress(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        idle(600)
        touch(view, MotionEvent.ACTION_MOVE, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** A quick drag by (dx, dy), centred on the view; a drag longer than the view leaves it. */
    fun swipe(view: View, dx: Float, dy: Float) {
        val x = (view.width - dx) / 2f
        val y = (view.height - dy) / 2f
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    fun tap(view: View) = swipe(view, 0f, 0f)

    fun bitmap(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    /** The colour of a painted tile's top-left corner, where its background shows. */
    fun background(view: ImageView): Int = bitmap(view)!!.getPixel(3, 3)

    /** Whether the tile's bitmap holds a pixel of [color]. */
    fun holds(view: ImageView, color: Int): Boolean {
        val bitmap = bitmap(view) ?: return false
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2)
            if (bitmap.getPixel(x, y) == color) return true
        return false
    }

    /** A copy of the tile's bitmap, to compare with what it shows later. */
    fun snapshot(view: ImageView): Bitmap = bitmap(view)!!.copy(Bitmap.Config.ARGB_8888, false)

    fun shows(view: ImageView, before: Bitmap): Boolean = bitmap(view)!!.sameAs(before)

    fun started(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity?.component?.className?.substringAfterLast('.')

    val GREY = Color.rgb(64, 64, 64)
}
