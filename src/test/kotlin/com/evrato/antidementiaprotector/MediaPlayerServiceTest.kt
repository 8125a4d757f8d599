/*
 * Starts the music service on a file the Robolectric media player is told about, binds a client to
 * it, and checks playback, the foreground notification and pause and resume. Preparing takes 100
 * ms of looper time, so the test advances the clock to see play begin. The bound service is
 * reached through the binder's getService(), and the test's start, pause and isPlaying calls go to
 * that object.
 */
package com.evrato.antidementiaprotector

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaPlayerServiceTest {
    @Test
    fun itPlaysTheFileInTheForegroundOncePreparedAndABoundClientPausesAndResumesIt() {
        val app = RuntimeEnvironment.getApplication()
        // Writes 16 bytes only so that the path exists on disk.
        val song = app.filesDir.resolve("song.mp3").apply { writeBytes(ByteArray(16)) }.path
        // The host's part: the media framework knows this file, 60 s long, prepared in 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(60000, 100))

        val intent = Intent(app, MediaPlayerService::class.java).putExtra("sourceURL", song)
        // startCommand(0, 1) passes the intent carrying sourceURL, which starts the play.
        val service = Robolectric.buildService(MediaPlayerService::class.java, intent).create().startCommand(0, 1).get()
        val client = (service.onBind(intent) as MediaPlayerService.MediaPlayerBinder).getService()
        client.start() // still preparing, off the main thread
        // Until the 100 ms preparation has passed, start() does not make the player play.
        assertFalse(client.isPlaying())
        Screen.idle(200)
        assertTrue(client.isPlaying()) // prepared, and playing

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("default", notification.channelId)
        assertEquals("Music Player", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens the BADP_SameShape screen.
        assertEquals(BADP_SameShape::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        client.pause()
        assertFalse(client.isPlaying())
        client.start()
        assertTrue(client.isPlaying())
        // 120 seconds is twice the 60 second length, so a player that is still playing must have
        // looped.
        Screen.idle(120000) // it loops
        assertTrue(client.isPlaying())
    }
}
