/*
 * Stand-in for ExoPlayer 2 (old API, com.google.android.exoplayer2), which no registry here serves.
 * A media renderer, so a plain stand-in written from this app's video screens (PreviewShareItemFragment,
 * ViewBriefcaseFragment, ViewSharedItemFragment): it keeps what the code sets and plays nothing.
 * Here: the player. It keeps the media source it is prepared with, play-when-ready, the position it
 * was last moved to (nothing plays, so the position only moves by seekTo) and whether it was released.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

    private MediaSource mediaSource;
    private boolean playWhenReady;
    private long position;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        position = 0;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
