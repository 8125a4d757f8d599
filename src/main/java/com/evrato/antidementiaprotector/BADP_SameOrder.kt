package com.evrato.antidementiaprotector

import android.content.ComponentName
import android.content.Context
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

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.random.Random

import unnamed.RecordManager

class BADP_SameOrder : AppCompatActivity() {
    companion object{
        // constants
        private const val KEYEVENT_NONE = -1
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400
        private const val KEYEVENT_FINISH = 900

        /**
         * Event codes the touch listener passes to treatButtonEvent: SINGLE for a tap or a short
         * drag, MOVE for a vertical drag of more than 30 px, LONG for a move that follows a 0.5 s
         * hold.
         */
        private const val TOUCHEVENT_NONE = -1
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300

        /**
         * gameStatus starts at GAMESTATUS_LETTERNUMBER, renewSourceShapes sets WAITING and
         * checkAnswer sets ANSWERED; the grid cells react only in ANSWERING, the one status
         * constant that is public and so readable outside this class. The values are only compared
         * for equality, so their order means nothing.
         */
        private const val GAMESTATUS_LETTERNUMBER = 100
        const val GAMESTATUS_ANSWERING = 200
        private const val GAMESTATUS_WAITING = 300
        private const val GAMESTATUS_ANSWERED = 230
        private const val GAMESTATUS_FINISHING = 400

        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    /**
     * Game type key written as the first field of every score record by saveScore.
     */
    private val GAMETYPE = "BADP_SameOrder.BADP"

    // タイマー
    private var isInitialized: Boolean = false
    private var isGameStarted: Boolean = false
    private var isGameEnded: Boolean = false
    /**
     * These count rounds, not taps: checkAnswer adds one to either counter per finished round.
     * elapsedSeconds grows once a second while isGameStarted is true, is zeroed at game start and
     * is saved with the score.
     */
    private var correctAnswerCount: Int = 0
    private var wrongAnswerCount: Int = 0
    private var elapsedSeconds = 0

    // オーディオ
    private var serviceBound: Boolean = false
    private lateinit var mediaPlayerService: MediaPlayerService
    /**
     * mediaPlayerService is lateinit and only set in onServiceConnected, so every use of it is
     * guarded by serviceBound; onServiceDisconnected clears the flag but leaves the last service
     * object in the field.
     */
    private val connection = object : ServiceConnection {
        override  fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as MediaPlayerService.MediaPlayerBinder
            mediaPlayerService = binder.getService()
            serviceBound = true
        }

        override  fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
        }
    }

    // レコード管理
    private lateinit var recordManager: RecordManager

    /**
     * colorNumber must equal the size of colorList, because the colour pickers draw indexes below
     * it. Index 0 is gray, 1 black, 2 white, 3 green, 4 blue and 5 red; line colours are drawn
     * from 1 to 5 only, so gray can appear only as a background.
     */
    private val colorNumber = 6
    private val colorList = arrayListOf<Int>(
        Color.rgb(128, 128, 128),
        Color.BLACK, Color.WHITE,
        Color.GREEN, Color.BLUE, Color.RED)

    private val choiceList = ArrayList<Int>()

    private var colorIndex = -1
    private var sourceBackgroundColorIndex = -1
    private var sourceLineColorIndex = -1
    private var answerIndex = -1
    private var displayText = "Press the Bluetooth Remote"

    /**
     * One main-looper handler carries the elapsed-time chain, the long-press detector, the counter
     * flashes and the SourceShapeRenewer step, so removeCallbacksAndMessages(null) drops all of
     * them at once. The handler is public, as are gameStatus, sourceNumber, cycleNumber and
     * several views below, so code that is given this activity can reach them.
     */
    val handler = Handler(Looper.getMainLooper())
    var gameStatus = GAMESTATUS_LETTERNUMBER

    /**
     * Number of shapes to remember per round, kept between 2 and SOURCENUMBER_LIMIT by
     * treatButtonEvent; it also selects the colour and rotation rules and decides how many grid
     * cells show real shapes rather than decoys.
     */
    var sourceNumber = -1
    private val SOURCENUMBER_LIMIT = 9
    /**
     * choiceShapes holds the drawn shape of each grid cell, entry k for cell k. choiceOrderIndexes
     * is the answer key: entry p names the cell that must be tapped p-th. selectedOrderIndexes
     * records the taps as (tap position, cell); selectionCount counts the taps and correctCount
     * the taps that hit the expected cell for their position.
     */
    private val choiceShapes = ArrayList<cShapeInfo>()
    private val choiceOrderIndexes = ArrayList<cChoiceOption>()
    private val selectedOrderIndexes = ArrayList<cChoiceOption>()
    private var selectionCount = -1
    private var correctCount = -1

    /**
     * The round's shapes in the order they must be remembered; setSourceShapeInfos rebuilds the
     * list each round and getShapeInfo copies from it for options below sourceNumber.
     */
    val sourceShapeInfos = ArrayList<cShapeInfo>()
    private val LEVELINDEX_COLOR = 5
    private val DIVISIONNUMBER = 5

    /**
     * Second setup value, kept between 1 and CYCLENUMBER_LIMIT by treatButtonEvent; onResume sets
     * it to 3.
     */
    var cycleNumber = -1
    private var waitingCountdown = -1
    private val CYCLENUMBER_LIMIT = 10
    private var correctAnswer = -1

    /**
     * Round counter: renewSourceShapes adds one per round, onResume zeroes it, and saveScore
     * stores it, only when it is above 3.
     */
    private var stringCount = -1
    private var previousLetterNo: Int = -1
    private var letter1Source: Int = -1
    private var letter2Source: Int = -1
    private var letter3Source: Int = -1
    private var letter4Source: Int = -1
    private var letter5Source: Int = -1
    private var letter6Source: Int = -1
    private var letter7Source: Int = -1
    private var letter8Source: Int = -1
    private var letter9Source: Int = -1
    private var letter1Input: Int = -1
    private var letter2Input: Int = -1
    private var letter3Input: Int = -1
    private var letter4Input: Int = -1
    private var letter5Input: Int = -1
    private var letter6Input: Int = -1
    private var letter7Input: Int = -1
    private var letter8Input: Int = -1
    private var letter9Input: Int = -1

    private lateinit var ivSourceNumber: ImageView
    private lateinit var ivCycleNumber: ImageView
    lateinit var ivSourceShape: ImageView
    /**
     * The ivShape9xx views are the 3x3 cells named by row and column; every when chain below maps
     * them to indexes 0 to 8 in reading order, 911 being 0 and 933 being 8. The ivShape4xx views
     * are the 2x2 cells, addressed as 0 to 3.
     */
    lateinit var ivShape911: ImageView
    lateinit var ivShape912: ImageView
    lateinit var ivShape913: ImageView
    lateinit var ivShape921: ImageView
    lateinit var ivShape922: ImageView
    lateinit var ivShape923: ImageView
    lateinit var ivShape931: ImageView
    lateinit var ivShape932: ImageView
    lateinit var ivShape933: ImageView
    private lateinit var ivShape411: ImageView
    private lateinit var ivShape412: ImageView
    private lateinit var ivShape421: ImageView
    private lateinit var ivShape422: ImageView
    private lateinit var ivCorrectCounter: ImageView
    private lateinit var ivWrongCounter: ImageView
    private lateinit var ivElapsedSecond: ImageView
    lateinit var llSourceShape: LinearLayout
    private lateinit var llMatrix4: LinearLayout
    lateinit var llMatrix9: LinearLayout

    /**
     * isDraggingValid turns false once a touch leaves its view. touchedButton holds the id of the
     * view where the current gesture began, or -1, and treatButtonEvent ignores events for any
     * other id. MINIMUM_MOVELENGTH is the vertical travel in pixels above which a release counts
     * as a move.
     */
    private var isDraggingValid: Boolean = true
    private var touchedButton: Int = -1
    private val MINIMUM_MOVELENGTH = 30

    /**
     * PRESSED_NONE (-1) is also the empty value of touchedButton. PRESSEDTIME_STEP1, 500 ms, is
     * how long the touch listener waits after ACTION_DOWN before flagging a long press.
     */
    private val PRESSED_NONE = -1
    private var pressedKeyCode = PRESSED_NONE
    private var previousKeyCode = PRESSED_NONE
    private var pressedTime = -1L
    private val PRESSEDTIME_STEP1 = 500L
    private val PRESSEDTIME_STEP2 = 1000L
    private val PRESSEDTIME_STEP3 = 2000L

    // 開始時点
    private var startX: Float = 0f
    /**
     * Start point in the touched view's own coordinates, as MotionEvent.x and y give them; the
     * release displacement is measured from here.
     */
    private var startY: Float = 0f
    private var isLongPressed: Boolean = false
    private var initialViewId: Int = 0

    /**
     * Posted 500 ms after ACTION_DOWN, this only sets the flag; the LONG event is raised by the
     * next ACTION_MOVE. A hold that ends without any move therefore reaches ACTION_UP and is
     * reported as a single or a move.
     */
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: (${startX}, ${startY})")
    }

    data class cPoint (val x: Float, val y: Float)

    /**
     * Lays out one outline on a 10 by 10 grid over width and height: two fixed base corners at 20%
     * and 80% of the width and 70% of the height, plus one or two upper vertices at 30% of the
     * height in one of five columns. Only the column indexes tell layouts apart, and they are what
     * checkSame compares.
     */
    class cShapePoints(width: Float, height: Float, pointNumber: Int) {
        var isChangeable = false
        private val baseWidth = width
        private val baseHeight = height
        private val DIVISIONNUMBER = 5
        val point1: cPoint
        val point2: cPoint
        val index3: Int
        val point3: cPoint
        val index4: Int
        val point4: cPoint
        init {
            // With base 10 and a 500 by 400 area, widthStep is 50 and heightStep 40, so point1 is
            // (100, 280) and point2 is (400, 280).
            val base = DIVISIONNUMBER * 2
            val undefinedPoint = cPoint(-1f, -1f)
            val widthStep = baseWidth / base
            val heightStep = baseHeight / base
            point1 = cPoint(2 * widthStep, baseHeight - 3 * heightStep)
            point2 = cPoint(baseWidth - 2 * widthStep, baseHeight - 3 * heightStep)
            // pointNumber 3 gives a triangle and 4 a quadrilateral; any other count leaves index3
            // and index4 at -1, and the drawing code then draws only the base line.
            when (pointNumber) {
                3 -> {
                    if (isChangeable) {
                        var newIndex3 = -1
                        while (newIndex3 == -1) {
                            newIndex3 = Random.nextInt(0, DIVISIONNUMBER)
                        }
                        index3 = newIndex3
                    } else {
                        index3 = Random.nextInt(0, DIVISIONNUMBER)
                    }
                    // Column i sits at (1 + 2i) tenths of the width and the upper row at 3 tenths
                    // of the height: index3 2 on a 500 by 400 area puts the apex at (250, 120).
                    point3 = cPoint(widthStep + 2 * index3 * widthStep, baseHeight - 7 * heightStep)
                    index4 = -1
                    point4 = undefinedPoint   // dummy point
                }
                4 -> {
                    if (isChangeable) {
                        var newIndex3 = -1
                        while (newIndex3 == -1) {
                            newIndex3 = Random.nextInt(1, DIVISIONNUMBER)
                        }
                        index3 = newIndex3
                        var newIndex4 = 0
                        if (newIndex3 != 1) {
                            newIndex4 = -1
                            while (newIndex4 == -1) {
                                newIndex4 = Random.nextInt(0, index3)
                            }
                        }
                        index4 = newIndex4
                    } else {
                        // index4 is drawn below index3, so point4 always lies left of point3 and
                        // the path point1, point2, point3, point4 never crosses itself; five
                        // columns give 10 such pairs.
                        index3 = Random.nextInt(1, DIVISIONNUMBER)
                        index4 = Random.nextInt(0, index3)
                    }
                    point3 = cPoint(widthStep + 2 * index3 * widthStep, baseHeight - 7 * heightStep)
                    point4 = cPoint(widthStep + 2 * index4 * widthStep, baseHeight - 7 * heightStep)
                }
                else -> {   // ダミー
                    index3 = -1
                    point3 = undefinedPoint   // dummy point
                    index4 = -1
                    point4 = undefinedPoint   // dummy point
                }
            }
        }
        /**
         * Two layouts match when both column indexes match. A triangle keeps index4 at -1, so it
         * never matches a quadrilateral. The area size is not compared, so layouts built for views
         * of different sizes can still match.
         */
        fun checkSame(shapePoint: cShapePoints): Boolean  {
            var theResult: Boolean = true
            if (index3 != shapePoint.index3) theResult = false
            else if (index4 != shapePoint.index4) theResult = false
            return theResult
        }
    }

    // 画面構成情報
    class cShapeInfo(val points: cShapePoints, val lineColorIndex: Int,
                     val backgroundColorIndex: Int, val rotationAngle: Float) {

        /**
         * Points are compared first, then line colour, then background; rotationAngle is not
         * compared, so two infos that differ only in angle count as the same shape.
         */
        fun checkSame(shapeInfo: cShapeInfo): Boolean  {
            var theResult: Boolean = true
            if (!points.checkSame(shapeInfo.points)) theResult = false
            else if (lineColorIndex != shapeInfo.lineColorIndex) theResult = false
            else if (backgroundColorIndex != shapeInfo.backgroundColorIndex) theResult = false
            return theResult
        }
    }

    /**
     * optionIndex is a 0-based position in the tap order and imageIndex a grid cell from 0 to 8;
     * the same pair serves the shuffled options, the answer key and the recorded taps.
     */
    class cChoiceOption (val optionIndex: Int, val imageIndex: Int) {}

    /**
     * Each call starts a separate chain that reposts itself every 1000 ms for as long as the
     * handler keeps it; ticks while isGameStarted is false change nothing. The chain stops only
     * when the handler's callbacks are removed, as onResume and onDestroy do.
     */
    private fun startTimer() {
        // タイマー開始
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 次のUI更新をスケジュール
                handler.postDelayed(this, 1000)

                // 経過秒数を更新
                if (isGameStarted) {
                    elapsedSeconds++
                    updateTargetImage(ivElapsedSecond, elapsedSeconds.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                }
            }
        }, 1000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.sameorder)
        // 向き
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // 余白を調整
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // One RecordManager per activity; saveScore writes through it.
        recordManager = RecordManager(this)

        // get views
        ivSourceNumber = findViewById<ImageView>(R.id.iv_sourcenumber)
        ivCycleNumber = findViewById<ImageView>(R.id.iv_cyclenumber)
        ivSourceShape = findViewById<ImageView>(R.id.iv_sourcshape)
        ivShape411 = findViewById<ImageView>(R.id.iv_shape_411)
        ivShape412 = findViewById<ImageView>(R.id.iv_shape_412)
        ivShape421 = findViewById<ImageView>(R.id.iv_shape_421)
        ivShape422 = findViewById<ImageView>(R.id.iv_shape_422)
        ivShape911 = findViewById<ImageView>(R.id.iv_shape_911)
        ivShape912 = findViewById<ImageView>(R.id.iv_shape_912)
        ivShape913 = findViewById<ImageView>(R.id.iv_shape_913)
        ivShape921 = findViewById<ImageView>(R.id.iv_shape_921)
        ivShape922 = findViewById<ImageView>(R.id.iv_shape_922)
        ivShape923 = findViewById<ImageView>(R.id.iv_shape_923)
        ivShape931 = findViewById<ImageView>(R.id.iv_shape_931)
        ivShape932 = findViewById<ImageView>(R.id.iv_shape_932)
        ivShape933 = findViewById<ImageView>(R.id.iv_shape_933)
        llSourceShape = findViewById<LinearLayout>(R.id.ll_sourceshape)
        llMatrix4 = findViewById<LinearLayout>(R.id.ll_imagematrix2x2)
        llMatrix9 = findViewById<LinearLayout>(R.id.ll_imagematrix3x3)
        ivCorrectCounter = findViewById<ImageView>(R.id.iv_correct)
        ivWrongCounter = findViewById<ImageView>(R.id.iv_wrong)
        ivElapsedSecond = findViewById<ImageView>(R.id.iv_elapsedseconds)

        // The labels, the source shape and the nine grid cells all share one listener, which tells
        // them apart by view id.
        ivSourceNumber.setOnTouchListener(touchListener)
        ivCycleNumber.setOnTouchListener(touchListener)
        ivSourceShape.setOnTouchListener(touchListener)
        ivShape911.setOnTouchListener(touchListener)
        ivShape912.setOnTouchListener(touchListener)
        ivShape913.setOnTouchListener(touchListener)
        ivShape921.setOnTouchListener(touchListener)
        ivShape922.setOnTouchListener(touchListener)
        ivShape923.setOnTouchListener(touchListener)
        ivShape931.setOnTouchListener(touchListener)
        ivShape932.setOnTouchListener(touchListener)
        ivShape933.setOnTouchListener(touchListener)
        ivCorrectCounter.setOnTouchListener(touchListener)
        ivWrongCounter.setOnTouchListener(touchListener)
        ivElapsedSecond.setOnTouchListener(touchListener)

        // Sets sourceShapePoints once at creation so the lateinit field holds a value; on a -1 by
        // -1 area every coordinate comes out at or below zero until getShapeInfo(-1) replaces it.
        sourceShapePoints = cShapePoints(-1f, -1f, 3)
    }

    override fun onResume() {
        super.onResume()
        // The game returns to its start, so the timer and the round's pending steps end here; the
        // next start begins them again.
        handler.removeCallbacksAndMessages(null)

        // target, choiceの選択
        llSourceShape.visibility = View.VISIBLE
        llMatrix4.visibility = View.GONE
        llMatrix9.visibility = View.GONE

        // 初期化
        correctAnswerCount = 0
        wrongAnswerCount = 0
        stringCount = 0
        isGameStarted = false
        // Each resume offers sourceNumber 2 and cycleNumber 3 again, whatever was set before.
        sourceNumber = 2
        cycleNumber = 3

        // Green backgrounds mark the two labels as adjustable; game start repaints them dark gray.
        // elapsedSeconds is shown with its last value, since only a game start zeroes it.
        updateTargetImage(ivSourceNumber, sourceNumber.toString(), Color.WHITE, Color.GREEN)
        updateTargetImage(ivCycleNumber, cycleNumber.toString(), Color.WHITE, Color.GREEN)
        updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.rgb(210, 210, 210))
        updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.rgb(210, 210, 210))
        updateTargetImage(ivElapsedSecond, elapsedSeconds.toString(), Color.rgb(210, 210, 210), Color.rgb(64, 64, 64))
    }

    /**
     * Starts a round: marks it WAITING, counts it in stringCount, shows the source panel with the
     * pic11 image and hides both grids, builds sourceNumber new shapes on ivSourceShape's current
     * size, and posts a SourceShapeRenewer to run one second later. The source view must already
     * have been laid out, or the shapes are built on a zero size.
     */
    private fun renewSourceShapes() {
        Log.d("[renewSourceShapes()]", gameStatus.toString())
        gameStatus = GAMESTATUS_WAITING
        stringCount++
        llSourceShape.visibility = View.VISIBLE
        ivSourceShape.setImageResource(R.drawable.pic11)
        llMatrix4.visibility = View.GONE
        llMatrix9.visibility = View.GONE

        // IntRef is a mutable box, so a change made through it is seen by every holder of the same
        // box. screeningSeconds is 5 from level 6 up and 3 below.
        var screeningSeconds = Ref.IntRef()
        screeningSeconds.element = 5
        if (sourceNumber < 6) screeningSeconds.element = 3

        // 形状生成
        val imageWidth = ivSourceShape.width.toFloat()
        val imageHeight = ivSourceShape.height.toFloat()
        setSourceShapeInfos(imageWidth, imageHeight)

        // Both boxes start at 0, the default of IntRef.element, and go to the renewer together
        // with screeningSeconds and this activity.
        val cycleIndex = Ref.IntRef()
        val shapeIndex = Ref.IntRef()
        handler.postDelayed(
            SourceShapeRenewer(shapeIndex, this, cycleIndex,
                screeningSeconds), 1000)
    }

    /**
     * Undoes the taps of the current round while keeping the answer key: the counters go to zero
     * and each of the nine cells is redrawn from choiceShapes without numbers. choiceShapes must
     * hold nine entries, as renewChoices leaves it, or the indexing throws.
     */
    private fun clearSelection() {
        Log.d("[clearSelection()]", gameStatus.toString())
        // 現在の選択項目を解除
        selectionCount = 0
        correctCount = 0
        selectedOrderIndexes.clear()

        // Redraw
        redrawChoiceShape(ivShape911, choiceShapes[0])
        redrawChoiceShape(ivShape912, choiceShapes[1])
        redrawChoiceShape(ivShape913, choiceShapes[2])
        redrawChoiceShape(ivShape921, choiceShapes[3])
        redrawChoiceShape(ivShape922, choiceShapes[4])
        redrawChoiceShape(ivShape923, choiceShapes[5])
        redrawChoiceShape(ivShape931, choiceShapes[6])
        redrawChoiceShape(ivShape932, choiceShapes[7])
        redrawChoiceShape(ivShape933, choiceShapes[8])
    }

    fun renewChoices() {
        Log.d("[renewChoices()]", gameStatus.toString())
        val choiceNumber = 9
        // setChoices shuffles positions 0 to 8 over the nine cells and rebuilds the answer key
        // field. The local list shadows the field of the same name: it holds all nine (position,
        // cell) pairs with entry k for cell k, while the field keeps only positions below
        // sourceNumber.
        val choiceOrderIndexes = setChoices(choiceNumber)

        // 現在の選択項目を解除
        selectionCount = 0
        correctCount = 0
        // choiceShapes is emptied before the nine appends below, so index k of the list stays cell
        // k.
        choiceShapes.clear()
        selectedOrderIndexes.clear()

        // 選択肢情報の生成
        when (choiceNumber) {
            9 -> {
                renewChoiceShapeInfo(ivShape911, choiceOrderIndexes[0])
                renewChoiceShapeInfo(ivShape912, choiceOrderIndexes[1])
                renewChoiceShapeInfo(ivShape913, choiceOrderIndexes[2])
                renewChoiceShapeInfo(ivShape921, choiceOrderIndexes[3])
                renewChoiceShapeInfo(ivShape922, choiceOrderIndexes[4])
                renewChoiceShapeInfo(ivShape923, choiceOrderIndexes[5])
                renewChoiceShapeInfo(ivShape931, choiceOrderIndexes[6])
                renewChoiceShapeInfo(ivShape932, choiceOrderIndexes[7])
                renewChoiceShapeInfo(ivShape933, choiceOrderIndexes[8])
            }
        }
    }

    /**
     * Appends to choiceShapes, so calls must come in cell order 0 to 8; the shape is chosen by the
     * cell's shuffled position, not by the cell.
     */
    private fun renewChoiceShapeInfo (imageView: ImageView, choiceOption: cChoiceOption) {
        val choiceShape =
            getShapeInfo(
                imageView.width.toFloat(),
                imageView.height.toFloat(),
                choiceOption.optionIndex)
        choiceShapes.add(choiceShape)
        redrawChoiceShape(imageView, choiceShape)
    }

    /**
     * Takes view-local coordinates, as MotionEvent.x and y give them, and counts the edges as
     * inside.
     */
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }

    /**
     * The larger axis wins and a tie goes vertical: a move of (30, 30) reports Down and one of
     * (-40, 10) reports Left. Screen y grows downward.
     */
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val dx = endX - startX
        val dy = endY - startY
        return if (abs(dx) > abs(dy)) {
            if (dx > 0) "Right" else "Left"
        } else {
            if (dy > 0) "Down" else "Up"
        }
    }

    /**
     * Only writes log lines; a drag from the source shape over the level label, or from cell 411
     * over the cycle label, changes no state.
     */
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        // 今回は2つのImageViewがあるという前提です
        when (currentView.id) {
            R.id.iv_sourcshape -> {
                // 開始がImageView1, 他方に移動がImageView2
                if (isPointInsideViewRelativeToOtherView(x, y, ivSourceNumber)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_shape_411 -> {
                // 開始がImageView2, 他方に移動がImageView1
                if (isPointInsideViewRelativeToOtherView(x, y, ivCycleNumber)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    /**
     * Tests x and y against the other view's on-screen rectangle from getLocationOnScreen, edges
     * included, so the point has to be in screen coordinates for the test to mean anything.
     */
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        // 他方のViewの座標を取得
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)

        val otherViewX = location[0]
        val otherViewY = location[1]

        return x >= otherViewX && x <= otherViewX + otherView.width &&
                y >= otherViewY && y <= otherViewY + otherView.height
    }

    /**
     * Stores one record: game type, rounds answered right, rounds played, elapsed seconds and the
     * local time as yyyy-MM-dd HH:mm:ss. A false result from insertData leads to a long toast;
     * exceptions are not caught here but by the caller in treatButtonEvent.
     */
    private fun saveScore() {
        // 現在の時間を取得
        val currentTime = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()
        ).format(Date())

        if (!recordManager.insertData(GAMETYPE, correctAnswerCount, stringCount, elapsedSeconds, currentTime)) {
            Toast.makeText(applicationContext, "[??] error in Calc.saveScore()", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Dispatches a gesture by view id. The first check drops any event whose view is not the one
     * that began the gesture, and this is also how the touch listener cancels a gesture: it sets
     * touchedButton to -1 first. For MOVE, moveLength is the vertical travel in pixels, positive
     * downward.
     */
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int = -1) {
        // ボタンが一致しない
        if (touchedButton != buttonID) return

        // 全般
        if (buttonID == R.id.iv_cyclenumber) {
            // Setup gestures count only before the game starts; after that the labels stay fixed
            // until onResume resets isGameStarted.
            if (isGameStarted) return    // ゲーム中は無視
            when (eventID) {
                TOUCHEVENT_MOVE -> {
                    // Only drags longer than 100 px change the value: down adds one, up takes one
                    // away, and 31 to 100 px do nothing. At 10 another drag down sets 10 again and
                    // returns without redrawing; the floor is 1.
                    if (moveLength > 100) {
                        if (++cycleNumber > CYCLENUMBER_LIMIT) {
                            cycleNumber = CYCLENUMBER_LIMIT
                            return
                        }
                    } else if (moveLength < -100) {
                        if (--cycleNumber <= 0 ) {
                            cycleNumber = 1
                            return
                        }
                    } else return
                    updateTargetImage(ivCycleNumber, cycleNumber.toString(), Color.WHITE, Color.GREEN)
                }
                // A long press on either label starts the game: the timer chain begins, elapsed
                // time is zeroed, both labels turn dark gray and the first round is built.
                TOUCHEVENT_LONG -> {
                    // ゲームスタート
                    isGameStarted = true
                    startTimer()
                    elapsedSeconds = 0
                    updateTargetImage(ivCycleNumber, cycleNumber.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                    updateTargetImage(ivSourceNumber, sourceNumber.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                    renewSourceShapes()
                } else -> return
            }
        } else
        if (buttonID == R.id.iv_sourcenumber) {
            if (isGameStarted) return    // ゲーム中は無視
            when (eventID) {
                TOUCHEVENT_MOVE -> {
                    // sourceNumber stays within 2 to 9: 9 plus a drag down gives 9 and 2 minus a
                    // drag up gives 2; unlike the cycle label, this label is redrawn even when the
                    // value is clamped.
                    if (moveLength > 100) {
                        if (++sourceNumber >= SOURCENUMBER_LIMIT) sourceNumber = SOURCENUMBER_LIMIT
                    } else if (moveLength < -100) {
                        if (--sourceNumber <= 1) sourceNumber = 2
                    } else return
                    updateTargetImage(ivSourceNumber, sourceNumber.toString(), Color.WHITE, Color.GREEN)
                }
                TOUCHEVENT_LONG -> {
                    // ゲームスタート
                    isGameStarted = true
                    startTimer()
                    elapsedSeconds = 0
                    updateTargetImage(ivCycleNumber, cycleNumber.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                    updateTargetImage(ivSourceNumber, sourceNumber.toString(), Color.WHITE, Color.rgb(64, 64, 64))
                    renewSourceShapes()
                } else -> return
            }
        } else
        if (buttonID == R.id.iv_sourcshape) {
            // Any gesture on the source shape after an answer starts the next round.
            if (gameStatus != GAMESTATUS_ANSWERED) return
            renewSourceShapes()
        } else
        // 回答モード
        if (buttonID == R.id.iv_shape_411) {
            // The 2x2 cells react only while ANSWERING and only to a long press, which closes the
            // round through checkAnswer.
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> checkAnswer(0)
                else -> return
            }
        } else
        if (buttonID == R.id.iv_shape_412) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> checkAnswer(1)
                else -> return
            }
        } else
        if (buttonID == R.id.iv_shape_421) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> checkAnswer(2)
                else -> return
            }
        } else
        if (buttonID == R.id.iv_shape_422) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> checkAnswer(3)
                else -> return
            }
        } else
        if (buttonID == R.id.iv_shape_911) {
            // After an answer, a gesture on either of the first two cells starts the next round;
            // renewSourceShapes sets WAITING, so the next check returns and the gesture is not
            // also taken as a choice. The other seven cells ignore gestures once a round is
            // answered.
            if (gameStatus == GAMESTATUS_ANSWERED) renewSourceShapes()
            if (gameStatus != GAMESTATUS_ANSWERING) return
            // While answering, a long press clears the round's taps and any other event, single or
            // move, selects the cell.
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(0)
            }
        } else
        if (buttonID == R.id.iv_shape_912) {
            if (gameStatus == GAMESTATUS_ANSWERED) renewSourceShapes()
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(1)
            }
        } else
        if (buttonID == R.id.iv_shape_913) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(2)
            }
        } else
        if (buttonID == R.id.iv_shape_921) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(3)
            }
        } else
        if (buttonID == R.id.iv_shape_922) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(4)
            }
        } else
        if (buttonID == R.id.iv_shape_923) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(5)
            }
        } else
        if (buttonID == R.id.iv_shape_931) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(6)
            }
        } else
        if (buttonID == R.id.iv_shape_932) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(7)
            }
        } else
        if (buttonID == R.id.iv_shape_933) {
            if (gameStatus != GAMESTATUS_ANSWERING) return
            when (eventID) {
                TOUCHEVENT_LONG -> clearSelection()
                else -> checkChoice(8)
            }
        }
        else if (buttonID == R.id.iv_correct) {
            // Long-pressing the correct counter after an answer ends the activity; the score is
            // written first only when more than three rounds were played, and an exception while
            // saving is logged and the activity still finishes.
            if (gameStatus != GAMESTATUS_ANSWERED) return
            when (eventID) {
                TOUCHEVENT_LONG -> {
                    try {
                        if (stringCount > 3) saveScore()
                    } catch (e: Exception) {
                        Log.d("[Exception in ]", e.toString())
                    }
                    finish()
                }
                else -> return
            }
        }
        else if (buttonID == R.id.iv_elapsedseconds) {
            // A long press on the timer closes the activity at any time, without saving.
            when (eventID) {
                TOUCHEVENT_LONG -> finish()
                else -> return
            }
        }
    }

    private lateinit var sourceShapePoints: cShapePoints
    /**
     * Closes a round: it counts as right only when correctCount equals sourceNumber, that is when
     * every tap hit the expected cell for its position. The matching counter is redrawn on green
     * and set back to light gray 500 ms later through the handler.
     */
    private fun checkAnswer(checkedIndex: Int) {
        gameStatus = GAMESTATUS_ANSWERED
        var theResult = false
        // 正否チェック
        if (correctCount == sourceNumber) theResult = true

        // 正解をセット
        displayAnswer()
        // check 成功 : 失敗にて
        if (theResult) {
            correctAnswerCount++
            // 背景を緑に変更
            updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.GREEN)
            handler.postDelayed(
                { updateTargetImage(ivCorrectCounter, correctAnswerCount.toString(), Color.BLUE, Color.rgb(210, 210, 210))}, 500)
        } else {
            wrongAnswerCount++
            // 背景を緑に変更
            updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.GREEN)
            handler.postDelayed(
                { updateTargetImage(ivWrongCounter, wrongAnswerCount.toString(), Color.RED, Color.rgb(210, 210, 210))}, 500)
        }
    }

    /**
     * For each cell in the answer key, redraws it with its correct 1-based position at the top
     * left and, if it was tapped, the position of its first tap at the top right; cells outside
     * the key keep their current image, tap number included. Example: a cell that is answer
     * position 1 and was tapped first shows 2 on the left and 1 on the right.
     */
    private fun displayAnswer() {
        // 0
        var imageIndex = 0
        var correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        var selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape911, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape911, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 1
        imageIndex = 1
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape912, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape912, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 2
        imageIndex = 2
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape913, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape913, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 3
        imageIndex = 3
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape921, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape921, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 4
        imageIndex = 4
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape922, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape922, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 5
        imageIndex = 5
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape923, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape923, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 6
        imageIndex = 6
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape931, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape931, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 7
        imageIndex = 7
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape932, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape932, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
        // 8
        imageIndex = 8
        correctOrder = choiceOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        selectedOrder = selectedOrderIndexes.filter { item -> item.imageIndex == imageIndex }.firstOrNull()
        if (correctOrder != null) {
            if (selectedOrder != null) redrawChoiceShape(ivShape933, choiceShapes[imageIndex], selectedOrder.optionIndex + 1, correctOrder.optionIndex + 1)
            else redrawChoiceShape(ivShape933, choiceShapes[imageIndex], -1, correctOrder.optionIndex + 1)
        }
    }

    /**
     * Maps 2x2 indexes 0 to 3 to ivShape411, 412, 421 and 422 and frames that cell 20 px wide; any
     * other index does nothing.
     */
    private fun displayBorderColor (theIndex: Int, borderColor: Int) {
        if (theIndex == 0) {
            addBorderToImageView(
                ivShape411,
                20,
                borderColor
            )
        } else
        if (theIndex == 1) {
            addBorderToImageView(
                ivShape412,
                20,
                borderColor
            )
        } else
        if (theIndex == 2) {
            addBorderToImageView(
                ivShape421,
                20,
                borderColor
            )
        } else
        if (theIndex == 3) {
            addBorderToImageView(
                ivShape422,
                20,
                borderColor
            )
        }
    }

    /**
     * Wraps the view's current drawable in a two-layer LayerDrawable, a stroked rectangle in
     * borderColor under the old image, which is inset by borderWidth on every side so the frame
     * shows around it. The current drawable is wrapped as it is, so a second call on the same view
     * nests another frame.
     */
    private fun addBorderToImageView(imageView: ImageView, borderWidth: Int, borderColor: Int) {
        // 現在の表示Drawableを取得
        val originalDrawable = imageView.drawable

        // 枠線のDrawable
        val borderDrawable = ShapeDrawable(RectShape()).apply {
            paint.color = borderColor
            paint.strokeWidth = borderWidth.toFloat()
            paint.style = Paint.Style.STROKE
        }

        // 新しいレイヤードDrawableを作成
        val layers = arrayOf(borderDrawable, originalDrawable)
        val layerDrawable = LayerDrawable(layers)
        // Index 1 is the original image, drawn after the border; it is the layer that the inset
        // shrinks.
        layerDrawable.setLayerInset(1, borderWidth, borderWidth, borderWidth, borderWidth)

        // ImageViewにLayerDrawableを設定
        imageView.setImageDrawable(layerDrawable)
    }

    // display & evaluate
    private fun setChoices(choiceNumber: Int): ArrayList<cChoiceOption> {
        // Draws a random permutation: each cell in turn takes a number from 1000 to 9998 reduced
        // modulo choiceNumber, and a value already taken is drawn again, so the nine options come
        // out as 0 to 8 in random order.
        var choiceOptions = ArrayList<cChoiceOption>()

        // 正答セット
        var optionIndex = 0
        var index = 0
        while (index < choiceNumber) {
            var orderIndex = Random.nextInt(1000, 9999)
            val optionIndex = orderIndex % choiceNumber
            // 選択肢が重複しないようチェック
            if (choiceOptions.isEmpty()) {
                val choiceOption = cChoiceOption(optionIndex, index)
                choiceOptions.add(choiceOption)
                Log.d("[choiceOption0]", choiceOption.optionIndex.toString())
            } else {
                var isExistent = false
                for (option in choiceOptions) {
                    if (option.optionIndex == optionIndex) {
                        isExistent = true
                        break
                    }
                }
                // On a repeat, index is not advanced, so the same cell draws again; fewer free
                // values are left for later cells, so they tend to need more draws.
                if (isExistent) continue   // 重複あり: 再抽選
                val choiceOption = cChoiceOption(optionIndex, index)
                choiceOptions.add(choiceOption)
                Log.d("[choiceOption1]", choiceOption.optionIndex.toString())
            }
            index++
        }

        choiceOrderIndexes.clear()
        optionIndex = 0
        // Rebuilds the answer key by walking positions 0 to sourceNumber - 1 and recording which
        // cell holds each. Example with sourceNumber 3: if cells 0 to 4 hold options 4, 0, 7, 2
        // and 1, the key is (0, cell 1), (1, cell 4), (2, cell 3). The options form a full
        // permutation, so each position finds its cell.
        do {
            val option = choiceOptions.filter { item -> item.optionIndex == optionIndex }.firstOrNull()
            if (option != null) {
                choiceOrderIndexes.add(cChoiceOption(optionIndex, option.imageIndex))
            }
            optionIndex++
        } while (optionIndex < sourceNumber)

        return choiceOptions
    }

    /**
     * Renders a shape into a fresh bitmap the size of the view inside the view's post, so the size
     * is read when the queued message runs. It fills the background, builds the outline, rotates
     * it about the bitmap centre, then scales and centres it to fit with 10 px to spare on each
     * side; a positive shapeOrder is written in 100 px digits in the top right corner. The view
     * must have a non-zero size by then, since createBitmap rejects zero.
     */
    fun redrawSourceShape(
        targetImageView: ImageView,
        shapeInfo: cShapeInfo,
        shapeOrder: Int = -1
    ) {
        // ImageView が描画された後に描画を行う
        targetImageView.post {
            // ImageViewのサイズを取得
            val imageWidth = targetImageView.width.toFloat()
            val imageHeight = targetImageView.height.toFloat()
            // 領域取得
            val lineColor = colorList[shapeInfo.lineColorIndex]
            val backgroundColor = colorList[shapeInfo.backgroundColorIndex]
            val points = shapeInfo.points
            var rotationAngle = shapeInfo.rotationAngle

            // Bitmapを作成してImageViewに描画
            val bitmap =
                Bitmap.createBitmap(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 線の色を設定
            val paint = Paint().apply {
                color = lineColor
                style = Paint.Style.STROKE  // 輪郭のみを描画
                strokeWidth = 10f  // 線の幅
            }

            // 背景の色を設定
            val backgroundPaint = Paint().apply {
                color = backgroundColor
                style = Paint.Style.FILL  // 塗りつぶしを描画
            }

            // 背景を描画
            canvas.drawRect(0f, 0f, imageWidth, imageHeight, backgroundPaint)

            // 形状を生成
            val path = Path()
            path.reset()

            // 各頂点を結ぶ
            path.moveTo(points.point1.x, points.point1.y)
            path.lineTo(points.point2.x, points.point2.y)
            // A triangle stops after point3 and only a quadrilateral adds point4; close() then
            // draws the last side back to point1.
            if (points.index3 >= 0) path.lineTo(points.point3.x, points.point3.y);
            if (points.index4 >= 0) path.lineTo(points.point4.x, points.point4.y);
            path.close()

            val matrix = Matrix()
            // 回転行列を作成
            val centerX: Float = imageWidth / 2f
            val centerY: Float = imageHeight / 2f
            // Rotating before fitting means the fit uses the rotated extent, so a wide shape
            // turned by 90 degrees is scaled by its new height.
            matrix.postRotate(rotationAngle, centerX, centerY)
            path.transform(matrix)

            // 形状にフィット
            val bounds = RectF()
            path.computeBounds(bounds, true)

            val padding = 20f

            // Worked example on a 500 by 500 view with an upright triangle, apex column 2: the
            // points (100, 350), (400, 350) and (250, 150) give bounds of 300 by 200, scaleX
            // 480/300 = 1.6 and scaleY 480/200 = 2.4, so 1.6 is used and the shape grows to 480 by
            // 320. A flat two-point line has height 0, so its scaleY is infinite and scaleX wins.
            val scaleX = (imageWidth - padding) / bounds.width()
            val scaleY = (imageHeight - padding) / bounds.height()
            val scale = minOf(scaleX, scaleY)

            matrix.reset()
            // Scaling about the bounds centre keeps that centre in place; the translation below
            // then moves it onto the bitmap centre.
            matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
            path.transform(matrix)

            // 中央に配置
            path.computeBounds(bounds, true)
            matrix.reset()
            matrix.postTranslate(centerX - bounds.centerX(), centerY - bounds.centerY())
            path.transform(matrix)

            path.computeBounds(bounds, true)

            // 形状を描画
            canvas.drawPath(path, paint)

            // 順番の描画
            if (shapeOrder > 0) {
                Log.d("[shapeOrder]", shapeOrder.toString())
                // Yellow digits on the black background (index 1), black on any other.
                val theColor =
                    if (shapeInfo.backgroundColorIndex == 1) Color.YELLOW else Color.BLACK
                // 順番表示用
                val paintOrder = Paint().apply {
                    color = theColor
                    textAlign = Paint.Align.RIGHT
                    textSize = 100f
                }
                canvas.drawText(shapeOrder.toString(), imageWidth - 10f, 120f, paintOrder)
            }

            targetImageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Draws like redrawSourceShape, but with 50 px digits: shapeOrder, the tap position, goes top
     * right, and correctOrderNo, the answer position, goes top left in blue, or in white on the
     * blue background (index 4). Values of 0 or below leave a number out, which is how
     * clearSelection and renewChoices draw an unmarked cell.
     */
    private fun redrawChoiceShape(
        targetImageView: ImageView,
        shapeInfo: cShapeInfo,
        shapeOrder: Int = -1,
        correctOrderNo: Int = -1
    ) {
        // ImageView が描画された後に描画を行う
        targetImageView.post {
            // ImageViewのサイズを取得
            val imageWidth = targetImageView.width.toFloat()
            val imageHeight = targetImageView.height.toFloat()
            // 領域取得
            val lineColor = colorList[shapeInfo.lineColorIndex]
            val backgroundColor = colorList[shapeInfo.backgroundColorIndex]
            val points = shapeInfo.points
            var rotationAngle = shapeInfo.rotationAngle

            // Bitmapを作成してImageViewに描画
            val bitmap =
                Bitmap.createBitmap(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 線の色を設定
            val paint = Paint().apply {
                color = lineColor
                style = Paint.Style.STROKE  // 輪郭のみを描画
                strokeWidth = 10f  // 線の幅
            }

            // 背景の色を設定
            val backgroundPaint = Paint().apply {
                color = backgroundColor
                style = Paint.Style.FILL  // 塗りつぶしを描画
            }

            // 背景を描画
            canvas.drawRect(0f, 0f, imageWidth, imageHeight, backgroundPaint)

            // 形状を生成
            val path = Path()
            path.reset()

            // 各頂点を結ぶ
            path.moveTo(points.point1.x, points.point1.y)
            path.lineTo(points.point2.x, points.point2.y)
            if (points.index3 >= 0) path.lineTo(points.point3.x, points.point3.y);
            if (points.index4 >= 0) path.lineTo(points.point4.x, points.point4.y);
            path.close()

            val matrix = Matrix()
            // 回転行列を作成
            val centerX: Float = imageWidth / 2f
            val centerY: Float = imageHeight / 2f
            matrix.postRotate(rotationAngle, centerX, centerY)
            path.transform(matrix)

            // 形状にフィット
            val bounds = RectF()
            path.computeBounds(bounds, true)

            val padding = 20f

            val scaleX = (imageWidth - padding) / bounds.width()
            val scaleY = (imageHeight - padding) / bounds.height()
            val scale = minOf(scaleX, scaleY)

            matrix.reset()
            matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
            path.transform(matrix)

            // 中央に配置
            path.computeBounds(bounds, true)
            matrix.reset()
            matrix.postTranslate(centerX - bounds.centerX(), centerY - bounds.centerY())
            path.transform(matrix)

            path.computeBounds(bounds, true)

            // 形状を描画
            canvas.drawPath(path, paint)

            val fontSize = 50f

            // 順番の描画
            if (shapeOrder > 0) {
                val theColor =
                    if (shapeInfo.backgroundColorIndex == 1) Color.YELLOW else Color.BLACK
                // 順番表示用
                val paintOrder = Paint().apply {
                    color = theColor
                    textAlign = Paint.Align.RIGHT
                    textSize = fontSize
                }
                canvas.drawText(shapeOrder.toString(), imageWidth - 10f, 60f, paintOrder)
            }
            // 解答の描画
            if (correctOrderNo > 0) {
                val theColor =
                    if (shapeInfo.backgroundColorIndex == 4) Color.WHITE else Color.BLUE
                // 解答表示用
                val paintOrder = Paint().apply {
                    color = theColor
                    textAlign = Paint.Align.LEFT
                    textSize = fontSize
                }
                canvas.drawText(correctOrderNo.toString(), 10f, 60f, paintOrder)
            }

            targetImageView.setImageBitmap(bitmap)
        }
    }

    /**
     * Fills sourceShapeInfos with sourceNumber shapes whose point layouts all differ, because
     * getDifferentShapePoints rejects any layout already in the list; colours and rotation follow
     * the sourceNumber rules. A candidate equal to an earlier entry in points and colours is
     * dropped and drawn again without being counted.
     */
    private fun setSourceShapeInfos(imageWidth: Float, imageHeight: Float) {
        // 形状生成
        sourceShapeInfos.clear()
        var shapeCount = 0
        while (true) {
            // 背景と線の画面構成
            val points = getDifferentShapePoints(imageWidth, imageHeight)
            val lineColorIndex = getLineColorIndex(-1)
            val backgroundColorIndex = getBackgroundColorIndex(-1, lineColorIndex)
            val rotationAngle = getRotationAngle(-1)
            val shapeInfo = cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            var isDuplicate = false
            for (i in sourceShapeInfos.size -1 downTo 0) {
                if (sourceShapeInfos[i].checkSame(shapeInfo)) {
                    isDuplicate = true
                    break
                }
            }
            // 重複した場合は作り直す
            if (isDuplicate) continue
            sourceShapeInfos.add(shapeInfo)
            // The count is checked only after an append, so at least one shape is made each call.
            if (++shapeCount >= sourceNumber) return
        }
    }

    // 正答とchoiceに対して答えを生成 => ダミーimage indexも
    private fun getShapeInfo(imageWidth: Float, imageHeight: Float, optionIndex: Int = -1): cShapeInfo {
        // 背景と線の画面構成
        val points = getDifferentShapePoints(imageWidth, imageHeight)
        val lineColorIndex = getLineColorIndex(optionIndex)
        val backgroundColorIndex = getBackgroundColorIndex(optionIndex, lineColorIndex)
        val rotationAngle = getRotationAngle(optionIndex)
        // 順番をセット => これは主題に対してのみ
        when (optionIndex) {
            -1 -> {
                // Nothing calls this with -1; every option, 2 to 8 included, takes its colours
                // from sourceShapeInfos.
                sourceShapePoints = points
                sourceBackgroundColorIndex = backgroundColorIndex
                sourceLineColorIndex = lineColorIndex
                Log.d("[Point1] ", points.point1.x.toString() + " , " + points.point1.y.toString())
                Log.d("[Point2] ", points.point2.x.toString() + " , " + points.point2.y.toString())
                Log.d("[Point3] ", points.point3.x.toString() + " , " + points.point3.y.toString())
                Log.d("[lineColorIndex] ", lineColorIndex.toString())
                Log.d("[backgroundColorIndex] ", backgroundColorIndex.toString())
                return cShapeInfo(
                    points,
                    lineColorIndex,
                    backgroundColorIndex,
                    rotationAngle
                )
            }
            // Options 0 and 1 always copy, since sourceNumber is at least 2.
            0 -> return cShapeInfo(sourceShapeInfos[0].points,
                sourceShapeInfos[0].lineColorIndex,
                sourceShapeInfos[0].backgroundColorIndex,
                rotationAngle)
            1 -> return cShapeInfo(sourceShapeInfos[1].points,
                sourceShapeInfos[1].lineColorIndex,
                sourceShapeInfos[1].backgroundColorIndex,
                rotationAngle)
            2 -> {
                return if (sourceNumber > 2) cShapeInfo(sourceShapeInfos[2].points,
                    sourceShapeInfos[2].lineColorIndex,
                    sourceShapeInfos[2].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            3 -> {
                return if (sourceNumber > 3) cShapeInfo(sourceShapeInfos[3].points,
                    sourceShapeInfos[3].lineColorIndex,
                    sourceShapeInfos[3].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            4 -> {
                return if (sourceNumber > 4) cShapeInfo(sourceShapeInfos[4].points,
                    sourceShapeInfos[4].lineColorIndex,
                    sourceShapeInfos[4].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            5 -> {
                return if (sourceNumber > 5) cShapeInfo(sourceShapeInfos[5].points,
                    sourceShapeInfos[5].lineColorIndex,
                    sourceShapeInfos[5].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            6 -> {
                return if (sourceNumber > 6) cShapeInfo(sourceShapeInfos[6].points,
                    sourceShapeInfos[6].lineColorIndex,
                    sourceShapeInfos[6].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            7 -> {
                return if (sourceNumber > 7) cShapeInfo(sourceShapeInfos[7].points,
                    sourceShapeInfos[7].lineColorIndex,
                    sourceShapeInfos[7].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            8 -> {
                return if (sourceNumber > 8) cShapeInfo(sourceShapeInfos[8].points,
                    sourceShapeInfos[8].lineColorIndex,
                    sourceShapeInfos[8].backgroundColorIndex,
                    rotationAngle)
                else cShapeInfo(points, lineColorIndex, backgroundColorIndex, rotationAngle)
            }
            else -> return cShapeInfo(
                cShapePoints(imageWidth, imageHeight, 3),
                lineColorIndex, backgroundColorIndex,
                rotationAngle
            )
        }
    }

    /**
     * Scores one tap: the tap is correct when the tapped cell is the answer for the current
     * position selectionCount. The tap is recorded, the cell is redrawn with its 1-based tap
     * number, and after sourceNumber taps the round is closed. Example with answer cells 1, 4, 3:
     * taps on 1, 3, 4 score only the first, so correctCount is 1 and the round is wrong.
     */
    private fun checkChoice(choiceIndex: Int) {
        var correctOption = choiceOrderIndexes.filter { item -> item.imageIndex == choiceIndex }.firstOrNull()
        if (correctOption != null) {
            if (correctOption.optionIndex == selectionCount) {
                correctCount++
            }
        }
        selectedOrderIndexes.add(cChoiceOption(selectionCount, choiceIndex))
        selectionCount++

        Log.d("[checkChoice]", choiceIndex.toString())

        when (choiceIndex) {
            // 選択肢画像の描画も同時に行う
            0 -> redrawChoiceShape(ivShape911, choiceShapes[choiceIndex], selectionCount)
            1 -> redrawChoiceShape(ivShape912, choiceShapes[choiceIndex], selectionCount)
            2 -> redrawChoiceShape(ivShape913, choiceShapes[choiceIndex], selectionCount)
            3 -> redrawChoiceShape(ivShape921, choiceShapes[choiceIndex], selectionCount)
            4 -> redrawChoiceShape(ivShape922, choiceShapes[choiceIndex], selectionCount)
            5 -> redrawChoiceShape(ivShape923, choiceShapes[choiceIndex], selectionCount)
            6 -> redrawChoiceShape(ivShape931, choiceShapes[choiceIndex], selectionCount)
            7 -> redrawChoiceShape(ivShape932, choiceShapes[choiceIndex], selectionCount)
            8 -> redrawChoiceShape(ivShape933, choiceShapes[choiceIndex], selectionCount)
        }

        // すべて選択済みの場合
        if (selectionCount >= sourceNumber) {
            // 答え合わせ
            checkAnswer(-1)
        }
    }

    // exIndex, exIndex2 以外のインデックスを抽選
    private fun getRandomIndex(startIndex: Int=0, untilIndex: Int, exIndex: Int, exIndex2: Int=-1): Int {
        // untilIndex is exclusive. When an exclusion is given, the first candidate is the excluded
        // value itself, so at least one redraw happens, and the loop runs until the value differs
        // from both exIndex and exIndex2; the range must therefore hold some other value. Example:
        // (0, 6, 3) yields one of 0, 1, 2, 4 or 5.
        var theIndex = if (exIndex < 0) Random.nextInt(startIndex, untilIndex) else exIndex
        while (theIndex == exIndex || theIndex == exIndex2) {
            theIndex = Random.nextInt(startIndex, untilIndex)
        }
        return theIndex
    }

    /**
     * With sourceNumber 2, 4 or 6 every line is black (index 1); otherwise a line takes an index
     * from 1 to 5, so it is never gray.
     */
    private fun getLineColorIndex (optionIndex: Int): Int {
        var lineIndex = 1
        when (sourceNumber) {
            2, 4, 6 -> lineIndex = 1
            else -> lineIndex = getRandomIndex(1, colorNumber, -1)
        }
        return lineIndex
    }

    /**
     * With sourceNumber 2 to 5 the background is gray (index 0); from 6 up it is any index except
     * the line's, so line and background never share a colour. Example: sourceNumber 7 with a red
     * line (5) picks from 0 to 4.
     */
    private fun getBackgroundColorIndex (optionIndex: Int, lineColorIndex: Int=1): Int {
        var backgroundIndex = 0
        when(sourceNumber) {
            2, 3, 4, 5 -> backgroundIndex = 0
            else -> backgroundIndex = getRandomIndex(0, colorNumber, lineColorIndex)
        }
        return backgroundIndex
    }

    /**
     * With sourceNumber 2 or 3 every shape stays upright; with 4 to 6 it turns by 90, 180 or 270
     * degrees, and from 7 up by a multiple of 45 from 45 to 315. Zero is never drawn from 4 up,
     * and a copied choice gets its own fresh angle, which may still equal the source's.
     */
    private fun getRotationAngle (optionIndex: Int): Float {
        var rotationAngle: Float = 0f
        when (sourceNumber) {
            2, 3 -> rotationAngle = 0f
            4, 5, 6 -> rotationAngle = (90 * (Random.nextInt(0, 3) + 1)).toFloat()
            else -> rotationAngle = (45 * (Random.nextInt(0, 7) + 1)).toFloat()
        }
        return rotationAngle
    }

    /**
     * The point count is drawn anew with the indexes on every try, so the loop ends while any of
     * the 15 layouts (5 for three points, 10 for four) is unused by the at most nine
     * sourceShapeInfos.
     */
    private fun getDifferentShapePoints (imageWidth: Float, imageHeight: Float): cShapePoints {
        var shapePoints = cShapePoints(imageWidth, imageHeight, Random.nextInt(3, 5))
        var isDuplicate = false
        val sourceShapeCount = sourceShapeInfos.size
        Log.d("[Size of sourceShapeInfos]", sourceShapeCount.toString())
        do {
            // An empty list accepts the first draw; otherwise a draw that matches any stored
            // layout is replaced and checked again.
            if (sourceShapeCount == 0) break
            isDuplicate = false
            for (i in sourceShapeCount - 1 downTo 0) {
                if (sourceShapeInfos[i].points.checkSame(shapePoints)) {
                    isDuplicate = true
                    break
                }
            }
            if (!isDuplicate) break
            shapePoints = cShapePoints(imageWidth, imageHeight, Random.nextInt(3, 5))
        } while (true)
        return shapePoints
    }

    /**
     * Starts MediaPlayerService with the URL as the sourceURL extra and binds to it. The click
     * listener on cell 911 toggles play and pause only once onServiceConnected has set
     * serviceBound, so clicks before that do nothing.
     */
    private fun playMusic(sourceURL: String) {
        val serviceIntent = Intent(this, MediaPlayerService::class.java)
        serviceIntent.putExtra("sourceURL", sourceURL)
        startService(serviceIntent)
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)

        ivShape911.setOnClickListener {  // play / pause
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
        // Ends the timer and any pending round step.
        handler.removeCallbacksAndMessages(null)
        // Unbinds only while bound, since unbindService on a connection that is not bound throws
        // IllegalArgumentException.
        if (serviceBound) {
            unbindService(connection)
            serviceBound = false
        }
    }

    // 背景色付きで文字列を描画
    private fun updateTargetImage(targetImage: ImageView, text: String, textColor: Int, backgroundColor: Int) {
        // ImageView が描画された後に描画を行う
        targetImage.post {
            // Renders text centred on a solid colour in a bitmap the view's size, inside post so
            // the size is read when the message runs. The text size starts at 1.1 times the width
            // per character, so "10" on a 200 px view gets 110 px, and shrinks in proportion when
            // the measured glyph height exceeds the view height.
            val paint = Paint().apply {
                color = textColor
                textAlign = Paint.Align.CENTER
            }

            // ImageViewのサイズを取得
            val imageWidth = targetImage.width.toFloat()
            val imageHeight = targetImage.height.toFloat()

            // 文字列の幅をサイズの1.1倍に設定
            val baseTextSize = imageWidth / text.length * 1.1f
            // 文字サイズを調整
            paint.textSize = baseTextSize
            // テキストのバウンディングボックスを取得
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // テキストの高さを計算
            val textHeight = bounds.height().toFloat()
            if (textHeight > imageHeight) {
                paint.textSize = baseTextSize * (imageHeight / textHeight)
                paint.getTextBounds(text, 0, text.length, bounds)
            }

            // Bitmapを作成してImageViewに描画
            val bitmap = Bitmap.createBitmap(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(backgroundColor)  // 背景色を設定
                // A baseline at (height + text height) / 2 roughly centres the glyphs vertically:
                // on a 100 px view with 80 px glyphs the baseline is 90, so they span about 10 to
                // 90.
                drawText(text, imageWidth / 2, (imageHeight + bounds.height()) / 2, paint) // テキストの描画位置を中央に設定
            }

            targetImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Shows the testpic12 resource on the source view over a light blue background, scaled to the
     * view's size inside its post; the resource has to load as a BitmapDrawable for the cast to
     * succeed.
     */
    private fun showTestPicture() {

        // 背景色を設定
        ivSourceShape.setBackgroundColor(
            ContextCompat.getColor(
                this,
                android.R.color.holo_blue_light
            )
        )

        // ImageViewにbitmapドローアブルを設定
        val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.testpic12)
        val bitmap = (drawable as BitmapDrawable).bitmap

        ivSourceShape.post {
            // サイズをImageViewに合わせてbitmapを設定
            val newBitmap = Bitmap.createScaledBitmap(bitmap, ivSourceShape.width, ivSourceShape.height, true)
            ivSourceShape.setImageBitmap(newBitmap)
        }
    }

    // タッチ操作の処理
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            // ACTION_DOWN records the start point, arms the long-press timer and claims
            // touchedButton only when no other gesture holds it.
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = view.id
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1) // 0.5秒後にロングタッチを検出
                Log.d("TouchEvent", "Pressed at: (${startX}, ${startY}) on view ${view.id}")
                if (touchedButton == PRESSED_NONE) touchedButton = view.id
            }
            MotionEvent.ACTION_MOVE -> {
                // A move after the 500 ms flag raises LONG once and releases touchedButton, so
                // treatButtonEvent's id check drops the ACTION_UP that follows.
                if (isLongPressed) {
                    // ロングタッチ中の移動はロングタッチとして処理
                    handler.removeCallbacks(longPressRunnable)
                    treatButtonEvent(view.id, TOUCHEVENT_LONG)
                    touchedButton = PRESSED_NONE
                    isLongPressed = false
                } else if (isDraggingValid) {
                    // ドラッグの検証
                    val currentX = event.x
                    val currentY = event.y
                    // Leaving the view abandons the gesture: touchedButton is cleared, so the
                    // SINGLE sent on release does not match and is ignored.
                    if (!isPointInsideView(currentX, currentY, view)) {
                        touchedButton = PRESSED_NONE
                        isDraggingValid = false
                        Log.d("TouchEvent", "Dragging outside of view ${view.id}, invalidating drag")
                    } else {
                        Log.d("TouchEvent", "Dragged to: (${currentX}, ${currentY}) on view ${view.id}")
                        checkDragToOtherViews(currentX, currentY, view)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                // An ACTION_UP on a view other than the one holding touchedButton clears it, so
                // treatButtonEvent then ignores the release.
                if (view.id != touchedButton) touchedButton = PRESSED_NONE
                isLongPressed = false
                if (!isDraggingValid) {
                    // ドラッグが無効な場合はシングルタッチとして扱う
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE)
                    touchedButton = PRESSED_NONE
                }else{
                    val upX = event.x
                    val upY = event.y
                    val displacementX = (upX - startX).toInt()
                    val displacementY = (upY - startY).toInt()
                    // A vertical travel above 30 px is a MOVE carrying dy, positive downward;
                    // anything shorter is a SINGLE carrying dx. Example: a release 120 px below
                    // the start is a MOVE of 120, which raises a setup label's value by one.
                    if (abs(displacementY) > MINIMUM_MOVELENGTH) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, displacementY)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, displacementX)
                    }
                    touchedButton = PRESSED_NONE
                    Log.d("TouchEvent", "Released at: (${displacementX}, ${displacementY}) on view ${view.id}")

                    // The drag direction is only logged.
                    val dragDirection = getDragDirection(startX, startY, upX, upY)
                    Log.d("TouchEvent", "Drag Direction: $dragDirection on view ${view.id}")
                }
            }
            // A cancelled gesture must not later flag a long press either, nor keep its view.
            MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL は特殊なイベントとして処理します
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }
            else -> return@OnTouchListener false
        }
        // Returning true consumes the handled actions so the view keeps receiving the rest of the
        // gesture; any other action returns false.
        true
    }
}
