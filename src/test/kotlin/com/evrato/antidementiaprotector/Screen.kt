/*
 * Starts activities through Robolectric, moves the main looper's clock, and sends key and touch
 * events with the timing the games measure. Every event helper ends by idling the looper, even for
 * zero ms, so posted work has run before the caller checks anything. A tile is checked by drawing
 * the expected text at the tile's own size and comparing the bitmaps pixel by pixel. rows reads
 * the stored game records through RecordManager, and field reaches private state by reflection.
 */
package com.evrato.antidementiaprotector

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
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
import unnamed.RecordManager
import java.time.Duration

/** Test helpers: start a screen as Android does, and drive it as a user would. */
object Screen {
    /**
     * Without a given intent, an explicit one for cls is used; setup runs the activity through
     * create, start and resume, and idle(0) then runs whatever those posted, without moving the
     * clock.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        val activity = Robolectric.buildActivity(cls, i).setup().get()
        idle(0)
        return activity
    }

    /** Starts the activity that the manifest names as launcher, as Android resolves it. */
    fun startLauncher(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent is kept and passed on, so the activity receives the same intent
        // Android would send; the two !! throw if the manifest names no launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task that falls
     * due; SystemClock.uptimeMillis moves with it, so event times and handler delays share one
     * clock.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Holds a key for [ms] milliseconds as Android sends it: one down, then repeated downs from
     * 500 ms on, one every 50 ms.
     */
    private fun hold(activity: Activity, keyCode: Int, ms: Long) {
        // Every event keeps the first down's time as downTime, so a receiver can measure the hold
        // as eventTime minus downTime.
        val start = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(start, start, KeyEvent.ACTION_DOWN, keyCode, 0))
        var held = 0L
        var repeat = 0
        // For ms = 600 this idles 500 ms and sends repeat 1, idles 50 ms and sends repeat 2 at
        // 550, then idles the last 50; below 500 the loop does not run, and a single down is
        // followed by one idle of ms.
        for (at in 500 until ms step 50) {
            idle(at - held)
            held = at
            activity.dispatchKeyEvent(KeyEvent(start, start + at, KeyEvent.ACTION_DOWN, keyCode, ++repeat))
        }
        // This is the time left after the last repeat, under 50 ms, or all of ms when no repeat
        // was sent.
        idle(ms - held)
    }

