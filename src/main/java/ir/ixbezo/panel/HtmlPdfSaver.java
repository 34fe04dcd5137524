/*
 * Turns an HTML string into a PDF in the public Downloads area without showing the system print
 * dialog. saveAsync posts a timeout on the main looper. On the UI thread it then attaches a
 * WebView of A4 size just off the left edge of the content view and loads the HTML. The first of
 * two triggers starts writePdf: onPageFinished plus a settle delay, or a fixed fallback delay.
 * writePdf prints through SilentPdfWriter into a cache file; if that fails it draws the view into
 * a bitmap cut into A4 pages, and publishToDownloads then copies the file out. A shared
 * AtomicBoolean lets only the first call to complete reach the callback and tear down the WebView,
 * and saveBlocking wraps saveAsync with a latch.
 */
package ir.ixbezo.panel;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.SilentPdfWriter;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ذخیرهٔ HTML به PDF بدون نمایش صفحهٔ پرینت سیستم، با قرار دادن موقت {@link WebView} خارج از صفحه.
 */
public final class HtmlPdfSaver {

    private static final String TAG = "IxbezoUpdater";
    /** A4 @ ~96 DPI. */
    static final int A4_WIDTH_PX = 794;
    /**
     * Height paired with the width above; it is also the page height when slicing the bitmap
     * fallback and the unit of the eighteen-page height cap.
     */
    static final int A4_HEIGHT_PX = 1123;
    /**
     * Delay after onPageFinished before printing, so layout and images can catch up.
     */
    static final long PAGE_SETTLE_MS = 400L;
    /** اگر onPageFinished نیامد، PDF همچنان ساخته شود. */
    static final long PAGE_READY_FALLBACK_MS = 2500L;
    /**
     * Measured from the saveAsync call; once it elapses the caller gets PDF_TIMEOUT and any later
     * result is dropped by complete.
     */
    static final long SAVE_TIMEOUT_MS = 20_000L;
    static final String TIMEOUT_MESSAGE = "ساخت PDF بیش از حد طول کشید";

    /**
     * Set after the first attempt to enable whole-document drawing, which the platform needs
     * before WebViews are created; it is set even if that call threw, so the call is not retried.
     */
    private static boolean slowDrawEnabled;

    /**
     * Outcome of one save: a success carries path (a content URI string on Q and later, an
     * absolute file path before that) and the saved name, with null code and message; a failure
     * carries a code such as BAD_HTML, PDF_FAILED or PDF_TIMEOUT and a message, with empty path
     * and name.
     */
    public static final class Result {
        public final boolean ok;
        public final String path;
        public final String displayName;
        public final String code;
        public final String message;

        private Result(boolean ok, String path, String displayName, String code, String message) {
            this.ok = ok;
            this.path = path;
            this.displayName = displayName;
            this.code = code;
            this.message = message;
        }

        static Result ok(String path, String displayName) {
            return new Result(true, path, displayName, null, null);
        }

        static Result fail(String code, String message) {
            return new Result(false, "", "", code, message);
        }
    }

    /**
     * Gets called on the caller's thread when saveAsync rejects its input up front; otherwise it
     * is called from the thread that reaches complete, which is the main thread for the timeout.
     */
    public interface Callback {
        void onDone(Result result);
    }

    private HtmlPdfSaver() {
    }

    /**
     * Null or blank gives "ixbezo.pdf". Any character outside ASCII letters, digits, '.', '_' and
     * '-' becomes '_'. A trailing ".html" is swapped for ".pdf", e.g. "report.html" becomes
     * "report.pdf". An existing ".pdf" ending of any case is kept. Names longer than 80 are cut to
     * 76 characters plus ".pdf".
     */
    public static String safeFileName(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "ixbezo.pdf";
        String name = raw.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // The .html swap is case-sensitive, so "A.HTML" becomes "A.HTML.pdf".
        if (!name.toLowerCase(Locale.US).endsWith(".pdf")) {
            name = name.replaceAll("\\.html$", "") + ".pdf";
        }
        if (name.length() > 80) name = name.substring(0, 76) + ".pdf";
        return name;
    }

