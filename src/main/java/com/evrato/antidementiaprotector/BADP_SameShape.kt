/*
 * Runs a shape-matching round game on a landscape screen: a source shape is shown alone, then four
 * candidates appear in a 2x2 grid, and one of them keeps the source's vertexes and colors,
 * possibly rotated. One OnTouchListener sorts touches on the image views into taps, vertical
 * swipes and long presses, and hands them to treatButtonEvent, which acts by view id and
 * gameStatus. renewSourceShape, renewChoices and checkAnswer move a round through waiting,
 * answering and answered, using delays on the main-thread handler that also runs the seconds
 * timer. getShapeInfo builds each picture from the shared source fields, redrawShape renders it
 * after layout, and saveScore stores the totals through RecordManager.
 */
package com.evrato.antidementiaprotector

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

import unnamed.RecordManager

/**
 * All game state lives in plain fields that the touch handlers and the posted runnables read and
 * write. The handler uses the main looper, and touch and service callbacks also arrive there, so
 * these fields are only touched from the main thread.
 */
class BADP_SameShape : AppCompatActivity() {
        companion object {
                private const val ELAPSED_TIME_KEY = "elapsed_time"

                /**
                 * gameStatus codes. LETTERNUMBER is the value before any round, WAITING holds
                 * while the source is shown and the countdown runs, ANSWERING starts once the four
                 * choices are drawn, and ANSWERED follows a long press on one of them.
                 * treatButtonEvent gates the grid, the source shape and the correct counter on
                 * these.
                 */
                private const val GAMESTATUS_LETTERNUMBER = 100
                private const val GAMESTATUS_ANSWERING = 200
                private const val GAMESTATUS_WAITING = 300
                private const val GAMESTATUS_ANSWERED = 230
                private const val GAMESTATUS_FINISHING = 400

                /**
                 * Gesture kinds passed to treatButtonEvent as eventID. TOUCHEVENT_SINGLE (100) is
                 * also used there as the pixel length a swipe must exceed to change a setting.
                 */
                private const val TOUCHEVENT_NONE = -1
                private const val TOUCHEVENT_SINGLE = 100
                private const val TOUCHEVENT_MOVE = 200
                private const val TOUCHEVENT_LONG = 300

                private const val KEYEVENT_NONE = -1
                private const val KEYEVENT_UP = 100
                private const val KEYEVENT_DOWN = 200
                private const val KEYEVENT_NEXT = 300
                private const val KEYEVENT_FINISH = 900
                private const val KEYEVENT_COMPLETED = 400
        }

        /**
         * Game type key under which saveScore stores each record.
         */
        private val GAMETYPE = "BADP_SameShape.BADP"
        private lateinit var recordManager: RecordManager

        // Timer
        private var elapsedSeconds = 0

        // Play Menu UI Elements
        private var correctAnswerCount = 0
        private var wrongAnswerCount = 0
        /**
         * Set by a long press on the level or waiting-seconds view and cleared only in onResume.
         * While it is true both settings are locked and the timer counts.
         */
        private var isGameStarted = false
        private var isGameEnded = false

        // sameshape UI Elements
        private lateinit var llSourceShape: LinearLayout
        private lateinit var ivSourceShape: ImageView
        private lateinit var llMatrix4: LinearLayout
        private lateinit var ivShape411: ImageView
        private lateinit var ivShape412: ImageView
        private lateinit var ivShape421: ImageView
        private lateinit var ivShape422: ImageView
        private lateinit var llMatrix9: LinearLayout
        private lateinit var ivShape911: ImageView
        private lateinit var ivShape912: ImageView
        private lateinit var ivShape913: ImageView
        private lateinit var ivShape921: ImageView
        private lateinit var ivShape922: ImageView
        private lateinit var ivShape923: ImageView
        private lateinit var ivShape931: ImageView
        private lateinit var ivShape932: ImageView
        private lateinit var ivShape933: ImageView
        private lateinit var ivLevelIndex: ImageView
        private lateinit var ivWaitingSeconds: ImageView
        private lateinit var ivCorrectCounter: ImageView
        private lateinit var ivWrongCounter: ImageView
        private lateinit var ivElapsedSecond: ImageView


        // Media player service connection
        private lateinit var mediaPlayerService: MediaPlayerService
        /**
         * True from onServiceConnected until onServiceDisconnected or onDestroy.
         * mediaPlayerService is lateinit, so every use of it checks this flag first.
         */
        private var serviceBound = false

