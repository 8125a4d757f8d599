/*
 * Runs a mental arithmetic drill in a landscape activity: the player picks how many digits each
 * operand has and how many seconds the equation stays visible, then answers generated addition or
 * subtraction problems digit by digit and is scored. Input comes two ways: volume keys are
 * classified by press length in onKeyDown and onKeyUp and dispatched by treatKeyEvent, and touches
 * on the image views are classified by touchListener and dispatched by treatButtonEvent. Both
 * paths lead into updateLetterNumber, updateEquation, updateSelectedNumber and checkAnswer, which
 * share gameStatus, isGameStarted, letterNumber, letterIndex and the three answer digits, and
 * every visible value is drawn as a bitmap by updateTargetImage. One main-thread handler carries
 * the one-second timer, the delayed reveal, the counter flashes and long-press detection; onPause
 * clears it and onResume restarts the timer.
 */
package com.evrato.antidementiaprotector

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
import androidx.core.os.HandlerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random
import unnamed.RecordManager

class BADP_Calc : AppCompatActivity() {

    private lateinit var recordManager : RecordManager
    // UI構成部品
    private lateinit var ivLetterNumber: ImageView
    private lateinit var ivWaitingSeconds: ImageView
    private lateinit var ivBaseNumber: ImageView
    private lateinit var ivOperatedNumber: ImageView
    private lateinit var ivSignLetter: ImageView
    private lateinit var ivCheckNext: ImageView
    private lateinit var ivFirstLetter: ImageView
    private lateinit var ivSecondLetter: ImageView
    private lateinit var ivThirdLetter: ImageView
    private lateinit var ivCorrectCounter: ImageView
    private lateinit var ivWrongCounter: ImageView
    private lateinit var ivElapsedSecond: ImageView
    companion object {
        // Memorize ELAPSEDSECOND状態保存
        private const val ELAPSED_TIME_KEY = "elapsed_time"
        // ゲーム状況
        private const val GAMESTATUS_LETTERNUMBER = 100
        /**
         * checkAnswer runs, and digit drags take effect, only in ANSWERING. WAITING covers the
         * span before a delayed reveal, and ANSWERED follows a check.
         */
        private const val GAMESTATUS_ANSWERING = 200
        private const val GAMESTATUS_WAITING = 300
        private const val GAMESTATUS_ANSWERED = 230
        private const val GAMESTATUS_FINISHING = 400
        // KeyEvent.KEYCODE_VOLUME_UPをUP、KeyEvent.KEYCODE_VOLUME_DOWNをDOWNとする。
        private const val KEYEVENT_NONE = -1
        /**
         * onKeyUp produces these from press length: a short VOLUME_UP gives UP and a short
         * VOLUME_DOWN gives DOWN. A VOLUME_DOWN held between 500 and 2000 ms gives NEXT, and a
         * VOLUME_UP held that long gives COMPLETED.
         */
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400
        private const val KEYEVENT_FINISH = 900
        // TouchEvent関連定数
        private const val TOUCHEVENT_NONE = -1
        /**
         * touchListener sends SINGLE on a release without enough vertical travel and MOVE on a
         * longer vertical drag. LONG is sent from a MOVE event once the long-press delay has
         * passed. TOUCHEVENT_NONE also fills the moveLength argument when no distance applies.
         */
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300
    }
    // ゲーム分岐
    private val GAMETYPE = "Calc.BADP"
    // メッセージ表示用文字列
    private var displayText = "Press the Bluetooth Remote"
    // メインスレッド用ハンドラ
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Identifies the delayed equation reveal posted by updateEquation, so that reveal alone can be
     * removed without stopping the timer or the counter flashes that share the handler.
     */
    private val revealToken = Any()
    // UI構成部品を初期化
    private var isInitialized = false
    // ゲーム状況
    private var gameStatus = GAMESTATUS_LETTERNUMBER
    // ゲーム開始判定
    private var isGameStarted = false
    // 第1数、第2数、第3数
    private var theFirstNumber = 5
    /**
     * checkAnswer reads theFirstNumber as the ones digit, theSecondNumber as the tens and
     * theThirdNumber as the hundreds. updateSelectedNumber and the digit drags keep each one
     * within 0..9 by wrapping.
     */
    private var theSecondNumber = 5
    private var theThirdNumber = 5
    // letternumber
    private val LETTERNUMBER_LIMIT = 3
    /**
     * The digit count of both operands and of the answer, kept within 1..LETTERNUMBER_LIMIT.
     * onResume sets 3, but the first timer tick calls updateLetterNumber(KEYEVENT_NONE), which
     * sets 2.
     */
    private var letterNumber = 3
    // 表示桁（letterIndex）
    private var letterIndex = 0
    // 待ち時間（秒）
    private var waitingSeconds = 0
    // 待ち時間（秒）カウントダウン用
    private var waitingCountdown = -1
    /**
     * Upper clamp for the reveal delay set by dragging on the waiting-seconds view; the lower
     * clamp is 0.
     */
    private val WAITINGSECONDS_LIMIT = 10
    // 正解、正答数、誤答数
    private var correctAnswer = -1
    /**
     * onResume does not reset these counters, elapsedSeconds or calcCount, so they carry over when
     * the activity returns from the background.
     */
    private var correctAnswerCount = 0
    private var wrongAnswerCount = 0
    // 経過秒
    private var elapsedSeconds = 0
    // 問題数
    private var calcCount = 0
    // タッチ座標
    private var startX = 0f
    private var startY = 0f
    // タッチ開始時のビュー
    private var initialViewId = 0
    // タッチイベント関連（長押し判定、ドラッグ判定、ドラッグ無効化）
    private var isLongPressed = false
    /**
     * isDraggingValid turns false once the finger leaves the touched view. touchedButton holds the
     * id of the view where the gesture began, or -1, and treatButtonEvent acts only on that id.
     */
    private var isDraggingValid = true
    private var touchedButton = -1
    /**
     * Compared against differences of MotionEvent coordinates, so it is in pixels; it is both the
     * vertical travel that turns a release into MOVE and the step threshold for the digit views.
     */
    private val MINIMUM_MOVELENGTH = 30


