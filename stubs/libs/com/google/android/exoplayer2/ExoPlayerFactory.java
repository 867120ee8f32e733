/*
 * Stand-in for ExoPlayer 2 (old API, com.google.android.exoplayer2), which no registry here serves.
 * A media renderer, so a plain stand-in written from this app's video screens (PreviewShareItemFragment,
 * ViewBriefcaseFragment, ViewSharedItemFragment): it keeps what the code sets and plays nothing.
 * Here: the factory that creates the player.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
