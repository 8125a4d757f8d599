/*
 * Runs a digit memory exercise on a landscape screen of image tiles. Each round shows random
 * digits 0 to 9 on some of nine tiles, hides them after a chosen delay, lets the player re-enter
 * them with long presses and vertical drags, and then marks each tile as right, missed or wrong.
 * One touch listener turns raw MotionEvents into long-press, drag and single-press codes and
 * passes them to treatButtonEvent, which acts by the touched tile and the gameStatus phase. All
 * drawing goes through updateTargetImage, which paints text into a new bitmap per tile. One
 * main-thread Handler carries the one-second timer, long-press detection and every delayed redraw,
 * so onPause clears them together and onResume resets the game and restarts the timer.
 */
package com.evrato.antidementiaprotector

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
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
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random
import unnamed.RecordManager

/**
 * Keeps each tile's shown digit and entered digit in separate numbered fields, with -1 for empty,
 * so every per-tile rule is written out nine times. A change to one tile's handling has to be
 * repeated in all nine branches of checkAnswer, updateSourceString, redrawLetterInputImage and
 * treatButtonEvent, or tiles will start to behave differently.
 */
class BADP_RandomLetter : AppCompatActivity() {

    /**
     * Created in onCreate and used only by saveScore, so a record is written only when the player
     * leaves through the correct counter tile.
     */
    private lateinit var recordManager: RecordManager
    /**
     * Passed as the first argument of insertData, so records of this exercise can be told apart
     * from others by this key.
     */
    private val GAMETYPE = "RandomLetter.BADP"

    /**
     * Header tile for how many digits a round shows; before the game a vertical drag changes it
     * and a long press starts the game.
     */
    private lateinit var ivLetterNumber: ImageView
    /**
     * Header tile for the memorising delay in seconds; it takes the same drag and long-press
     * gestures as ivLetterNumber.
     */
    private lateinit var ivWaitingSeconds: ImageView
    /**
     * Answer tiles 1 to 9, numbered in step with the letterNSource and letterNInput fields and
     * with the values previousLetterNo takes.
     */
    private lateinit var ivLetter1: ImageView
    private lateinit var ivLetter2: ImageView
    private lateinit var ivLetter3: ImageView
    private lateinit var ivLetter4: ImageView
    private lateinit var ivLetter5: ImageView
    private lateinit var ivLetter6: ImageView
    private lateinit var ivLetter7: ImageView
    private lateinit var ivLetter8: ImageView
    private lateinit var ivLetter9: ImageView
    /**
     * Round control tile: a long press checks the answer while answering and starts the next round
     * once the answer was checked.
     */
    private lateinit var ivCheckNext: ImageView
    /**
     * Shows correctAnswerCount; a long press here closes the screen and may save the score first.
     */
    private lateinit var ivCorrectCounter: ImageView
    private lateinit var ivWrongCounter: ImageView
    /**
     * Shows elapsedSeconds; a long press here closes the screen without saving.
     */
    private lateinit var ivElapsedSecond: ImageView

    /**
     * Set to the pressed view's id on every ACTION_DOWN.
     */
    private var initialViewId: Int = 0

    /**
     * False until the first timer tick after onResume has painted the header tiles; that tick sets
     * it, and later ticks only advance the clock.
     */
    private var isInitialized: Boolean = false
    private var displayText: String = "Press the Bluetooth Remote"
    /**
     * Bound to the main looper, so posted Runnables can touch views and fields directly. The timer
     * loop, the long-press check and all delayed redraws are queued on this one handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by a long press on either header tile; while true, letterNumber and waitingSeconds can
     * no longer be changed, and the timer counts elapsedSeconds. onResume clears it.
     */
    private var isGameStarted: Boolean = false
    private var isGameEnded: Boolean = false
    /**
     * Phase of the game: LETTERNUMBER before the first round, WAITING while digits are on show,
     * ANSWERING while they can be entered, ANSWERED after a check. treatButtonEvent reads it for
     * the answer tiles and ivCheckNext.
     */
    private var gameStatus: Int = GAMESTATUS_LETTERNUMBER
    /**
     * Upper bound for letterNumber; it equals the number of answer tiles, which the distinct-tile
     * draw in updateSourceString relies on to finish.
     */
    private val LETTERNUMBER_LIMIT: Int = 9
    /**
     * Digits per round, kept within 1 to LETTERNUMBER_LIMIT by the header drag handling.
     */
    private var letterNumber: Int = 3
    /**
     * Memorising delay in seconds, kept within 1 to WAITINGSECONDS_LIMIT; onResume sets it to 10 /
     * 2 = 5.
     */
    private var waitingSeconds: Int = 5
    private var waitingCountdown: Int = -1 // not use
    /**
     * Seconds since the game was started, counted in timer ticks; the starting long press sets it
     * to 0 and saveScore stores it.
     */
    private var elapsedSeconds: Int = 0
    private val WAITINGSECONDS_LIMIT: Int = 10
    /**
     * Each checkAnswer call adds one to exactly one of these two counters; onResume sets both to
     * 0.
     */
    private var correctAnswerCount: Int = 0
    private var wrongAnswerCount: Int = 0
    private var correctAnswer: Int = -1
    private var sourceNumber: Int = -1
    /**
     * Rounds shown since onResume: updateSourceString adds one per round, including a round left
     * unanswered. Saving needs it to exceed 3.
     */
    private var stringCount: Int = -1
    private var letterIndex: Int = 0
    /**
     * Number 1 to 9 of the answer tile currently highlighted in green, or -1 when none is;
     * redrawLetterInputImage uses it to take the highlight off before another tile is edited.
     */
    private var previousLetterNo: Int = -1

    /**
     * Digits shown this round, 0 to 9, or -1 for a tile that showed only a dash;
     * updateSourceString sets exactly letterNumber of them.
     */
    private var letter1Source: Int = -1
    private var letter2Source: Int = -1
    private var letter3Source: Int = -1
    private var letter4Source: Int = -1
    private var letter5Source: Int = -1
    private var letter6Source: Int = -1
    private var letter7Source: Int = -1
    private var letter8Source: Int = -1
    private var letter9Source: Int = -1

