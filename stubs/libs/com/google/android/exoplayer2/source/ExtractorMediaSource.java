/*
 * Stand-in for ExoPlayer 2 (old API, com.google.android.exoplayer2), which no registry here serves.
 * A media renderer, so a plain stand-in written from this app's video screens (PreviewShareItemFragment,
 * ViewBriefcaseFragment, ViewSharedItemFragment): it keeps what the code sets and plays nothing.
 * Here: the media source for a URI; it keeps the URI.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Listener type of the constructor's last argument (the callers pass null). */
    public interface EventListener {
    }
}
