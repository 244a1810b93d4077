/*
 * Shares one ExoPlayer among home card view holders and remembers which holder last asked it to
 * play. prepare records that holder and loads a progressive media source for the URL through one
 * shared data source factory. release(holder) stops the player only when that holder is the
 * recorded one, so a different recycled holder cannot stop playback. Moving to the background
 * pauses playback, and resuming restarts it only while a holder is still recorded.
 */
package bravira.myapplication.home

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

class PlayerHelper(
    val context: Context
) {

    private val factory =
        DefaultDataSourceFactory(context, Util.getUserAgent(context, context.packageName))

    val player: ExoPlayer = SimpleExoPlayer.Builder(context).build()

    private var lastPlayingViewHolder: HolderHomeCard? = null

    /**
     * Releases the player's resources; the screen that made the helper calls it when destroyed.
     */
    fun release() {
        player.release()
    }

    fun prepare(viewHolder: HolderHomeCard, url: String) {
        lastPlayingViewHolder = viewHolder
        setMediaSource(url)
        Log.d("player", "prepare $url")
    }

    fun release(viewHolder: HolderHomeCard) {
        if (viewHolder == lastPlayingViewHolder) {
            // stop(true) also resets the player, dropping its loaded media and position, so the
            // next prepare starts fresh.
            player.stop(true)
            lastPlayingViewHolder = null
        }
    }

    private fun setMediaSource(url: String) {
        player.prepare(
            ProgressiveMediaSource.Factory(factory)
                .createMediaSource(Uri.parse(url))
        )
    }

    fun onAppEnterBackground() {
        player.playWhenReady = false
    }

    fun onAppResume() {
        if (lastPlayingViewHolder != null) {
            player.playWhenReady = true
        }
    }
}