    // 長押し判定用（時間遅延）
    private val longPressRunnable = Runnable {
        // Only raises the flag; the LONG event itself is delivered by the next ACTION_MOVE. If the
        // finger lifts without moving, ACTION_UP clears the flag and no LONG is sent.
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }
    /**
     * Fixes the orientation, lays out the screen, looks up every view and attaches the shared
     * touch listener. No bitmap is drawn here, because the views have no size before layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 強制オリエンテーション横
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        enableEdgeToEdge()
        setContentView(R.layout.badp_calc)
        // Pads the root view by the system bar insets, so the edge-to-edge content is not drawn
        // under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        recordManager = RecordManager(this)

        // UI構成部品
        // 表示領域部品
        ivLetterNumber = findViewById(R.id.iv_letternumber)
        ivWaitingSeconds = findViewById(R.id.iv_waitingseconds)

        ivBaseNumber = findViewById(R.id.iv_basenumber)
        ivSignLetter = findViewById(R.id.iv_signletter)
        ivOperatedNumber = findViewById(R.id.iv_operatednumber)
        ivCheckNext = findViewById(R.id.iv_checknext)

        ivFirstLetter = findViewById(R.id.iv_firstletter)
        ivSecondLetter = findViewById(R.id.iv_secondletter)
        ivThirdLetter = findViewById(R.id.iv_thirdletter)

        ivCorrectCounter = findViewById(R.id.iv_correct)
        ivWrongCounter = findViewById(R.id.iv_wrong)
        ivElapsedSecond  = findViewById(R.id.iv_elapsedseconds)
        // タッチで反応する部品を登録
        ivLetterNumber.setOnTouchListener(touchListener)
        ivWaitingSeconds.setOnTouchListener(touchListener)

        ivBaseNumber.setOnTouchListener(touchListener)
        ivOperatedNumber.setOnTouchListener(touchListener)
        ivCheckNext.setOnTouchListener(touchListener)

        ivFirstLetter.setOnTouchListener(touchListener)
        ivSecondLetter.setOnTouchListener(touchListener)
        ivThirdLetter.setOnTouchListener(touchListener)

        ivCorrectCounter.setOnTouchListener(touchListener)
        ivWrongCounter.setOnTouchListener(touchListener)
        ivElapsedSecond.setOnTouchListener(touchListener)
    }
    // onResume()　アプリ起動/復帰
    override fun onResume() {
        super.onResume()
        // Clearing isInitialized makes the next timer tick redraw the starting images. The game
        // returns to setup, where letterNumber and waitingSeconds can be changed again.
        isInitialized = false
        letterNumber = 3
        waitingSeconds = 0
        isGameStarted = false
        gameStatus = GAMESTATUS_LETTERNUMBER
        // タイマー起動
        startTimer()
    }

    // Stops the timer and drops a pending reveal; onResume starts the timer again.
    override fun onPause() {
        super.onPause()
        // A null token removes every callback on this handler, including the long-press runnable
        // and any pending 500 ms counter-flash restore.
        handler.removeCallbacksAndMessages(null)
    }


    // キーイベント
    private var pressedKeyCode: Int = KEYEVENT_NONE // 初期値は未設定を示す
    /**
     * Key classification state: pressedKeyCode is the key being timed, previousKeyCode detects a
     * second, different key during the hold, and pressedTime is the clock reading at the first
     * press.
     */
    private var previousKeyCode: Int = KEYEVENT_NONE // 直前に押下されたキーを記録
    private var pressedTime: Long = -1 // ボタンが押下された時刻
    /**
     * The thresholds split a press into short (under 500 ms), medium (500 to under 2000 ms) and
     * long (2000 ms or more). STEP2 is not read in the shown code, and STEP1 is also the touch
     * long-press delay.
     */
    private val PRESSEDTIME_STEP1: Long = 500 // 短押し判定
    private val PRESSEDTIME_STEP2: Long = 1000
    private val PRESSEDTIME_STEP3: Long = 2000 // 長押し判定

