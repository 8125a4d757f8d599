/*
 * Runs a number-throwing counting game in a landscape activity: volume keys and gestures on four
 * image displays show a random digit, count balls thrown, change a score, track seconds and
 * finally store the result through RecordManager. Key presses are classified by how long they were
 * held (onKeyDown, onKeyUp) and dispatched by treatKeyEvent. Touches are classified as tap,
 * vertical move or long press by one shared listener and dispatched by treatButtonEvent. Both
 * paths share the counters and the flags isGameStarted and isGameUpdated, so each new number from
 * updatetheNumber allows at most one score change. Every display is redrawn as a bitmap by
 * updateTargetImage, and a one-second handler loop first draws the displays and then counts
 * seconds once the game has started.
 */
package com.evrato.antidementiaprotector

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import unnamed.RecordManager

class BADP_ThrowBall : AppCompatActivity() {

    // Game type stored with each record
    private val GAMETYPE = "ThrowBall.BADP"
    /**
     * Created in onCreate; saveScore writes one row per finished game through it.
     */
    private lateinit var recordManager: RecordManager

    /**
     * The four displays; each shows a bitmap drawn by updateTargetImage and reports its touches to
     * touchListener.
     */
    private lateinit var ivSpecifiedNumber : ImageView
    private lateinit var ivScore : ImageView
    private lateinit var ivBallCount : ImageView
    private lateinit var ivElapsedSeconds : ImageView

    /**
     * Shown on the displays and stored together by saveScore; they are reset by the first timer
     * tick and by every later onResume.
     */
    private var scoreCount = 0
    private var ballCount = 0
    private var elapsedSeconds = 0

    // Handler
    private val handler = Handler(Looper.getMainLooper())

    /**
     * isInitialized turns true once the first timer tick has drawn the displays. isGameStarted is
     * set by a NEXT or COMPLETED key event or by a long press on the number display, and it
     * enables score keys and the seconds count. isGameUpdated is true while a newly shown number
     * still allows one score change.
     */
    private var isInitialized   = false
    private var isGameStarted   = false
    private var isGameUpdated   = false

    companion object {
        private const val ELAPSED_TIME_KEY = "elapsed_time"

        /**
         * Ids built by onKeyUp from the key and the press duration and dispatched by
         * treatKeyEvent.
         */
        private const val KEYEVENT_NONE         = -1
        private const val KEYEVENT_UP           =  100
        private const val KEYEVENT_DOWN         =  200
        private const val KEYEVENT_NEXT         =  300
        private const val KEYEVENT_COMPLETED    =  400
        private const val KEYEVENT_FINISH       =  900

        /**
         * Gesture kinds passed from touchListener to treatButtonEvent.
         */
        private const val TOUCHEVENT_NONE = -1
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300
    }

    // Touch start position
    private var startX = 0f
    private var startY = 0f