        /**
         * Keeps the service instance handed back by the binding. The cast expects the service's
         * binder to be a MediaPlayerBinder.
         */
        private val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        val binder = service as MediaPlayerService.MediaPlayerBinder
                        mediaPlayerService = binder.getService()
                        serviceBound = true
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                        serviceBound = false
                }
        }

        @SuppressLint("MissingInflatedId")
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // Edge-to-edge lets content draw behind the system bars; the insets listener below
                // pads the root view back out of them.
                enableEdgeToEdge()
                setContentView(R.layout.sameshape)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) // Force landscape mode

                // Each time insets change, the system bar sizes become the root view's padding,
                // and the insets are returned as-is so the children still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
                        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                        insets
                }

                // Created once per activity and used only by saveScore.
                recordManager = RecordManager(this)

                // Initialize UI elements
                ivLevelIndex = findViewById(R.id.iv_levelindex)
                ivWaitingSeconds = findViewById(R.id.iv_waitingseconds)
                ivSourceShape = findViewById(R.id.iv_sourcshape)
                ivShape411 = findViewById(R.id.iv_shape_411)
                ivShape412 = findViewById(R.id.iv_shape_412)
                ivShape421 = findViewById(R.id.iv_shape_421)
                ivShape422 = findViewById(R.id.iv_shape_422)
                ivShape911 = findViewById(R.id.iv_shape_911)
                ivShape912 = findViewById(R.id.iv_shape_912)
                ivShape913 = findViewById(R.id.iv_shape_913)
                ivShape921 = findViewById(R.id.iv_shape_921)
                ivShape922 = findViewById(R.id.iv_shape_922)
                ivShape923 = findViewById(R.id.iv_shape_923)
                ivShape931 = findViewById(R.id.iv_shape_931)
                ivShape932 = findViewById(R.id.iv_shape_932)
                ivShape933 = findViewById(R.id.iv_shape_933)
                llSourceShape = findViewById(R.id.ll_sourceshape)
                llMatrix4 = findViewById(R.id.ll_imagematrix2x2)
                llMatrix9 = findViewById(R.id.ll_imagematrix3x3)
                ivCorrectCounter = findViewById(R.id.iv_correct)
                ivWrongCounter = findViewById(R.id.iv_wrong)
                ivElapsedSecond = findViewById(R.id.iv_elapsedseconds)

                // Only these ten views get the listener. MotionEvent coordinates in an
                // OnTouchListener are relative to the view that received ACTION_DOWN, so each
                // gesture is measured inside its own view.
                ivLevelIndex.setOnTouchListener(touchListener)
                ivWaitingSeconds.setOnTouchListener(touchListener)
                ivSourceShape.setOnTouchListener(touchListener)
                ivShape411.setOnTouchListener(touchListener)
                ivShape412.setOnTouchListener(touchListener)
                ivShape421.setOnTouchListener(touchListener)
                ivShape422.setOnTouchListener(touchListener)
                ivCorrectCounter.setOnTouchListener(touchListener)
                ivWrongCounter.setOnTouchListener(touchListener)
                ivElapsedSecond.setOnTouchListener(touchListener)

                // Placeholder so the lateinit is set before anything reads it. With width and
                // height -1 every coordinate is negative, and the first source redraw replaces it.
                sourceShapePoints = cShapePoints(-1.0f, -1.0f, pointNumber)
        }


        /**
         * Each resume resets the counters, level 1 and a 3 second wait, and returns to the
         * unstarted state, ending the timer and the round's pending steps; the next start begins
         * them again. elapsedSeconds is kept and only redrawn.
         */
        override fun onResume() {
                super.onResume()
                handler.removeCallbacksAndMessages(null)

                // Initialize the shape (default. not started yet)
                llSourceShape.visibility = View.VISIBLE
                llMatrix4.visibility = View.GONE
                llMatrix9.visibility = View.GONE


                correctAnswerCount = 0
                wrongAnswerCount = 0
                stringCount = 0
                isGameStarted = false

                // Default settings. Vertical swipes on their views adjust them until the game
                // starts.
                levelIndex = 1
                waitingSeconds = 3

                // A green background marks the two values that can still be changed. The start
                // handlers redraw them on dark gray (64,64,64) once they are locked.
                updateTargetImage(ivLevelIndex, levelIndex.toString(), Color.WHITE, Color.GREEN)
                updateTargetImage(ivWaitingSeconds, waitingSeconds.toString(), Color.WHITE, Color.GREEN)
                updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.rgb(210,210,210))
                updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.rgb(210,210,210))
                updateTargetImage(ivElapsedSecond, elapsedSeconds.toString(), Color.rgb(210,210,210), Color.rgb(64,64,64))
        }

        // Handler used for the timer and the delayed screen changes
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Starts a one-second tick that reposts itself. The chain keeps running until
         * handler.removeCallbacksAndMessages(null) in onResume or onDestroy removes it, and it
         * counts only while isGameStarted is true. Each call adds one chain, and the start
         * handlers return early once a game is started, so a game starts one chain.
         */
        private fun startTimer() {
                val runnable = object : Runnable {
                        override fun run() {
                                // Reposting before the check keeps the one-second cadence even on
                                // ticks that do nothing.
                                handler.postDelayed(this, 1000)

                                if(isGameStarted == true) {
                                        // Ticks redraw the count with white text, where onResume
                                        // drew it in light gray.
                                        elapsedSeconds++
                                        updateTargetImage(ivElapsedSecond, elapsedSeconds.toString(), Color.WHITE, Color.rgb(64,64,64))
                                }
                        }
                }
                handler.postDelayed(runnable, 1000) // Start the timer after 1 second
        }

        /**
         * Vertexes of the current round's source shape. getShapeInfo overwrites them for option
         * -1, and for options 0 and up reads them, toggling their isChangeable flag around each
         * read.
         */
        private lateinit var sourceShapePoints: cShapePoints
        /**
         * colorList indexes chosen for the source, -1 until the first source is drawn. Options 0
         * to 3 read them to copy or avoid the source colors.
         */
        private var sourceLineColorIndex = -1
        private var sourceBackgroundColorIndex = -1
        private val colorNumber = 6 // 0:GRAY(tag:0), 1:BLACK, 2:WHITE, 3:GREEN, 4:BLUE, 5:RED
        /**
         * Line colors are drawn only from indexes 1..5, so gray (index 0) appears only as a
         * background.
         */
        private val colorList = arrayListOf(Color.rgb(128,128,128),Color.BLACK, Color.WHITE, Color.GREEN, Color.BLUE, Color.RED)
        private var colorIndex = -1
        /**
         * Vertex count for the current round, 3 or 4. renewSourceShape draws it anew before the
         * source is drawn, and the choices read the same value later, so all five shapes of a
         * round share it.
         */
        private var pointNumber = 3
        /**
         * Grid position 0..3 holding option 0. setChoices sets it and checkAnswer compares the
         * pick against it.
         */
        private var answerIndex = -1
        private var displayText = "Press the Bluetooth Remote"
        /**
         * Starts at LETTERNUMBER, so the grid, source-shape and counter handlers ignore input
         * until the first round moves it on.
         */
        private var gameStatus = GAMESTATUS_LETTERNUMBER
        /**
         * Difficulty 1..9 (LEVELNUMBER_LIMIT). Below level 6, option 1 changes only the shape, the
         * background stays gray and the countdown is 3 s; levels 1 and 3 also fix the line to
         * black.
         */
        private var levelIndex = -1
                private val LEVELNUMBER_LIMIT = 9
                private val LEVELINDEX_COLOR = 5
        private val DIVISIONNUMBER = 5
        /**
         * Seconds the source stays alone on screen before the grid appears, kept between 1 and
         * WAITINGSECONDS_LIMIT.
         */
        private var waitingSeconds = -1
                private var waitingCountdown = -1
                /**
                 * Upper bound for waitingSeconds.
                 */
                private val WAITINGSECONDS_LIMIT = 10
        private var correctAnswer = -1
        private var sourceNumber = -1
        /**
         * Number of rounds started. renewSourceShape increments it and onResume resets it to 0. It
         * is stored as the question count, and it must exceed 3 for a score to be saved.
         */
        private var stringCount = -1
        private var previousLetterNo = -1
        private var letter1Source = -1
        private var letter2Source = -1
        private var letter3Source = -1
        private var letter4Source = -1
        private var letter5Source = -1
        private var letter6Source = -1
        private var letter7Source = -1
        private var letter8Source = -1
        private var letter9Source = -1
        private var letter1Input = -1
        private var letter2Input = -1
        private var letter3Input = -1
        private var letter4Input = -1
        private var letter5Input = -1
        private var letter6Input = -1
        private var letter7Input = -1
        private var letter8Input = -1
        private var letter9Input = -1
        /**
         * Cleared when a move leaves the pressed view. The release then sends a plain tap, which
         * is dropped because touchedButton was already cleared.
         */
        private var isDraggingValid = true
        /**
         * Id of the view whose ACTION_DOWN opened the gesture, or PRESSED_NONE (-1).
         * treatButtonEvent ignores events from any other view, and every finished gesture resets
         * it.
         */
        private var touchedButton = -1
                /**
                 * Vertical travel in pixels above which a release counts as a swipe rather than a
                 * tap.
                 */
                private val MINIMUM_MOVELENGTH = 30

        private val PRESSED_NONE = -1
        private var pressedKeyCode = PRESSED_NONE
        private var previousKeyCode = PRESSED_NONE
        private var pressedTime = -1L
        /**
         * Milliseconds after ACTION_DOWN at which longPressRunnable marks the press as long.
         */
        private val PRESSEDTIME_STEP1 = 500L
        private val PRESSEDTIME_STEP2 = 1000L
        private val PRESSEDTIME_STEP3 = 2000L

        /**
         * Gesture start state written on ACTION_DOWN. startX and startY are in the touched view's
         * own coordinates, like the event values they come from.
         */
        private var initialViewId: Int = 0
        private var startX: Float = 0f
        private var startY: Float = 0f
        private var isLongPressed: Boolean = false

        /**
         * A vertex in bitmap pixel coordinates.
         */
        data class cPoint(val x: Float, val y: Float)

        /**
         * Places vertexes on a fixed grid over a width x height box. The base line sits at 70% of
         * the height and runs from 20% to 80% of the width; top vertexes sit at 30% of the height,
         * in one of five columns centered at 10%, 30%, 50%, 70% or 90% of the width. Passing
         * shapePoints copies its column indexes and its isChangeable flag. With the flag set, new
         * columns are drawn that differ from the copied ones, which yields a different shape with
         * the same vertex count.
         */
        class cShapePoints(width: Float, height: Float, pointNumber: Int, shapePoints: cShapePoints? = null) {
                private val baseWidth = width
                private val baseHeight = height
                private val DIVISIONNUMBER = 5
                /**
                 * Only read through the shapePoints argument of a later construction. getShapeInfo
                 * sets it on the source just around such a call.
                 */
                var isChangeable = false
                val point1: cPoint
                val point2: cPoint
                /**
                 * Column 0..4 of the first top vertex, or -1 when there is none. redrawShape tests
                 * it to decide whether to draw point3; index4 works the same way for point4.
                 */
                val index3: Int
                val point3: cPoint
                val index4: Int
                val point4: cPoint

                init {
                        // Take over the vertex indexes of a given shape
                        var index3 = -1
                        var index4 = -1
                        if (shapePoints != null) {
                                index3 = shapePoints.index3
                                index4 = shapePoints.index4
                                isChangeable = shapePoints.isChangeable
                        }
                        // wayDividedNumber is 10, so every coordinate is a multiple of a tenth of
                        // the box. For width 500 and height 300, point1 is (100, 210) and point2
                        // is (400, 210).
                        val numerator = 2
                        val wayDividedNumber = DIVISIONNUMBER * numerator
                        val undefinedPoint = cPoint(-1.0f, -1.0f)

                        // Base line of the shape
                        point1 = cPoint(numerator * width / wayDividedNumber, height - 3 * height / wayDividedNumber)
                        point2 = cPoint(width - numerator * width / wayDividedNumber, height - 3 * height / wayDividedNumber)

                        when (pointNumber) {
                                3 -> {
                                        if (isChangeable) {
                                                // Pick a top vertex different from the given shape
                                                var newIndex = index3
                                                // Starting from the old column forces at least one
                                                // draw, and the loop repeats until the column
                                                // differs, giving one of the other four. When
                                                // nothing was copied (-1), any of the five columns
                                                // is accepted.
                                                while (newIndex == index3) {
                                                        newIndex = Random.nextInt(0, DIVISIONNUMBER)
                                                }
                                                this.index3 = newIndex
                                        } else {
                                                // A negative index3 means there is nothing to take
                                                // over, so a column is drawn from 0..4.
                                                this.index3 = if (index3 < 0) Random.nextInt(0, DIVISIONNUMBER) else index3
                                        }
                                        // Column x is w/10 + index * 2w/10 and y is h - 7h/10.
                                        // With width 500, height 300 and index3 2 this gives (250,
                                        // 90).
                                        point3 = cPoint(
                                                width / wayDividedNumber + this.index3 * numerator * width / wayDividedNumber,
                                                height - 7 * height / wayDividedNumber
                                        )
                                        this.index4 = -1
                                        point4 = undefinedPoint
                                }

                                4 -> {
                                        // index3 stays in 1..4 and index4 in 0..index3-1, so
                                        // point4 lies left of point3. The path p1, p2, p3, p4
                                        // therefore runs right along the base, up to the right top
                                        // vertex, left to the other one and back down, without
                                        // crossing itself.
                                        if (isChangeable) {
                                                // Pick top vertexes different from the given shape
                                                var newIndex = index3
                                                while (newIndex == index3) {
                                                        newIndex = Random.nextInt(1, DIVISIONNUMBER)
                                                }
                                                this.index3 = newIndex
                                                // When the new index3 is 1, the only column left of
                                                // it is 0, so index4 becomes 0 without a draw.
                                                // Otherwise the draw repeats until index4 differs
                                                // from the copied one. Example: copied (3, 1) with a
                                                // new index3 of 4 gives index4 from 0, 2 or 3.
                                                newIndex = 0
                                                if (this.index3 != 1) {
                                                        newIndex = index4
                                                        while (newIndex == index4) {
                                                                newIndex = Random.nextInt(0, this.index3)
                                                        }
                                                }
                                                this.index4 = newIndex
                                        } else {
                                                // An index is drawn only when the copied one is
                                                // negative. The range for index4 depends on the
                                                // index3 just settled.
                                                if (index3 < 0) index3 = Random.nextInt(1, DIVISIONNUMBER)
                                                this.index3 = index3
                                                this.index4 = if (index4 < 0) Random.nextInt(0, index3) else index4
                                        }
                                        point3 = cPoint(
                                                width / wayDividedNumber + this.index3 * numerator * width / wayDividedNumber,
                                                height - 7 * height / wayDividedNumber
                                        )
                                        point4 = cPoint(
                                                width / wayDividedNumber + this.index4 * numerator * width / wayDividedNumber,
                                                height - 7 * height / wayDividedNumber
                                        )
                                }

                                else -> {
                                        // Any other vertex count keeps only the base line. Both
                                        // indexes are -1, so redrawShape draws just point1 to
                                        // point2 and closes the path.
                                        this.index3 = -1
                                        point3 = undefinedPoint
                                        this.index4 = -1
                                        point4 = undefinedPoint
                                }
                        }
                }
        }

        /**
         * Everything redrawShape needs for one picture: the vertexes, the colorList indexes for
         * the stroke and the fill, and a rotation in degrees about the view center.
         */
        class cShapeInfo(
                val points: cShapePoints,
                val lineColorIndex: Int,
                val backgroundColorIndex: Int,
                val rotationAngle: Float)

        /**
         * Builds the picture for one option: -1 is the source, 0 the matching answer, and 1, 2 and
         * higher the distractors. The three color and angle helpers run first for every option,
         * each with its own random draws, and each branch picks which results to use. Distractor
         * branches set isChangeable on sourceShapePoints only for their own construction and clear
         * it right after, so option 0 copies the source columns unchanged.
         */
        private fun getShapeInfo(imageWidth: Float, imageHeight: Float, optionIndex: Int): cShapeInfo{
                /**
                 * For option -1 these fresh random vertexes become the source; the other branches
                 * replace them.
                 */
                var answerPoints = cShapePoints(imageWidth, imageHeight, pointNumber)
                val askingLineColorIndex = getLineColorIndex(optionIndex)
                val askingBackgroundColorIndex = getBackgroundColorIndex(optionIndex, askingLineColorIndex)
                val rotationAngle = getRotationAngle(optionIndex)

                when (optionIndex) {
                        -1 -> {
                                // Stores the source for the choices drawn later in the round. This
                                // runs inside redrawShape's post, and the choices are posted at
                                // least waitingSeconds plus the countdown later, so the source is
                                // in place before they read it.
                                sourceShapePoints = answerPoints             // Source shape
                                sourceLineColorIndex = askingLineColorIndex
                                sourceBackgroundColorIndex = askingBackgroundColorIndex
                                Log.d("[Point1] ", answerPoints.point1.x.toString() + " , " + answerPoints.point1.y.toString())
                                Log.d("[Point2] ", answerPoints.point2.x.toString() + " , " + answerPoints.point2.y.toString())
                                Log.d("[Point3] ", answerPoints.point3.x.toString() + " , " + answerPoints.point3.y.toString())
                                Log.d("[lineColorIndex] ", askingLineColorIndex.toString())
                                Log.d("[lineColorIndex] ", askingBackgroundColorIndex.toString())
                                return(cShapeInfo(answerPoints, askingLineColorIndex, askingBackgroundColorIndex, rotationAngle))
                        }

                        // Same columns and colors as the source; only the angle from
                        // getRotationAngle(0) can differ, and it turns this option at levels 3, 5,
                        // 8 and 9.
                        0 -> {
                                // same color & same shape
                                answerPoints = cShapePoints(
                                        imageWidth,
                                        imageHeight,
                                        pointNumber,
                                        sourceShapePoints
                                )
                                return(cShapeInfo(answerPoints, sourceLineColorIndex, sourceBackgroundColorIndex, rotationAngle))
                        }

                        1 -> {
                                // Below level 6, option 1 differs only in shape. From level 6 on,
                                // it keeps the shape and differs in color.
                                if (levelIndex < 6) {
                                        sourceShapePoints.isChangeable = true  // change shape
                                        answerPoints = cShapePoints(
                                                imageWidth,
                                                imageHeight,
                                                pointNumber,
                                                sourceShapePoints
                                        )
                                        sourceShapePoints.isChangeable = false
                                        return(cShapeInfo(
                                                answerPoints,
                                                sourceLineColorIndex,
                                                sourceBackgroundColorIndex,
                                                rotationAngle)
                                        )
                                } else {
                                        answerPoints = cShapePoints(
                                                imageWidth,
                                                imageHeight,
                                                pointNumber,
                                                sourceShapePoints
                                        )
                                        if (askingLineColorIndex != sourceBackgroundColorIndex) { // change incorrectly
                                                return(cShapeInfo(
                                                        answerPoints,
                                                        askingLineColorIndex,
                                                        sourceBackgroundColorIndex,
                                                        rotationAngle)
                                                )
                                        } else if (askingBackgroundColorIndex != sourceLineColorIndex) { // change incorrectly
                                                return(cShapeInfo(
                                                        answerPoints,
                                                        sourceLineColorIndex,
                                                        askingBackgroundColorIndex,
                                                        rotationAngle)
                                                )
                                        } else {
                                                // Both asked colors are used only when each single
                                                // swap would put equal stroke and fill.
                                                // getBackgroundColorIndex keeps these two apart.
                                                return(cShapeInfo(answerPoints, askingLineColorIndex, askingBackgroundColorIndex, rotationAngle))
                                        }
                                }
                        }

                        // Option 2 always changes the shape, and through the same three branches
                        // it also changes colors wherever the level allows. At levels 1 and 3 the
                        // asked line and fill equal the source's (1 and 0), so only the shape
                        // changes.
                        2 -> {
                                sourceShapePoints.isChangeable = true  // change shape
                                answerPoints = cShapePoints(
                                        imageWidth,
                                        imageHeight,
                                        pointNumber,
                                        sourceShapePoints
                                )
                                sourceShapePoints.isChangeable = false
                                if (askingLineColorIndex != sourceBackgroundColorIndex) { // change incorrectly
                                        return(cShapeInfo(
                                                answerPoints,
                                                askingLineColorIndex,
                                                sourceBackgroundColorIndex,
                                                rotationAngle)
                                        )
                                } else if (askingBackgroundColorIndex != sourceLineColorIndex) { // change incorrectly
                                        return(cShapeInfo(
                                                answerPoints,
                                                sourceLineColorIndex,
                                                askingBackgroundColorIndex,
                                                rotationAngle)
                                        )
                                } else {
                                        return(cShapeInfo(answerPoints, askingLineColorIndex, askingBackgroundColorIndex, rotationAngle))
                                }
                        }

                        else -> {
                                // Any option above 2 changes the shape and takes both asked
                                // colors.
                                sourceShapePoints.isChangeable = true  // change shape & color
                                answerPoints = cShapePoints(
                                        imageWidth,
                                        imageHeight,
                                        pointNumber,
                                        sourceShapePoints
                                )
                                sourceShapePoints.isChangeable = false
                                return(cShapeInfo(answerPoints, askingLineColorIndex, askingBackgroundColorIndex, rotationAngle))
                        }
                }
        }

        /**
         * Returns a value from startIndex to untilIndex-1 that differs from exIndex and exIndex2.
         * When exIndex is non-negative, the loop starts on it and forces at least one draw; when
         * it is negative, the first draw only has to avoid exIndex2. Example: (1, 6, 3) yields one
         * of 1, 2, 4 or 5.
         */
        private fun getRandomIndex(startIndex: Int, untilIndex: Int, exIndex: Int, exIndex2: Int = -1): Int {
                var newIndex = if (exIndex < 0 ) Random.nextInt(startIndex, untilIndex) else exIndex
                while(newIndex == exIndex || newIndex == exIndex2) {
                        newIndex = Random.nextInt(startIndex, untilIndex)
                }
                return(newIndex)
        }

        /**
         * Stroke color index for an option. Levels 1 and 3 always use black (1). At other levels
         * the source draws from 1..5, option 0 reuses the source color, and every other option
         * draws from 1..5 excluding it.
         */
        private fun getLineColorIndex(optionIndex: Int): Int {
                when (optionIndex) {
                        -1 -> return(if (this.levelIndex == 1 || this.levelIndex == 3) 1 else Random.nextInt(1, colorNumber))
                        0 -> return(if (this.levelIndex == 1 || this.levelIndex == 3) 1 else sourceLineColorIndex)
                        1 -> return(if (this.levelIndex == 1 || this.levelIndex == 3) 1 else getRandomIndex(1, colorNumber, sourceLineColorIndex))
                        2 -> return(if (this.levelIndex == 1 || this.levelIndex == 3) 1 else getRandomIndex(1, colorNumber, sourceLineColorIndex))
                        else -> return(if (this.levelIndex == 1 || this.levelIndex == 3) 1 else getRandomIndex(1, colorNumber, sourceLineColorIndex))
                }
        }
        private fun getBackgroundColorIndex(optionIndex: Int, lineColorIndex: Int = 1): Int {
                when (optionIndex) {
                        -1 -> {
                                return(if (
                                        this.levelIndex == 1 || this.levelIndex == 2
                                        || this.levelIndex == 3 || this.levelIndex == 4
                                        || this.levelIndex == 5
                                ) 0 else getRandomIndex(0, colorNumber, lineColorIndex))
                        }
                        0 -> return(
                                if (
                                        this.levelIndex == 1 || this.levelIndex == 2
                                        || this.levelIndex == 3 || this.levelIndex == 4
                                        || this.levelIndex == 5
                                ) 0 else sourceBackgroundColorIndex)
                        else -> return(
                                if (
                                        this.levelIndex == 1 || this.levelIndex == 2
                                        || this.levelIndex == 3 || this.levelIndex == 4
                                        || this.levelIndex == 5
                                ) 0 else getRandomIndex(0, colorNumber, sourceBackgroundColorIndex, lineColorIndex))
                }
        }

        /**
         * Rotation in degrees about the view center, chosen by level. Quarter turns are 90, 180 or
         * 270, and eighth turns are 45 to 315. Levels 3 and 5 turn only the choices, levels 4 and
         * 7 only the source, level 8 only the choices, and level 9 both. Levels 1, 2 and 6 never
         * rotate, and any other level draws a whole number from 45 to 269.
         */
        private fun getRotationAngle(optionIndex: Int): Float {
                when(this.levelIndex) {
                        //1 to 9
                        1,
                        2 -> return(0.0f)
                        // nextInt(0, 3) gives 0..2, so a rotated option gets 90, 180 or 270 and
                        // never 0; nextInt(0, 7) below works the same way for 45..315.
                        3 -> return(
                                if(optionIndex == -1) {
                                        0.0f
                                } else {
                                        (90 * (1 + Random.nextInt(0, 3))).toFloat()
                        })
                        4 -> return(
                                if(optionIndex == -1) {
                                        (90 * (1 + Random.nextInt(0, 3))).toFloat()
                                } else {
                                        0.0f
                        })
                        5 -> return(
                                if(optionIndex == -1) {
                                        0.0f
                                } else {
                                        (90 * (1 + Random.nextInt(0, 3))).toFloat()
                        })
                        6 -> return(0.0f)
                        7 -> return(
                                if(optionIndex == -1) {
                                        (45 * (1 + Random.nextInt(0, 7))).toFloat()
                                } else {
                                        0.0f
                        })
                        8 -> return(
                                if(optionIndex == -1) {
                                        0.0f
                                } else {
                                        (45 * (1 + Random.nextInt(0, 7))).toFloat()
                        })
                        9 -> return((45 * (1 + Random.nextInt(0, 7))).toFloat())

                        else  -> return(Random.nextInt(45, 270).toFloat())
                }
        }

        /**
         * Starts MediaPlayerService with the source as an extra and binds to it so that connection
         * can store the instance. The click listener on ivShape911 toggles play and pause only
         * once the binding has been reported.
         */
        private fun playMusic(sourceURL: String) {
                val intent = Intent(this, MediaPlayerService::class.java)
                // Pass the source URL to the service
                intent.putExtra("sourceURL", sourceURL)
                startService(intent)

                // Bind to the service
                bindService(intent, connection, BIND_AUTO_CREATE)

                // Set up a listener for the music toggle button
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

        /**
         * The handler purge stops the timer chain and any round step still pending. Unbinding
         * happens only after onServiceConnected has run.
         */
        override fun onDestroy() {
                super.onDestroy()
                // Ends the timer and any pending round step
                handler.removeCallbacksAndMessages(null)
                // Unbind from the service
                if (serviceBound) {
                        unbindService(connection)
                        serviceBound = false
                }
        }


        /**
         * Only raises isLongPressed. The long press is dispatched by the next ACTION_MOVE, so a
         * press released without a move after 500 ms ends as a tap or a swipe instead.
         */
        private val longPressRunnable = Runnable {
                isLongPressed = true
                Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
        }
        /**
         * Turns raw events into three gesture kinds for treatButtonEvent: a long press once 500 ms
         * have passed and a move arrives, a vertical swipe when the release is more than 30 px
         * above or below the press, and a tap otherwise. It returns true for the four handled
         * actions so the view keeps receiving the gesture, and false for any other action.
         */
        private val touchListener = View.OnTouchListener { view, event ->
                when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                                startX = event.x
                                startY = event.y
                                isLongPressed = false
                                isDraggingValid = true
                                initialViewId = view.id // Store the initial view ID
                                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1) // 500ms for long press
                                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")
                                // Claims the gesture for this view unless another view already
                                // holds it.
                                if(touchedButton == PRESSED_NONE) {
                                        touchedButton = view.id
                                }
                        }

                        MotionEvent.ACTION_MOVE -> {
                                // After a long press fires, touchedButton becomes PRESSED_NONE.
                                // The matching ACTION_UP still calls treatButtonEvent, but its
                                // first check drops the call, so no tap follows the long press.
                                if (isLongPressed) {
                                        handler.removeCallbacks(longPressRunnable)
                                        treatButtonEvent(view.getId(), TOUCHEVENT_LONG, -1)
                                        touchedButton = PRESSED_NONE
                                        isLongPressed = false //long-pressing over-view detection invalidated
                                } else if (isDraggingValid) {
                                        // Handle dragging only if the drag has not been invalidated
                                        val x = event.x
                                        val y = event.y

                                        if (isPointInsideView(x, y, view)) {
                                                Log.d("TouchEvent", "Dragged to: ($x, $y) on view ${view.id}")
                                                checkDragToOtherViews(x, y, view)
                                        } else {
                                                // Leaving the view cancels the gesture: with
                                                // touchedButton cleared, the tap sent on release is
                                                // ignored.
                                                touchedButton = PRESSED_NONE
                                                isDraggingValid = false // Invalidate the drag operation
                                                Log.d(
                                                        "TouchEvent",
                                                        "Dragging outside of view ${view.id}, invalidating drag"
                                                )
                                        }
                                }
                        }

                        MotionEvent.ACTION_UP -> {
                                handler.removeCallbacks(longPressRunnable)
                                // A release reported on a view other than the one holding the
                                // gesture drops the claim, so nothing is dispatched.
                                if (view.id != touchedButton) touchedButton = PRESSED_NONE
                                isLongPressed = false // long-pressing over-view detection invalidated

                                if (isDraggingValid) {
                                        // Handle release only if the drag has not been invalidated
                                        val x = event.x
                                        val y = event.y
                                        // Vertical travel decides the kind, and taps carry the
                                        // horizontal travel instead. Example: a press at y 40
                                        // released at y 190 gives diffy 150, a downward swipe; a
                                        // diffy of 20 is a tap carrying diffx.
                                        val diffx = (x - startX).toInt()
                                        val diffy = (y - startY).toInt()
                                        if (abs(diffy) > MINIMUM_MOVELENGTH) {
                                                treatButtonEvent(view.getId(), TOUCHEVENT_MOVE, diffy)
                                        } else {
                                                treatButtonEvent(view.getId(), TOUCHEVENT_SINGLE, diffx)
                                        }

                                        touchedButton = PRESSED_NONE
                                        Log.d("TouchEvent", "Released at: ($diffx, $diffy) on view ${view.id}")
                                        Log.d("TouchEvent", "Drag Direction: ${getDragDirection(startX, startY, x, y)} on view ${view.id}")
                                } else {
                                        treatButtonEvent(view.getId(), TOUCHEVENT_SINGLE, -1)
                                        touchedButton = PRESSED_NONE
                                }
                        }

                        // A cancelled gesture releases the claim. isLongPressed and
                        // isDraggingValid are reset by the next ACTION_DOWN.
                        MotionEvent.ACTION_CANCEL -> {
                                handler.removeCallbacks(longPressRunnable)
                                touchedButton = PRESSED_NONE
                        }

                        else -> return@OnTouchListener false
                }
                true
        }

        /**
         * Bounds test in the view's own coordinates, matching the x and y its listener receives.
         * Points on the edges count as inside.
         */
        private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
                // Check if the point (x, y) is inside the bounds of the view
                val left = 0
                val top = 0
                val right = view.width
                val bottom = view.height
                return x >= left && x <= right && y >= top && y <= bottom
        }

        /**
         * Names the dominant axis of travel. Ties go to the vertical branch, and because screen y
         * grows downward a positive deltaY is Down.
         */
        private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
                val deltaX = endX - startX
                val deltaY = endY - startY
                return if (abs(deltaX) > abs(deltaY)) {
                        if (deltaX > 0) "Right" else "Left"
                } else {
                        if (deltaY > 0) "Down" else "Up"
                }
        }

        /**
         * Only logs when a drag from the source shape or the first grid cell reaches the tested
         * view; no game state changes.
         */
        private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
                // Check if the dragged point intersects with another view
                when (currentView.id) {
                        R.id.iv_sourcshape -> {
                                // If the current view is ivSourceShape, check if the point is inside ivLevelIndex
                                if (isPointInsideViewRelativeToOtherView(x, y, ivLevelIndex)) {
                                        Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                                }
                        }
                        R.id.iv_shape_411 -> {
                                // If the current view is ivShape411, check if the point is inside ivWaitingSeconds
                                if (isPointInsideViewRelativeToOtherView(x, y, ivWaitingSeconds)) {
                                        Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                                }
                        }
                }
        }

        /**
         * Compares x and y against the other view's rectangle in screen coordinates from
         * getLocationOnScreen.
         */
        private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
                // Check if the point (x, y) is inside the on-screen bounds of another view
                val location = IntArray(2)
                otherView.getLocationOnScreen(location)
                val left = location[0]
                val top = location[1]
                val right = left + otherView.width
                val bottom = top + otherView.height
                return x >= left && x <= right && y >= top && y <= bottom
        }

        /**
         * Shows the testpic12 drawable scaled to the source view. The size is read inside post so
         * that layout has set it, and the cast requires the resource to load as a BitmapDrawable.
         */
        private fun showTestPicture() {

                ivSourceShape.setBackgroundColor(
                        ContextCompat.getColor(this, android.R.color.holo_blue_light))

                // Load a drawable resource as a Bitmap
                val drawable = ContextCompat.getDrawable(this, R.drawable.testpic12)
                val originalBitmap = (drawable as BitmapDrawable).bitmap

                ivSourceShape.post {
                        // Get the dimensions of ivSourceShape after layout is complete
                        val width = ivSourceShape.width
                        val height = ivSourceShape.height

                        // Scale the Bitmap to fit the dimensions of ivSourceShape
                        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true)

                        // Set the scaled Bitmap to the ImageView
                        ivSourceShape.setImageBitmap(scaledBitmap)
                }

        }

        /**
         * Acts on one finished gesture according to the view it came from. Level and waiting
         * seconds respond only before the game starts, the source shape and the correct counter
         * only after an answer, the grid cells only while answering, and the elapsed-seconds view
         * at any time.
         */
        private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int) {
                if(touchedButton != buttonID) return

                when(buttonID) {
                        R.id.iv_waitingseconds -> {
                                if (isGameStarted) return
                                when (eventID) {
                                        TOUCHEVENT_MOVE -> {
                                                // A swipe must exceed 100 px, the value of
                                                // TOUCHEVENT_SINGLE, to count. Downward swipes raise
                                                // the value and upward ones lower it, so a 31 to 100
                                                // px swipe reaches here and changes nothing.
                                                if (moveLength > TOUCHEVENT_SINGLE) {
                                                        // Clamped to 1..10. At a bound the value is restored
                                                        // and the redraw is skipped, since the image already
                                                        // shows that value.
                                                        waitingSeconds++
                                                        if (waitingSeconds > WAITINGSECONDS_LIMIT) {
                                                                waitingSeconds = WAITINGSECONDS_LIMIT
                                                                return
                                                        }

                                                        // Update waitingSeconds
                                                        updateTargetImage(
                                                                ivWaitingSeconds,
                                                                waitingSeconds.toString(),
                                                                Color.WHITE,
                                                                Color.GREEN
                                                        )

                                                } else if (moveLength < -(TOUCHEVENT_SINGLE)) {
                                                        waitingSeconds--
                                                        if (waitingSeconds <= 0) {
                                                                waitingSeconds = 1
                                                                return
                                                        }

                                                        // Update waitingSeconds
                                                        updateTargetImage(
                                                                ivWaitingSeconds,
                                                                waitingSeconds.toString(),
                                                                Color.WHITE,
                                                                Color.GREEN
                                                        )
                                                }
                                        }

                                        // A long press starts the game with the settings as they
                                        // stand: it locks both settings, starts the timer and runs
                                        // the first round. Zeroing elapsedSeconds after startTimer
                                        // is harmless because the first tick comes a second later.
                                        TOUCHEVENT_LONG -> {
                                                // Start the game
                                                isGameStarted = true
                                                startTimer()
                                                // Initialize Elapsed Seconds
                                                elapsedSeconds = 0
                                                updateTargetImage(ivWaitingSeconds, waitingSeconds.toString(), Color.WHITE, Color.rgb(64,64,64))
                                                updateTargetImage(ivLevelIndex, levelIndex.toString(), Color.WHITE, Color.rgb(64,64,64))
                                                renewSourceShape()
                                        }
                                }
                        }

                        R.id.iv_levelindex -> {
                                if (isGameStarted) return
                                when (eventID) {
                                        TOUCHEVENT_MOVE -> {
                                                if (moveLength > TOUCHEVENT_SINGLE) {
                                                        // Clamped to 1..LEVELNUMBER_LIMIT (9) and redrawn
                                                        // even at a bound, unlike the waiting seconds.
                                                        levelIndex++
                                                        if (levelIndex >= LEVELNUMBER_LIMIT) levelIndex = LEVELNUMBER_LIMIT

                                                        // Update levelIndex
                                                        updateTargetImage(
                                                                ivLevelIndex,
                                                                levelIndex.toString(),
                                                                Color.WHITE,
                                                                Color.GREEN
                                                        )
                                                } else if (moveLength < -(TOUCHEVENT_SINGLE)) {
                                                        levelIndex--
                                                        if (levelIndex <= 0) levelIndex = 1

                                                        // Update levelIndex
                                                        updateTargetImage(
                                                                ivLevelIndex,
                                                                levelIndex.toString(),
                                                                Color.WHITE,
                                                                Color.GREEN
                                                        )
                                                }
                                        }

                                        TOUCHEVENT_LONG -> {
                                                // Start the game
                                                isGameStarted = true
                                                startTimer()
                                                // Initialize Elapsed Seconds
                                                elapsedSeconds = 0

                                                updateTargetImage(ivWaitingSeconds, waitingSeconds.toString(), Color.WHITE, Color.rgb(64,64,64))
                                                updateTargetImage(ivLevelIndex, levelIndex.toString(), Color.WHITE, Color.rgb(64,64,64))
                                                renewSourceShape()
                                        }
                                }
                        }

                        // After an answer, any finished gesture on the source shape, tap, swipe or
                        // long press, starts the next round.
                        R.id.iv_sourcshape -> {
                                if (gameStatus != GAMESTATUS_ANSWERED) return
                                renewSourceShape()
                        }

                        // Long-pressing the correct counter after an answer ends the game. A score
                        // is saved only once more than three rounds have started.
                        R.id.iv_correct -> {
                                if (gameStatus != GAMESTATUS_ANSWERED) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                //Save Game Score Here
                                                try {
                                                        // An exception from saving is only logged, so finish
                                                        // still runs.
                                                        if(stringCount > 3) saveScore()
                                                } catch (e: Exception) {
                                                        Log.d("[Exception in ]", e.toString())
                                                }
                                                finish()
                                        }
                                }

                        }

                        // A long press on the elapsed time leaves at any time without saving.
                        R.id.iv_elapsedseconds -> {
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                finish()
                                        }
                                }
                        }

                        // Each 2x2 cell passes its position, which matches the order renewChoices
                        // draws them in: 411, 412, 421, 422.
                        R.id.iv_shape_411 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(0)
                                        }
                                }
                        }

                        R.id.iv_shape_412 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(1)
                                        }
                                }
                        }

                        R.id.iv_shape_421 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(2)
                                        }
                                }
                        }

                        R.id.iv_shape_422 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(3)
                                        }
                                }
                        }

                        R.id.iv_shape_911 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(0)
                                        }
                                }
                        }

                        R.id.iv_shape_912 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(1)
                                        }
                                }
                        }

                        R.id.iv_shape_913 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(2)
                                        }
                                }
                        }

                        R.id.iv_shape_921 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(3)
                                        }
                                }
                        }

                        R.id.iv_shape_922 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(4)
                                        }
                                }
                        }

                        R.id.iv_shape_923 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(5)
                                        }
                                }
                        }

                        R.id.iv_shape_931 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(6)
                                        }
                                }
                        }

                        R.id.iv_shape_932 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(7)
                                        }
                                }
                        }

                        R.id.iv_shape_933 -> {
                                if (gameStatus != GAMESTATUS_ANSWERING) return
                                when (eventID) {
                                        TOUCHEVENT_LONG -> {
                                                checkAnswer(8)
                                        }
                                }
                        }
                }

        }
        /**
         * Starts a round: marks it WAITING, counts it, shows the source panel and draws a new
         * source shape at once. Two chained posts then hide the source after waitingSeconds and
         * show the grid filled with pic11. After a further 3 s below level 6, or 5 s from level 6
         * on, they switch to ANSWERING and draw the four choices. Example: level 7 with 4 waiting
         * seconds shows the choices 9 s after the call.
         */
        private fun renewSourceShape() {
                gameStatus = GAMESTATUS_WAITING
                // The round is counted as soon as it starts, so a round left unanswered still
                // counts toward the save threshold.
                stringCount++
                var endOfCountdown = 5

                llSourceShape.visibility = View.VISIBLE
                llMatrix4.visibility = View.GONE
                llMatrix9.visibility = View.GONE

                if (levelIndex < 6) {
                        endOfCountdown = 3
                }

                // Posted on the same handler as the timer, so onResume and onDestroy also cancel a
                // round in progress.
                handler.postDelayed({
                        llSourceShape.visibility = View.GONE
                        llMatrix4.visibility = View.VISIBLE
                        // pic11 fills the cells during the countdown; renewChoices replaces each
                        // image once its post runs.
                        ivShape411.setImageResource(R.drawable.pic11)
                        ivShape412.setImageResource(R.drawable.pic11)
                        ivShape421.setImageResource(R.drawable.pic11)
                        ivShape422.setImageResource(R.drawable.pic11)
                        handler.postDelayed({
                                gameStatus = GAMESTATUS_ANSWERING
                                renewChoices()
                        }, endOfCountdown * 1000L)
                }, waitingSeconds * 1000L)


                // nextInt(3, 5) gives 3 or 4. It is set before redrawShape's post runs, so the
                // source and, later, the choices all use this vertex count.
                pointNumber = Random.nextInt(3, 5)

                Log.d("[imageWidth-11] ", ivSourceShape.width.toString())
                // Option -1 makes getShapeInfo store this shape as the source when the post runs.
                redrawShape(ivSourceShape,
                        cChoiceOption(-1, -1))
        }
        /**
         * Shuffles options 0 to 3 over the four cells and draws each one; setChoices also records
         * which cell holds option 0. Each redraw is posted, so the posts run in this order and all
         * build from the same source.
         */
        private fun renewChoices() {
                val choiceOption = setChoices(4)
                Log.d("[imageWidth-21] ", ivShape411.width.toString())
                redrawShape(ivShape411, choiceOption[0])
                Log.d("[imageWidth-22] ", ivShape412.width.toString())
                redrawShape(ivShape412, choiceOption[1])
                redrawShape(ivShape421, choiceOption[2])
                redrawShape(ivShape422, choiceOption[3])

        }
        /**
         * Ends answering, so further long presses on the grid are ignored, and shows the source
         * panel again while the grid stays visible. The counter for the result is redrawn on green
         * and set back to light gray 500 ms later.
         */
        private fun checkAnswer(checkedIndex: Int) {
                gameStatus = GAMESTATUS_ANSWERED

                llSourceShape.visibility = View.VISIBLE

                // The correct cell is outlined in blue first. A wrong pick then outlines a second
                // cell in red, and a right pick leaves only the blue one.
                displayBorderColor(answerIndex, Color.BLUE)
                if (checkedIndex == answerIndex){
                        correctAnswerCount++
                        updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.GREEN)
                        // The posted reset redraws the count as it stands when the post runs, so a
                        // later change is not overwritten with an old value.
                        handler.postDelayed({
                                updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.rgb(210,210,210))
                        }, 500)
                } else {
                        displayBorderColor(checkedIndex, Color.RED)
                        wrongAnswerCount++
                        updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.GREEN)
                        handler.postDelayed({
                                updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.rgb(210,210,210))
                        }, 500)
                }
        }
        /**
         * Maps a grid position to its cell and outlines it with a 20 px border. Positions outside
         * 0..3 draw nothing.
         */
        private fun displayBorderColor(theIndex: Int, borderColor: Int) {
                when(theIndex) {
                        0 -> addBorderToImageView(ivShape411, 10 * 2, borderColor)
                        1 -> addBorderToImageView(ivShape412, 10 * 2, borderColor)
                        2 -> addBorderToImageView(ivShape421, 10 * 2, borderColor)
                        3 -> addBorderToImageView(ivShape422, 10 * 2, borderColor)
                }
        }
        /**
         * Wraps the view's current drawable over a stroked rectangle in a LayerDrawable, and
         * insets the image by borderWidth on every side so the border shows around it. The
         * drawable is typed non-null, so the view must already have one; a further call wraps the
         * existing LayerDrawable again.
         */
        private fun addBorderToImageView(
                imageView: ImageView,
                borderWidth: Int,
                borderColor: Int
        ) {
                val originalDrawable: Drawable = imageView.drawable

                // Create a ShapeDrawable for the border
                val borderDrawable = ShapeDrawable(RectShape())
                borderDrawable.paint.color = borderColor // Border color
                borderDrawable.paint.strokeWidth = borderWidth.toFloat()
                borderDrawable.paint.style = Paint.Style.STROKE

                // Create a LayerDrawable with the original drawable and the border drawable
                val layers = arrayOf<Drawable?>(borderDrawable, originalDrawable)
                // The border is the first layer, so it is drawn underneath the inset image.
                val layerDrawable = LayerDrawable(layers)

                // Adjust the inset of the original drawable to make space for the border
                layerDrawable.setLayerInset(
                        1, // Index of the original drawable in the layers array
                        borderWidth, // Left
                        borderWidth, // Top
                        borderWidth, // Right
                        borderWidth // Bottom
                )

                // Set the layered drawable to the ImageView
                imageView.setImageDrawable(layerDrawable)
        }

        /**
         * optionIndex selects the getShapeInfo branch, and imageIndex is the cell position where
         * that option lands.
         */
        class cChoiceOption(val optionIndex: Int, val imageIndex: Int)
        /**
         * Returns a random order of the options 0 until choiceNumber, one per position, and sets
         * answerIndex to the position where option 0 lands. A draw that repeats an option already
         * placed is retried for the same position. Example with 4: draws of 2, 0, 0, 3 and 1 give
         * options 2, 0, 3, 1 and answerIndex 1.
         */
        private fun setChoices(choiceNumber: Int): ArrayList<cChoiceOption> {
                val choices = arrayListOf<cChoiceOption>()

                var index = 0
                while (index < choiceNumber) {
                        // A draw from 1000..9998 taken modulo choiceNumber yields
                        // 0..choiceNumber-1.
                        val theSelectedOptionIndex = Random.nextInt(1000, 9999)%choiceNumber

                        if (choices.isEmpty()) {
                                val choiceOption = cChoiceOption(theSelectedOptionIndex, index)
                                choices.add(choiceOption)
                                Log.d("[choiceOption0]", choiceOption.optionIndex.toString())
                                if(theSelectedOptionIndex == 0) {
                                        answerIndex = index
                                }
                        } else {
                                var isExistent = false
                                for (choiceOption in choices) {
                                        if (choiceOption.optionIndex == theSelectedOptionIndex) {
                                                isExistent = true
                                                break
                                        }
                                }
                                // Draw again for the same position until the option is new
                                if (isExistent) continue
                                val choiceOption = cChoiceOption(theSelectedOptionIndex, index)
                                choices.add(choiceOption)
                                if (theSelectedOptionIndex == 0) {
                                        answerIndex = index
                                }
                                Log.d("[choiceOption1]", choiceOption.optionIndex.toString())
                        }
                        index++
                }

                return(choices)
        }

        /**
         * Renders one option into a bitmap the size of the view. The work runs inside post, so
         * width and height are the laid-out sizes, and getShapeInfo reads and writes the shared
         * source fields when the post runs rather than at the call. The path is rotated about the
         * view center, scaled uniformly to fit the view less a 20 px margin, then centered.
         * Absolute size and position therefore carry no information; only the vertex layout, the
         * colors and the angle do.
         */
        private fun redrawShape(targetImageView: ImageView, choiceOption: cChoiceOption){
                targetImageView.post {
                        // Get the dimensions of IImageView after layout is complete

                        val width = targetImageView.width.toFloat()
                        val height = targetImageView.height.toFloat()

                        val shapeInfo = getShapeInfo(width, height, choiceOption.optionIndex)
                        val lineColor = colorList[shapeInfo.lineColorIndex]
                        val backgroundColor = colorList[shapeInfo.backgroundColorIndex]
                        val points = shapeInfo.points
                        val rotationAngle = shapeInfo.rotationAngle

                        // createBitmap needs positive sizes, which is one more reason this waits
                        // for layout inside post.
                        val bitmap = Bitmap.createBitmap(
                                width.toInt(),
                                height.toInt(),
                                Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(bitmap)

                        // Create a Paint object for drawing the shape
                        val shapePaint = Paint().apply {
                                color = lineColor
                                style = Paint.Style.STROKE
                                strokeWidth = 10f
                        }
                        val backgroundPaint = Paint().apply {
                                color = backgroundColor          // Background color
                                style = Paint.Style.FILL
                        }

                        // 1. Fill the background color
                        canvas.drawRect(0f, 0f, width, height, backgroundPaint)

                        // 2. Create a path for the shape based on SourcePattern
                        val path = Path()
                        path.reset()
                        path.moveTo(points.point1.x, points.point1.y) // Bottom left of the shape
                        path.lineTo(points.point2.x, points.point2.y) // Bottom right of the shape
                        // A -1 index means there is no such vertex, which leaves a triangle or a
                        // bare base line.
                        if(points.index3 >= 0) path.lineTo(points.point3.x, points.point3.y) // Top vertex
                        if(points.index4 >= 0) path.lineTo(points.point4.x, points.point4.y) // Second top vertex
                        path.close()                                  // Close the path to form the shape

                        // 2. Create a transformation matrix for the rotation
                        val matrix = Matrix()
                        val centerX = width / 2f
                        val centerY = height / 2f
                        // Rotating about the view center can push the path past the edges; the
                        // scaling and centering below bring it back inside.
                        matrix.postRotate(rotationAngle, centerX, centerY)
                        path.transform(matrix) // Apply the rotation transformation to the path

                        // 3. Resize the path to fit within a view of given size
                        val bounds = RectF()
                        path.computeBounds(bounds, true) // Get the bounding box of the rotated path

                        // Calculate scaling factor to fit within viewWidth and viewHeight
                        val margin = 20f // Space around the shape to avoid clipping
                        // Example: in a 400 x 300 view, rotated bounds of 320 x 120 give scaleX
                        // 380/320 = 1.19 and scaleY 280/120 = 2.33, and the smaller one keeps the
                        // whole shape inside. The 10 px margin on each side also leaves room for
                        // half of the 10 px stroke, which is drawn centered on the path.
                        val scaleX = (width - margin) / bounds.width()
                        val scaleY = (height - margin) / bounds.height()
                        val scale = min(scaleX, scaleY)

                        // Apply scaling transformation
                        matrix.reset()                      // Reset the matrix for new transformations
                        matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
                        path.transform(matrix)              // Transform the rotated path to correctly resized path

                        // Recompute the bounding box after scaling
                        path.computeBounds(bounds, true)

                        // Center the scaled shape within the given view
                        matrix.reset()                      // Reset the matrix for new transformations
                        // Moves the bounds center onto the view center. Scaling about the bounds
                        // center left the shape where the rotation had put it.
                        matrix.postTranslate(
                                centerX - bounds.centerX(),
                                centerY - bounds.centerY()
                        )
                        path.transform(matrix)              // Transform the rotated path to correctly centered path

                        // Recompute the bounding box after translation
                        path.computeBounds(bounds, true)
                        canvas.drawPath(path, shapePaint)   // Draw the shape path

                        targetImageView.setImageBitmap(bitmap)
                }
        }

        /**
         * Draws text centered on a solid background into a bitmap the size of the view, after
         * layout via post. The text size starts at width / length * 1.1 and is reduced by the
         * ratio of view height to measured text height when the glyphs are taller than the view.
         * Example: width 200 and the text 12 start at 110 px; text measuring 150 px in a 100 px
         * view becomes 73.3 px.
         */
        private fun updateTargetImage(targetImage: ImageView, text: String, textColor: Int, backgroundColor: Int) {
                targetImage.post {
                        val paint = Paint().apply{
                                color = textColor
                                textAlign = Paint.Align.CENTER
                        }

                        // Get the dimensions of IImageView after layout is complete
                        val width = targetImage.width.toFloat()
                        val height = targetImage.height.toFloat()

                        Log.d("[Width:Hight]", "$width : $height" )
                        // Calculate the base text size based on the width and the text length
                        var baseSize = width / text.length * 1.1f
                        // Apply the proportional size to the paint
                        paint.textSize = baseSize// Adjust size as needed
                        // Measure text bounds and adjust font size if necessary
                        val bounds = Rect()
                        paint.getTextBounds(text, 0, text.length, bounds)
                        // Reduce text size if it's too large for the view
                        if (bounds.height() > height) {
                                // Scaling the size by height / measured height shrinks the glyph
                                // height to about the view height, and the bounds are measured
                                // again for the vertical centering below.
                                paint.textSize = baseSize * (height / bounds.height().toFloat())
                                paint.getTextBounds(text, 0, text.length, bounds)
                        }

                        // Create a bitmap matching the size of the ImageView
                        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)

                        // Set the background color
                        canvas.drawColor(backgroundColor)
                        // Centering the text
                        val xPos = width/2
                        // The baseline sits at (height + text height) / 2, which centers glyphs
                        // resting on it. Example: height 100 and text 60 put the baseline at 80
                        // and the glyph tops near 20.
                        val yPos = ((height + bounds.height()) / 2)
                        // Draw the text on the canvas
                        canvas.drawText(text, xPos, yPos, paint)

                        // Set the custom bitmap as the ImageView's image
                        targetImage.setImageBitmap(bitmap)
                }

        }

        /**
         * Stores one record with the correct answers, the rounds started and the elapsed seconds,
         * stamped with the local time. When insertData returns false, a toast is shown instead.
         */
        private fun saveScore() {
                // Save questionCount as a score
                val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                if(!recordManager.insertData(
                                GAMETYPE,
                                correctAnswerCount,
                                stringCount,
                                elapsedSeconds,
                                currentTime)) {
                        Toast.makeText(
                                applicationContext,
                                "[??] error in Calc.saveScore()",
                                Toast.LENGTH_LONG
                        ).show()
                }
        }
}
