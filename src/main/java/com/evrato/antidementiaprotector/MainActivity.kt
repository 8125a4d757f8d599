/*
 * Runs a timed warm-up routine on a landscape screen, with one image view showing a body-part
 * label and one showing a countdown, both drawn as bitmaps. A one-second tick on the main-thread
 * handler counts each part down from 8 to 0 and then marks it completed. Touches on the two views
 * and volume-key presses start the routine, move on to the next of nine parts, or open
 * GameSelection. The touch listener turns each gesture into a tap, a left swipe or a long press
 * for treatButtonEvent, while onKeyDown and onKeyUp time volume-key presses and pass the result to
 * treatKeyEvent. All of these paths read and write the same flags, partIndex and countdownCount on
 * the main thread.
 */
package com.evrato.antidementiaprotector

import android.content.Intent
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
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    /**
     * The touch codes and the key codes share numeric values, so each set only has meaning inside
     * its own handler.
     */
    companion object {
        private const val TOUCHEVENT_NONE = -1
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300            

        private const val KEYEVENT_NONE = -1
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400

        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    /**
     * The routine moves through three stages: not started, then started, where isPartCompleted
     * toggles once per part, then finished. Only the finished stage enables the game-selection
     * shortcuts.
     */
    private var isWarmingupStarted = false
    private var isWarmingupFinished = false
    /**
     * The timer sets this when the current part's countdown runs out. While it is true, counting
     * pauses, and a long press or NEXT may show the next part.
     */
    private var isPartCompleted = false

    private lateinit var ivWarmingPart: ImageView
    private lateinit var ivCountdown: ImageView

    private var initialViewId : Int = 0
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var isLongPressed = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * This only sets a flag 500 ms after ACTION_DOWN. The long-press event itself is sent on the
     * next ACTION_MOVE, so a press held with no move events and then released never produces one.
     */
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }

    /**
     * A value of -1 means the intro label has not been drawn yet. The timer shows the value and
     * then decrements it, so one part displays 8 down to 0 over nine ticks, and the tenth tick
     * sees -1 and completes the part.
     */
    private var countdownCount:Int = -1
    /**
     * This is the index of the next label to draw. updatePartImage draws and then increments it,
     * so once the ninth part is shown it equals partNumber, which the timer treats as the last
     * part.
     */
    private var partIndex:Int = -1
    private val partNumber:Int = 9
    private val warmingUpParts: List<String> = listOf(
    "허리", "무릎", "어깨", "목", "발목", "손목", "다리", "팔", "온몸")

    private val PRESSED_NONE = -1
    private var pressedKeyCode = -1
    private var previousKeyCode = -1
    /**
     * Holds the id of the view where the current touch began, or PRESSED_NONE. treatButtonEvent
     * drops events from any view that does not match it.
     */
    private var touchedButton = PRESSED_NONE
    private var pressedTime = -1L

    // Key press duration thresholds in milliseconds
    private val PRESSEDTIME_STEP1 = 500L
    private val PRESSEDTIME_STEP2 = 1000L
    /**
     * In onKeyUp, presses shorter than this map to an event and longer ones are swallowed. In
     * onKeyDown, it is the hold time needed before a second volume key acts.
     */
    private val PRESSEDTIME_STEP3 = 2000L

    private var isDraggingValid = true

    /**
     * Both views share this listener. Returning true for the handled actions keeps the view
     * receiving the rest of each gesture.
     */
    private val touchListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = v.id  
   
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1)
                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${v.id}")

                // Only the first finger down sets this, so a second view touched mid-gesture
                // cannot take over the gesture.
                if(touchedButton == PRESSED_NONE){
                    touchedButton = v.id
                }                
            }
            MotionEvent.ACTION_MOVE -> {
                // After the 500 ms flag is set, the first move sends one long press, and clearing
                // the flag sends later moves to the drag branch.
                if (isLongPressed) {
                    handler.removeCallbacks(longPressRunnable)

                    treatButtonEvent(v.id, TOUCHEVENT_LONG, -1)
                    isLongPressed = false
                }
                else {
                    if(isDraggingValid){
                        val endX = event.x
                        val endY = event.y
                        // Coordinates are view-local; the other view is checked on screen ones.
                        // Leaving the view clears touchedButton, so the tap sent on release is
                        // dropped by treatButtonEvent.
                        if (!isPointInsideView(endX, endY, v)) {
                            touchedButton = PRESSED_NONE
                            isDraggingValid = false
                            Log.d("TouchEvent", "Dragging outside of view ${v.id}, invalidating drag")
                        } else {
                            Log.d("TouchEvent", "Dragged to: ($endX, $endY) on view ${v.id}")
                            checkDragToOtherViews(event.rawX, event.rawY, v)
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                // If the release view is not the view that started the touch, the event sent below
                // is discarded.
                if (v.id != touchedButton){
                    touchedButton = PRESSED_NONE
                }
                isLongPressed = false
                if(isDraggingValid){
                    val endX = event.x
                    val endY = event.y
                    // Example: down at x=400 and up at x=250 gives -150, which is below -100, so
                    // it counts as a left swipe (MOVE). Up at x=350 (-50), or any rightward move,
                    // counts as a tap.
                    val moveLength_x = (endX - startX).toInt()
                    val moveLength_y = (endY - startY).toInt()

                    if(moveLength_x < -100){
                        treatButtonEvent(v.id, TOUCHEVENT_MOVE, moveLength_x)
                    }
                    else{
                        treatButtonEvent(v.id, TOUCHEVENT_SINGLE, moveLength_x)
                    }

                    touchedButton = PRESSED_NONE
                    Log.d("TouchEvent", "Released at: ($moveLength_x, $moveLength_y) on view ${v.id}")
                    Log.d("TouchEvent", "Drag Direction: ${getDragDirection(startX, startY, endX, endY)} on view ${v.id}")
                }
                else{
                    treatButtonEvent(v.id, TOUCHEVENT_SINGLE, -1)
                    touchedButton = PRESSED_NONE
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }
            // Other actions are not consumed
            else -> return@OnTouchListener false
        }        


        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape orientation is fixed, and the root view is padded by the system-bar insets so
        // content stays clear of them under edge-to-edge.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets  
        }        

        ivWarmingPart = findViewById(R.id.iv_warminguppart)
        ivCountdown = findViewById(R.id.iv_countdown)

        ivWarmingPart.setOnTouchListener(touchListener)
        ivCountdown.setOnTouchListener(touchListener)

        // The countdown view stays hidden until the warm-up is started by a long press or by NEXT.
        ivCountdown.visibility = View.GONE

        // The first tick runs after 1000 ms, once the views have been laid out and textToBitmap
        // can read nonzero sizes.
        startTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the tick, which would otherwise repost itself for good.
        handler.removeCallbacksAndMessages(null)
    }

    
    private fun startTimer() {
        // Each tick moves the state machine forward by at most one countdown step.
        val runnable = object : Runnable {
            override fun run() {
                
                // Reposting comes before every early return, so the tick keeps running once per
                // second until onDestroy, even after the warm-up has finished.
                handler.postDelayed(this, 1000)

                if(isWarmingupFinished) return

                // Before the start, the first tick draws the intro label and sets the count to 8
                // so later ticks skip drawing it. treatKeyEvent's start path relies on that 8 as
                // the first part's countdown.
                if(!isWarmingupStarted){
                    if(countdownCount < 0) {
                        textToBitmap(ivWarmingPart, "준비 운동", Color.YELLOW,Color.BLACK)
                        countdownCount = 8
                    }     
                    return                  
                }
                else{
                    if(isPartCompleted) return
   
                    // Trace: the count shows 8, 7 … 0 on successive ticks, and the tick that finds
                    // -1 completes the part and primes 8 for the next one.
                    if (countdownCount < 0) {
                        isPartCompleted = true
                        countdownCount = 8  
                        // Reaching this point means the last label has already been drawn, so the
                        // routine ends with a white "0".
                        if(partIndex >= partNumber){
                            isWarmingupFinished = true
                            countdownCount = 0
                            updateCountdown(false)
                        }
                    }
                    else {
                        updateCountdown(true)
                        countdownCount--
                    }
                }
            }
        }
        handler.postDelayed(runnable, 1000)
    }

    /**
     * Bounds are inclusive and in the view's own coordinates, matching event.x and event.y.
     */
    private fun isPointInsideView(x: Float, y: Float, v: View): Boolean {
        return x >= 0 && x <= v.width && y >= 0 && y <= v.height
    }

    /**
     * The larger axis wins, and ties count as vertical. Example: dx=-150, dy=40 gives "Left". The
     * result is only logged.
     */
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val deltaX = endX - startX
        val deltaY = endY - startY
        return when {
            abs(deltaX) > abs(deltaY) -> if (deltaX > 0) "Right" else "Left"
            else -> if (deltaY > 0) "Down" else "Up"
        }
    }

    /**
     * This only logs when a drag crosses over the other image view; it changes no state.
     */
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivCountdown)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_countdown -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivWarmingPart)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    /**
     * Compares raw screen coordinates with the other view's on-screen rectangle from
     * getLocationOnScreen.
     */
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)
        val viewX = location[0]
        val viewY = location[1]
        return x >= viewX && x <= viewX + otherView.width && y >= viewY && y <= viewY + otherView.height
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // After a two-key combination, the second key's release clears tracking, so both releases
        // end up here and neither triggers an event.
        if (keyCode != pressedKeyCode) {
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE
            return super.onKeyUp(keyCode, event)
        }

        val pressedInterval = SystemClock.elapsedRealtime() - pressedTime
        Log.d("[Key-UP] ", "$keyCode @ $pressedInterval")

        // Example: volume down held 800 ms gives NEXT, held 300 ms gives DOWN, and held 2500 ms is
        // consumed with no event.
        val keyEventID = when (pressedKeyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> when {
                pressedInterval < PRESSEDTIME_STEP1 -> KEYEVENT_UP
                pressedInterval < PRESSEDTIME_STEP3 -> KEYEVENT_COMPLETED
                else -> {
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE
                    return true
                }
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> when {
                pressedInterval < PRESSEDTIME_STEP1 -> KEYEVENT_DOWN
                pressedInterval < PRESSEDTIME_STEP3 -> KEYEVENT_NEXT
                else -> {
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE
                    return true
                }
            }

            else -> KEYEVENT_NONE
        }

        pressedKeyCode = PRESSED_NONE
        previousKeyCode = PRESSED_NONE
        // KEYEVENT_NONE makes this return false, so other keys are neither handled here nor passed
        // to super.
        return treatKeyEvent(keyEventID)
    }

    /**
     * Records the key as the tracked one and consumes the callback. The press is still timed from
     * pressedTime set in onKeyDown.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        pressedKeyCode = keyCode
        val keyCodeStr = KeyEvent.keyCodeToString(keyCode)
        Log.d("[Key-LONG] ", "$keyCodeStr @ ${event?.source}")
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the activity directly and never enters the key tracking.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        // The first key down records the key and its start time; the held key's auto-repeats are
        // then ignored, and only a second, different key goes on to the duration check.
        if (pressedKeyCode == PRESSED_NONE) {   
            pressedKeyCode = keyCode
            previousKeyCode = keyCode
            pressedTime = SystemClock.elapsedRealtime()
            val keyCodeStr = KeyEvent.keyCodeToString(keyCode)
            Log.d("[Key-DOWN] ", "$keyCodeStr @ ${event?.source}")
            return true
        }

        if (keyCode == previousKeyCode) {
            return true
        }

        // After a 2000 ms hold, the other volume key acts: up opens the game selection, down
        // closes the activity, but only once the warm-up is finished.
        val ms = SystemClock.elapsedRealtime() - pressedTime
        if (ms > PRESSEDTIME_STEP3) {
            Log.d("[PRESSEDTIME_STEP3]", ms.toString())

            // Non-volume keys pressed as the second key are left unconsumed.
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return false
            }

            if (!isWarmingupFinished) return true

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                startActivity(Intent(this, GameSelection::class.java))
            } else {
                finish()
            }
        }

        return true
    }

    /**
     * Returns true when the event was acted on or ignored on purpose, and false only for unknown
     * ids.
     */
    private fun treatKeyEvent(keyEventID: Int): Boolean {
        when (keyEventID) {
            // UP and DOWN produce log output only.
            KEYEVENT_UP -> {
                Log.d("[KEYEVENT] ", "UP")
            }
            KEYEVENT_DOWN -> {
                Log.d("[KEYEVENT] ", "DOWN")
            }
            KEYEVENT_NEXT -> {                
				Log.d("[KEYEVENT] ", "NEXT")
                if(isWarmingupFinished) return true           

                // Unlike the long-press start in treatButtonEvent, this does not reset
                // countdownCount.
                if(!isWarmingupStarted){
                    isWarmingupStarted = true
                    isPartCompleted = false
                    ivCountdown.visibility = View.VISIBLE
                    partIndex = 0

                    updatePartImage(true)
                }
                else{
                    // NEXT only advances after the timer has completed the current part.
                    if(!isPartCompleted) return true
                    isPartCompleted = false
                    updatePartImage(true)
                }
            }
            KEYEVENT_COMPLETED -> {
                Log.d("[KEYEVENT] ", "COMPLETED")
                startActivity(Intent(this, GameSelection::class.java))
            }
            else -> return false
        }
        return true
    }

    /**
     * The guard keeps warmingUpParts from being indexed past its nine entries.
     */
    private fun updatePartImage(isSelected: Boolean) {
        val backgroundColor = Color.rgb(64, 64, 64)
        val textColor =if(isSelected) Color.GREEN else Color.WHITE
        if(partIndex >= partNumber) return

        textToBitmap(ivWarmingPart, warmingUpParts[partIndex], textColor, backgroundColor)
        partIndex++
    }

    /**
     * Yellow marks a running count, and white marks the final "0" drawn when the routine finishes.
     */
    private fun updateCountdown(isSelected: Boolean) {
        val backgroundColor = Color.rgb(64, 64, 64)

        Log.d("[updateCountdown()] ", countdownCount.toString())

        val textColor =if(isSelected) Color.YELLOW else Color.WHITE
        textToBitmap(ivCountdown, countdownCount.toString(), textColor, backgroundColor)
    }

    /**
     * Text is fitted to the view's current size, which must be nonzero, since Bitmap.createBitmap
     * rejects a zero width or height.
     */
    private fun textToBitmap(
        targetImage: ImageView, 
        text: String, 
        textColor: Int,
        backgroundColor: Int
    ): Bitmap {
        val paint = Paint().apply {
            color = textColor
            textAlign = Paint.Align.CENTER
        }

        val width = targetImage.width.toFloat()
        val height = targetImage.height.toFloat()
        Log.d("[Width:Hight]", "$width : $height")

        // Example: a width of 800 with "8" gives 880 px. If the glyph bounds then measure 640 tall
        // in a 400-tall view, the size is scaled to 880·400/640 = 550.
        paint.textSize = width / text.length * 1.1f 

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val textHeight = bounds.height().toFloat()

        if (textHeight > height) {
            paint.textSize *= height / textHeight
            paint.getTextBounds(text, 0, text.length, bounds)
        }

        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(backgroundColor)
            drawText(
                text, 
                width * 0.5f, 
                (height + bounds.height()) * 0.5f, 
                paint)
        }
        targetImage.setImageBitmap(bitmap)

        return bitmap
    }

    /**
     * Routes a touch gesture by view and stage. Events from a view other than touchedButton are
     * ignored.
     */
    private fun treatButtonEvent(buttonID:Int, eventID:Int, moveLength:Int){

        if(buttonID == R.id.iv_warminguppart){     

            if(touchedButton != buttonID) return
    
            if(!isWarmingupStarted){
                when(eventID){
                    TOUCHEVENT_SINGLE,
                        TOUCHEVENT_MOVE -> {
                        return
                    }
                    // Starting by long press resets the count to 8 and shows the first label, so
                    // the next tick begins counting.
                    TOUCHEVENT_LONG -> {
                        isWarmingupStarted = true
                        isPartCompleted = false
                        ivCountdown.visibility = View.VISIBLE
                        partIndex = 0
                        countdownCount = 8
                        updatePartImage(true)
                    }
                    else -> {
                        return
                    }
                }
            }
            else{
                if(isWarmingupFinished) return             

                when(eventID){
                    TOUCHEVENT_SINGLE -> {
                    }
                    // The listener sends MOVE only for dx < -100, so such swipes skip to the next
                    // part even if its countdown is still running.
                    TOUCHEVENT_MOVE -> {  
                        if(partIndex >= partNumber) return
    
                        if(moveLength < -100){
                            countdownCount = 8
                            isPartCompleted = false
                            updatePartImage(true)
                            Log.d("treatButtonEvent(11)","$buttonID , $eventID, $moveLength ")
                        }
                        else{
                            Log.d("treatButtonEvent(12)","$buttonID , $eventID, $moveLength ")
                        }
                    }
                    // A long press advances only after the current part has completed.
                    TOUCHEVENT_LONG -> {
                        if (isPartCompleted) {
                            countdownCount = 8
                            isPartCompleted = false
                            updatePartImage(true)
                        }
                    }
                    else -> {
                        return
                    }
                }
            }    
        }

        else if(buttonID == R.id.iv_countdown){
            if(touchedButton != buttonID) return

            // Before the routine is finished, touches on the countdown view have no effect, and
            // afterwards a long press opens game selection.
            if(isWarmingupFinished){
                when(eventID){
                    TOUCHEVENT_SINGLE, TOUCHEVENT_MOVE -> {
                    }                    
                    TOUCHEVENT_LONG -> {
                        startActivity(Intent(this, GameSelection::class.java))
                    }
                    else -> {
                        return
                    }
                }
            }

        }
    }
        
}