    /**
     * The first key down starts timing, and auto-repeats of the same key are consumed. The only
     * action taken here is the quit chord: a second VOLUME_UP or VOLUME_DOWN pressed more than
     * 2000 ms after the first key went down finishes the activity, saving first only when the
     * second key is VOLUME_UP.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var isTreated = false
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        // 初めて押されたボタンの場合
        if (pressedKeyCode == PRESSED_NONE ) {
            // Any key other than BACK is recorded here, but onKeyUp assigns an action only to the
            // two volume keys.
            pressedKeyCode = keyCode
            previousKeyCode = keyCode
            pressedTime = SystemClock.elapsedRealtime()
            val keyName = KeyEvent.keyCodeToString(keyCode)
            Log.d("[Key-DOWN] ", "$keyName @ ${event?.source}")
            isTreated = true
        } else if(keyCode == previousKeyCode){
            isTreated = true
        } else {
            // pressedKeyCodeが設定されていて直前と違うキーが押下された場合
            isTreated = true
            // The duration runs from the first key's press, so the chord needs the first key held
            // over 2000 ms before the second key goes down.
            val pressDuration = SystemClock.elapsedRealtime() - pressedTime
            if (pressDuration > PRESSEDTIME_STEP3) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    Log.d("[PRESSEDTIME_STEP3]", "$pressDuration")
                    // スコア保存と終了
                    // 3問を超えて解答していたらスコアを保存
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        try {

                            // calcCount counts generated equations, including the one on screen,
                            // so a score is written only from the fourth equation on.
                            if (calcCount > 3) saveScore()
                        } catch (e: Exception) {
                            Log.d("[Exception in ]", "$e")
                        }
                    }
                    // Finishes after a VOLUME_DOWN second key as well, just without saving.
                    finish()
                } else {
                    // Another key pressed during a long hold is left to the system.
                    isTreated = false
                }
            }
        }
        return isTreated
    }

    /**
     * Records the key as the one being timed, so its release is classified by onKeyUp.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        pressedKeyCode = keyCode // 最初に長押しされたキーコードを記録
        val key = KeyEvent.keyCodeToString(keyCode)
        Log.d("[Key-LONG] ", "$key @ ${event?.source}")

        return true
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // A release that is not the timed key clears the timing state and goes to the default
        // handling, which also covers the first key of a quit chord.
        if (keyCode != pressedKeyCode) {
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE
            return super.onKeyUp(keyCode, event)
        }
        // Example: VOLUME_DOWN held for 800 ms falls in the 500..2000 band and becomes NEXT; held
        // for 300 ms it becomes DOWN.
        val pressDuration = SystemClock.elapsedRealtime() - pressedTime
        Log.d("[Key-UP] ","$keyCode @ $pressDuration")

        var keyEventID = KEYEVENT_NONE   // つまり上位でなにもしないことを意味する

        if(pressedKeyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(pressDuration < PRESSEDTIME_STEP1){
                keyEventID = KEYEVENT_UP   // 短押しはUP
            } else if(pressDuration >= PRESSEDTIME_STEP3) {
                // onKeyDown()で処理済みなので、なにもしない
                pressedKeyCode = PRESSED_NONE
                previousKeyCode = PRESSED_NONE
                // A hold of 2000 ms or more does nothing on release; only the chord in onKeyDown
                // acts on long holds.
                return true
            } else {
                keyEventID = KEYEVENT_COMPLETED   // つまり完了を意味する
            }
        } else if(pressedKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(pressDuration < PRESSEDTIME_STEP1){
                keyEventID = KEYEVENT_DOWN    // 短押しはDOWN
            } else if(pressDuration >= PRESSEDTIME_STEP3){
                // onKeyDown()で処理済みなので、なにもしない
                pressedKeyCode = PRESSED_NONE
                previousKeyCode = PRESSED_NONE
                return true
            } else {
                keyEventID = KEYEVENT_NEXT    // つまり次に進む意味する
            }
        }
        // The state is cleared before dispatch, so the next key down starts a fresh timing
        // whatever treatKeyEvent does.
        pressedKeyCode = PRESSED_NONE
        previousKeyCode = PRESSED_NONE
        return treatKeyEvent(keyEventID)
    }

    /**
     * Maps a classified key action onto the game. Before the game starts, UP and DOWN change the
     * digit count and NEXT or COMPLETED start the game. After the start, UP and DOWN change the
     * selected digit, NEXT moves the selection and COMPLETED checks the answer and shows the next
     * equation. KEYEVENT_NONE matches no branch and returns false.
     */
    private fun treatKeyEvent(keyEventID : Int) : Boolean {
        var isTreated = false
        when(keyEventID){
            KEYEVENT_UP -> {
                Log.d("[KEYEVENT] ", "UP")
                if (!isGameStarted) {
                    updateLetterNumber(keyEventID)
                } else {
                    // Both branches set ANSWERING, so a short press during WAITING moves the game
                    // into answering before the delayed reveal runs.
                    if(gameStatus == GAMESTATUS_ANSWERING ) {
                        gameStatus = GAMESTATUS_ANSWERING
                        updateSelectedNumber(KEYEVENT_UP)
                    } else {
                        gameStatus = GAMESTATUS_ANSWERING
                        updateSelectedNumber(KEYEVENT_UP)
                    }
                }
                isTreated = true
            }
            KEYEVENT_DOWN -> {
                Log.d("[KEYEVENT] ", "DOWN")
                if (!isGameStarted) {
                    updateLetterNumber(keyEventID)
                } else {
                    if(gameStatus == GAMESTATUS_ANSWERING ) {
                        gameStatus = GAMESTATUS_ANSWERING
                        updateSelectedNumber(KEYEVENT_DOWN)
                    } else {
                        gameStatus = GAMESTATUS_ANSWERING
                        updateSelectedNumber(KEYEVENT_DOWN)
                    }
                }
                isTreated = true
            }
            // NEXT before the start also starts the game, through updateLetterNumber, just as
            // COMPLETED does.
            KEYEVENT_NEXT -> {
                Log.d("[KEYEVENT] ", "NEXT")
                if (isGameStarted) {
                    updateLetterIndex(keyEventID)
                } else {
                    updateLetterNumber(keyEventID)
                    isGameStarted = true
                }
                isTreated = true
            }
            KEYEVENT_COMPLETED -> {
                Log.d("[KEYEVENT] ", "COMPLETED")
                // updateLetterNumber does not set isGameStarted itself, so it is set here after
                // the first equation is shown.
                if (!isGameStarted) {
                    updateLetterNumber(keyEventID)
                    isGameStarted = true
                } else {
                    // すでにゲームが開始されていたら、解答中なら正解判定を行う
                    if(gameStatus == GAMESTATUS_ANSWERING ) {
                        // 判定処理
                        checkAnswer()
                    }
                    // A new equation follows every COMPLETED press during play, whether or not an
                    // answer was checked.
                    updateEquation()
                    // Set after updateEquation, so it replaces the WAITING or ANSWERING status
                    // chosen there. A pending delayed reveal can still switch to ANSWERING later.
                    gameStatus = GAMESTATUS_ANSWERED
                }
                isTreated = true
            }
            } // when
        return isTreated
    }
    // スコア保存
    private fun saveScore() {
        // 保存日時の整形
        val currentTime =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // Writes the game type, correct count, equation count, elapsed seconds and a local
        // timestamp. A false result from insertData shows a toast.
        if(!recordManager.insertData(GAMETYPE,correctAnswerCount,calcCount,elapsedSeconds,currentTime)) {
            Toast.makeText(getApplicationContext(), "[??] error in Calc.saveScore()", Toast.LENGTH_LONG).show()
        }
    }

    private fun checkAnswer() {
        // Builds the entered number from the digits that letterNumber uses, ones digit first.
        // Example: with letterNumber 2, a second digit of 4 and a first digit of 7 make 47, which
        // is compared with correctAnswer.
        val isAnswerCorrect = when (letterNumber) {
            1 -> correctAnswer == theFirstNumber
            2 -> correctAnswer == (theSecondNumber * 10 + theFirstNumber)
            3 -> correctAnswer == (theThirdNumber * 100 + theSecondNumber * 10 + theFirstNumber)
            else -> false
        }

        // The matching counter is increased and redrawn on a green background, and a callback 500
        // ms later redraws it on gray.
        if (isAnswerCorrect) {
            // 正解の場合の処理
            correctAnswerCount++
            updateTargetImage(ivCorrectCounter, "${correctAnswerCount}",Color.BLUE, Color.GREEN)
            handler.postDelayed({
                updateTargetImage(ivCorrectCounter, "${correctAnswerCount}", Color.BLUE, Color.rgb(210, 210, 210));
            }, 500)

        } else {
            // 不正解の場合の処理
            wrongAnswerCount++
            updateTargetImage(ivWrongCounter, "${wrongAnswerCount}", Color.RED, Color.GREEN)
            handler.postDelayed({
                updateTargetImage(ivWrongCounter, "${wrongAnswerCount}", Color.RED, Color.rgb(210, 210, 210));
            }, 500)
        }


    }

