/*
 * Stand-in for AndroidPdfViewer 3.x (com.github.barteksc.pdfviewer), which no registry here serves.
 * A renderer, so a plain stand-in written from this app's PDF screens (the PdfRenderer tasks of
 * PreviewShareItemFragment, ViewBriefcaseFragment and ViewSharedItemFragment).
 * Here: the view. It reads the document it is handed off the main thread, and reports on the main
 * thread: a document starting with "%PDF" loads, with one page per "/Type /Page" object it holds
 * (at least one); anything else, or a failed read, is an error. It draws a plain light area once a
 * document is loaded, and nothing otherwise.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount > 0) {
            canvas.drawColor(0xFFE8E8E8);
        }
    }

    /** Counts the pages of a PDF document; throws for anything that is not one. */
    private static int countPages(byte[] document) throws IOException {
        String text = new String(document, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF document");
        }
        int pages = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        return Math.max(pages, 1);
    }

    public class Configurator {

        private final InputStream stream;
        private OnErrorListener onErrorListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(InputStream stream) {
            this.stream = stream;
        }

        /** Page spacing in dp; the stand-in draws no pages, so it is not used. */
        public Configurator spacing(int spacing) {
            return this;
        }

        /** Paging direction; the stand-in draws no pages, so it is not used. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        /** How pages fit the view; the stand-in draws no pages, so it is not used. */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            pageCount = 0;
            invalidate();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int pages = countPages(readAll(stream));
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                pageCount = pages;
                                invalidate();
                                if (onLoadCompleteListener != null) {
                                    onLoadCompleteListener.loadComplete(pages);
                                }
                            }
                        });
                    } catch (final IOException e) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onErrorListener != null) {
                                    onErrorListener.onError(e);
                                } else {
                                    Log.e(TAG, "load pdf error", e);
                                }
                            }
                        });
                    }
                }
            }, "PDFView load").start();
        }

        private byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
