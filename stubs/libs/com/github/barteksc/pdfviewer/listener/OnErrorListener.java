/*
 * Stand-in for AndroidPdfViewer 3.x (com.github.barteksc.pdfviewer), which no registry here serves.
 * A renderer, so a plain stand-in written from this app's PDF screens (the PdfRenderer tasks of
 * PreviewShareItemFragment, ViewBriefcaseFragment and ViewSharedItemFragment).
 * Here: the listener told when a document cannot be loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    void onError(Throwable t);
}
