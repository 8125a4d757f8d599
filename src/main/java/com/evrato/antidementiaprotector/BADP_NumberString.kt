/*
 * Runs a landscape number-memory game: the player picks a digit count and a viewing time, a random
 * number with that many digits is shown for that time and then hidden, and the player types it
 * back into the text field. Every display is an ImageView redrawn as a bitmap by
 * updateTargetImage. handleTouch sorts touches on those views into tap, vertical swipe or long
 * press and hands them to treatButtonEvent, which moves gameStatus through answering, answered and
 * waiting using updateSourceString and checkAnswer. A one-second timer and the delayed flashes
 * share the main-thread handler, so onPause stops all of them at once.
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
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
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

class BADP_NumberString : AppCompatActivity() {

    companion object {
        private const val ELAPSED_TIME_KEY = "elapsed_time"

        /**
         * Game phases kept in gameStatus. The first value holds until the first number is hidden,
         * and answers and next-number requests are accepted only in the matching phase.
         */
        private const val GAMESTATUS_LETTERNUMBER = 100
        private const val GAMESTATUS_ANSWERING = 200
        private const val GAMESTATUS_ANSWERED = 230
        private const val GAMESTATUS_WAITING = 300
        private const val GAMESTATUS_FINISHING = 400

        private const val TOUCHEVENT_NONE = -1
        /**
         * Gesture kinds passed from handleTouch to treatButtonEvent as eventID.
         */
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300

        private const val KEYEVENT_NONE = -1
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400
        private const val KEYEVENT_FINISH = 900
    }

    /**
     * Stored as the game type of each record written by saveScore.
     */
    private val GAMETYPE = "NumberString.BADP"

    private lateinit var ivLetterNumber: ImageView
    private lateinit var ivWaitingSeconds: ImageView
    private lateinit var ivSourceString: ImageView
    private lateinit var etInputString: EditText
    private lateinit var ivAnswerString: ImageView
    private lateinit var ivCorrectCounter: ImageView
    private lateinit var ivWrongCounter: ImageView
    private lateinit var ivElapsedSecond: ImageView
    private var elapsedSeconds = 0
    private lateinit var recordManager: RecordManager

    private var displayText = "Press the Bluetooth Remote"
    private val handler = Handler(Looper.getMainLooper())

    private var gameStatus = GAMESTATUS_LETTERNUMBER
    private var gameIndex = 0

    private val LETTERNUMBER_LIMIT = 9

    private var letterNumber = 3
    private var letterIndex = 0
    private var waitingSeconds = 5
    private var waitingCountdown = -1
    private val WAITINGSECONDS_LIMIT = 10
    private var correctAnswerCount = 0
    private var wrongAnswerCount = 0
    private var correctAnswer = -1
    private var sourceNumber = -1
    private var stringCount = -1
    /**
     * Cleared once a drag leaves the touched view, so that press can no longer swipe or tap.
     */
    private var isDraggingValid = true
    /**
     * Id of the view whose press is being followed. treatButtonEvent ignores any event from
     * another view, and PRESSED_NONE means no press is followed.
     */
    private var touchedButton = -1

    /**
     * A release counts as a vertical swipe only when it is more than this many pixels above or
     * below the press point. Anything smaller is a tap.
     */
    private val MINIMUM_MOVELENGTH = 30

    private val PRESSED_NONE = -1
    private var pressedKeyCode = PRESSED_NONE
    private var previousKeyCode = PRESSED_NONE
    private var pressedTime = PRESSED_NONE.toLong()

    /**
     * Delay after touch-down before longPressRunnable marks the press as long.
     */
    private val PRESSEDTIME_STEP1: Long = 500
    private val PRESSEDTIME_STEP2: Long = 1000
    private val PRESSEDTIME_STEP3: Long = 2000

    private var startX = 0f
    private var startY = 0f
    private var isLongPressed = false
    /**
     * Posted on each touch-down and removed on release or cancel, so it only fires while a finger
     * has been held for PRESSEDTIME_STEP1.
     */
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }
    private var initialViewId = 0  // 최초에 터치를 시작한 뷰의 ID

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is used in landscape only.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        enableEdgeToEdge()
        setContentView(R.layout.badp_numberstring)
        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise put content under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        recordManager = RecordManager(this)

        ivLetterNumber = findViewById(R.id.iv_letternumber)
        ivWaitingSeconds = findViewById(R.id.iv_waitingseconds)
        ivSourceString = findViewById(R.id.iv_sourcestring)
        etInputString = findViewById(R.id.et_inputstring)
        ivAnswerString = findViewById(R.id.iv_answerstring)
        ivCorrectCounter = findViewById(R.id.iv_correct)
        ivWrongCounter = findViewById(R.id.iv_wrong)
        ivElapsedSecond = findViewById(R.id.iv_elapsedseconds)

        // All seven display images share one listener, which tells them apart by view id. The text
        // field has no listener and takes typing normally.
        ivLetterNumber.setOnTouchListener(handleTouch)
        ivWaitingSeconds.setOnTouchListener(handleTouch)
        ivSourceString.setOnTouchListener(handleTouch)
        ivAnswerString.setOnTouchListener(handleTouch)
        ivCorrectCounter.setOnTouchListener(handleTouch)
        ivWrongCounter.setOnTouchListener(handleTouch)
        ivElapsedSecond.setOnTouchListener(handleTouch)
    }

    private var isInitialized = false
    private var isGameEnded = false
    private var isGameStarted = false

    /**
     * Each resume resets the settings, counters and game status, stops the clock and starts the
     * timer, whose first tick redraws every image.
     */
    override fun onResume() {
        super.onResume()
        isInitialized = false

        letterNumber = 3
        waitingSeconds = WAITINGSECONDS_LIMIT/2

        correctAnswerCount = 0
        wrongAnswerCount = 0
        stringCount = 0

        // The field cannot take focus while a number is on show. The hide step in
        // updateSourceString makes it focusable again.
        etInputString.isFocusable = false
        etInputString.isFocusableInTouchMode = false

        isGameStarted = false
        gameStatus = GAMESTATUS_LETTERNUMBER

        startTimer()
    }

    /** Stops the timer and drops a pending flash or hide; onResume starts the timer again. */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Writes one result row: correct answers, numbers shown, elapsed seconds and a local
     * timestamp. A toast is shown if RecordManager reports failure.
     */
    private fun saveScore()
    {
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val insert_success =
            recordManager.insertData (
                GAMETYPE, correctAnswerCount, stringCount, elapsedSeconds, currentTime)

        if(insert_success == false)
        {
            Toast.makeText(applicationContext, "[??] error in Calc.saveScore()", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Marks the typed answer. It returns false, changing no counters, when the text is not an Int
     * or its length differs from letterNumber. Otherwise it reveals the number, counts a right or
     * wrong answer, flashes that counter green for 500 ms and returns true. Leading zeros pass the
     * length check but are lost on parsing: with letterNumber 3, "007" becomes 7 and is compared
     * as "7".
     */
    private fun checkAnswer(): Boolean
    {
        val answerNumberstring = etInputString.text.toString()
        var answernumber : Int

        try{
            answernumber = answerNumberstring.toInt()
        }
        catch (e: Exception){
            Toast.makeText(applicationContext, "[??] Not a Number", Toast.LENGTH_SHORT).show()
            return false
        }

        // The length is checked on the typed text, not on the parsed value.
        if(answerNumberstring.length != letterNumber)
        {
            Toast.makeText(applicationContext, "[??] Check the Number", Toast.LENGTH_SHORT).show()
            return false
        }

        // The hidden number is redrawn readable on light gray, followed by " >".
        val sourcestring = sourceNumber.toString()
        updateTargetImage(
            ivSourceString, sourcestring + " >",
            Color.rgb(64,64,64), Color.rgb(210, 210, 210))

        if(answernumber == sourceNumber)
        {
            correctAnswerCount++
            updateTargetImage(
                ivCorrectCounter, correctAnswerCount.toString(),
                Color.BLUE, Color.GREEN)
            handler.postDelayed(
                {
                    updateTargetImage(
                        ivCorrectCounter, correctAnswerCount.toString(),
                        Color.BLUE, Color.rgb(210, 210, 210))
                }, 500)

        }
        else
        {
            wrongAnswerCount++
            updateTargetImage(
                ivWrongCounter, wrongAnswerCount.toString(),
                Color.RED, Color.GREEN)

            handler.postDelayed(
                {
                    updateTargetImage(
                        ivWrongCounter, wrongAnswerCount.toString(),
                        Color.RED, Color.rgb(210, 210, 210))
                }, 500)
        }

        updateTargetImage(ivAnswerString, answerNumberstring,
            Color.rgb(64,64,64), Color.rgb(210, 210, 210))
        // The answer is then marked digit by digit against the number, blue where they match.
        updateAnswerString(ivAnswerString, answernumber.toString(), sourcestring)

        return true
    }

    /**
     * Sets the view background behind the image to dark gray.
     */
    private fun blurSourceString()
    {
        ivSourceString.setBackgroundColor(Color.rgb(48,48,48))
    }

    /**
     * Draws a new random number with letterNumber digits, shows it for waitingSeconds, then hides
     * it and opens the text field for answering. For example, with 3 digits nextInt(0, 900) + 100
     * gives 100 to 999, and one digit allows 0 to 9. Nine digits reach 999,999,999, which still
     * fits in an Int.
     */
    private fun updateSourceString()
    {
        var number = 0

        when(letterNumber)
        {
            1 -> { number = Random.nextInt(0, 10) }
            2 -> { number = Random.nextInt(0, 90) + 10 }
            3 -> { number = Random.nextInt(0, 900) + 100 }
            4 -> { number = Random.nextInt(0, 9000) + 1000 }
            5 -> { number = Random.nextInt(0, 90000) + 10000 }
            6 -> { number = Random.nextInt(0, 900000) + 100000 }
            7 -> { number = Random.nextInt(0, 9000000) + 1000000 }
            8 -> { number = Random.nextInt(0, 90000000) + 10000000 }
            9 -> { number = Random.nextInt(0, 900000000) + 100000000 }
            else -> { number = Random.nextInt(0, 900000) + 100000 }
        }

        // Counts every number shown. saveScore records this count, and iv_correct checks it before
        // saving.
        stringCount++
        sourceNumber = number

        updateTargetImage(
            ivSourceString, number.toString(),
            Color.rgb(64,64,64), Color.GREEN)

        // Clears the previous answer marking while the new number is visible.
        updateTargetImage(ivAnswerString, "-",
            Color.rgb(64,64,64), Color.rgb(210, 210, 210))

        // Clears the old answer and keeps the field locked until the number is hidden.
        etInputString.setText("")
        etInputString.setHint("Enter number here")
        etInputString.isFocusable = false
        etInputString.isFocusableInTouchMode = false

        // Ends the green flash after 500 ms and leaves the number readable on gray.
        handler.postDelayed(
            {
                updateTargetImage(ivSourceString, sourceNumber.toString(),
                    Color.rgb(64,64,64), Color.rgb(210, 210, 210))
            }, 500)

        // After the viewing time the number is drawn in 208 gray on 210 gray, so it can hardly be
        // seen. The answer view shows "!". Only from this moment does gameStatus allow an answer,
        // so a long press on the answer view during viewing is ignored.
        handler.postDelayed(
            {
                updateTargetImage(ivAnswerString, "!",
                    Color.rgb(64,64,64), Color.rgb(210, 210, 210))
                updateTargetImage(
                    ivSourceString, sourceNumber.toString(),
                    Color.rgb(208, 208, 208), Color.rgb(210, 210, 210))
                blurSourceString()

                etInputString.isFocusable = true
                etInputString.isFocusableInTouchMode = true

                gameStatus = GAMESTATUS_ANSWERING
            }, waitingSeconds * 1000L)
    }

    /**
     * Starts a self-reposting one-second tick on the main handler. Each tick posts the next one
     * before doing any work. Only onPause's removeCallbacksAndMessages ends the chain, and
     * onResume starts a new one, so normally only one chain runs.
     */
    private fun startTimer()
    {
        handler.postDelayed(object : Runnable {
            override fun run() {

                handler.postDelayed(this, 1000)

                // The first tick runs one second after onResume, once layout has given the views a
                // size; Bitmap.createBitmap throws on a zero width or height. onResume clears this
                // flag, so the next tick redraws every image from the reset values instead of
                // counting a second.
                if(isInitialized == false)
                {
                    updateTargetImage(ivLetterNumber, letterNumber.toString(), Color.WHITE, Color.GREEN)
                    updateTargetImage(
                        ivWaitingSeconds, waitingSeconds.toString(),
                        Color.WHITE, Color.GREEN)
                    updateTargetImage(
                        ivCorrectCounter, correctAnswerCount.toString(),
                        Color.BLUE, Color.rgb(210, 210, 210))
                    updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(),
                        Color.RED, Color.rgb(210, 210, 210))
                    updateTargetImage(
                        ivElapsedSecond, elapsedSeconds.toString(),
                        Color.rgb(210, 210, 210), Color.rgb(64, 64, 64))
                    updateTargetImage(
                        ivSourceString, "-",
                        Color.rgb(64,64,64), Color.rgb(210, 210, 210))
                    updateTargetImage(
                        ivAnswerString, "-",
                        Color.rgb(64,64,64), Color.rgb(210, 210, 210))

                    isInitialized = true

                    return
                }

                // Seconds are counted only after a long press on a settings view has started the
                // game. elapsedSeconds is reset there, not in onResume.
                if(isGameStarted == true)
                {
                    elapsedSeconds++
                    updateTargetImage(
                        ivElapsedSecond, elapsedSeconds.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                }
            }
        }, 1000) // 1000ms = 1초
    }

    /**
     * Splits the view into one equal cell per character of input, using integer division. Each
     * cell is filled blue where the character matches reference at the same index and red
     * otherwise, including positions past the end of reference, and the character is then drawn in
     * white. For example, a width of 900 with input "123" gives 300-pixel cells, and reference
     * "124" colors them blue, blue, red. Any remainder of the width stays transparent.
     */
    private fun updateAnswerString(targetImage: ImageView, input:String, reference: String)
    {
        val width = targetImage.width
        val height = targetImage.height

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The font size equals the view height. The baseline offset below centers each glyph
        // vertically using the font ascent and descent.
        val fontSizeBase = height.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = fontSizeBase
        }

        val block_width = width/input.length
        var rect = Rect(0, 0, block_width, height)

        for(ndx in 0 until input.length)
        {
            val character = input[ndx]

            if(ndx < reference.length)
            {
                val answerCharacter = reference[ndx]
                if (character != answerCharacter) paint.color = Color.RED else paint.color = Color.BLUE
            }
            else paint.color = Color.RED

            val offset_x = ndx * block_width
            rect.offsetTo(offset_x, 0)
            canvas.drawRect(rect, paint)

            paint.color = Color.WHITE
            val y = height/2f - (paint.descent() + paint.ascent())/2f
            canvas.drawText(character.toString(), rect.centerX().toFloat(), y, paint)
        }

        targetImage.setImageBitmap(bitmap)
    }

    /**
     * Draws text centered on a solid rectangle filling the view and sets that bitmap on the view.
     * The text size starts at 1.1 times the width per character. It is scaled down when the
     * measured text height exceeds the view height. For example, width 600 and "12" start at 330.
     * Bounds 240 high in a view 200 high then give 330 × 200 / 240 = 275. The bitmap is also
     * returned.
     */
    private fun updateTargetImage(targetImage: ImageView, text: String, textcolor: Int, rectcolor: Int): Bitmap
    {
        // Create a paint object to draw the image
        val paint = Paint().apply {
            color = textcolor
            textAlign = Paint.Align.CENTER
        }

        // Get the dimensions of the ImageView
        val width = targetImage.width.toFloat()
        val height = targetImage.height.toFloat()

        Log.d("[Width:Hight]", width.toString() + " : " + height)

        // text must be non-empty; every caller passes at least one character.
        var textSize = width/text.length * 1.1f
        // Calculate the text size and position based on the width and height of the ImageView
        paint.textSize = textSize
        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)
        val textHeight = textBounds.height().toFloat()

        if (textHeight > height)
        {
            textSize *= height / textHeight
            paint.textSize = textSize
            paint.getTextBounds(text, 0, text.length, textBounds)
        }

        // Create a bitmap and canvas to draw on
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fill the background
        canvas.drawColor(rectcolor)

        // Calculate the x position to center the text horizontally
        val x = width / 2f

        // Calculate the y position to center the text vertically
        val y = (height + textBounds.height()) / 2f

        // Draw the text
        canvas.drawText(text, x, y, paint)

        // Set the bitmap to the ImageView
        targetImage.setImageBitmap(bitmap)

        return bitmap
    }

    /**
     * Classifies each press on a display image and forwards the result to treatButtonEvent. A
     * release with more than MINIMUM_MOVELENGTH pixels of vertical travel becomes TOUCHEVENT_MOVE
     * carrying the signed Y distance. Any other release becomes TOUCHEVENT_SINGLE. TOUCHEVENT_LONG
     * is sent from a move event once longPressRunnable has fired.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val handleTouch = View.OnTouchListener { view, event ->

        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 터치 시작 시 좌표 기록 및 Long Press 타이머 시작
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = view.id
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1)  // 0.5초 뒤 Long Press 감지

                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")
                // Only the first touched view is recorded. It stays until a release, a cancel or
                // a drag out of the view clears it.
                if(touchedButton == PRESSED_NONE) touchedButton = view.id
            }

            MotionEvent.ACTION_MOVE -> {
                // 롱프레스가 감지된 뒤의 이동은 롱프레스 이벤트로 처리
                if (isLongPressed) {
                    handler.removeCallbacks(longPressRunnable)

                    // A long press is reported only when the finger moves after the 0.5 s mark. A
                    // press held perfectly still is later reported by the release as a tap or
                    // swipe. One press can therefore send both a long event and a release event.
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, -1)

                    isLongPressed = false

                } else if (isDraggingValid) {
                    // 일반적인 드래그 처리

                    if (isPointInsideView(x, y, view)) {
                        Log.d("TouchEvent", "Dragged to: ($x, $y) on view ${view.id}")

                        // 드래그 상태에서 다른 뷰로의 이동을 체크
                        checkDragToOtherViews(x, y, view)

                    } else {
                        touchedButton = PRESSED_NONE
                        isDraggingValid = false
                        Log.d(
                            "TouchEvent",
                            "Dragging outside of view ${view.id}, invalidating drag"
                        )
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)  // Long Press 타이머 제거

                // A release on a view other than the followed one clears touchedButton, and
                // treatButtonEvent then ignores this release.
                if(view.id != touchedButton) touchedButton = PRESSED_NONE;
                isLongPressed = false

                if (isDraggingValid) {
                    // 일반적인 드래그 처리

                    val x = event.x
                    val y = event.y

                    val moveX: Int = (x - startX).toInt()
                    val moveY: Int = (y - startY).toInt()

                    // Y grows downward, so a downward swipe gives a positive length. For example,
                    // a press at y 200 released at y 80 gives moveY −120, a swipe up.
                    if(Math.abs(moveY) > MINIMUM_MOVELENGTH) treatButtonEvent(view.id, TOUCHEVENT_MOVE, moveY)
                    else treatButtonEvent(view.id, TOUCHEVENT_SINGLE, moveX)

                    touchedButton = PRESSED_NONE

                    Log.d("TouchEvent", "Released at: ($moveX, $moveY) on view ${view.id}")
                    Log.d(
                        "TouchEvent",
                        "Drag Direction: ${
                            getDragDirection(
                                startX,
                                startY,
                                x,
                                y
                            )
                        } on view ${view.id}"
                    )
                }
                else
                {
                    // After the drag left the view, touchedButton is already PRESSED_NONE, so
                    // treatButtonEvent returns at once for this release.
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, -1)
                    touchedButton = PRESSED_NONE
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)  // Long Press 타이머 제거
                touchedButton = PRESSED_NONE
            }

            // 그 밖의 동작은 소비하지 않음
            else -> return@OnTouchListener false
        }
        // Consuming the down event keeps the later move and up events of the gesture coming to
        // this view.
        true
    }

    // 좌표가 뷰 내부에 있는지 확인하는 함수
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        // Tests view-local touch coordinates against the view's own size, edges included.
        return x in 0f..view.width.toFloat() && y in 0f..view.height.toFloat()
    }

    // 드래그 방향을 계산하는 함수
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val deltaX = endX - startX
        val deltaY = endY - startY

        return if (Math.abs(deltaX) > Math.abs(deltaY)) {
            // 좌우 방향
            if (deltaX > 0) "Right" else "Left"
        } else {
            // 상하 방향
            if (deltaY > 0) "Down" else "Up"
        }
    }

    // 드래그 상태에서 다른 뷰로의 이동을 체크하는 함수
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        // Writes only log lines and changes no state.
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                // imageView1에서 imageView2로의 이동 감지
                if (isPointInsideViewRelativeToOtherView(x, y, ivSourceString)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_countdown -> {
                // imageView2에서 imageView1로의 이동 감지
                if (isPointInsideViewRelativeToOtherView(x, y, ivAnswerString)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    // 좌표가 다른 뷰 내부에 있는지 확인하는 함수 (절대 좌표로 변환)
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)

        return x >= location[0] && x <= location[0] + otherView.width &&
                y >= location[1] && y <= location[1] + otherView.height
    }

    /**
     * Applies one gesture to the game. The settings views accept swipes and a starting long press
     * only before the game starts. The answer and source views accept only long presses in their
     * matching game phase. The correct counter and elapsed-time views close the screen on a long
     * press.
     */
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int)
    {
        if(touchedButton != buttonID) return;

        if(buttonID == R.id.iv_waitingseconds)
        {
            if (isGameStarted) return

            // Swipes of 31 to 100 pixels pass handleTouch's threshold but change nothing here;
            // more than 100 pixels down adds one and more than 100 pixels up subtracts one.
            if (eventID == TOUCHEVENT_MOVE)
            {
                if (moveLength > 100) {
                    waitingSeconds++
                    if(waitingSeconds > WAITINGSECONDS_LIMIT) {
                        waitingSeconds = WAITINGSECONDS_LIMIT
                        return
                    }

                    updateTargetImage(
                        ivWaitingSeconds, waitingSeconds.toString(),
                        Color.WHITE, Color.GREEN)
                }
                else if (moveLength < -100) {
                    waitingSeconds--
                    if(waitingSeconds <= 0)
                    {
                        waitingSeconds = 1
                        return
                    }

                    updateTargetImage(
                        ivWaitingSeconds, waitingSeconds.toString(),
                        Color.WHITE, Color.GREEN)
                }
            }
            else if (eventID == TOUCHEVENT_LONG)
            {
                // A long press on either settings view starts the game with the current values.
                // Both settings are grayed out, and the first number is shown at once.
                isGameStarted = true
                elapsedSeconds = 0

                updateTargetImage(
                    ivWaitingSeconds, waitingSeconds.toString(),
                    Color.WHITE, Color.rgb(64, 64, 64))
                updateTargetImage(
                    ivLetterNumber, letterNumber.toString(),
                    Color.WHITE, Color.rgb(64, 64, 64))

                updateSourceString()
                return
            }
        }
        else if(buttonID == R.id.iv_letternumber)
        {
            if (isGameStarted) return

            if (eventID == TOUCHEVENT_MOVE) {
                if (moveLength > 100) {

                    letterNumber++
                    if(letterNumber >= LETTERNUMBER_LIMIT) letterNumber = LETTERNUMBER_LIMIT
                    updateTargetImage(
                        ivLetterNumber, letterNumber.toString(),
                        Color.WHITE, Color.GREEN)
                }
                else if (moveLength < -100) {

                    letterNumber--
                    if(letterNumber <= 0) letterNumber = 1
                    updateTargetImage(
                        ivLetterNumber, letterNumber.toString(),
                        Color.WHITE, Color.GREEN)
                }
            }
            else if (eventID == TOUCHEVENT_LONG)
            {
                isGameStarted = true
                elapsedSeconds = 0

                updateTargetImage(
                    ivWaitingSeconds, waitingSeconds.toString(),
                    Color.WHITE, Color.rgb(64, 64, 64))
                updateTargetImage(
                    ivLetterNumber, letterNumber.toString(),
                    Color.WHITE, Color.rgb(64, 64, 64))

                updateSourceString()
                return
            }
        }
        else if(buttonID == R.id.iv_answerstring)
        {
            // Answers are only taken after the number is hidden and before the result is shown.
            if(gameStatus != GAMESTATUS_ANSWERING) return

            if(eventID == TOUCHEVENT_LONG)
            {
                // gameStatus is set to answered before checking. A false result from checkAnswer,
                // meaning unparsable text or the wrong length, restores answering so the player
                // can retype.
                gameStatus = GAMESTATUS_ANSWERED
                if(!checkAnswer()) gameStatus = GAMESTATUS_ANSWERING

                return
            }
        }
        else if(buttonID == R.id.iv_sourcestring)
        {
            // The next number can only be requested after a marked answer. Setting the waiting
            // status first blocks both this view and the answer view until the new number is
            // hidden.
            if(gameStatus != GAMESTATUS_ANSWERED) return

            if(eventID == TOUCHEVENT_LONG) {

                gameStatus = GAMESTATUS_WAITING
                etInputString.isFocusable = false
                etInputString.isFocusableInTouchMode = false
                updateSourceString()
                return
            }
        }
        else if(buttonID == R.id.iv_correct)
        {
            // Closing through this view is refused when fewer than three digits are set.
            if(letterNumber < 3) return

            if(eventID == TOUCHEVENT_LONG) {

                try {
                    // A score is saved only when at least four numbers were shown. A failure
                    // during saving is logged, and the screen still closes.
                    if (stringCount > 3) {
                        saveScore()
                    }
                }
                catch(e : Exception){
                    Log.d("[Exception in ]", e.toString())
                }

                finish()

                return
            }
        }
        else if(buttonID == R.id.iv_elapsedseconds)
        {
            // Closes the screen without saving a score.
            if(eventID == TOUCHEVENT_LONG) {
                finish()
            }
        }
    }
}