    /**
     * Digits the player entered, 0 to 9, or -1 for a tile left empty; all are set to -1 when the
     * answering phase begins.
     */
    private var letter1Input: Int = -1
    private var letter2Input: Int = -1
    private var letter3Input: Int = -1
    private var letter4Input: Int = -1
    private var letter5Input: Int = -1
    private var letter6Input: Int = -1
    private var letter7Input: Int = -1
    private var letter8Input: Int = -1
    private var letter9Input: Int = -1

    /**
     * Touch-down position in the pressed view's own coordinates; the release position minus this
     * gives the drag length.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    /**
     * Set by longPressRunnable once a touch is held for PRESSEDTIME_STEP1; the next ACTION_MOVE
     * turns it into a long-press event and clears it.
     */
    private var isLongPressed: Boolean = false
    /**
     * Becomes false when the finger leaves the pressed view, so the release is then not measured
     * as a drag.
     */
    private var isDraggingValid: Boolean = true

    /**
     * View id that owns the current gesture. treatButtonEvent ignores events from any other view,
     * and each handled gesture sets it back to -1 so one gesture acts once.
     */
    private var touchedButton: Int = TOUCHEVENT_NONE
    /**
     * Vertical travel in pixels, at release, above which the gesture is reported as a drag instead
     * of a single press.
     */
    private val MINIMUM_MOVELENGTH: Int = 30

    /**
     * The value -1 marks "no key"; touchedButton also uses it to mean "no owner".
     */
    private val PRESSED_NONE: Int = -1
    private var pressedKeyCode: Int = PRESSED_NONE
    private var previousKeyCode: Int = PRESSED_NONE
    private var pressedTime: Long = PRESSED_NONE.toLong()
    /**
     * Hold time in milliseconds after which a press counts as long.
     */
    private val PRESSEDTIME_STEP1: Long = 500
    private val PRESSEDTIME_STEP2: Long = 1000
    private val PRESSEDTIME_STEP3: Long = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fixed to landscape, so the tile sizes that updateTargetImage reads come from the
        // landscape layout.
        requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE

        // Inflate the layout (only once at [onCreate])
        enableEdgeToEdge()
        setContentView(R.layout.badp_randomletter)

        // With edge-to-edge drawing, content would sit under the status and navigation bars;
        // padding the root view by the system bar insets keeps the tiles clear of them. Returning
        // the insets unchanged passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Created here, before any touch can arrive, because saveScore may run from the first long
        // press on the correct counter.
        recordManager = RecordManager(this)

        // Initialize ImageViews
        ivLetterNumber = findViewById(R.id.iv_letternumber)
        ivWaitingSeconds = findViewById(R.id.iv_waitingseconds)
        ivLetter1 = findViewById(R.id.iv_letter1)
        ivLetter2 = findViewById(R.id.iv_letter2)
        ivLetter3 = findViewById(R.id.iv_letter3)
        ivLetter4 = findViewById(R.id.iv_letter4)
        ivLetter5 = findViewById(R.id.iv_letter5)
        ivLetter6 = findViewById(R.id.iv_letter6)
        ivLetter7 = findViewById(R.id.iv_letter7)
        ivLetter8 = findViewById(R.id.iv_letter8)
        ivLetter9 = findViewById(R.id.iv_letter9)

        ivCheckNext = findViewById(R.id.iv_checknext)

        ivCorrectCounter = findViewById(R.id.iv_correct)
        ivWrongCounter = findViewById(R.id.iv_wrong)
        ivElapsedSecond = findViewById(R.id.iv_elapsedseconds)

        // Attach the touch listener to all ImageViews
        ivLetterNumber.setOnTouchListener(touchListener)
        ivWaitingSeconds.setOnTouchListener(touchListener)
        ivLetter1.setOnTouchListener(touchListener)
        ivLetter2.setOnTouchListener(touchListener)
        ivLetter3.setOnTouchListener(touchListener)
        ivLetter4.setOnTouchListener(touchListener)
        ivLetter5.setOnTouchListener(touchListener)
        ivLetter6.setOnTouchListener(touchListener)
        ivLetter7.setOnTouchListener(touchListener)
        ivLetter8.setOnTouchListener(touchListener)
        ivLetter9.setOnTouchListener(touchListener)

        ivCheckNext.setOnTouchListener(touchListener)