    /**
     * Set by longPressRunnable once a finger has stayed down for PRESSEDTIME_STEP1; touchListener
     * only acts on it at the next move event, and ACTION_UP clears it.
     */
    private var isLongPressed = false
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }

    /**
     * Cleared when a drag leaves the view it started on; touchedButton is cleared at the same
     * moment, so the rest of that gesture has no effect.
     */
    private var isDraggingValid = true
    private var initialViewId = 0
    /**
     * Pixel threshold for the vertical distance of a touch, used both to classify a release as a
     * move and to decide a score change.
     */
    private val MINIMUM_MOVELENGTH = 30

    // View that received the current touch sequence
    private val PRESSED_NONE = -1
    private var touchedButton = PRESSED_NONE

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        enableEdgeToEdge()
        setContentView(R.layout.badp_throwball)
        // Pads the root view by the system bar insets, so with edge-to-edge drawing the displays
        // are not covered by the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        recordManager = RecordManager(this)

        ivSpecifiedNumber = findViewById(R.id.iv_specifiednumber)
        ivScore = findViewById(R.id.iv_score)
        ivBallCount = findViewById(R.id.iv_ballnumber)
        ivElapsedSeconds = findViewById(R.id.iv_elapsedseconds)

        // All four views share one listener, which tells them apart by view id and by
        // touchedButton.
        ivSpecifiedNumber.setOnTouchListener(touchListener)
        ivScore.setOnTouchListener(touchListener)
        ivBallCount.setOnTouchListener(touchListener)
        ivElapsedSeconds.setOnTouchListener(touchListener)

        // Views have no width or height until layout has run, so the displays are not drawn here;
        // the first timer tick, one second later, draws them.
        startTimer()
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the views are not laid out yet and the timer does the drawing; later
        // resumes start a fresh count. Unlike the first tick, this also draws the score display.
        if (isInitialized)
        {
            // Reset the counters and their displays
            scoreCount = 0
            ballCount = 0
            elapsedSeconds = 0

            updateTargetImage(ivSpecifiedNumber, "-", Color.BLUE, Color.rgb(210, 210, 210))
            updateTargetImage(ivScore, scoreCount.toString(), Color.BLUE, Color.rgb(210, 210, 210))
            updateTargetImage(ivBallCount, ballCount.toString(), Color.RED, Color.rgb(210, 210, 210))
            updateTargetImage(ivElapsedSeconds, elapsedSeconds.toString(), Color.rgb(210, 210, 210), Color.rgb(64, 64, 64))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the timer, which would otherwise repost itself for good.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * pressedKeyCode and previousKeyCode hold the key whose first down event started the current
     * press, or PRESSED_NONE when there is none; pressedTime is SystemClock.elapsedRealtime() at
     * that moment, and onKeyUp turns the difference into a duration.
     */
    private var pressedKeyCode          = PRESSED_NONE
    private var previousKeyCode         = PRESSED_NONE
    private var pressedTime:Long        = -1L
    /**
     * Durations in milliseconds: below STEP1 a press is short, from STEP1 up to STEP3 it is long.
     * STEP1 is also the delay for a touch long press.
     */
    private val PRESSEDTIME_STEP1       = 500L
    private val PRESSEDTIME_STEP2       = 1000L
    private val PRESSEDTIME_STEP3       = 2000L

    /**
     * Records the key as pressed so that the following onKeyUp matches it against pressedKeyCode;
     * pressedTime is left unchanged.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        pressedKeyCode = keyCode

        val keynameString = KeyEvent.keyCodeToString(keyCode)

        Log.d("[Key-LONG] ", "$keynameString @ ${event?.source}")

        return true
    }

    // Maps the press duration of the volume keys to a key event
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        var keyEventID:Int = KEYEVENT_NONE

        // A release of any key other than the one that started the press clears the press state
        // and passes the event to the superclass.
        if (keyCode!= pressedKeyCode) {
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE
            return super.onKeyUp(keyCode, event)
        }

        // Measured from the first down event of this press. For example, volume down held 800 ms
        // is at least 500 and below 2000, so it becomes KEYEVENT_NEXT and a new number is shown;
        // held 300 ms it becomes KEYEVENT_DOWN.
        val pressedDuration  = SystemClock.elapsedRealtime() - pressedTime

        Log.d("[Key-UP] ", "$keyCode @ $pressedDuration")

        // The volume-up block leaves pressedKeyCode unchanged, so the volume-down block below
        // cannot also match.
        if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (pressedDuration < PRESSEDTIME_STEP1) {
                keyEventID = KEYEVENT_UP
            }
            else if (pressedDuration < PRESSEDTIME_STEP3) {
                keyEventID = KEYEVENT_COMPLETED
            }
            else {
                // Very long press: already handled in onKeyDown
                pressedKeyCode = PRESSED_NONE
                previousKeyCode = PRESSED_NONE
                return true
            }
        }

        if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (pressedDuration < PRESSEDTIME_STEP1) {
                keyEventID = KEYEVENT_DOWN
            }
            else if (pressedDuration < PRESSEDTIME_STEP3) {
                keyEventID = KEYEVENT_NEXT
            }
            else {
                // Very long press: already handled in onKeyDown
                pressedKeyCode = PRESSED_NONE
                previousKeyCode = PRESSED_NONE
                return true
            }
        }

        // Any other key that matched keeps KEYEVENT_NONE, which treatKeyEvent answers with false.
        pressedKeyCode = PRESSED_NONE
        previousKeyCode = PRESSED_NONE

        return treatKeyEvent(keyEventID)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Back finishes the activity without saving the score.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish()
            return true
        }

        // The first down event of a press records which key and when. Auto-repeated down events
        // for a held key are ignored; only a second key goes on to the duration check below.
        if (pressedKeyCode == PRESSED_NONE) {
            pressedKeyCode = keyCode    // adjust with onKeyUp()
            previousKeyCode = keyCode
            pressedTime = SystemClock.elapsedRealtime()

            val keynameString:String = KeyEvent.keyCodeToString(keyCode)
            Log.d("[Key-DOWN] ", "$keynameString @ ${event?.source}")

            return true
        }

        if (keyCode == previousKeyCode)  return true

        // Reached only when a second key goes down while the first is still held; the duration is
        // that of the first key.
        val pressedDuration  = SystemClock.elapsedRealtime() - pressedTime

        // Holding a volume key past STEP3 saves the score and closes the game
        if (pressedDuration > PRESSEDTIME_STEP3) {

            // Only a volume key as the second key saves and finishes; a failed save is logged and
            // the activity finishes anyway. Any other second key is reported as unhandled.
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    Log.d("[PRESSEDTIME_STEP3]", pressedDuration.toString())
                    try {
                        saveScore()
                    }catch (e:Exception){
                        Log.d("[Exception in ]", e.toString())
                    }
                    this.finish()
                }
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    Log.d("[PRESSEDTIME_STEP3]", pressedDuration.toString())
                    try {
                        saveScore()
                    }catch (e:Exception){
                        Log.d("[Exception in ]", e.toString())
                    }
                    this.finish()
                }
                else                        -> {
                    return false
                }
            }
        }

        return true
    }

    /**
     * UP and DOWN act only once the game has started; NEXT and COMPLETED start it if needed and
     * both show a new number. KEYEVENT_NONE returns false, so onKeyUp reports the key as
     * unhandled.
     */
    private fun treatKeyEvent(keyEventID:Int): Boolean {

        when (keyEventID) {
            KEYEVENT_UP         -> {
                Log.d("[KEYEVENT] ", "UP")
                if (isGameStarted) {
                    updateScore(keyEventID)
                }
            }
            KEYEVENT_DOWN       -> {
                Log.d("[KEYEVENT] ", "DOWN")
                if (isGameStarted) {
                    updateScore(keyEventID)
                }
            }
            KEYEVENT_NEXT      -> {
                Log.d("[KEYEVENT] ", "NEXT")
                if (!isGameStarted) {
                    isGameStarted = true
                }
                updatetheNumber()
            }
            KEYEVENT_COMPLETED      -> {
                Log.d("[KEYEVENT] ", "COMPLETED")
                if (!isGameStarted) {
                    isGameStarted = true
                }
                updatetheNumber()
            }
            else        -> {
                return false
            }
        }

        return true
    }

    // Shows a new random number and counts the ball
    private fun updatetheNumber() {

        // A digit from 0 to 9; the same digit can come up twice in a row.
        val specifiedNumber = Random.nextInt(10)

        updateTargetImage(
            ivSpecifiedNumber,
            specifiedNumber.toString(),
            Color.GREEN,
            Color.BLACK
        )

        // Each new number counts as one ball thrown.
        ballCount++
        updateTargetImage(
            ivBallCount,
            ballCount.toString(),
            Color.WHITE,
            Color.GREEN
        )

        // Opens the window for one score change, either by key through updateScore or by a swipe
        // on the score display.
        isGameUpdated = true

        // Restore the normal colours after a short highlight
        handler.postDelayed({
            // The digit was captured when the callback was posted, while ballCount is read when it
            // runs 500 ms later.
            updateTargetImage(
                ivSpecifiedNumber,
                specifiedNumber.toString(),
                Color.rgb(210, 210, 210),
                Color.BLACK
            )

            updateTargetImage(
                ivBallCount,
                ballCount.toString(),
                Color.WHITE,
                Color.rgb(210, 210, 210)
            )
        }, 500)

    }


    private fun updateScore(keyEventID: Int) {

        // Only one score update per shown number
        if (!isGameUpdated) return

        isGameUpdated = false

        // KEYEVENT_DOWN has no branch: it uses up the current number without changing the score,
        // yet the display below still flashes.
        when (keyEventID) {
            KEYEVENT_UP    -> {
                scoreCount++
            }
        }

        updateTargetImage(
            ivScore,
            scoreCount.toString(),
            Color.BLUE,
            Color.GREEN
        )

        // Restore the normal colours after a short highlight
        handler.postDelayed({
            updateTargetImage(
                ivScore,
                scoreCount.toString(),
                Color.BLUE,
                Color.rgb(210, 210, 210)
            )
        }, 500)

    }

    /**
     * Stores the game type, the three counters and the local time in the device's default locale.
     * A false result from insertData only shows a toast; an exception reaches the callers, which
     * log it and then finish.
     */
    private fun saveScore() {

        val currentTime =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        if (!recordManager.insertData(
                GAMETYPE,
                scoreCount,
                ballCount,
                elapsedSeconds,
                currentTime
            )
        ) {
            Toast.makeText(
                applicationContext,
                "[??] error in ThrowBall.saveScore()",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Ticks every second: initializes the displays once, then counts elapsed seconds
    private fun startTimer() {

        handler.postDelayed(object : Runnable {
            override fun run() {
                // Reposted before anything else, so the loop keeps ticking every second until
                // onDestroy removes all callbacks.
                handler.postDelayed(this, 1000)

                // By the first tick the views are expected to have their size; the score display
                // is not drawn here.
                if (!isInitialized)
                {
                    scoreCount = 0
                    ballCount = 0
                    elapsedSeconds = 0

                    updateTargetImage(
                        ivSpecifiedNumber,
                        "-",
                        Color.BLUE,
                        Color.rgb(210, 210, 210)
                    )

                    updateTargetImage(
                        ivBallCount,
                        ballCount.toString(),
                        Color.RED,
                        Color.rgb(210, 210, 210)
                    )

                    updateTargetImage(
                        ivElapsedSeconds,
                        elapsedSeconds.toString(),
                        Color.rgb(210, 210, 210),
                        Color.rgb(64, 64, 64)
                    )

                    isInitialized = true
                    return
                }

                // Seconds are counted only after the game has started; before that, each tick does
                // nothing.
                if (isGameStarted)
                {
                    elapsedSeconds++
                    updateTargetImage(
                        ivElapsedSeconds,
                        elapsedSeconds.toString(),
                        Color.WHITE, Color.rgb(64, 64, 64)
                    )

                }

            }
        }, 1000)
    }


    /**
     * This method plots the string to specified imageView
     *
     * @param targetImage The ImageView to which the bitmap will be applied
     * @param text        The string to plot
     * @param numColor    The text colour
     * @param backColor   The background colour
     */
    private fun updateTargetImage(
        targetImage: ImageView,
        text: String,
        numColor:Int,
        backColor:Int
    ): Bitmap {

        val paint = Paint()
        paint.color = numColor
        paint.textAlign = Paint.Align.CENTER

        val width = targetImage.width.toFloat()
        val height = targetImage.height.toFloat()
        Log.d("[Width:Hight]", "$width : $height")

        // Sizes the text from the view width per character: for a width of 200 px and the text
        // "12", 200 / 2 × 1.1 = 110 px.
        var textSize: Float = width / text.length * 1.1f
        paint.textSize = textSize
        var textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)

        // Shrink the text when it is taller than the view
        if (textBounds.height().toFloat() > height) {
            // Scales by view height over text height; for example, a 150 px tall glyph box in a
            // 100 px view multiplies the size by 2/3, and the bounds are then measured again.
            val ratio = height / textBounds.height()
            textSize *= ratio
            paint.textSize = textSize
            paint.getTextBounds(text, 0, text.length, textBounds)
        }

        // Sized from the view's current width and height, so the view must already be laid out; a
        // new bitmap is made on every call.
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backColor)
        // With centre alignment, x is the middle of the view; the baseline at (height + text
        // height) / 2 puts the glyph box roughly in the vertical middle, for example a height of
        // 100 and a text height of 60 give a baseline of 80.
        canvas.drawText(text, width / 2, (height + textBounds.height()) / 2, paint)

        targetImage.setImageBitmap(bitmap)
        return bitmap
    }//updateTargetImage

    /**
     * Classifies each gesture on the four displays. Down starts a 500 ms long-press timer, move
     * acts on an expired timer or tracks the drag, and up sends either a vertical move or a tap to
     * treatButtonEvent. touchedButton ties the gesture to the view where it began.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = view.id  // save the initial view id
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1)
                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")

                // Only the first view touched claims touchedButton; it stays until the gesture
                // ends or is cancelled.
                if (touchedButton == PRESSED_NONE) touchedButton = view.id

                // Returning true on down keeps the rest of the gesture coming to this listener.
                return@OnTouchListener true
            }

            MotionEvent.ACTION_MOVE -> {
                // A long press is acted on only here, at the first move after the timer fired; a
                // finger lifted with no move after that is handled by ACTION_UP as a tap or a
                // move.
                if (isLongPressed) {
                    handler.removeCallbacks(longPressRunnable)
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, -1)
                    isLongPressed = false
                } else {
                    if (isDraggingValid) {
                        // event.x and event.y are relative to the touched view, so the bounds
                        // check uses the view's own width and height.
                        val currentX = event.x
                        val currentY = event.y

                        // Leaving the view cancels the drag
                        if (!isPointInsideView(currentX, currentY, view)) {
                            touchedButton = PRESSED_NONE
                            isDraggingValid = false
                            Log.d(
                                "TouchEvent",
                                "Dragging outside of view ${view.id}, invalidating drag"
                            )
                        } else {
                            Log.d(
                                "TouchEvent",
                                "Dragged to: ($currentX, $currentY) on view ${view.id}"
                            )
                            checkDragToOtherViews(currentX, currentY, view)
                        }
                    }
                }
                return@OnTouchListener true
            }

            MotionEvent.ACTION_UP -> {

                if (view.id != touchedButton) touchedButton = PRESSED_NONE

                handler.removeCallbacks(longPressRunnable)
                isLongPressed = false
                if (isDraggingValid) {
                    val endX = event.x
                    val endY = event.y
                    // Y grows downward, so deltaY is positive for a downward swipe: a start at y
                    // 40 and an end at y 100 give 60, a move, while a 20 px shift counts as a tap
                    // with deltaX passed along.
                    val deltaX = (endX - startX).toInt()
                    val deltaY = (endY - startY).toInt()
                    // A vertical movement beyond the threshold counts as a move, otherwise a tap
                    if (Math.abs(deltaY) > MINIMUM_MOVELENGTH) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, deltaY)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, deltaX)
                    }

                    // Cleared after handling, so the next ACTION_DOWN on any view can claim it.
                    touchedButton = PRESSED_NONE

                    Log.d("TouchEvent", "Released at: ($deltaX, $deltaY) on view ${view.id}")
                    val direction = getDragDirection(startX, startY, endX, endY)
                    Log.d("TouchEvent", "Drag Direction: $direction on view ${view.id}")
                } else {
                    // touchedButton was cleared when the drag left the view, so treatButtonEvent
                    // drops this tap.
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, -1)
                    touchedButton = PRESSED_NONE
                }
                return@OnTouchListener true
            }

            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
                return@OnTouchListener true
            }
        }
        return@OnTouchListener false
    }

    // Checks a point given in the view's own coordinates
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        // Both edges count as inside.
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }

    /**
     * Takes the direction of the larger axis; ties and zero movement fall to the vertical case, so
     * a release with no movement reports "Up". For example, dx 40 and dy -10 give "Right". The
     * result is only logged.
     */
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val deltaX = endX - startX
        val deltaY = endY - startY
        return when {
            Math.abs(deltaX) > Math.abs(deltaY) -> if (deltaX > 0) "Right" else "Left"
            else -> if (deltaY > 0) "Down" else "Up"
        }
    }

    /**
     * Only logs and changes no state; each case compares the current point with the screen
     * rectangle of one display.
     */
    private fun checkDragToOtherViews(currentX: Float, currentY: Float, currentView: View) {
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                if (isPointInsideViewRelativeToOtherView(currentX, currentY, ivBallCount)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }

            }

            R.id.iv_countdown -> {
                if (isPointInsideViewRelativeToOtherView(
                        currentX,
                        currentY,
                        ivSpecifiedNumber
                    )
                ) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    // Checks a point against the other view's position on screen
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        // Screen coordinates of the other view's top-left corner; its edges count as inside.
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)
        val otherViewX = location[0]
        val otherViewY = location[1]
        return x >= otherViewX && x <= otherViewX + otherView.width &&
                y >= otherViewY && y <= otherViewY + otherView.height
    }

    /**
     * Acts on a classified gesture by view id. moveLength is deltaY for a move, and deltaX or -1
     * for a tap or long press.
     */
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int) {

        // Ignore events not belonging to the touched view
        if (touchedButton != buttonID) {
            return
        }

        when (buttonID) {
            R.id.iv_specifiednumber -> {

                // A long press shows a new number in both branches, and the first branch also
                // starts the game; taps and moves on the number display do nothing.
                if (!isGameStarted) {
                    when (eventID) {
                        TOUCHEVENT_LONG -> {
                            isGameStarted = true
                            updatetheNumber()
                        }
                    }
                } else {
                    when (eventID) {
                        TOUCHEVENT_LONG   -> {
                            updatetheNumber()
                        }
                    }
                }
            }

            R.id.iv_ballnumber -> {
                // No action
            }

            // A swipe changes the score only while a number is pending and then closes that
            // window, as updateScore does for keys. A downward swipe past 30 px adds one and an
            // upward one subtracts one, so the score can go below zero.
            R.id.iv_score -> {
                when (eventID) {
                    TOUCHEVENT_MOVE   -> {
                        if (!isGameUpdated) return
                        if (moveLength > MINIMUM_MOVELENGTH) {
                            scoreCount++
                            updateTargetImage(
                                ivScore,
                                scoreCount.toString(),
                                Color.BLUE,
                                Color.GREEN
                            )

                            handler.postDelayed({
                                updateTargetImage(
                                    ivScore,
                                    scoreCount.toString(),
                                    Color.BLUE,
                                    Color.rgb(210, 210, 210)
                                )
                            }, 500)

                            isGameUpdated = false
                        }
                        else if (moveLength < -MINIMUM_MOVELENGTH) {
                            scoreCount--
                            updateTargetImage(
                                ivScore,
                                scoreCount.toString(),
                                Color.BLUE,
                                Color.GREEN
                            )

                            handler.postDelayed({
                                updateTargetImage(
                                    ivScore,
                                    scoreCount.toString(),
                                    Color.BLUE,
                                    Color.rgb(210, 210, 210)
                                )
                            }, 500)

                            isGameUpdated = false
                        }
                    }
                    // A long press on the score display saves and finishes, and it finishes even
                    // if saving threw.
                    TOUCHEVENT_LONG   -> {
                        try {
                            saveScore()
                        }catch (e:Exception){
                            Log.d("[Exception in ]", e.toString())
                        }
                        this.finish()
                    }
                }
            }

            R.id.iv_elapsedseconds -> {
                when (eventID) {
                    // A long press on the seconds display finishes without saving.
                    TOUCHEVENT_LONG   -> {
                        this.finish()
                    }
                }
            }
        }
    }
}
