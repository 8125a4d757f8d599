package com.evrato.antidementiaprotector

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Counts elapsed seconds on screen and, on each key press other than Back, draws a random digit
 * into TargetNo.
 */
class TempActivity : AppCompatActivity() {

    private var displayText: String = "Press the Bluetooth Remote"
    private var ElapsedTime_Seconds: Int = 0
    private val handler = Handler(Looper.getMainLooper())
    companion object {
        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    private lateinit var TargetNo: ImageView
    private lateinit var ElapsedTime : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.badp_calc)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // The two views lie in badp_calc's overlay, hidden until this screen shows them.
        ElapsedTime = findViewById(R.id.ElapsedTime)
        TargetNo = findViewById(R.id.TargetNo)
        ElapsedTime.visibility = View.VISIBLE
        TargetNo.visibility = View.VISIBLE

        // Restore state if savedInstanceState is not null
        if (savedInstanceState != null) {
            // Restoring the count keeps it from restarting at zero when the activity is recreated;
            // a missing key yields 0.
            ElapsedTime_Seconds = savedInstanceState.getInt(ELAPSED_TIME_KEY, 0)
        }

        // Start the timer
        startTimer()
    }

    // Save the elapsed time to resume later if the activity is destroyed
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ELAPSED_TIME_KEY, ElapsedTime_Seconds)
    }

    // Ends the timer; a recreated activity starts its own from the saved count.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    private fun startTimer() {
        // Post a delayed runnable to update the time every second
        handler.postDelayed(object : Runnable {
            @SuppressLint("SetTextI18n")
            override fun run() {
                ElapsedTime_Seconds += 1
                ElapsedTime.text = "경과 시간: $ElapsedTime_Seconds [초]"
                handler.postDelayed(this, 1000) // Re-run every 1000 ms (1 second)
            }
        }, 1000) // Initial delay
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Close the current activity and return to the previous one
            finish()
            // Returning true consumes Back so the default handling does not also run.
            return true
        }
        val currentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        displayText = "Key: ${KeyEvent.keyCodeToString(keyCode)}\nTime: $currentTime"
        updateImageView()
        // Every other key is consumed as well, so none reaches the default key handling.
        return true
    }
    @SuppressLint("RestrictedApi")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Redraw the ImageView content for the new configuration
        updateImageView()
    }


    private fun updateImageView()
    {
        val randomColor : Int = listOf(
            Color.RED, Color.GREEN, Color.BLUE,
            Color.MAGENTA, Color.CYAN, Color.rgb(64, 64, 64) ).random()
        // Convert the text to a bitmap, in black or white, whichever shows on the background
        val textColor = if (Color.luminance(randomColor) > 0.5f) Color.BLACK else Color.WHITE
        val bitmap = textToBitmap(Random.nextInt(10).toString(), textColor, randomColor)

        // Set the bitmap to the ImageView
        TargetNo.setImageBitmap(bitmap)
    }

    private fun textToBitmap(text: String, textColor: Int, backgroundColor: Int): Bitmap {
        val paint = Paint()
        paint.color = textColor
        paint.textAlign = Paint.Align.CENTER

        // Dynamically adjust the text size based on the ImageView dimensions
        val width = TargetNo.width.toFloat()
        val height = TargetNo.height.toFloat()
        // The text size follows the view height. For example, a 200 px tall view gets 160 px text.
        paint.textSize = height * 0.8f // Adjust the multiplier as needed for fitting the text

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)

        // Create the bitmap with the same size as the ImageView
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor) // Set background color

        // Draw the text in the center of the bitmap
        val x = width / 2
        // y is the baseline. For a 200 px view and glyph bounds 120 px tall, the baseline is 160,
        // so the glyph spans 40 to 160.
        val y = (height + bounds.height()) / 2
        canvas.drawText(text, x, y, paint)

        return bitmap
    }
}