    /** Holds a key for [ms] milliseconds and releases it. */
    fun press(activity: Activity, keyCode: Int, ms: Long) {
        hold(activity, keyCode, ms)
        // The release uses the two-argument constructor, so its times are not tied to the hold's
        // start.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle(0)
    }
    /**
     * 100 ms stays under the first repeat; 600 ms passes 500 and sends two repeats, at 500 and
     * 550.
     */
    fun up(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_UP, 100)
    fun down(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 100)
    fun completed(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_UP, 600)
    fun next(activity: Activity) = press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 600)

    /** Holds one volume key past 2 s, then presses [then]; both are released. */
    fun holdThen(activity: Activity, then: Int, first: Int = KeyEvent.KEYCODE_VOLUME_DOWN) {
        // 2100 ms brings 33 repeats of the first key; the second key then goes down and up while
        // the first is still held, and nothing is idled after the final release.
        hold(activity, first, 2100)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, then))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, then))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, first))
    }

    /**
     * downTime and eventTime are both the current looper time, so the 600 ms idle in longPress
     * puts the move 600 ms after the down; coordinates are in the view's own frame because the
     * event goes straight to the view.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
        idle(0)
    }

    /** A press, 500 ms and more, then a move and the release. */
    fun longPress(view: View) {
        val x = view.width / 2f
        val y = view.height / 2f
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        // The move comes at the same point, so a handler sees at least 500 ms of holding with no
        // displacement before the release.
        idle(600)
        touch(view, MotionEvent.ACTION_MOVE, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** A quick drag by (dx, dy), centred on the view; a drag longer than the view leaves it. */
    fun swipe(view: View, dx: Float, dy: Float) {
        // The start is offset by half the drag so the path is centred; for a view 200 tall and dy
        // = -120 it runs from y = 160 to y = 40.
        val x = (view.width - dx) / 2f
        val y = (view.height - dy) / 2f
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    /**
     * A zero-length drag sends down, move and up at the centre with no time between them.
     */
    fun tap(view: View) = swipe(view, 0f, 0f)

    /**
     * Null when the view has no drawable or one that is not a BitmapDrawable, as a tile not yet
     * painted may be.
     */
    fun bitmap(view: ImageView): Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap

    /** The colour of a painted tile's top-left corner, where its background shows. */
    fun background(view: ImageView): Int = bitmap(view)!!.getPixel(3, 3)

    /** Whether the tile's bitmap holds a pixel of [color]. */
    fun holds(view: ImageView, color: Int): Boolean {
        // Only even x and y are sampled, a quarter of the pixels, so a colour has to cover more
        // than scattered odd pixels to be found.
        val bitmap = bitmap(view) ?: return false
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2)
            if (bitmap.getPixel(x, y) == color) return true
        return false
    }

    /** A copy of the tile's bitmap, to compare with what it shows later. */
    fun snapshot(view: ImageView): Bitmap = bitmap(view)!!.copy(Bitmap.Config.ARGB_8888, false)

    /**
     * sameAs compares size, config and every pixel; !! throws if the tile has no bitmap.
     */
    fun shows(view: ImageView, before: Bitmap): Boolean = bitmap(view)!!.sameAs(before)

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call reports a newly
     * started screen or null; only the simple class name is returned.
     */
    fun started(activity: Activity): String? =
        shadowOf(activity).nextStartedActivity?.component?.className?.substringAfterLast('.')

    /**
     * Both colours are opaque, so they can equal pixels read from the games' bitmaps.
     */
    val GREY = Color.rgb(64, 64, 64)
    val LIGHT = Color.rgb(210, 210, 210)

    /** Draws [text] as the games draw a tile: centred, sized to the width, shrunk to the height. */
    private fun textTile(view: ImageView, text: String, textColor: Int, background: Int): Bitmap {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val paint = Paint().apply { color = textColor; textAlign = Paint.Align.CENTER }
        // The first size fits the text to the width: a 100-pixel tile showing "10" starts at 55;
        // if the measured text is taller than the tile, the size is scaled by height over text
        // height, so 80 in 60 gives 0.75, and the text is measured again.
        paint.textSize = width / text.length * 1.1f
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        if (bounds.height() > height) {
            paint.textSize *= height / bounds.height()
            paint.getTextBounds(text, 0, text.length, bounds)
        }
        // The bitmap has the view's size, so reads only matches a tile whose bitmap is exactly as
        // large as the view.
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(background)
            // The baseline sits half the measured text height below the middle, which centres the
            // text box vertically.
            drawText(text, width / 2, (height + bounds.height()) / 2, paint)
        }
        return bitmap
    }

    /** Whether the tile shows [text] in these colours. */
    fun reads(view: ImageView, text: String, textColor: Int, background: Int): Boolean =
        bitmap(view)?.sameAs(textTile(view, text, textColor, background)) == true

    /** Which of [texts] the tile shows in these colours, if any. */
    fun read(view: ImageView, texts: Iterable<Any>, textColor: Int, background: Int): String? =
        texts.map { it.toString() }.firstOrNull { reads(view, it, textColor, background) }

    /**
     * Equality covers all four fields, so whole lists of rows can be compared in one assertEquals.
     */
    data class Row(val gameType: String, val score: Int, val total: Int, val seconds: Int)

    /** The rows stored in BADPRecords.db. */
    fun rows(): List<Row> = RecordManager(RuntimeEnvironment.getApplication()).use { records ->
        records.getAllData().use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // Columns are looked up by name and throw if one is missing; the list is built
                // inside both use blocks because they close the cursor and the manager on exit.
                Row(it.getString(it.getColumnIndexOrThrow("GameType")), it.getInt(it.getColumnIndexOrThrow("Score")),
                    it.getInt(it.getColumnIndexOrThrow("TotalNumber")), it.getInt(it.getColumnIndexOrThrow("ESeconds")))
            }.toList()
        }
    }

    /** The value of one private field of a screen, where a test must know what was shown. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(activity: Activity, name: String): T =
        activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /** What the view shows on screen, drawn on a transparent bitmap. */
    fun rendered(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