    /**
     * Generates two different random operands with letterNumber digits each. It adds them when the
     * sum still fits in that many digits and otherwise subtracts the smaller from the larger, so
     * the answer always fits. It then shows the equation, resets the answer digits and either
     * reveals immediately or schedules the hiding reveal.
     */
    private fun updateEquation() {
        // 桁数に応じて問題を作成（和が桁あふれする場合は減算）
        var baseNumber = -1
        var operatedNumber = -1
        var signLetter = "+"
        if(letterNumber == 1) {
            // nextInt(9) returns 0..8, so each operand is 1..9.
            baseNumber = Random.nextInt(9) + 1
            operatedNumber = Random.nextInt(9) + 1
            // Redraws the base operand until the two operands differ.
            while (baseNumber == operatedNumber) baseNumber = Random.nextInt(9) + 1
            val resultAdd = baseNumber + operatedNumber
            // Example: 7 + 5 = 12 exceeds 9, so the sign becomes "-" and the answer is 7 - 5 = 2.
            if (resultAdd > 9) {
                signLetter = "-"
                if (baseNumber < operatedNumber) {
                    // 引数間の入れ替え
                    baseNumber = baseNumber xor operatedNumber
                    // An XOR swap that puts the larger operand first. Example: base 3 and operated
                    // 8 become base 8 and operated 3, showing 8 - 3 with answer 5.
                    operatedNumber = baseNumber xor operatedNumber
                    baseNumber = baseNumber xor operatedNumber
                }
                // After the swap base is at least operated, so abs does not change the value.
                correctAnswer = abs(baseNumber - operatedNumber)
            } else {
                correctAnswer = resultAdd
            }

        } else if(letterNumber == 2) {
            // The two-digit range is 10..99, and sums above 99 switch to subtraction; for example
            // 64 + 52 becomes 64 - 52 = 12.
            baseNumber = Random.nextInt(90) + 10
            operatedNumber = Random.nextInt(90) + 10
            while (baseNumber == operatedNumber) baseNumber = Random.nextInt(90) + 10
            val resultAdd = baseNumber + operatedNumber

            if (resultAdd > 99) {
                signLetter = "-"
                if (baseNumber < operatedNumber) {
                    // 引数間の入れ替え
                    baseNumber = baseNumber xor operatedNumber
                    operatedNumber = baseNumber xor operatedNumber
                    baseNumber = baseNumber xor operatedNumber
                }
                correctAnswer = abs(baseNumber - operatedNumber)
            } else {
                correctAnswer = resultAdd
            }
        } else if(letterNumber == 3) {
            // The three-digit range is 100..999, and sums above 999 switch to subtraction.
            baseNumber = Random.nextInt(900) + 100
            operatedNumber = Random.nextInt(900) + 100
            while (baseNumber == operatedNumber) baseNumber = Random.nextInt(900) + 100
            val resultAdd = baseNumber + operatedNumber

            if (resultAdd > 999) {
                signLetter = "-"
                if (baseNumber < operatedNumber) {
                    // 引数間の入れ替え
                    baseNumber = baseNumber xor operatedNumber
                    operatedNumber = baseNumber xor operatedNumber
                    baseNumber = baseNumber xor operatedNumber
                }
                correctAnswer = abs(baseNumber - operatedNumber)
            } else {
                correctAnswer = resultAdd
            }
        }

        // The operands are shown on a light background until blurEquation hides them, and "!" on
        // the check view marks that an answer is expected.
        updateTargetImage(ivBaseNumber,"${baseNumber}", Color.BLACK, Color.rgb(234, 234, 234))
        updateTargetImage(ivSignLetter,"${signLetter}", Color.BLACK, Color.rgb(234, 234, 234))
        updateTargetImage(ivOperatedNumber,"${operatedNumber}", Color.BLACK, Color.rgb(234, 234, 234))
        updateTargetImage(ivCheckNext,"!", Color.WHITE, Color.rgb(64, 64, 64))

        // Selection returns to the ones digit, and every answer digit resets to 5, with unused
        // positions shown as "-".
        letterIndex = 0
        initializeLetters(letterNumber)


        // Incremented for each equation shown; saveScore stores it, and the save paths require it
        // to exceed 3.
        calcCount++

        gameStatus = GAMESTATUS_WAITING
        // With a delay, the equation is hidden and the first digit highlighted only after
        // waitingSeconds. With zero delay it stays visible and answering starts at once. A reveal
        // still pending for the previous equation is dropped.
        handler.removeCallbacksAndMessages(revealToken)
        // The delay is waitingSeconds times 1000 ms; with 3 seconds, the equation is hidden and
        // the ones digit lit 3000 ms later.
        if (waitingSeconds > 0)
            HandlerCompat.postDelayed(handler, {
                blurEquation()
                gameStatus = GAMESTATUS_ANSWERING
                updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.GREEN)
            }, revealToken, ((waitingSeconds) * 1000).toLong())
        else {
            // With no delay the equation stays visible and answering begins at once on the ones
            // digit.
            gameStatus = GAMESTATUS_ANSWERING
                updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.GREEN)

        }

    }
    // 式を見せないようにする
    private fun blurEquation() {
        // The operands and sign are replaced by question marks on a dark background, so the answer
        // has to be worked out from memory.
        updateTargetImage(ivBaseNumber,"???", Color.BLACK, Color.rgb(32, 32, 32))
        updateTargetImage(ivSignLetter,"?", Color.BLACK, Color.rgb(32, 32, 32))
        updateTargetImage(ivOperatedNumber,"???", Color.BLACK, Color.rgb(32, 32, 32))

    }
    /**
     * Moves the highlighted answer digit to the next position, wrapping past the last digit in
     * use, and redraws the old and new positions.
     */
    private fun updateLetterIndex(keyEventID: Int) {
        when (keyEventID) {
            KEYEVENT_NEXT -> {
                // Example: with letterNumber 3, the index goes 0 → 1 → 2 → 0; with letterNumber 2
                // it goes 0 → 1 → 0.
                val nextIndex = if ( letterIndex + 1 < 0 || letterIndex + 1 >= letterNumber) 0 else letterIndex + 1
                // With one digit the next index equals the current one, so nothing is redrawn.
                if (nextIndex == letterIndex) return

                // 現在の桁のハイライトを解除
                if (letterIndex == 0)
                    // The current digit is redrawn on black before the new one is lit green, so
                    // only one position is highlighted.
                    updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.BLACK)
                if (letterIndex == 1)
                    updateTargetImage(ivSecondLetter, "$theSecondNumber", Color.WHITE, Color.BLACK)
                if (letterIndex == 2)
                    updateTargetImage(ivThirdLetter, "$theThirdNumber", Color.WHITE, Color.BLACK)

                // 次の桁をハイライト
                if (nextIndex == 0)
                    updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.GREEN)
                if (nextIndex == 1)
                    updateTargetImage(ivSecondLetter, "$theSecondNumber", Color.WHITE, Color.GREEN)
                if (nextIndex == 2)
                    updateTargetImage(ivThirdLetter, "$theThirdNumber", Color.WHITE, Color.GREEN)

                letterIndex = nextIndex
            }
        }
    }
    /**
     * Steps the digit at letterIndex by one with wraparound: UP on 9 gives 0 and DOWN on 0 gives
     * 9. updateLetterIndex keeps letterIndex below letterNumber, so only digits in use change.
     */
    private fun updateSelectedNumber(keyEventID: Int) {
        if (letterIndex == 0) {
            if (keyEventID == KEYEVENT_UP) theFirstNumber++
            if (keyEventID == KEYEVENT_DOWN) theFirstNumber--
            if (theFirstNumber >= 10) theFirstNumber = 0
            if (theFirstNumber < 0) theFirstNumber = 9
            updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.GREEN)
        } else if(letterIndex == 1) {
            if (keyEventID == KEYEVENT_UP) theSecondNumber++
            if (keyEventID == KEYEVENT_DOWN) theSecondNumber--
            if (theSecondNumber >= 10) theSecondNumber = 0
            if (theSecondNumber < 0) theSecondNumber = 9
            updateTargetImage(ivSecondLetter, "$theSecondNumber", Color.WHITE, Color.GREEN)
        } else if(letterIndex == 2) {
            if (keyEventID == KEYEVENT_UP) theThirdNumber++
            if (keyEventID == KEYEVENT_DOWN) theThirdNumber--
            if (theThirdNumber >= 10) theThirdNumber = 0
            if (theThirdNumber < 0) theThirdNumber = 9
            updateTargetImage(ivThirdLetter, "$theThirdNumber", Color.WHITE, Color.GREEN)
        }
    }
    /**
     * Resets all three answer digits to 5 and draws them. Any position at or above number is then
     * overwritten with "-", and a negative number hides all three.
     */
    private fun initializeLetters(number: Int) {
        theFirstNumber = 5
        theSecondNumber = 5
        theThirdNumber = 5
        updateTargetImage(ivFirstLetter,"${theFirstNumber}", Color.WHITE, Color.BLACK)
        updateTargetImage(ivSecondLetter,"${theSecondNumber}", Color.WHITE, Color.BLACK)
        updateTargetImage(ivThirdLetter,"${theThirdNumber}", Color.WHITE, Color.BLACK)

        // Example: number 2 shows the ones and tens digits and a "-" in the hundreds place;
        // startTimer passes -1, which shows "-" in all three.
        if(number < 3)
            updateTargetImage(ivThirdLetter, "-", Color.WHITE, Color.BLACK)
        if(number < 2)
            updateTargetImage(ivSecondLetter, "-", Color.WHITE, Color.BLACK)
        if(number < 0) {
            updateTargetImage(ivFirstLetter, "-", Color.WHITE, Color.BLACK)
        }
    }

    /**
     * Setup handler for the digit count. KEYEVENT_NONE sets the default of 2, UP and DOWN step it
     * within 1..LETTERNUMBER_LIMIT, and NEXT or COMPLETED start the game and show the first
     * equation.
     */
    private fun updateLetterNumber(keyEventID: Int) {
        when (keyEventID) {
            KEYEVENT_NONE -> { letterNumber = 2 }
            // Uses a prefix increment, so letterNumber is raised before the clamp; UP at 3 stays
            // at 3.
            KEYEVENT_UP -> { letterNumber = if ( ++letterNumber >= LETTERNUMBER_LIMIT) LETTERNUMBER_LIMIT else letterNumber}
            KEYEVENT_DOWN -> { letterNumber = if ( --letterNumber <= 0) 1 else letterNumber}
            // The digit-count view is dimmed to gray to show that the setting is locked.
            // elapsedSeconds restarts at 0 for the new game.
            KEYEVENT_COMPLETED, KEYEVENT_NEXT  -> {
                gameStatus = GAMESTATUS_ANSWERING
                elapsedSeconds = 0
                updateTargetImage(ivLetterNumber, "$letterNumber", Color.WHITE, Color.rgb(64, 64, 64))
                updateEquation()
            }
        }
        // While still in setup, the count is redrawn on green to show that it can still be
        // changed.
        if(keyEventID != KEYEVENT_COMPLETED && keyEventID != KEYEVENT_NEXT) {
            updateTargetImage(ivLetterNumber,"$letterNumber", Color.WHITE, Color.GREEN)
        }
    }

    /**
     * Starts a self-reposting one-second loop. The first tick draws the starting images, and each
     * later tick adds a second to the elapsed time while a game is running.
     */
    private fun startTimer() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The next tick is posted before any other work, so the early return below does
                // not stop the loop; onPause's removeCallbacksAndMessages is what ends it.
                handler.postDelayed(this, 1000) // 1000ミリ秒ごとに実行

                // Bitmap.createBitmap rejects a zero width or height, which the views have before
                // layout, so the first drawing waits for this tick instead of running in onCreate
                // or onResume.
                if(!isInitialized) {
                    // UI構成部品初期イメージを設定
                    updateLetterNumber(KEYEVENT_NONE)
                    updateTargetImage(ivLetterNumber,"$letterNumber", Color.WHITE, Color.GREEN)
                    updateTargetImage(ivWaitingSeconds,"$waitingSeconds", Color.WHITE, Color.GREEN)
                    // KEYEVENT_NONE is -1 here, so all three answer positions show "-" until an
                    // equation appears.
                    initializeLetters(KEYEVENT_NONE)
                    updateTargetImage(ivCorrectCounter, "${correctAnswerCount}", Color.BLUE, Color.rgb(210, 210, 210));
                    updateTargetImage(ivWrongCounter, "${wrongAnswerCount}", Color.RED, Color.rgb(210, 210, 210));
                    updateTargetImage(ivElapsedSecond, "${elapsedSeconds}", Color.rgb(210, 210, 210), Color.rgb(64, 64, 64));

                    isInitialized = true
                    return
                }

                // Time counts only while isGameStarted is true, so setup time is not scored.
                if(isGameStarted) {
                    elapsedSeconds = elapsedSeconds.plus(1)
                    updateTargetImage(ivElapsedSecond, "${elapsedSeconds}", Color.WHITE, Color.rgb(64, 64, 64));
                }
            }
        }, 1000)
    }

    /**
     * Renders text into a new bitmap the size of the view and sets it as the view's image. The
     * font size is taken from the view width divided by the character count, then reduced if the
     * text is taller than the view; only the height is checked. The bitmap is also returned, but
     * the callers in this class ignore it.
     */
    private fun updateTargetImage(targetImage: ImageView, text: String, textColor: Int, backgroundColor: Int): Bitmap {
        val paint = Paint().apply {
            this.color = textColor
            this.textAlign = Paint.Align.CENTER // テキストを中央揃え
        }
        // Uses the view's laid-out size, so it must not run before layout; see startTimer.
        val width = targetImage.width.toFloat()
        val height = targetImage.height.toFloat()
        Log.d("[Width:Hight]", "$width : $height")

        // 初期値として幅に基づいてサイズを決定
        var initialSize = width / text.length * 1.1f
        // Example: a 200 px wide view showing "47" starts at 200 / 2 × 1.1 = 110 px.
        paint.textSize = initialSize

        // Textのサイズを調整
        var bounds = Rect()
        // bounds receives the pixel extent of the text at the current size; its height drives the
        // fit check and the vertical placement.
        paint.getTextBounds(text, 0, text.length, bounds)
        val textHeight = bounds.height().toFloat()

        // もしtextHeightがテキストイメージの高さを超えたら、textSizeを調整
        if (textHeight > height) {
            // Example: text 150 px tall in a 100 px view gives a scale of 0.667, and the size is
            // reduced by that factor and measured again.
            val scaleFactor = height / textHeight
            initialSize *= scaleFactor
            paint.textSize = initialSize
            paint.getTextBounds(text, 0, text.length, bounds)
        }

        // ARGB_8888 gives a full-color bitmap, and a new one is created on every call.
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(backgroundColor)
            // The baseline sits at (height + textHeight) / 2, which centers the glyph box
            // vertically; with height 100 and text 60 px tall, the baseline is 80 and the glyphs
            // span about 20 to 80.
            drawText(text, width / 2,  (height + bounds.height()) / 2, paint) // テキストを中央に描画
        }

        targetImage.setImageBitmap(bitmap)
        return bitmap
    }


    // ACTION_MOVE 等に使用
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        // The point is in the view's own coordinates, and the edges count as inside.
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }
    // 方向を判定する関数
    private fun getDragDirection(
        startX: Float, startY: Float, endX: Float, endY: Float
    ): String {
        // Example: a move of (+40, -10) gives "Right". When the absolute x and y changes are
        // equal, the vertical branch wins.
        val deltaX = endX - startX
        val deltaY = endY - startY
        return when {
            abs(deltaX) > abs(deltaY) -> if (deltaX > 0) "Right" else "Left"
            else -> if (deltaY > 0) "Down" else "Up"
        }
    }



    /**
     * Only writes log lines for two specific view ids; it changes no game state.
     */
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                // imageView1からimageView2をチェック
                if (isPointInsideViewRelativeToOtherView(x, y, ivFirstLetter)) {
                    // imageView2上にドラッグされた場合の処理
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_countdown -> {
                // imageView2からimageView1をチェック
                if (isPointInsideViewRelativeToOtherView(x, y, ivSecondLetter)) {
                    // imageView1上にドラッグされた場合の処理
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }
    /**
     * Compares the point with the other view's on-screen rectangle from getLocationOnScreen, edges
     * included.
     */
    private fun isPointInsideViewRelativeToOtherView(
        x: Float, y: Float, otherView: View
    ): Boolean {
        // otherViewの座標と位置を取得
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)
        val otherViewX = location[0]
        val otherViewY = location[1]

        // x, y がotherView内部にあるかどうかを判定
        return x >= otherViewX && x <= otherViewX + otherView.width &&
                y >= otherViewY && y <= otherViewY + otherView.height
    }


    /**
     * ボタン（ビュー）ごとのタッチイベント処理
     * @param buttonID    タッチされたビューのID
     * @param eventID     TOUCHEVENT_SINGLE / TOUCHEVENT_MOVE / TOUCHEVENT_LONG
     * @param moveLength  移動量
     */
    private fun treatButtonEvent(buttonID: Int,eventID: Int ,moveLength: Int) {
        // Only the view on which the current gesture started is acted on; touchedButton is -1 once
        // a drag has left its view, so the rest of that gesture is ignored.
        if(touchedButton != buttonID) return
        when (buttonID) {
            // Setup only: a vertical drag of more than 100 px changes the reveal delay by exactly
            // one step in either direction, and a long press starts the game.
            R.id.iv_waitingseconds -> {
                if(isGameStarted) return
                when(eventID){
                    TOUCHEVENT_MOVE -> {
                        // 大きく動いた場合
                        if(moveLength > 100) {
                            // A downward drag makes the y difference positive, since screen y
                            // grows downward, so dragging down adds a second.
                            waitingSeconds = waitingSeconds.plus(1)
                            // At a clamp the value is restored and the redraw is skipped; the view
                            // already shows the limit.
                            if(waitingSeconds > WAITINGSECONDS_LIMIT) {
                                waitingSeconds = WAITINGSECONDS_LIMIT
                                return
                            }
                            updateTargetImage(ivWaitingSeconds, "${waitingSeconds}", Color.WHITE, Color.GREEN);
                        // 大きく負方向に動いた場合
                        } else if(moveLength < -100) {
                            waitingSeconds = waitingSeconds.minus(1)
                            if(waitingSeconds < 0) {
                                waitingSeconds = 0
                                return
                            }
                            updateTargetImage(ivWaitingSeconds, "${waitingSeconds}", Color.WHITE, Color.GREEN);
                        }
                    }
                    // Starts the game directly, without updateLetterNumber, and dims both setup
                    // views before showing the first equation.
                    TOUCHEVENT_LONG -> {
                        isGameStarted = true
                        gameStatus = GAMESTATUS_ANSWERING
                        elapsedSeconds = 0
                        updateTargetImage(ivWaitingSeconds, "${waitingSeconds}", Color.WHITE, Color.rgb(64, 64, 64))
                        updateTargetImage(ivLetterNumber, "$letterNumber", Color.WHITE, Color.rgb(64, 64, 64))
                        updateEquation()
                    }
                }
            }
            // Setup only: a drag of more than 100 px steps the digit count within
            // 1..LETTERNUMBER_LIMIT, so a 150 px drag still moves it by only one step.
            R.id.iv_letternumber ->{
                if(isGameStarted) return

                when(eventID){
                    TOUCHEVENT_MOVE -> {
                        // 大きく動いた場合
                        if(moveLength > 100) {
                            letterNumber = letterNumber.plus(1)
                            // Example: 3 plus 1 gives 4, which is clamped back to 3.
                            letterNumber = if (letterNumber >= LETTERNUMBER_LIMIT) LETTERNUMBER_LIMIT else letterNumber
                            updateTargetImage(ivLetterNumber, "$letterNumber", Color.WHITE, Color.GREEN);
                            // 大きく負方向に動いた場合
                        } else if(moveLength < -100) {
                            letterNumber = letterNumber.minus(1)
                            letterNumber = if (letterNumber <= 0) 1 else letterNumber
                            updateTargetImage(ivLetterNumber, "$letterNumber", Color.WHITE, Color.GREEN);
                        }
                    }
                    TOUCHEVENT_LONG -> {
                        isGameStarted = true
                        gameStatus = GAMESTATUS_ANSWERING
                        elapsedSeconds = 0
                        updateTargetImage(ivLetterNumber, "$letterNumber", Color.WHITE, Color.rgb(64, 64, 64))
                        updateTargetImage(ivWaitingSeconds, "${waitingSeconds}", Color.WHITE, Color.rgb(64, 64, 64))
                        updateEquation()
                    }
                }


            }
            // 次へチェックへ
            R.id.iv_checknext -> {
                // A long press alternates between two roles: in ANSWERING it checks the answer and
                // shows ">", and in ANSWERED it shows the next equation.
                if(eventID == TOUCHEVENT_LONG) {
                    // 正解判定
                    if (gameStatus == GAMESTATUS_ANSWERING) {
                        // Marking the game ANSWERED afterward keeps a second long press from
                        // checking the same equation again.
                        checkAnswer()
                        updateTargetImage(ivCheckNext, ">", Color.WHITE, Color.rgb(64, 64, 64))
                        gameStatus = GAMESTATUS_ANSWERED
                    } else if (gameStatus == GAMESTATUS_ANSWERED) {
                        // 次へモード
                        updateEquation()
                        // The next equation sets WAITING or ANSWERING itself, so the next long
                        // press only checks after the player could answer.
                        updateTargetImage(ivCheckNext, "!", Color.WHITE, Color.rgb(64, 64, 64))
                        waitingCountdown = waitingSeconds
                    }
                }
            }
            // 1桁目
            R.id.iv_firstletter ->{
                // Digits change by drag only while answering; a drag of more than 30 px changes
                // the digit by one with wraparound, whichever position letterIndex selects.
                if(gameStatus != GAMESTATUS_ANSWERING) return
                when(eventID){
                    TOUCHEVENT_MOVE -> {
                        // 大きく動いた場合
                        if(moveLength > MINIMUM_MOVELENGTH) {
                            theFirstNumber++
                            if(theFirstNumber >= 10) theFirstNumber = 0
                            // The dark background differs from the green of the key path, and
                            // touch changes do not move the key highlight.
                            updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.rgb(32, 32, 32));
                            // 大きく負方向に動いた場合
                        } else if(moveLength < -MINIMUM_MOVELENGTH ) {
                            theFirstNumber--
                            if(theFirstNumber < 0) theFirstNumber = 9
                            updateTargetImage(ivFirstLetter, "$theFirstNumber", Color.WHITE, Color.rgb(32, 32, 32));
                        }
                    }
                }
            }
            R.id.iv_secondletter ->{
                if(gameStatus != GAMESTATUS_ANSWERING) return
                // The tens digit is fixed while only one digit is in use.
                if(letterNumber < 2) return
                when(eventID){
                    TOUCHEVENT_MOVE -> {
                        // 大きく動いた場合
                        if(moveLength > MINIMUM_MOVELENGTH) {
                            theSecondNumber++
                            if(theSecondNumber >= 10) theSecondNumber = 0
                            updateTargetImage(ivSecondLetter, "$theSecondNumber", Color.WHITE, Color.rgb(32, 32, 32));
                            // 大きく負方向に動いた場合
                        } else if(moveLength < -MINIMUM_MOVELENGTH) {
                            theSecondNumber--
                            if(theSecondNumber < 0) theSecondNumber = 9
                            updateTargetImage(ivSecondLetter, "$theSecondNumber", Color.WHITE, Color.rgb(32, 32, 32));
                        }
                    }
                }
            }
            R.id.iv_thirdletter ->{
                if(gameStatus != GAMESTATUS_ANSWERING) return
                // The hundreds digit is fixed unless three digits are in use.
                if(letterNumber < 3) return
                when(eventID){
                    TOUCHEVENT_MOVE -> {
                        // 大きく動いた場合
                        if(moveLength > MINIMUM_MOVELENGTH) {
                            theThirdNumber++
                            if(theThirdNumber >= 10) theThirdNumber = 0
                            updateTargetImage(ivThirdLetter, "$theThirdNumber", Color.WHITE, Color.rgb(32, 32, 32));
                            // 大きく負方向に動いた場合
                        } else if(moveLength < -MINIMUM_MOVELENGTH) {
                            theThirdNumber--
                            if(theThirdNumber < 0) theThirdNumber = 9
                            updateTargetImage(ivThirdLetter, "$theThirdNumber", Color.WHITE, Color.rgb(32, 32, 32));
                        }
                    }
                }
            }
            // スコアを保存して終了
            R.id.iv_correct -> {
                // Saving and quitting from the correct counter works only in a three-digit game.
                if(letterNumber < 3) return
                if(eventID == TOUCHEVENT_LONG) {
                    try {
                        // Same save condition as the key chord: more than three equations
                        // generated. The activity finishes whether or not a save happened.
                        if(calcCount > 3) saveScore()
                    } catch (e: Exception) {
                        Log.d("[Exception in ]", "$e")
                    }
                    finish()
                }
            }
            // 終了
            R.id.iv_elapsedseconds -> {
                // A long press on the elapsed-time view quits without saving.
                if(eventID == TOUCHEVENT_LONG) {
                    finish()
                }
            }
        }
        return
    }

    // TouchEvent関連定数
    private val PRESSED_NONE = -1


    private fun loadScoreRecords() {
    }

    /**
     * タッチイベントのリスナー
     * @param view   タッチされたビュー
     * @param event  MotionEvent
     */
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            // Records the start point and view, arms the long-press runnable and claims
            // touchedButton if no gesture currently holds it.
            MotionEvent.ACTION_DOWN -> {
                // 押された位置を記録
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true // ドラッグ判定を初期化
                initialViewId = view.id
                // Fires after PRESSEDTIME_STEP1 (500 ms), the same threshold as a short key press.
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1) // 500ms後に長押し判定
                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view ${view.id}")
                if(touchedButton == PRESSED_NONE) touchedButton = view.id
            }
            MotionEvent.ACTION_MOVE -> {
                // After the delay, the first movement delivers LONG once and clears the flag, so
                // later moves in the same gesture do not repeat it.
                if (isLongPressed) {
                    // 長押しが検出されたらドラッグ処理を無視
                    handler.removeCallbacks(longPressRunnable)
                    treatButtonEvent(view.id,TOUCHEVENT_LONG,TOUCHEVENT_NONE)
                    isLongPressed = false
                } else if (isDraggingValid) {
                    // 有効なドラッグ中の処理
                    val currentX = event.x
                    val currentY = event.y

                    // 画面外に指が出た場合、ドラッグを無効化
                    if (!isPointInsideView(currentX, currentY, view)) {
                        // Leaving the view cancels the gesture for treatButtonEvent, because
                        // touchedButton no longer matches the view id.
                        touchedButton = PRESSED_NONE
                        isDraggingValid = false // ドラッグ無効化
                        Log.d("TouchEvent", "Dragging outside of view ${view.id}, invalidating drag")
                    } else {
                        // 画面内ならドラッグ処理
                        Log.d("TouchEvent", "Dragged to: ($currentX, $currentY) on view ${view.id}")
                        // 他のViewとの判定
                        checkDragToOtherViews(currentX, currentY, view)
                    }
                }
            }
            // Ends the gesture. A release with more than 30 px of vertical travel becomes MOVE
            // carrying the signed y difference; anything else becomes SINGLE, which no branch of
            // treatButtonEvent handles.
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                // Action_Down時にプッシュされたViewがAction_Up時もいっしょとは限らない
                if(view.id != touchedButton) {
                    // A view other than the one that claimed the gesture cannot act on this
                    // release.
                    touchedButton = PRESSED_NONE
                }

                isLongPressed = false
                // isDraggingValid is still true after a LONG, so a long press is followed by a
                // MOVE or SINGLE when the finger lifts.
                if (isDraggingValid) {
                    // ドラッグ中に指を離した場合
                    val endX = event.x
                    val endY = event.y

                    // Example: a start at y 200 and an end at y 350 gives yDiff 150, so MOVE 150
                    // is sent; that steps a setup value and, being over 30, also steps a digit.
                    val xDiff = (endX - startX).toInt()
                    val yDiff = (endY - startY).toInt()

                    if (abs(yDiff) > MINIMUM_MOVELENGTH) { // 上下方向
                        treatButtonEvent(view.id,TOUCHEVENT_MOVE,yDiff)
                    } else {
                        // SINGLE (どんなビューかを含む)
                        treatButtonEvent(view.id,TOUCHEVENT_SINGLE,xDiff)
                    }
                    // Releasing the claim lets the next ACTION_DOWN set touchedButton to its own
                    // view.
                    touchedButton = PRESSED_NONE
                    // 放された位置に基づく処理を行う
                    Log.d("TouchEvent", "Released at: ($xDiff, $yDiff) on view ${view.id}")
                    // ドラッグの方向を判定して処理を行う
                    val direction = getDragDirection(startX, startY, endX, endY)
                    // The direction is only logged and does not affect the game.
                    Log.d("TouchEvent", "Drag Direction: $direction on view ${view.id}")

                } else {
                    // ドラッグが無効化されていた場合
                    treatButtonEvent(view.id,TOUCHEVENT_SINGLE,TOUCHEVENT_NONE)
                    touchedButton = PRESSED_NONE
                }
            }
            // A cancelled gesture drops the pending long press and releases the claimed view
            // without sending any event.
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }
            else -> {
                // Other actions are reported as unhandled, so the view can process them itself.
                return@OnTouchListener false
            }
        }
        // Returning true for the handled actions keeps the rest of the gesture coming to this
        // listener.
        return@OnTouchListener true
    }
}
