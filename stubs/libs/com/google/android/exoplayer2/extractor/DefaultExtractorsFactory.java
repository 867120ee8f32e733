/*
 * Stand-in for ExoPlayer 2 (old API, com.google.android.exoplayer2), which no registry here serves.
 * A media renderer, so a plain stand-in written from this app's video screens (PreviewShareItemFragment,
 * ViewBriefcaseFragment, ViewSharedItemFragment): it keeps what the code sets and plays nothing.
 * Here: the extractors factory; nothing is extracted, as nothing plays, so the MP4 flags are not used.
 */
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {

    public DefaultExtractorsFactory() {
    }

    public DefaultExtractorsFactory setMp4ExtractorFlags(int flags) {
        return this;
    }
}
