package com.dorbedex.dorbedex

/**
 * Whether a video is playing in MediaPlayerActivity; leaving the player with back clears it.
 */
class PlaybackStatus {
    companion object {
        var isPlaying = false
    }
}
