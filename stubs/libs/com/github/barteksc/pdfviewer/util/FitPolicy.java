/*
 * Stand-in for AndroidPdfViewer 3.x (com.github.barteksc.pdfviewer), which no registry here serves.
 * A renderer, so a plain stand-in written from this app's PDF screens (the PdfRenderer tasks of
 * PreviewShareItemFragment, ViewBriefcaseFragment and ViewSharedItemFragment).
 * Here: how pages fit the view (the callers use BOTH).
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
