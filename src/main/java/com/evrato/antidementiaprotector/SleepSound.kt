/*
 * A landscape activity that, on every resume, shows the source-shape panel, hides both image grids
 * and resets the answer counters, the level to 1 and the wait value to 3. Touches on the
 * level-index image go through one listener, which sorts each gesture into a long press, a
 * vertical move or a single tap and passes it to treatButtonEvent. The listener and a main-thread
 * Handler share the gesture state: start point, touched view, drag validity and long-press flag.
 * Playback goes through a bound MediaPlayerService, and serviceBound guards both the service calls
 * and the unbind in onDestroy.
 */
package com.evrato.antidementiaprotector

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import unnamed.RecordManager

class SleepSound : AppCompatActivity() {

    private lateinit var ivLevelIndex: ImageView
    private lateinit var llSourceShape: LinearLayout
    private lateinit var ivShape911: ImageView
    private lateinit var llMatrix4: LinearLayout
    private lateinit var llMatrix9: LinearLayout
    /**
     * Assigned only in onServiceConnected, so it may be read only once serviceBound is true;
     * reading an unassigned lateinit throws.
     */
    private lateinit var mediaPlayerService: MediaPlayerService
    private lateinit var ivWaitingSeconds: ImageView
    private var correctAnswerCount: Int = 0
    private var wrongAnswerCount: Int = 0
    private val GAMETYPE = "SleepSound.BADP"
    private var serviceBound = false
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the service's onBind returns a MediaPlayerBinder; any other binder
            // type throws ClassCastException here.
            val binder = service as MediaPlayerService.MediaPlayerBinder
            mediaPlayerService = binder.getService()
            serviceBound = true
        }

        // Android calls this when the connection is lost, for example when the service process
        // dies, but not after unbindService, which is why onDestroy clears the flag itself.
        override fun onServiceDisconnected(arg0: ComponentName) {
            serviceBound = false
        }
    }
    private var recordManager: RecordManager? = null
    private var startX = 0f
    private var startY = 0f
    private var isLongPressed = false
    private var isDraggingValid = true // 标志变量，表示拖动是否有效
    /**
     * Holds the view id from ACTION_DOWN, or PRESSED_NONE; treatButtonEvent ignores events whose
     * view id differs, so setting it to PRESSED_NONE cancels what is left of the gesture.
     */
    private var touchedButton = -1
    /**
     * Uses the main looper so the long-press runnable runs on the UI thread, the same thread as
     * the touch callbacks that read its flag.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Vertical travel in pixels that a release must exceed to count as a move; a 31-px vertical
     * drag is a move, a 30-px one is a tap.
     */
    private val MINIMUM_MOVELENGTH = 30
    private val PRESSED_NONE = -1
    private var isGameStarted: Boolean = false
    private var initialViewId: Int = 0
    private var gameStatus = GAMESTATUS_LETTERNUMBER
    /**
     * Stays -1 until onResume sets it to 1.
     */
    private var levelIndex: Int = -1
    private var waitingSeconds: Int = -1

    companion object {
        // game status
        private const val GAMESTATUS_LETTERNUMBER: Int = 100
        private const val GAMESTATUS_ANSWERING: Int = 200
        private const val GAMESTATUS_WAITING: Int = 300
        private const val GAMESTATUS_ANSWERED: Int = 230
        private const val GAMESTATUS_FINISHING: Int = 400

        // key event
        private const val KEYEVENT_NONE: Int = -1
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400
        private const val KEYEVENT_FINISH = 900
        private const val TOUCHEVENT_NONE = -1
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300
        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.sameshape)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // 获取 ImageView 的引用
        ivLevelIndex = findViewById(R.id.iv_levelindex)
        llSourceShape = findViewById(R.id.ll_sourceshape)
        llMatrix4 = findViewById(R.id.ll_imagematrix2x2)
        llMatrix9 = findViewById(R.id.ll_imagematrix3x3)

        // 设置触摸监听器
        ivLevelIndex.setOnTouchListener(touchListener)
    }

    override fun onResume() {
        super.onResume()
        // These resets run each time the activity returns to the foreground, so coming back
        // restarts at level 1 with zero counts.
        llSourceShape.setVisibility(View.VISIBLE)
        llMatrix4.setVisibility((View.GONE))
        llMatrix9.setVisibility((View.GONE))

        correctAnswerCount = 0
        wrongAnswerCount = 0
        isGameStarted = false
        levelIndex = 1
        waitingSeconds = 3
    }

    // 检查点是否在视图内
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        // MotionEvent x and y are relative to the view, so the bounds are 0..width and 0..height;
        // a 200-px-wide view accepts x from 0 to 200 inclusive.
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }

    /**
     * The larger axis wins, and ties go to vertical. From (10,10) to (40,30), deltaX 30 beats
     * deltaY 20 and is positive, giving "Right"; from (0,0) to (5,-5) the tie gives "Up".
     */
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val deltaX = endX - startX
        val deltaY = endY - startY

        return if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) "Right" else "Left"
        } else {
            if (deltaY > 0) "Down" else "Up"
        }
    }

    /**
     * Picks the partner view by the touched view's id and logs when the point lies inside it; any
     * other id is ignored.
     */
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        when (currentView.id) {
            R.id.iv_sourcshape -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivLevelIndex)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }

            R.id.iv_shape_411 -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivWaitingSeconds)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    /**
     * The other view's bounds come from its top-left corner on screen, so x and y are compared as
     * screen coordinates.
     */
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        val otherLocation = IntArray(2)
        otherView.getLocationOnScreen(otherLocation)
        val otherLeft = otherLocation[0]
        val otherTop = otherLocation[1]

        return x >= otherLeft && x <= otherLeft + otherView.width &&
                y >= otherTop && y <= otherTop + otherView.height
    }

    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = view.id
                // If no UP, CANCEL or long-press MOVE removes the runnable within 500 ms, it sets
                // isLongPressed.
                handler.postDelayed(longPressRunnable, 500)
                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")
                // A view already recorded is kept, so a second down event does not replace it.
                if (touchedButton == PRESSED_NONE) {
                    touchedButton = view.id
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // A long press is reported only when a move arrives after the timer has fired; a
                // press held still and then released goes through ACTION_UP as a tap or a move.
                if (isLongPressed) {
                    // 如果是长按，清除回调
                    handler.removeCallbacks(longPressRunnable)
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, TOUCHEVENT_NONE)
                    // Clearing the record after the long event makes the release's
                    // treatButtonEvent call return early, so the gesture produces only one event.
                    touchedButton = PRESSED_NONE
                    isLongPressed = false
                    return@OnTouchListener true
                } else if (isDraggingValid) {
                    val currentX = event.x
                    val currentY = event.y
                    // 检查是否移出初始视图
                    if (!isPointInsideView(currentX, currentY, view)) {
                        touchedButton = PRESSED_NONE
                        isDraggingValid = false
                        Log.d("TouchEvent", "Dragging outside of view ${view.id}, invalidating drag")
                    } else {
                        Log.d("TouchEvent", "Dragged to: ($currentX, $currentY) on view ${view.id}")
                        // 检查拖动到其他视图
                        checkDragToOtherViews(currentX, currentY, view)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // 清除回调
                handler.removeCallbacks(longPressRunnable)
                // A release on a view other than the recorded one clears the record, so
                // treatButtonEvent drops it.
                if (view.id != touchedButton) {
                    touchedButton = PRESSED_NONE
                }
                isLongPressed = false
                if (isDraggingValid) {
                    val endX = event.x
                    val endY = event.y
                    // Deltas are truncated to Int and vertical travel takes priority. From
                    // (100,100) to (160,140), deltaY 40 > 30 gives a move with 40, even though
                    // horizontal travel is larger; ending at (160,120), deltaY 20 gives a tap with
                    // deltaX 60.
                    val deltaX = (endX - startX).toInt()
                    val deltaY = (endY - startY).toInt()
                    if (Math.abs(deltaY) > MINIMUM_MOVELENGTH) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, deltaY)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, deltaX)
                    }
                    touchedButton = PRESSED_NONE
                    Log.d("TouchEvent", "Released at: ($deltaX, $deltaY) on view ${view.id}")
                    val direction = getDragDirection(startX, startY, endX, endY)
                    Log.d("TouchEvent", "Drag Direction: $direction on view ${view.id}")
                } else {
                    // This branch runs only after the finger left the view, which already cleared
                    // touchedButton, so treatButtonEvent returns at its guard.
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, TOUCHEVENT_NONE)
                    touchedButton = PRESSED_NONE
                }
                return@OnTouchListener true
            }

            // isLongPressed is not reset here; the next ACTION_DOWN clears it.
            MotionEvent.ACTION_CANCEL -> {
                // 移除回调
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }

            else -> {
                // Returning false leaves other actions, such as secondary pointers, unconsumed;
                // DOWN, MOVE and CANCEL fall through to true.
                return@OnTouchListener false
            }
        }
        true
    }

    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int) {
        // Events from a view that was not the one recorded on ACTION_DOWN are dropped.
        if (touchedButton != buttonID)
            return
        // moveLength holds deltaY for moves, deltaX for taps and -1 when there is no length.
        when(buttonID) {
            R.id.iv_sourcshape -> {
                when (eventID) {
                    TOUCHEVENT_SINGLE -> {

                    }
                    TOUCHEVENT_MOVE -> {

                    }
                    TOUCHEVENT_LONG -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }

    private fun playMusic(sourceURL: String) {
        // The URL travels as the "sourceURL" extra. Starting the service keeps it alive apart from
        // the binding, and BIND_AUTO_CREATE delivers the binder to connection asynchronously.
        val intent = Intent(this, MediaPlayerService::class.java).apply {
            putExtra("sourceURL", sourceURL)
        }
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)

        // Clicks before the connection completes do nothing, because serviceBound is still false.
        ivShape911.setOnClickListener {
            if (serviceBound) {
                if (mediaPlayerService.isPlaying()) {
                    mediaPlayerService.pause()
                } else {
                    mediaPlayerService.start()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding only while bound avoids the IllegalArgumentException that an unregistered
        // connection raises. The service was also started, so unbinding alone does not stop it.
        if (serviceBound) {
            unbindService(connection)
            serviceBound = false
        }
    }

    /**
     * Posted on each ACTION_DOWN and removed on UP, CANCEL or a long-press MOVE; it only sets the
     * flag, and the touch listener acts on it.
     */
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }
}
