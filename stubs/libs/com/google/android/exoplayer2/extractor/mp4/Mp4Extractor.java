/*
 * Stand-in for ExoPlayer 2 (old API, com.google.android.exoplayer2), which no registry here serves.
 * A media renderer, so a plain stand-in written from this app's video screens (PreviewShareItemFragment,
 * ViewBriefcaseFragment, ViewSharedItemFragment): it keeps what the code sets and plays nothing.
 * Here: the MP4 extractor, named by the callers only for its flag.
 */
package com.google.android.exoplayer2.extractor.mp4;

public final class Mp4Extractor {

    /** Ignore edit lists in MP4 files. */
    public static final int FLAG_WORKAROUND_IGNORE_EDIT_LISTS = 1;

    private Mp4Extractor() {
    }
}
