package state

import android.media.MediaPlayer

/** Whether the album's music plays, and whether the screen paused it. */
object MusicState {
    private var playing = false
    private var paused = false

    fun isPlaying(): Boolean = playing

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /** Starts the player (when given) and records that the music plays. */
    fun setPlaying(player: MediaPlayer?, playing: Boolean) {
        // A null player only records the state; setting false doesn't pause the player.
        if (playing) player?.start()
        this.playing = playing
        paused = false
    }

    /** Pausing the screen pauses the music. */
    fun setPaused(paused: Boolean) {
        this.paused = paused
        // Unpausing leaves playing false until setPlaying is called.
        if (paused) playing = false
    }
}