        ivCorrectCounter.setOnTouchListener(touchListener)
        ivWrongCounter.setOnTouchListener(touchListener)
        ivElapsedSecond.setOnTouchListener(touchListener)

    }

    /**
     * onResume follows onCreate, so these values override the field defaults even on first launch.
     * Resetting isInitialized makes the next tick repaint the header tiles. The game returns to
     * its start, so the round status is reset as well.
     */
    override fun onResume() {
        super.onResume()

        isInitialized = false
        letterNumber = 3
        waitingSeconds = (WAITINGSECONDS_LIMIT / 2)
        correctAnswerCount = 0
        wrongAnswerCount = 0
        // Set to 0 so the first round shown makes it 1.
        stringCount = 0
        previousLetterNo = -1
        isGameStarted = false
        gameStatus = GAMESTATUS_LETTERNUMBER

        // Each onResume posts one new timer chain; onPause removed the previous one, so only one
        // chain ticks at a time.
        startTimer()
    }

    /** Stops the timer and drops the round's pending steps; onResume starts the timer again. */
    override fun onPause() {
        super.onPause()
        // Passing null removes every Runnable and message on this handler: the timer loop, a
        // pending long-press check, counter flash redraws and a pending switch to the answering
        // phase.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Writes one record: the game key, rounds answered correctly, rounds shown, seconds played and
     * a timestamp. A false return from insertData only shows a toast; the caller closes the screen
     * either way.
     */
    private fun saveScore() {
        // Formatted with the device's default locale and the current default time zone.
        val currentTime =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val isSuccessfullInsertData = recordManager.insertData(
            GAMETYPE,
            correctAnswerCount, stringCount,
            elapsedSeconds, currentTime
        )
        if (!isSuccessfullInsertData) {
            Toast.makeText(applicationContext, "[??] error in Calc.saveScore()", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Compares each tile's shown digit with its entered digit and redraws only the mismatches: a
     * missed digit appears in blue with the expected value, a wrong or extra entry in red with the
     * entered value. Matching tiles keep the look redrawLetterInputImage gave them. Example: shown
     * 3 on tile 2 with nothing entered gives a blue 3; an entered 4 on tile 5, where only a dash
     * was shown, gives a red 4.
     */
    private fun checkAnswer(): Boolean {
        // Stays true only if all nine pairs are equal; tiles unused in both, -1 against -1, count
        // as equal.
        var isAnswerCorrect = true
        if (letter1Source != letter1Input) {
            // Shown digit present but input empty means the digit was forgotten, so the expected
            // value is revealed.
            if (letter1Source >= 0 && letter1Input < 0) {
                updateTargetImage(
                    ivLetter1,
                    "${letter1Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter1,
                    "${letter1Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter2Source != letter2Input) {
            if (letter2Source >= 0 && letter2Input < 0) {
                updateTargetImage(
                    ivLetter2,
                    "${letter2Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter2,
                    "${letter2Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter3Source != letter3Input) {
            if (letter3Source >= 0 && letter3Input < 0) {
                updateTargetImage(
                    ivLetter3,
                    "${letter3Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter3,
                    "${letter3Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter4Source != letter4Input) {
            if (letter4Source >= 0 && letter4Input < 0) {
                updateTargetImage(
                    ivLetter4,
                    "${letter4Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter4,
                    "${letter4Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter5Source != letter5Input) {
            if (letter5Source >= 0 && letter5Input < 0) {
                updateTargetImage(
                    ivLetter5,
                    "${letter5Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter5,
                    "${letter5Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter6Source != letter6Input) {
            if (letter6Source >= 0 && letter6Input < 0) {
                updateTargetImage(
                    ivLetter6,
                    "${letter6Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter6,
                    "${letter6Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter7Source != letter7Input) {
            if (letter7Source >= 0 && letter7Input < 0) {
                updateTargetImage(
                    ivLetter7,
                    "${letter7Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter7,
                    "${letter7Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter8Source != letter8Input) {
            if (letter8Source >= 0 && letter8Input < 0) {
                updateTargetImage(
                    ivLetter8,
                    "${letter8Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter8,
                    "${letter8Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }
        if (letter9Source != letter9Input) {
            if (letter9Source >= 0 && letter9Input < 0) {
                updateTargetImage(
                    ivLetter9,
                    "${letter9Source}",
                    Color.BLUE,
                    Color.rgb(210, 210, 210),
                )
            } else {
                updateTargetImage(
                    ivLetter9,
                    "${letter9Input}",
                    Color.RED,
                    Color.rgb(210, 210, 210),
                )
            }
            isAnswerCorrect = false
        }

        // The counter flashes on green for 500 ms; the delayed redraw reads correctAnswerCount
        // when it runs, so it shows the value current at that moment.
        if (isAnswerCorrect) {
            correctAnswerCount += 1
            updateTargetImage(
                ivCorrectCounter,
                "${correctAnswerCount}",
                Color.BLUE,
                Color.GREEN,
            )
            handler.postDelayed(
                {
                    updateTargetImage(
                        ivCorrectCounter,
                        "${correctAnswerCount}",
                        Color.BLUE,
                        Color.rgb(210, 210, 210),
                    )
                },
                500,
            )
        }else {
            // The wrong counter flashes the same way, in red on green for 500 ms.
            wrongAnswerCount += 1
            updateTargetImage(
                ivWrongCounter,
                "${wrongAnswerCount}",
                Color.RED,
                Color.GREEN,
            )
            handler.postDelayed(
                {
                    updateTargetImage(
                        ivWrongCounter,
                        "${wrongAnswerCount}",
                        Color.RED,
                        Color.rgb(210, 210, 210)
                    )
                },
                500,
            )
        }

        // Returns true whatever the comparison found; the result reaches the player through the
        // counters and tile colors.
        return true
    }

    /**
     * Starts a round: picks letterNumber distinct tiles, gives each a random digit, shows them,
     * and after waitingSeconds blanks every tile and opens the answering phase. Called from the
     * header long press that starts the game and from ivCheckNext once a round was checked.
     */
    private fun updateSourceString() {
        // Clears the highlight record, since every tile is redrawn below and none stays green.
        previousLetterNo = -1
        // WAITING makes the answer tiles and ivCheckNext ignore input until the delayed step below
        // runs.
        gameStatus = GAMESTATUS_WAITING
        val letterNoList = ArrayList<Int>()
        // All sources go back to -1 first, so tiles not picked this round cannot keep last round's
        // digits and fail the next check.
        letter1Source = -1
        letter2Source = -1
        letter3Source = -1
        letter4Source = -1
        letter5Source = -1
        letter6Source = -1
        letter7Source = -1
        letter8Source = -1
        letter9Source = -1
        
        // Rejection sampling: draw a tile number and keep it only if not drawn yet, so i counts
        // distinct tiles. It ends because letterNumber never exceeds the 9 tiles. Example with
        // letterNumber 3: draws 4, 7, 4, 2 keep 4 and 7, reject the second 4 and keep 2.
        var i = 0
        while (i < letterNumber) {
            // The upper bound of Random.nextInt is exclusive, so tile numbers are 1 to 9 and the
            // digit draws below give 0 to 9.
            var letterNo = Random.nextInt(1, 10)
            // An empty list contains nothing, so this branch acts the same as the contains check
            // in the else branch.
            if (letterNoList.isEmpty()) {
                letterNoList.add(letterNo)
                when (letterNo) {
                    1 -> letter1Source = Random.nextInt(0, 10)
                    2 -> letter2Source = Random.nextInt(0, 10)
                    3 -> letter3Source = Random.nextInt(0, 10)
                    4 -> letter4Source = Random.nextInt(0, 10)
                    5 -> letter5Source = Random.nextInt(0, 10)
                    6 -> letter6Source = Random.nextInt(0, 10)
                    7 -> letter7Source = Random.nextInt(0, 10)
                    8 -> letter8Source = Random.nextInt(0, 10)
                    9 -> letter9Source = Random.nextInt(0, 10)
                }
                ++i;
            } else {
                if (!letterNoList.contains(letterNo)) {
                    letterNoList.add(letterNo)
                    when (letterNo) {
                        1 -> letter1Source = Random.nextInt(0, 10)
                        2 -> letter2Source = Random.nextInt(0, 10)
                        3 -> letter3Source = Random.nextInt(0, 10)
                        4 -> letter4Source = Random.nextInt(0, 10)
                        5 -> letter5Source = Random.nextInt(0, 10)
                        6 -> letter6Source = Random.nextInt(0, 10)
                        7 -> letter7Source = Random.nextInt(0, 10)
                        8 -> letter8Source = Random.nextInt(0, 10)
                        9 -> letter9Source = Random.nextInt(0, 10)
                    }
                    ++i
                }
            }
        }

        // Counted when the round is shown, before any answer, so a round abandoned by leaving the
        // screen is included.
        stringCount += 1
        // set source letter  ///////////////////////////////////////////////////////
        if (letter1Source < 0) {
            updateTargetImage(
                ivLetter1,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter1,
                "${letter1Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter2Source < 0) {
            updateTargetImage(
                ivLetter2,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter2,
                "${letter2Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter3Source < 0) {
            updateTargetImage(
                ivLetter3,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter3,
                "${letter3Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter4Source < 0) {
            updateTargetImage(
                ivLetter4,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter4,
                "${letter4Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter5Source < 0) {
            updateTargetImage(
                ivLetter5,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter5,
                "${letter5Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter6Source < 0) {
            updateTargetImage(
                ivLetter6,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter6,
                "${letter6Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter7Source < 0) {
            updateTargetImage(
                ivLetter7,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter7,
                "${letter7Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter8Source < 0) {
            updateTargetImage(
                ivLetter8,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter8,
                "${letter8Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }
        if (letter9Source < 0) {
            updateTargetImage(
                ivLetter9,
                "-",
                Color.rgb(64, 64, 64),
                Color.rgb(210, 210, 210),
            )
        } else {
            updateTargetImage(
                ivLetter9,
                "${letter9Source}",
                Color.GREEN,
                Color.rgb(210, 210, 210),
            )
        }

        // Flashes the control tile green for 500 ms as the round begins.
        updateTargetImage(
            ivCheckNext,
            "!",
            Color.rgb(64, 64, 64),
            Color.GREEN,
        )

        handler.postDelayed(
            {
                updateTargetImage(
                    ivCheckNext,
                    "!",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210)
                )
            },
            500,
        )

        // Runs waitingSeconds later, e.g. after 5000 ms with the default of 5. If the screen is
        // paused first, onPause removes it, and onResume starts the game over from LETTERNUMBER.
        handler.postDelayed(
            {
                // Only from here on do the answer tiles and ivCheckNext accept long presses.
                gameStatus = GAMESTATUS_ANSWERING
                // clear input area /////////////////////////////////////////////////////////
                letter1Input = -1
                letter2Input = -1
                letter3Input = -1
                letter4Input = -1
                letter5Input = -1
                letter6Input = -1
                letter7Input = -1
                letter8Input = -1
                letter9Input = -1
                // Every tile is blanked, including those that showed a dash, so all nine look
                // alike during answering.
                updateTargetImage(
                    ivLetter1,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter2,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter3,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter4,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter5,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter6,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter7,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter8,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )
                updateTargetImage(
                    ivLetter9,
                    "-",
                    Color.rgb(64, 64, 64),
                    Color.rgb(210, 210, 210),
                )

            },
            waitingSeconds * 1000L,
        )

    }

    /**
     * Posts a self-repeating Runnable whose first run comes one second after the call.
     * elapsedSeconds counts runs of this loop, not measured wall time.
     */
    private fun startTimer() {
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    // Rescheduling first keeps the loop going whichever branch runs below.
                    handler.postDelayed(this, 1000)

                    // The first tick after onResume paints every header tile once.
                    // Until then the views hold no bitmap.
                    if (!isInitialized) {
                        // Header settings start white on green, the same colors drag changes use
                        // while they can still be adjusted.
                        updateTargetImage(
                            ivLetterNumber,
                            "${letterNumber}",
                            Color.WHITE,
                            Color.GREEN,
                        )

                        updateTargetImage(
                            ivWaitingSeconds,
                            "${waitingSeconds}",
                            Color.WHITE,
                            Color.GREEN,
                        )

                        updateTargetImage(
                            ivCorrectCounter,
                            "${correctAnswerCount}",
                            Color.BLUE,
                            Color.rgb(210, 210, 210),
                        )

                        updateTargetImage(
                            ivWrongCounter,
                            "${wrongAnswerCount}",
                            Color.RED,
                            Color.rgb(210, 210, 210),
                        )

                        // The clock starts grey on dark; once the game runs, each tick redraws it
                        // white on dark.
                        updateTargetImage(
                            ivElapsedSecond,
                            "${elapsedSeconds}",
                            Color.rgb(210, 210, 210),
                            Color.rgb(64, 64, 64)
                        )

                        // The control tile shows a dash until the first round flashes a "!" on it.
                        updateTargetImage(
                            ivCheckNext,
                            "-",
                            Color.rgb(210, 210, 210),
                            Color.rgb(64, 64, 64)
                        )
                        isInitialized = true

                    } else {
                        // Before the game starts a tick does nothing, so the clock holds its value
                        // until a long press on a header tile sets it to 0.
                        if (isGameStarted) {
                            ++elapsedSeconds
                            updateTargetImage(
                                ivElapsedSecond,
                                "${elapsedSeconds}",
                                Color.WHITE,
                                Color.rgb(64, 64, 64),
                            )
                        }
                    }
                }
            },
            1000,
        )
    }

    /**
     * Repaints the tile named by previousLetterNo in its normal dark-on-grey colors, with its
     * entered digit or a dash, which removes the green highlight. targetImageNo is only logged;
     * callers pass the tile about to be edited, or -1. With previousLetterNo at -1 nothing is
     * drawn.
     */
    private fun redrawLetterInputImage(targetImageNo: Int) {
        Log.d("[redrawLetterInputImage()]", "$previousLetterNo , $targetImageNo")
        when (previousLetterNo) {
            1 -> {
                if (letter1Input < 0) {
                    updateTargetImage(
                        ivLetter1,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter1,
                        "${letter1Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            2 -> {
                if (letter2Input < 0) {
                    updateTargetImage(
                        ivLetter2,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter2,
                        "${letter2Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            3 -> {
                if (letter3Input < 0) {
                    updateTargetImage(
                        ivLetter3,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter3,
                        "${letter3Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            4 -> {
                if (letter4Input < 0) {
                    updateTargetImage(
                        ivLetter4,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter4,
                        "${letter4Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            5 -> {
                if (letter5Input < 0) {
                    updateTargetImage(
                        ivLetter5,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter5,
                        "${letter5Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            6 -> {
                if (letter6Input < 0) {
                    updateTargetImage(
                        ivLetter6,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter6,
                        "${letter6Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            7 -> {
                if (letter7Input < 0) {
                    updateTargetImage(
                        ivLetter7,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter7,
                        "${letter7Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            8 -> {
                if (letter8Input < 0) {
                    updateTargetImage(
                        ivLetter8,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter8,
                        "${letter8Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
            9 -> {
                if (letter9Input < 0) {
                    updateTargetImage(
                        ivLetter9,
                        "-",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                } else {
                    updateTargetImage(
                        ivLetter9,
                        "${letter9Input}",
                        Color.rgb(64, 64, 64),
                        Color.rgb(210, 210, 210),
                    )
                }
            }
        }

    }

    /**
     * Renders text into a fresh ARGB_8888 bitmap the size of the view and sets it as the image.
     * The view must already be laid out, because Bitmap.createBitmap throws when the width or
     * height is 0. The first call comes from startTimer, one second after onResume.
     */
    private fun updateTargetImage(targetImage: ImageView,
                                  text: String, textColor: Int, backgroundColor: Int): Bitmap {
        // A new Paint per call; CENTER alignment makes the x given to drawText the horizontal
        // middle of the text.
        val paint = Paint().apply {
            color = textColor
            textAlign = Paint.Align.CENTER
        }

        // Get the width and height of the ImageView
        val viewWidth = targetImage.width.toFloat()
        val viewHeight = targetImage.height.toFloat()
        Log.d("[Width:Hight]", "$viewWidth : $viewHeight")

        // Estimate the text size based on the view width
        val estimatedTextSize = viewWidth / text.length
        // Size starts from the view width divided by the character count, scaled by 1.1, so longer
        // strings get smaller glyphs. Example: a 200 px wide tile and text "5" give 200 / 1 * 1.1
        // = 220.
        paint.textSize = estimatedTextSize * 1.1f

        // Measure the text bounds to check if it fits
        val textBounds = Rect()
        // getTextBounds returns the ink rectangle of the glyphs, so a dash measures far shorter
        // than a digit and rarely needs shrinking.
        paint.getTextBounds(text, 0, text.length, textBounds)
        val textHeight = textBounds.height().toFloat()

        // Adjust text size if it's too large
        if (textHeight > viewHeight) {
            // Only height is corrected: the size is scaled by view height over measured text
            // height. Example: view height 90 and measured 120 scale the size by 0.75, e.g. 220 to
            // 165; the bounds are then measured again for the baseline below.
            paint.textSize *= (viewHeight / textHeight) // Adjust text size
            paint.getTextBounds(text, 0, text.length, textBounds)
        }

        // A new bitmap is made on every call and replaces the view's current image.
        val bitmap = Bitmap.createBitmap(
            viewWidth.toInt(),
            viewHeight.toInt(), Bitmap.Config.ARGB_8888)
        // drawText places the baseline at textY; adding the glyph height to the view height and
        // halving centres the glyph. Example: view 100 px high, glyph 60 px gives a baseline at
        // 80, so the glyph spans roughly 20 to 80.
        val canvas = Canvas(bitmap)

        // Draw the background color
        canvas.drawColor(backgroundColor)

        // Calculate the text Y position to be centered
        val textY = (viewHeight + textBounds.height()) / 2

        // Draw the text
        canvas.drawText(text, viewWidth / 2, textY, paint)

        // Set the generated Bitmap to the ImageView
        targetImage.setImageBitmap(bitmap)
        // The returned bitmap is the one now set on the view; callers here do not use it.
        return bitmap
    }

    // Check if a point is within the bounds of a view
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        // Works in the view's own coordinates, the same ones MotionEvent.x and y use for the view
        // receiving the event; points on the edges count as inside.
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }

    // Calculate the drag direction (up, down, left, right)
    private fun getDragDirection(startX: Float, startY: Float,
                                 endX: Float, endY: Float): String {
        // Only the larger axis decides, and a tie counts as vertical. Example: dx 40 and dy -60
        // give "Up". The result is only logged at release.
        val deltaX = endX - startX
        val deltaY = endY - startY

        return if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) "Right" else "Left"
        } else {
            if (deltaY > 0) "Down" else "Up"
        }
    }

    // Check if the drag point is within the bounds of another view (e.g., imageView2 for imageView1)
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        // Chooses the header tile to test by the id of the view being dragged and only logs a
        // match; it changes no state.
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                // If dragging from imageView1, check if it's inside imageView2
                if (isPointInsideViewRelativeToOtherView(x, y, ivLetterNumber)) {
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }
            R.id.iv_countdown -> {
                // If dragging from imageView2, check if it's inside imageView1
                if (isPointInsideViewRelativeToOtherView(x, y, ivWaitingSeconds)) {
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    // Helper function to check if a point is within a specific view, even if outside the current ImageView
    private fun isPointInsideViewRelativeToOtherView(x: Float, y: Float, otherView: View): Boolean {
        // getLocationOnScreen fills the array with the view's left and top on screen; the test
        // includes the right and bottom edges.
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)  // Get the screen coordinates of the other view
        val otherX = location[0]
        val otherY = location[1]

        // Compare the point with the other view's screen position
        return x >= otherX && x <= otherX + otherView.width && y >= otherY && y <= otherY + otherView.height
    }

    // Game status, key and touch event codes
    companion object {
        /**
         * Round phases stored in gameStatus; only equality matters, as they are compared through
         * when and !=.
         */
        private const val GAMESTATUS_LETTERNUMBER = 100
        private const val GAMESTATUS_ANSWERING = 200
        private const val GAMESTATUS_WAITING = 300
        private const val GAMESTATUS_ANSWERED = 230
        private const val GAMESTATUS_FINISHING = 400
        private const val KEYEVENT_NONE = -1
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400
        private const val KEYEVENT_FINISH = 900
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val TOUCHEVENT_NONE = -1
        /**
         * Event codes that the touch listener passes to treatButtonEvent: SINGLE for a short
         * release, MOVE for a vertical drag, LONG for a hold followed by a move.
         */
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300
        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    // Handle a touch event on one of the buttons
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int) {
        // Drops events from a view that does not own the gesture, including the release after a
        // long press already acted, because that press set touchedButton back to -1.
        if (touchedButton != buttonID)
            return

        when (buttonID) {
            R.id.iv_waitingseconds -> {
                // Settings are frozen once the game starts; onResume unfreezes them.
                if (isGameStarted) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        // moveLength is the vertical travel, positive downward, so a drag down by
                        // more than 100 px raises the value and a drag up lowers it. Drags of 31
                        // to 100 px arrive here as MOVE but change nothing.
                        if (moveLength > (100)) {
                            ++waitingSeconds
                            // Clamped at the limit, and the early return skips the redraw since
                            // the shown value is unchanged. Example: at 10, a drag down makes 11,
                            // which goes back to 10.
                            if (waitingSeconds > WAITINGSECONDS_LIMIT) {
                                waitingSeconds = WAITINGSECONDS_LIMIT
                                return
                            }
                            updateTargetImage(ivWaitingSeconds, "${waitingSeconds}",
                                Color.WHITE, Color.GREEN)
                        } else if (moveLength < (-100)) {
                            --waitingSeconds
                            // The floor is 1 second, so the digits are always on show for at least
                            // one second.
                            if (waitingSeconds <= 0) {
                                waitingSeconds = 1
                                return
                            }
                            updateTargetImage(ivWaitingSeconds, "${waitingSeconds}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    // Starts the game with the current settings: both header tiles turn dark to
                    // show they are locked, the clock resets, and the first round is shown.
                    TOUCHEVENT_LONG -> {
                        isGameStarted = true
                        elapsedSeconds = 0

                        // Dark backgrounds mark the settings as locked, matching the clock that
                        // ticks white on dark.
                        updateTargetImage(
                            ivWaitingSeconds,
                            "${waitingSeconds}",
                            Color.WHITE,
                            Color.rgb(64, 64, 64),
                        )
                        updateTargetImage(
                            ivLetterNumber,
                            "${letterNumber}",
                            Color.WHITE,
                            Color.rgb(64, 64, 64),
                        )
                        updateSourceString()

                    }
                }
            } // end

            // Same drag and long-press handling as iv_waitingseconds, for the digit count, within
            // 1 to LETTERNUMBER_LIMIT.
            R.id.iv_letternumber -> {
                if (isGameStarted) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (moveLength > (100)) {
                            ++letterNumber
                            if (letterNumber > LETTERNUMBER_LIMIT) {
                                letterNumber = LETTERNUMBER_LIMIT
                                return
                            }
                            updateTargetImage(ivLetterNumber, "${letterNumber}",
                                Color.WHITE, Color.GREEN)
                        } else if (moveLength < (-100)) {
                            --letterNumber
                            if (letterNumber < 1) {
                                letterNumber = 1
                                return
                            }
                            updateTargetImage(ivLetterNumber, "${letterNumber}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        isGameStarted = true
                        elapsedSeconds = 0
                        updateTargetImage(
                            ivWaitingSeconds,
                            "${waitingSeconds}",
                            Color.WHITE,
                            Color.rgb(64, 64, 64),
                        )
                        updateTargetImage(
                            ivLetterNumber,
                            "${letterNumber}",
                            Color.WHITE,
                            Color.rgb(64, 64, 64),
                        )
                        updateSourceString()
                    }
                }
            } // end

            // Answer tile 1; tiles 2 to 9 below repeat this handling with their own fields and
            // number.
            R.id.iv_letter1 -> {
                // Answer tiles react only while ANSWERING, not while digits are on show or after
                // the check.
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        // An empty tile ignores drags; a long press must give it a value first.
                        if (letter1Input < 0) return
                        if (moveLength > (100)) {
                            // Takes the highlight off the tile edited before, if it was another
                            // one, and then marks this tile as the highlighted one.
                            if (previousLetterNo != 1)
                                redrawLetterInputImage(1)
                            previousLetterNo = 1
                            ++letter1Input
                            // Clamped to the digit range 0 to 9; unlike the header tiles, the tile
                            // is redrawn even at the limit.
                            if (letter1Input >= 9) {
                                letter1Input = 9
                            }
                            updateTargetImage(ivLetter1, "${letter1Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 1)
                                redrawLetterInputImage(1)
                            previousLetterNo = 1
                            --letter1Input
                            if (letter1Input <= 0) {
                                letter1Input = 0
                            }
                            updateTargetImage(ivLetter1, "${letter1Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    // A long press toggles the tile: an empty tile becomes 5, the middle of 0 to
                    // 9, highlighted green; a filled tile is cleared to -1.
                    TOUCHEVENT_LONG -> {
                        if (letter1Input < 0) {
                            // Entry starts at 5; from there a drag down raises the digit and a
                            // drag up lowers it.
                            letter1Input = 5
                            redrawLetterInputImage(1)
                            previousLetterNo = 1
                            updateTargetImage(
                                ivLetter1,
                                "${letter1Input}",
                                Color.WHITE,
                                Color.GREEN
                                )
                        }
                        else {
                            // redrawLetterInputImage takes the highlight off the tile edited
                            // last; this tile is then drawn empty, as "-".
                            letter1Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter1, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter2 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter2Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 2)
                                redrawLetterInputImage(2)
                            previousLetterNo = 2
                            ++letter2Input
                            if (letter2Input >= 9) {
                                letter2Input = 9
                            }
                            updateTargetImage(ivLetter2, "${letter2Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 2)
                                redrawLetterInputImage(2)
                            previousLetterNo = 2
                            --letter2Input
                            if (letter2Input <= 0) {
                                letter2Input = 0
                            }
                            updateTargetImage(ivLetter2, "${letter2Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter2Input < 0) {
                            letter2Input = 5
                            redrawLetterInputImage(2)
                            previousLetterNo = 2
                            updateTargetImage(
                                ivLetter2,
                                "${letter2Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter2Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter2, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter3 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter3Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 3)
                                redrawLetterInputImage(3)
                            previousLetterNo = 3
                            ++letter3Input
                            if (letter3Input >= 9) {
                                letter3Input = 9
                            }
                            updateTargetImage(ivLetter3, "${letter3Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 3)
                                redrawLetterInputImage(3)
                            previousLetterNo = 3
                            --letter3Input
                            if (letter3Input <= 0) {
                                letter3Input = 0
                            }
                            updateTargetImage(ivLetter3, "${letter3Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter3Input < 0) {
                            letter3Input = 5
                            redrawLetterInputImage(3)
                            previousLetterNo = 3
                            updateTargetImage(
                                ivLetter3,
                                "${letter3Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter3Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter3, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter4 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter4Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 4)
                                redrawLetterInputImage(4)
                            previousLetterNo = 4
                            ++letter4Input
                            if (letter4Input >= 9) {
                                letter4Input = 9
                            }
                            updateTargetImage(ivLetter4, "${letter4Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 4)
                                redrawLetterInputImage(4)
                            previousLetterNo = 4
                            --letter4Input
                            if (letter4Input <= 0) {
                                letter4Input = 0
                            }
                            updateTargetImage(ivLetter4, "${letter4Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter4Input < 0) {
                            letter4Input = 5
                            redrawLetterInputImage(4)
                            previousLetterNo = 4
                            updateTargetImage(
                                ivLetter4,
                                "${letter4Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter4Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter4, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter5 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter5Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 5)
                                redrawLetterInputImage(5)
                            previousLetterNo = 5
                            ++letter5Input
                            if (letter5Input >= 9) {
                                letter5Input = 9
                            }
                            updateTargetImage(ivLetter5, "${letter5Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 5)
                                redrawLetterInputImage(5)
                            previousLetterNo = 5
                            --letter5Input
                            if (letter5Input <= 0) {
                                letter5Input = 0
                            }
                            updateTargetImage(ivLetter5, "${letter5Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter5Input < 0) {
                            letter5Input = 5
                            redrawLetterInputImage(5)
                            previousLetterNo = 5
                            updateTargetImage(
                                ivLetter5,
                                "${letter5Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter5Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter5, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter6 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter6Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 6)
                                redrawLetterInputImage(6)
                            previousLetterNo = 6
                            ++letter6Input
                            if (letter6Input >= 9) {
                                letter6Input = 9
                            }
                            updateTargetImage(ivLetter6, "${letter6Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 6)
                                redrawLetterInputImage(6)
                            previousLetterNo = 6
                            --letter6Input
                            if (letter6Input <= 0) {
                                letter6Input = 0
                            }
                            updateTargetImage(ivLetter6, "${letter6Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter6Input < 0) {
                            letter6Input = 5
                            redrawLetterInputImage(6)
                            previousLetterNo = 6
                            updateTargetImage(
                                ivLetter6,
                                "${letter6Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter6Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter6, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter7 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter7Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 7)
                                redrawLetterInputImage(7)
                            previousLetterNo = 7
                            ++letter7Input
                            if (letter7Input >= 9) {
                                letter7Input = 9
                            }
                            updateTargetImage(ivLetter7, "${letter7Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 7)
                                redrawLetterInputImage(7)
                            previousLetterNo = 7
                            --letter7Input
                            if (letter7Input <= 0) {
                                letter7Input = 0
                            }
                            updateTargetImage(ivLetter7, "${letter7Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter7Input < 0) {
                            letter7Input = 5
                            redrawLetterInputImage(7)
                            previousLetterNo = 7
                            updateTargetImage(
                                ivLetter7,
                                "${letter7Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter7Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter7, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter8 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter8Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 8)
                                redrawLetterInputImage(8)
                            previousLetterNo = 8
                            ++letter8Input
                            if (letter8Input >= 9) {
                                letter8Input = 9
                            }
                            updateTargetImage(ivLetter8, "${letter8Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 8)
                                redrawLetterInputImage(8)
                            previousLetterNo = 8
                            --letter8Input
                            if (letter8Input <= 0) {
                                letter8Input = 0
                            }
                            updateTargetImage(ivLetter8, "${letter8Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter8Input < 0) {
                            letter8Input = 5
                            redrawLetterInputImage(8)
                            previousLetterNo = 8
                            updateTargetImage(
                                ivLetter8,
                                "${letter8Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter8Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter8, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            R.id.iv_letter9 -> {
                if (gameStatus != GAMESTATUS_ANSWERING) return
                when (eventID) {
                    TOUCHEVENT_MOVE -> {
                        if (letter9Input < 0) return
                        if (moveLength > (100)) {
                            if (previousLetterNo != 9)
                                redrawLetterInputImage(9)
                            previousLetterNo = 9
                            ++letter9Input
                            if (letter9Input >= 9) {
                                letter9Input = 9
                            }
                            updateTargetImage(ivLetter9, "${letter9Input}",
                                Color.WHITE, Color.GREEN)

                        } else if (moveLength < (-100)) {
                            if (previousLetterNo != 9)
                                redrawLetterInputImage(9)
                            previousLetterNo = 9
                            --letter9Input
                            if (letter9Input <= 0) {
                                letter9Input = 0
                            }
                            updateTargetImage(ivLetter9, "${letter9Input}",
                                Color.WHITE, Color.GREEN)
                        }
                    }

                    TOUCHEVENT_LONG -> {
                        if (letter9Input < 0) {
                            letter9Input = 5
                            redrawLetterInputImage(9)
                            previousLetterNo = 9
                            updateTargetImage(
                                ivLetter9,
                                "${letter9Input}",
                                Color.WHITE,
                                Color.GREEN
                            )
                        }
                        else {
                            letter9Input = -1
                            redrawLetterInputImage(-1)
                            updateTargetImage(ivLetter9, "-", Color.rgb(64, 64, 64), Color.rgb(210, 210, 210))
                            previousLetterNo = -1
                        }
                    }
                }
            } // end

            // During ANSWERING a long press locks input and shows the result; during ANSWERED it
            // starts the next round. In WAITING and before the game, presses here do nothing.
            R.id.iv_checknext -> {
                when (gameStatus) {
                    GAMESTATUS_ANSWERING -> {
                        if (eventID == TOUCHEVENT_LONG) {
                            // Set before any drawing, so a second long press goes to the ANSWERED
                            // branch and cannot count the same round twice.
                            gameStatus = GAMESTATUS_ANSWERED
                            // Takes the green highlight off the last edited tile before
                            // checkAnswer paints the result colors.
                            redrawLetterInputImage(-1)
                            // The Boolean result is not needed here; checkAnswer updates the
                            // counters and tiles itself.
                            checkAnswer()
                            updateTargetImage(ivCheckNext, ">",
                                Color.WHITE, Color.GREEN)
                        }
                    }
                    GAMESTATUS_ANSWERED -> {
                        if (eventID == TOUCHEVENT_LONG)
                            // Starts a fresh round; gameStatus becomes WAITING inside, so further
                            // long presses are ignored until answering begins.
                            updateSourceString()
                    }
                }
            } // end

            R.id.iv_correct -> {
                // With fewer than 3 digits per round this tile neither saves nor closes the
                // screen.
                if (letterNumber < 3) return
                if (eventID == TOUCHEVENT_LONG) {
                    try {
                        // stringCount counts shown rounds, so after 4 rounds it is 4 and the score
                        // is saved; with 3 or fewer the screen closes without a record.
                        if (stringCount > 3) {
                            saveScore()
                        }
                    } catch (E: Exception) {
                        // An exception from saving is only logged, so finish still runs below.
                        Log.d("[Exception in ]", "$E")
                    }
                    this.finish()
                }
            } // end

            // Closes the screen without saving, in any phase of the game.
            R.id.iv_elapsedseconds -> {
                if (eventID == TOUCHEVENT_LONG)
                    this.finish()
            } // end
        } // end of when
    }

    /**
     * Posted at each touch-down and removed at release or cancel. If it runs first it only sets
     * the flag; the long press itself is handled by the next ACTION_MOVE.
     */
    private val longPressRunnable =
        Runnable {
            isLongPressed = true
            Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
        }

    // Create a touch listener for all ImageViews
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            // Each new touch resets the gesture flags before the long-press check is armed.
            MotionEvent.ACTION_DOWN -> {
                // Record the starting position of the touch event
                startX = event.x
                startY = event.y
                isLongPressed = false
                isDraggingValid = true
                initialViewId = view.id

                // Set up a long press detection (long press after 500ms)
                handler.postDelayed(longPressRunnable, PRESSEDTIME_STEP1)

                // Display the initial touch coordinates (point of contact)
                Log.d(
                    "TouchEvent"
                    , "Pressed at: ($startX, $startY) on view ${view.id}")
                // The first view pressed owns the gesture until release or cancel. PRESSED_NONE and
                // TOUCHEVENT_NONE share the value -1, so either one marks "no owner".
                if (touchedButton == PRESSED_NONE)
                    touchedButton = view.id

            }

            // The first MOVE event after the 500 ms flag is set becomes TOUCHEVENT_LONG; earlier
            // ones only check whether the finger is still inside the view.
            MotionEvent.ACTION_MOVE -> {
                // If long press is triggered, skip drag detection
                if (isLongPressed) {
                    // Cancel any pending Runnable if the long press is triggered
                    handler.removeCallbacks(longPressRunnable)

                    // Dispatched with moveLength -1, which the long-press branches ignore.
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, -1)
                    // Clearing the owner makes treatButtonEvent ignore this gesture's release, so
                    // one gesture triggers one action.
                    touchedButton = PRESSED_NONE
                    isLongPressed = false

                } else {
                    // If the pointer moves outside of the ImageView, invalidate the drag
                    if (isDraggingValid) {
                        // Get the current touch position
                        val currentX = event.x
                        val currentY = event.y

                        // If dragging outside of the current view, invalidate it
                        if (!isPointInsideView(currentX, currentY, view)) {
                            // Leaving the view ends ownership; the release then takes the else
                            // branch below and treatButtonEvent drops it.
                            touchedButton = PRESSED_NONE
                            isDraggingValid = false
                            Log.d(
                                "TouchEvent"
                                , "Dragging outside of view ${view.id}, invalidating drag"
                            )
                        } else {
                            // Optionally, check for drag movement across other views
                            Log.d(
                                "TouchEvent"
                                , "Dragged to: ($currentX, $currentY) on view ${view.id}"
                            )

                            // Check if the drag point is within the bounds of another view
                            checkDragToOtherViews(currentX, currentY, view)
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // Cancel any pending Runnable if the long press is triggered
                handler.removeCallbacks(longPressRunnable)
                // A release on a view other than the owner clears ownership, so the events below
                // are ignored.
                if (view.id != touchedButton)
                    touchedButton = PRESSED_NONE

                // Reset the long press flag
                isLongPressed = false
                // Still inside the view: the release is measured as a drag or a single press.
                if (isDraggingValid) {
                    // Get the current touch position
                    val currentX = event.x
                    val currentY = event.y
                    // Differences are truncated to whole pixels. Example: a press at y 40 and a
                    // release at y 190 give 150, passed as MOVE, which raises the value by one.
                    val moveLengthX: Int = (currentX - startX).toInt()
                    val moveLengthY: Int = (currentY - startY).toInt()

                    // Vertical drag moves the value, otherwise treat it as a single press
                    if (abs(moveLengthY) > MINIMUM_MOVELENGTH) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, moveLengthY)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, moveLengthX)
                    }

                    // Ownership ends with the release, so the next touch-down can take it.
                    touchedButton = PRESSED_NONE
                    // Track the drag direction
                    Log.d(
                        "TouchEvent"
                        , "Released at: ($moveLengthX, $moveLengthY) on view ${view.id}"
                    )
                    // The direction is only logged; the action was already chosen above by
                    // vertical travel alone.
                    val direction = getDragDirection(startX, startY, currentX, currentY)
                    Log.d("TouchEvent", "Drag Direction: $direction on view ${view.id}")
                } else {
                    // Treat the release as a single press of the ImageView
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, -1)
                    // After the finger left the view, the SINGLE event above is dropped because
                    // touchedButton was already cleared; this keeps it cleared.
                    touchedButton = PRESSED_NONE
                }
            }

            // A cancelled gesture drops its long-press check and its owner without calling
            // treatButtonEvent.
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                touchedButton = PRESSED_NONE
            }

            else -> {
                // Other actions are not consumed
                return@OnTouchListener false
            }
        }

        // Return true to indicate that this touch event has been consumed
        true
    }

}
