/*
 * Streams audio from a URL given in the start intent's "sourceURL" extra, loops it, and keeps the
 * service in the foreground with a notification that opens BADP_SameShape. onStartCommand reads
 * the URL and sets up a player that is prepared asynchronously; its prepared listener sets
 * isMediaPlayerInitialized and starts playback. Once that flag is set, later start commands skip
 * setup and only repost the notification. Bound clients get the service through MediaPlayerBinder
 * and call start, pause and isPlaying on the player onStartCommand created, which onDestroy
 * releases.
 */
package com.evrato.antidementiaprotector

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import java.io.IOException

class MediaPlayerService() : Service() {
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Set to true only inside a prepared listener, so it stays false while preparing or after a
     * failed setDataSource; it gates both the setup in onStartCommand and start().
     */
    private var isMediaPlayerInitialized = false
    private val binder = MediaPlayerBinder()
    /**
     * Passed as is to setDataSource; filled by setSourceURL or by the start intent's extra.
     */
    private var sourceURL: String = ""

    inner class MediaPlayerBinder : Binder() {
        fun getService(): MediaPlayerService = this@MediaPlayerService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    /**
     * A new URL takes effect only at the next start command that still runs setup, meaning before
     * any player has been prepared.
     */
    fun setSourceURL(sourceURL: String) {
        this.sourceURL = sourceURL
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // Without the extra, the URL kept from an earlier command or from setSourceURL is used
            // again.
            if (intent.hasExtra("sourceURL")) {
                val url = intent.getStringExtra("sourceURL")
                url?.let {
                    setSourceURL(it)
                }
            }
        }

        // Once the player is prepared this block is skipped, and later start commands reuse it.
        if (!isMediaPlayerInitialized) {
            // A player of an earlier command that is still preparing, or failed, is let go.
            if (::mediaPlayer.isInitialized) mediaPlayer.release()
            initializeMediaPlayer()
            Toast.makeText(applicationContext, sourceURL, Toast.LENGTH_LONG).show()
            Log.d("[musicUrl] ", sourceURL)
            // This replaces the player set up by initializeMediaPlayer above, which is released
            // first so that it neither streams on nor starts playback when it is prepared. The new
            // one is prepared off the main thread and, like it, starts playback once prepared.
            mediaPlayer.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            try {
                mediaPlayer.setDataSource(sourceURL)
                mediaPlayer.setOnPreparedListener {
                    isMediaPlayerInitialized = true
                    mediaPlayer.start()
                }
                mediaPlayer.prepareAsync()
                mediaPlayer.isLooping = true
            } catch (e: IOException) {
                e.printStackTrace()
                stopSelf()
            }
        }

        startForegroundService()
        // START_STICKY lets the system recreate the service and call this with a null intent, in
        // which case no URL is read from it.
        return START_STICKY
    }

    private fun startForegroundService() {
        var notificationChannelId = ""
        val pendingIntent = PendingIntent.getActivity(this, 0,
            Intent(this, BADP_SameShape::class.java), PendingIntent.FLAG_IMMUTABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = "default"
            val channel = NotificationChannel(notificationChannelId, "Music Player Channel",
                NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 安卓8.0以上，使用带通知渠道的NotificationCompat.Builder构建通知
            NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle("Music Player")
                .setContentText("Playing music in background")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build()
        } else {
            // 安卓8.0以下，使用NotificationCompat.Builder构建通知
            NotificationCompat.Builder(this)
                .setContentTitle("Music Player")
                .setContentText("Playing music in background")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build()
        }
        // Every start command posts under the same id 1, so the notification is replaced rather
        // than duplicated.
        startForeground(1, notification)
    }

    fun start() {
        // Resumes only a player that has been prepared, since start before preparation is not
        // allowed by MediaPlayer.
        if (!mediaPlayer.isPlaying && isMediaPlayerInitialized) {
            mediaPlayer.start()
        }
    }

    fun pause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }

    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    /**
     * Called only from onStartCommand while isMediaPlayerInitialized is false, so there the else
     * branch runs and builds a fresh player with both listeners; the reset branch would instead
     * reuse the prepared player and its listeners.
     */
    private fun initializeMediaPlayer() {
        if (isMediaPlayerInitialized) {
            mediaPlayer.reset()
        } else {
            mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer.setOnPreparedListener {
                isMediaPlayerInitialized = true
                mediaPlayer.start()
            }
            mediaPlayer.setOnCompletionListener {
                stopSelf() // Stop the service after completing the music
            }
        }

        try {
            mediaPlayer.setDataSource(sourceURL)
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
            stopSelf()
        }
    }
}
