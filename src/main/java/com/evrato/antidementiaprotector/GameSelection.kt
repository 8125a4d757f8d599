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
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

class GameSelection : AppCompatActivity() {
    // Companion object holding constant values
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
        private const val KEYEVENT_FINISH = 900

        private const val ELAPSED_TIME_KEY = "elapsed_time"  // Key for saving the elapsed time in Bundle
    }

    // --------------------------------------------
    // Private variables
    // --------------------------------------------
    // UI Components: ImageView for left, center, and right sections
    private lateinit var ivLeft: ImageView
    private lateinit var ivCenter: ImageView
    private lateinit var ivRight: ImageView

    // Store elapsed time in seconds and initialization status
    private var ElapsedTime_Seconds = 0
    private var isInitialized = false

    private var displayText = "Press the Bluetooth Remote"

    // --------------------------------------------
    // Game Index
    // --------------------------------------------
    // Game selection data
    private var gameIndex = 0
    /**
     * Must equal the size of gameNames and the number of cases in startGame and updateGameImages.
     * Indexes wrap within 0 until gameNumber.
     */
    private val gameNumber = 5
    /**
     * Positions in this list match the gameIndex cases in startGame.
     */
    private val gameNames = listOf("계산", "투공", "사물", "숫자열", "무작위수")

    // --------------------------------------------
    // Touch-related variables
    // --------------------------------------------
    // Variables for handling touch events
    private val handler = Handler(Looper.getMainLooper())
    private var startX = 0f
    private var startY = 0f
    private var initialViewId = 0 // Store the initial view ID that the drag started on
    private var isLongPressed = false
    private var isDraggingValid = true // Flag to determine if dragging is valid

    // Long press runnable
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }

    // --------------------------------------------
    // Key press variables
    // --------------------------------------------
    // Variables for handling key events
    private val PRESSED_NONE = -1
    private var pressedKeyCode = PRESSED_NONE
    private var previousKeyCode = PRESSED_NONE
    /**
     * -1 until the first key down sets it from elapsedRealtime, which is monotonic and unaffected
     * by clock changes.
     */
    private var pressedTime: Long = -1

    // Thresholds for determining key press duration
    private val PRESSEDTIME_STEP1 = 500L     // 500 ms: Normal Single Press
    private val PRESSEDTIME_STEP2 = 1000L    // 1 sec: Long Single Press
    private val PRESSEDTIME_STEP3 = 2000L    // 2 sec: Either finish or Go

    // --------------------------------------------
    // onCreate(): Activity creation logic
    // --------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is fixed to landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Enable edge-to-edge content
        enableEdgeToEdge()

        // Set the UI layout from XML and apply window insets
        setContentView(R.layout.gameselection)
        // With edge-to-edge enabled, content draws under the system bars. The padding keeps the
        // root layout inside them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Initialize ImageViews for left, center, and right sections
        ivLeft = findViewById(R.id.iv_left)
        ivCenter = findViewById(R.id.iv_center)
        ivRight = findViewById(R.id.iv_right)

        // Set touch and drag listeners for each ImageView
        ivLeft.setOnTouchListener(touchListener)
        ivCenter.setOnTouchListener(touchListener)
        ivRight.setOnTouchListener(touchListener)

        // Start a 1-second timer
        startTimer()
    }

    // --------------------------------------------
    // onResume(): Logic when activity resumes
    // --------------------------------------------
    override fun onResume() {
        super.onResume()
    }

    // --------------------------------------------
    // Timer function: Updating the UI then
    // --------------------------------------------
    private fun startTimer() {
        // Runs once, one second after creation and not again. The ImageViews have no size before
        // layout, and Bitmap.createBitmap throws for a width or height of 0.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (isInitialized) { return }

                updateGameImages()
            }
        }, 1000) // Timer interval: 1000 milliseconds (1 second)
    }

    // --------------------------------------------
    // onSaveInstanceState(): Save activity state for recreation
    // --------------------------------------------
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Add persistent data to the outState Bundle.
        outState.putInt(ELAPSED_TIME_KEY, ElapsedTime_Seconds)
    }

    // --------------------------------------------
    // Touch listener for handling drag events
    // --------------------------------------------
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Record the starting touch position and set view ID
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true // Initially, assume dragging is valid
                initialViewId = view.id

                // Start the long press detection with a delay of 500ms
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1)

                // Log the position where the user first touches the screen
                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")

                // Only the view that first got a down while nothing was claimed owns the gesture.
                if(touchedButton == PRESSED_NONE) {
                    touchedButton = view.id
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // The 500 ms runnable only sets a flag, so TOUCHEVENT_LONG is sent on the first
                // ACTION_MOVE after it, not when the timer fires. A finger held perfectly still
                // sends no long event. Clearing the flag afterwards allows one long event per
                // press. Later moves go through the drag branch instead.
                if (isLongPressed) {
                    // If a long press is detected, cancel the long press runnable
                    handler.removeCallbacks(longPressRunnable)

                    if(view.id != touchedButton) {
                        touchedButton = PRESSED_NONE
                    }

                    // Invoke the treatButtonEvent function with LongPressed parameter
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, -1)

                    // Reset the long press flag
                    isLongPressed = false
                } else if (isDraggingValid) { // Check if dragging is valid
                    // If it's a drag event, continue tracking the movement
                    val currentX = event.x
                    val currentY = event.y

                    if(view.id != touchedButton) {
                        touchedButton = PRESSED_NONE
                    }

                    // Check if the drag is still within the bounds of the original view
                    if (!isPointInsideView(currentX, currentY, view)) {
                        // The drag has gone outside the original view, so invalidate the drag event
                        touchedButton = PRESSED_NONE
                        isDraggingValid = false
                        Log.d("TouchEvent", "Dragging outside of view ${view.id}, invalidating drag")
                    } else {
                        // Log the current dragging position on the same view
                        Log.d("TouchEvent", "Dragged to: ($currentX, $currentY) on view ${view.id}")

                        // Handle dragging to other views
                        checkDragToOtherViews(currentX, currentY, view)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // Cancel the long press runnable since the touch has ended
                handler.removeCallbacks(longPressRunnable)

                // A release on a view other than the claimed one clears the claim, so
                // treatButtonEvent ignores it.
                if(view.id != touchedButton) {
                    touchedButton = PRESSED_NONE
                }

                isLongPressed = false

                // isDraggingValid becomes false once a move leaves the touched view. Such a
                // gesture never sends a swipe.
                if (isDraggingValid) { // Only process valid drag events
                    val endX = event.x
                    val endY = event.y

                    val deltaX = (endX - startX).toInt()
                    val deltaY = (endY - startY).toInt()

                    // Determine if the movement was a swipe or a single touch
                    if (abs(deltaX) > 100) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, deltaX)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, deltaX)
                    }

                    // The claim is cleared only after treatButtonEvent runs, because
                    // treatButtonEvent checks touchedButton first. Clearing it earlier would drop
                    // the release event.
                    touchedButton = PRESSED_NONE

                    // Log the ending position when the user releases the screen
                    Log.d("TouchEvent", "Released at: ($deltaX, $deltaY) on view ${view.id}")

                    // Report the drag direction
                    val direction = getDragDirection(startX, startY, endX, endY)
                    Log.d("TouchEvent", "Drag Direction: $direction on view ${view.id}")
                } else {
                    // Drag was invalid (it left the bounds of the original view)
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, -1)

                    touchedButton = PRESSED_NONE
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // Cancel the long press runnable in case of cancellation
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }

            else -> {
                // Other actions are not handled
                return@OnTouchListener false
            }
        }
        // Returning true for ACTION_DOWN is needed for this view to receive the following MOVE and
        // UP events.
        true // Return true to indicate that the touch event has been handled
    }

    // --------------------------------------------
    // onKeyUp(): Invoked when a key is released
    // --------------------------------------------
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the current keyCode matches the previously pressed key
        if (keyCode != pressedKeyCode) {
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE

            return super.onKeyUp(keyCode, event)
        } else {
            // Calculate the duration of key press
            val pressDuration: Long = SystemClock.elapsedRealtime() - pressedTime
            Log.d("[Key-UP] ", "${keyCode} @ ${pressDuration}")

            var keyEventID = KEYEVENT_NONE

            // Process the key based on the duration
            if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Hold times map as follows: under 500 ms gives KEYEVENT_UP, 500 to 1999 ms gives
                // KEYEVENT_COMPLETED (starts the game), and 2000 ms or more does nothing. For
                // example, an 800 ms hold starts the selected game.
                if (pressDuration < PRESSEDTIME_STEP1) { // Short press
                    keyEventID = KEYEVENT_UP

                } else if (pressDuration >= PRESSEDTIME_STEP3) {
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE

                    return true
                } else { // long press
                    keyEventID = KEYEVENT_COMPLETED
                }
            }

            if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // For volume down, under 500 ms gives KEYEVENT_DOWN, 500 to 1999 ms gives
                // KEYEVENT_NEXT (only logged), and 2000 ms or more does nothing.
                if (pressDuration < PRESSEDTIME_STEP1) { // Short press
                    keyEventID = KEYEVENT_DOWN

                } else if (pressDuration >= PRESSEDTIME_STEP3) {
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE

                    return true
                } else { // long press
                    keyEventID = KEYEVENT_NEXT

                }

            }

            // State is reset before dispatch, so the next press starts fresh whatever
            // treatKeyEvent returns.
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE

            return treatKeyEvent(keyEventID)
        }
    }

    // --------------------------------------------
    // onKeyLongPress(): Invoked when a key is long-pressed
    // --------------------------------------------
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        pressedKeyCode = keyCode

        val keyName = KeyEvent.keyCodeToString(keyCode)

        Log.d("[Key-LONG] ", "${keyName} @ ${event?.source}")

        return true
    }

    // --------------------------------------------
    // onKeyDown(): Invoked when a key is pressed
    // --------------------------------------------
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Close this screen if the back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        // The first key down records which key is held and when. Later downs go to the else
        // branch, where the held key's auto-repeats are ignored.
        if (pressedKeyCode == PRESSED_NONE) {
            pressedKeyCode = keyCode
            previousKeyCode = keyCode
            pressedTime = SystemClock.elapsedRealtime()
        } else {
            if (keyCode == previousKeyCode) {
                return true
            } else {
                val pressDuration: Long = SystemClock.elapsedRealtime() - pressedTime
                // If a different key down arrives after the first key has been held for more than
                // 2 s, volume up starts the game and volume down closes the screen. onKeyUp then
                // sees a duration of 2 s or more and only resets the state, so the action is not
                // repeated on release.
                if (pressDuration > PRESSEDTIME_STEP3) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_VOLUME_UP -> {
                            Log.d("[PRESSEDTIME_STEP3]", "${pressDuration}")
                            startGame()
                        }

                        KeyEvent.KEYCODE_VOLUME_DOWN -> {
                            Log.d("[PRESSEDTIME_STEP3]", "${pressDuration}")
                            finish()
                        }

                        else -> {
                            // Other keys return false so the system can still handle them.
                            return false
                        }
                    }
                }

                return true
            }
        }

        val keyName = KeyEvent.keyCodeToString(keyCode)

        Log.d("[Key-DOWN] ", "${keyName} @ ${event?.source}")

        return true
    }

    private fun treatKeyEvent(keyEventID: Int): Boolean {
        when (keyEventID) {
            KEYEVENT_UP -> {
                Log.d("[KEYEVENT] ", "UP")

                // Increment the gameIndex and handle wrapping for the game images
                gameIndex++
                if (gameIndex >= gameNumber) {
                    gameIndex = 0 // Wrap around to the beginning
                }

                // Update the game images with new data
                updateGameImages()

                return true
            }

            KEYEVENT_DOWN -> {
                Log.d("[KEYEVENT] ", "DOWN")

                // Decrement the gameIndex and handle wrapping for the game images
                gameIndex--
                if (gameIndex < 0) {
                    gameIndex = gameNumber - 1 // Wrap around to the end
                }

                // Update the game images with new data
                updateGameImages()

                return true
            }

            KEYEVENT_NEXT -> {
                Log.d("[KEYEVENT] ", "NEXT")

                return true
            }

            KEYEVENT_COMPLETED -> {
                Log.d("[KEYEVENT] ", "COMPLETED")

                startGame()

                return true
            }

            else -> {
                return false
            }
        }
    }

    private fun startGame() {
        // Index 2 only shows a toast. An index outside 0 to 4 does nothing.
        when (gameIndex) {
            0 -> {
                // Intent to switch to BADP_Calc activity
                startActivity(Intent(this, BADP_Calc::class.java))
            }
            1 -> {
                // Intent to switch to BADP_ThrowBall activity
                startActivity(Intent(this, BADP_ThrowBall::class.java))
            }
            2 -> {
                // Display a toast for gameIndex 2
                Toast.makeText(applicationContext, "[!] Reserved", Toast.LENGTH_SHORT).show()
            }
            3 -> {
                // Intent to switch to BADP_NumberString activity
                startActivity(Intent(this, BADP_NumberString::class.java))
            }
            4 -> {
                // Intent to switch to BADP_RandomLetter activity
                startActivity(Intent(this, BADP_RandomLetter::class.java))
            }
        }
    }

    private fun updateGameImages() {
        // The center shows the selected game in green, with its neighbours in black. The left
        // shows index-1 and the right shows index+1, with wrap-around. For example, index 0 shows
        // 4 on the left and 1 on the right. An index outside 0 to 4 draws nothing.
        if (gameIndex == 0) {
            updateTargetImage(ivCenter, gameNames[0], Color.WHITE, Color.GREEN)
            updateTargetImage(ivLeft, gameNames[4], Color.WHITE, Color.BLACK)
            updateTargetImage(ivRight, gameNames[1], Color.WHITE, Color.BLACK)
        } else if (gameIndex == 1) {
            updateTargetImage(ivCenter, gameNames[1], Color.WHITE, Color.GREEN)
            updateTargetImage(ivLeft, gameNames[0], Color.WHITE, Color.BLACK)
            updateTargetImage(ivRight, gameNames[2], Color.WHITE, Color.BLACK)
        } else if (gameIndex == 2) {
            updateTargetImage(ivCenter, gameNames[2], Color.WHITE, Color.GREEN)
            updateTargetImage(ivLeft, gameNames[1], Color.WHITE, Color.BLACK)
            updateTargetImage(ivRight, gameNames[3], Color.WHITE, Color.BLACK)
        } else if (gameIndex == 3) {
            updateTargetImage(ivCenter, gameNames[3], Color.WHITE, Color.GREEN)
            updateTargetImage(ivLeft, gameNames[2], Color.WHITE, Color.BLACK)
            updateTargetImage(ivRight, gameNames[4], Color.WHITE, Color.BLACK)
        } else if (gameIndex == 4) {
            updateTargetImage(ivCenter, gameNames[4], Color.WHITE, Color.GREEN)
            updateTargetImage(ivLeft, gameNames[3], Color.WHITE, Color.BLACK)
            updateTargetImage(ivRight, gameNames[0], Color.WHITE, Color.BLACK)
        }
    }

    // Update the ImageView with text data
    private fun updateTargetImage(targetImage: ImageView, text: String, textColor: Int, backgroundColor: Int): Bitmap {
        // Get Paint object
        val paint = Paint().apply {
            this.color = textColor  // Text color
            this.textAlign = Paint.Align.CENTER
        }

        // Prepare canvas to set textSize at the center
        val imageWidth = targetImage.width.toFloat()
        val imageHeight = targetImage.height.toFloat()
        Log.d("[Width:Hight]", "$imageWidth : $imageHeight")
        // The text size scales with the view width divided by the character count. For example, a
        // 300 px wide view and a 3-character name give 300/3*1.1 = 110 px.
        val textSize = imageWidth / text.length * 1.1f
        paint.textSize = textSize

        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)

        // Create Bitmap and Canvas to draw text
        val bitmap = Bitmap.createBitmap(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(backgroundColor)  // Background color
            // The text is centered horizontally because of Align.CENTER. The baseline sits half
            // the text height below the middle, which roughly centers the glyphs vertically.
            drawText(text, imageWidth / 2, (imageHeight + textBounds.height()) / 2f, paint)
        }

        // Update the ImageView with the new Bitmap
        targetImage.setImageBitmap(bitmap)

        return bitmap
    }

    // --------------------------------------------
    // Helper function to check if a point is inside a view
    // --------------------------------------------
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        val viewWidth = view.width
        val viewHeight = view.height
        // x and y are in the view's own coordinates, as MotionEvent.x/y give them. All edges are
        // inclusive.
        return x >= 0 && x <= viewWidth && y >= 0 && y <= viewHeight
    }

    // --------------------------------------------
    // Helper function to determine drag direction
    // --------------------------------------------
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val dx = endX - startX
        val dy = endY - startY

        // Determine whether the drag is horizontal or vertical
        return if (abs(dx) > abs(dy)) {
            // Horizontal drag: Right or Left
            if (dx > 0) "Right" else "Left"
        } else {
            // Vertical drag: Down or Up
            if (dy > 0) "Down" else "Up"
        }
    }

    // --------------------------------------------
    // Helper function to determine if a drag ends in another view
    // --------------------------------------------
    private fun checkDragToOtherViews(currentX: Float, currentY: Float, currentView: View) {
        // Only logs. No state changes here.
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                if (isPointInsideViewRelativeToOtherView(currentX, currentY, ivLeft)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_countdown -> {
                if (isPointInsideViewRelativeToOtherView(currentX, currentY, ivLeft)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    // --------------------------------------------
    // Helper function to check if a point is inside another view's boundaries
    // --------------------------------------------
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)

        val otherViewX = location[0]
        val otherViewY = location[1]

        val otherViewWidth = otherView.width
        val otherViewHeight = otherView.height

        // Compares against the other view's on-screen rectangle from getLocationOnScreen. All
        // edges are inclusive.
        return x >= otherViewX && x <= otherViewX + otherViewWidth &&
                y >= otherViewY && y <= otherViewY + otherViewHeight
    }

    /**
     * PRESSED_NONE while no view has claimed the current gesture; otherwise the id of the view
     * that got ACTION_DOWN while nothing was claimed.
     */
    private var touchedButton: Int = PRESSED_NONE
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int)
    {
        // Events count only for the view that claimed the gesture. After an invalidated drag,
        // touchedButton is already PRESSED_NONE, so the TOUCHEVENT_SINGLE sent from ACTION_UP is
        // dropped here and the gesture has no effect.
        if(touchedButton != buttonID) {
            return
        }

        when(buttonID)
        {
            R.id.iv_left -> {
                when (eventID) {
                    TOUCHEVENT_SINGLE -> {

                    }
                    TOUCHEVENT_MOVE -> {
                        // Only a rightward swipe (deltaX > 100) on the left view steps back. A
                        // leftward swipe on this view does nothing.
                        if (moveLength > 100) {
                            // previous button
                            gameIndex--
                            if (gameIndex < 0) {
                                gameIndex = gameNumber - 1
                            }

                            updateGameImages()
                        }
                    }
                    TOUCHEVENT_LONG -> {
                        gameIndex--
                        if (gameIndex < 0) {
                            gameIndex = gameNumber - 1
                        }

                        updateGameImages()
                    }
                }
            }
            R.id.iv_right -> {
                when (eventID) {
                    TOUCHEVENT_SINGLE -> {

                    }
                    TOUCHEVENT_MOVE -> {
                        // Only a leftward swipe (deltaX < -100) on the right view steps forward.
                        if (moveLength < -100) {
                            // next button
                            gameIndex++
                            if (gameIndex >= gameNumber) {
                                gameIndex = 0
                            }

                            updateGameImages()
                        }
                    }
                    TOUCHEVENT_LONG -> {
                        gameIndex++
                        if (gameIndex >= gameNumber) {
                            gameIndex = 0
                        }

                        updateGameImages()
                    }
                }
            }
            R.id.iv_center -> {
                when (eventID) {
                    TOUCHEVENT_SINGLE -> {

                    }
                    TOUCHEVENT_MOVE -> {
                        if (moveLength < -100) {
                            // next button
                            gameIndex++
                            if (gameIndex >= gameNumber) {
                                gameIndex = 0
                            }

                            updateGameImages()
                        } else if (moveLength > 100) {
                            // previous button
                            gameIndex--
                            if (gameIndex < 0) {
                                gameIndex = gameNumber - 1
                            }

                            updateGameImages()
                        }
                    }
                    // A long press on the center view starts the selected game. The left and right
                    // views step the selection instead.
                    TOUCHEVENT_LONG -> {
                        startGame()
                    }
                }
            }
        }
    }
}