    public static boolean needsStoragePermission() {
        // Before Android 10 publishing writes straight into the public Downloads directory, which
        // needs WRITE_EXTERNAL_STORAGE; from Q on it goes through MediaStore instead.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean hasStoragePermission(Context context) {
        if (!needsStoragePermission()) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Blocks the caller until PDF save completes; must not be called on the main thread. */
    public static Result saveBlocking(Activity activity, String html, String displayName, String brandLabel) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Result> outcome = new AtomicReference<>();
        saveAsync(activity, html, displayName, brandLabel, result -> {
            outcome.set(result);
            latch.countDown();
        });
        try {
            // Waits 5 s beyond saveAsync's own timeout so that its PDF_TIMEOUT result normally
            // arrives first; this branch means not even that callback came.
            if (!latch.await(SAVE_TIMEOUT_MS + 5_000L, TimeUnit.MILLISECONDS)) {
                return Result.fail("PDF_TIMEOUT", TIMEOUT_MESSAGE);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return Result.fail("PDF_FAILED", "ساخت PDF قطع شد");
        }
        Result result = outcome.get();
        return result != null ? result : Result.fail("PDF_FAILED", "ساخت PDF ناموفق بود");
    }

    public static void saveAsync(
            Activity activity,
            String html,
            String displayName,
            String brandLabel,
            Callback callback
    ) {
        // These rejections call back at once on the caller's thread, before any timeout is posted.
        if (html == null || html.isEmpty()) {
            callback.onDone(Result.fail("BAD_HTML", "سند خالی است"));
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onDone(Result.fail("PDF_FAILED", "فعالیت در دسترس نیست"));
            return;
        }

        final String fileName = safeFileName(displayName);
        final String jobName = brandLabel != null && !brandLabel.isEmpty() ? brandLabel : "فرپاد";
        // All delayed work runs on the main looper, done is the one completion flag shared by the
        // timeout, the print path and the error path, and viewRef lets the timeout reach a WebView
        // created later on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicReference<WebView> viewRef = new AtomicReference<>();

        // Passes null as the task to cancel because this runnable is the one running; the WebView
        // is read when it fires, so it is null if the UI work never built one.
        Runnable timeoutTask = () -> complete(
                activity,
                callback,
                Result.fail("PDF_TIMEOUT", TIMEOUT_MESSAGE),
                viewRef.get(),
                done,
                handler,
                null
        );
        handler.postDelayed(timeoutTask, SAVE_TIMEOUT_MS);

        activity.runOnUiThread(() -> {
            // The timeout may already have answered before the UI thread runs this; then no view
            // is built.
            if (done.get()) return;
            try {
                ensureSlowWholeDocumentDraw();
                WebView webView = attachOffscreenWebView(activity);
                viewRef.set(webView);

                // startPrint is scheduled by both onPageFinished and the fallback delay, and the
                // compare-and-set lets only the first run print: a page finishing at 300 ms prints
                // at 700 ms, and the 2500 ms fallback then returns at once.
                AtomicBoolean printed = new AtomicBoolean(false);
                Runnable startPrint = () -> {
                    if (!printed.compareAndSet(false, true)) return;
                    if (done.get()) return;
                    writePdf(activity, webView, fileName, jobName, callback, done, handler, timeoutTask);
                };

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can fire more than once; the printed flag also absorbs
                        // repeats.
                        view.postDelayed(startPrint, PAGE_SETTLE_MS);
                    }
                });
                webView.postDelayed(startPrint, PAGE_READY_FALLBACK_MS);
                webView.loadDataWithBaseURL("https://panel.example/", html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // A failure while building the view completes with PDF_FAILED and cancels the
                // timeout; any view already attached is removed by complete.
                complete(activity, callback, Result.fail("PDF_FAILED", detail(e)), viewRef.get(), done, handler, timeoutTask);
            }
        });
    }

    private static void ensureSlowWholeDocumentDraw() {
        if (slowDrawEnabled) return;
        try {
            WebView.enableSlowWholeDocumentDraw();
        } catch (Exception ignored) {
        }
        slowDrawEnabled = true;
    }

    private static WebView attachOffscreenWebView(Activity activity) {
        WebView webView = new WebView(activity);
        // With JavaScript off the PDF reflects only static markup; images are still fetched.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Lets the view raster its tiles while it sits off screen but attached.
            webView.getSettings().setOffscreenPreRaster(true);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(A4_WIDTH_PX, A4_HEIGHT_PX);
        // A negative left margin equal to the width puts the view just past the left edge,
        // attached and drawable but not visible.
        params.leftMargin = -A4_WIDTH_PX;
        params.topMargin = 0;
        webView.setLayoutParams(params);
        webView.setVisibility(View.VISIBLE);

        // Falls back to the decor view when the content view is not found.
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            root = (ViewGroup) activity.getWindow().getDecorView();
        }
        root.addView(webView, params);
        // Measured and laid out by hand at A4 size so the page has a viewport before the next
        // layout pass.
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(A4_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(A4_HEIGHT_PX, View.MeasureSpec.EXACTLY)
        );
        webView.layout(0, 0, A4_WIDTH_PX, A4_HEIGHT_PX);
        return webView;
    }

    private static void writePdf(
            Activity activity,
            WebView webView,
            String fileName,
            String jobName,
            Callback callback,
            AtomicBoolean done,
            Handler handler,
            Runnable timeoutTask
    ) {
        // Uses a timestamped temp name in the app cache; the file is deleted after both the
        // success and the failure callbacks.
        File pdfFile = new File(activity.getCacheDir(), "ixbezo-export-" + System.currentTimeMillis() + ".pdf");
        try {
            if (!pdfFile.exists() && !pdfFile.createNewFile()) {
                complete(activity, callback, Result.fail("PDF_FAILED", "ساخت فایل موقت ممکن نشد"), webView, done, handler, timeoutTask);
                return;
            }
        } catch (Exception e) {
            complete(activity, callback, Result.fail("PDF_FAILED", detail(e)), webView, done, handler, timeoutTask);
            return;
        }

        // The view is resized to its content height before the adapter is created from it.
        layoutToContent(webView);

        // A4 at 300 dpi with no margins.
        PrintAttributes media = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
        SilentPdfWriter.write(adapter, media, pdfFile, new SilentPdfWriter.Callback() {
            @Override
            public void onSuccess() {
                // After the save timeout the caller already has its answer, so nothing is published.
                Result result = done.get() ? null : publishToDownloads(activity, pdfFile, fileName);
                //noinspection ResultOfMethodCallIgnored
                pdfFile.delete();
                // If the timeout already set done, complete drops this null or late result.
                complete(activity, callback, result, webView, done, handler, timeoutTask);
            }

            @Override
            public void onFailure(String reason) {
                // When the silent print fails, the view is rasterized instead, unless the timeout
                // has already answered.
                Result fallback = done.get() ? null : writePdfFromBitmap(activity, webView, pdfFile, fileName);
                //noinspection ResultOfMethodCallIgnored
                pdfFile.delete();
                complete(activity, callback, fallback, webView, done, handler, timeoutTask);
            }
        });
    }

    private static void layoutToContent(WebView webView) {
        // Content height is clamped to between one and eighteen A4 heights: 3000 stays 3000, and
        // 30000 is cut to 1123 × 18 = 20214.
        int height = Math.max(webView.getContentHeight(), A4_HEIGHT_PX);
        height = Math.min(height, A4_HEIGHT_PX * 18);
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(A4_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        webView.layout(0, 0, A4_WIDTH_PX, height);
    }

    private static Result writePdfFromBitmap(
            Activity activity,
            WebView webView,
            File pdfFile,
            String displayName
    ) {
        try {
            layoutToContent(webView);
            // Width is at least A4; height is the larger of view and content height, clamped the
            // same way as in layoutToContent.
            int width = Math.max(webView.getWidth(), A4_WIDTH_PX);
            int height = Math.max(webView.getHeight(), webView.getContentHeight());
            height = Math.max(height, A4_HEIGHT_PX);
            height = Math.min(height, A4_HEIGHT_PX * 18);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            webView.draw(canvas);

            PdfDocument document = new PdfDocument();
            int pageHeight = A4_HEIGHT_PX;
            // Ceiling division: a 2500 px bitmap gives (2500 + 1122) / 1123 = 3 pages.
            int pageCount = (bitmap.getHeight() + pageHeight - 1) / pageHeight;
            for (int page = 0; page < pageCount; page++) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, pageHeight, page + 1).create();
                PdfDocument.Page pdfPage = document.startPage(info);
                Canvas pdfCanvas = pdfPage.getCanvas();
                int top = page * pageHeight;
                // The whole bitmap is drawn shifted up by the page offset, so only this page's
                // slice lands on the page canvas; the part of the last page below the bitmap's end
                // stays empty.
                pdfCanvas.drawBitmap(bitmap, 0, -top, null);
                document.finishPage(pdfPage);
            }
            // Overwrites the temp file; close and recycle run even if writing throws, and the
            // exception then reaches the catch below as PDF_FAILED.
            try (FileOutputStream out = new FileOutputStream(pdfFile)) {
                document.writeTo(out);
            } finally {
                document.close();
                bitmap.recycle();
            }
            return publishToDownloads(activity, pdfFile, displayName);
        } catch (Exception e) {
            Log.e(TAG, "writePdfFromBitmap failed", e);
            return Result.fail("PDF_FAILED", detail(e));
        }
    }

    private static Result publishToDownloads(Context context, File pdfFile, String displayName) {
        try {
            // A missing file, or one under 8 bytes, fails before anything is published.
            if (!pdfFile.exists() || pdfFile.length() < 8) {
                return Result.fail("PDF_FAILED", "فایل PDF ساخته نشد");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                // IS_PENDING 1 hides the entry from other apps while bytes are copied; it is
                // cleared once the copy succeeds.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri item = context.getContentResolver().insert(collection, values);
                if (item == null) {
                    return Result.fail("PDF_FAILED", "ذخیره در دانلودها ممکن نشد");
                }

                try (OutputStream out = context.getContentResolver().openOutputStream(item);
                     InputStream in = new FileInputStream(pdfFile)) {
                    if (out == null) {
                        // A null stream removes the entry that was just inserted.
                        context.getContentResolver().delete(item, null, null);
                        return Result.fail("PDF_FAILED", "ذخیره در دانلودها ممکن نشد");
                    }
                    copy(in, out);
                } catch (Exception e) {
                    // A failed copy must not leave a hidden, pending entry in Downloads.
                    context.getContentResolver().delete(item, null, null);
                    throw e;
                }

                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                context.getContentResolver().update(item, values, null, null);
                Log.i(TAG, "saveHtmlAsPdf: saved " + displayName + " → " + item);
                return Result.ok(item.toString(), displayName);
            }

            // Before Q the file goes directly into public Downloads, which is created if missing,
            // under a name from uniqueFile; the returned name may carry a suffix.
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloads != null && !downloads.exists()) {
                //noinspection ResultOfMethodCallIgnored
                downloads.mkdirs();
            }
            File out = uniqueFile(downloads, displayName);
            try (InputStream in = new FileInputStream(pdfFile);
                 OutputStream fos = new FileOutputStream(out)) {
                copy(in, fos);
            }
            Log.i(TAG, "saveHtmlAsPdf: saved " + out.getAbsolutePath());
            return Result.ok(out.getAbsolutePath(), out.getName());
        } catch (Exception e) {
            Log.e(TAG, "publishToDownloads failed", e);
            return Result.fail("PDF_FAILED", detail(e));
        }
    }

    /**
     * Tries the name itself, then name-2 through name-99, then a millisecond timestamp: if "a.pdf"
     * exists and "a-2.pdf" does not, it returns "a-2.pdf".
     */
    private static File uniqueFile(File directory, String displayName) {
        File target = new File(directory, displayName);
        if (!target.exists()) return target;
        String name = displayName;
        if (name.endsWith(".pdf")) name = name.substring(0, name.length() - 4);
        for (int i = 2; i < 100; i++) {
            File candidate = new File(directory, name + "-" + i + ".pdf");
            if (!candidate.exists()) return candidate;
        }
        return new File(directory, name + "-" + System.currentTimeMillis() + ".pdf");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Only the first call passes the compare-and-set; later calls leave the view and callback
     * alone. The timeout is cancelled unless this call is the timeout itself. The WebView is
     * destroyed on the UI thread, through the main handler if the activity is destroyed, and the
     * callback runs on the current thread, possibly before that cleanup.
     */
    private static void complete(
            Activity activity,
            Callback callback,
            Result result,
            WebView webView,
            AtomicBoolean done,
            Handler handler,
            Runnable timeoutTask
    ) {
        if (!done.compareAndSet(false, true)) return;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        Runnable cleanup = () -> destroyView(webView);
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnUiThread(cleanup);
        } else {
            handler.post(cleanup);
        }
        callback.onDone(result);
    }

    private static void destroyView(WebView webView) {
        // Null when the timeout fired before any view was created.
        if (webView == null) return;
        try {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        } catch (Exception ignored) {
        }
    }

    private static String detail(Exception e) {
        // Gives, for example, "IOException: disk full", or just the class name when the message is
        // null.
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }
}
