/*
 * Runs a PrintDocumentAdapter's start, layout, write and finish sequence straight into a file,
 * with no print dialog. write arms a timeout on the main looper, then calls onStart and onLayout.
 * When layout finishes, it opens dest and hands it to onWrite for all pages. Every ending path
 * calls onFinish and reports through a once-only wrapper, so the caller gets a single result even
 * when a late adapter callback races the timeout.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * نوشتنِ یک PrintDocumentAdapter به فایلِ PDF <b>بدون</b> باز کردنِ
 * دیالوگِ سیستمیِ چاپ — زنجیرهٔ
 * {@code onStart → onLayout → onWrite → onFinish} اجرا می‌شود و
 * نتیجه روی فایل نوشته می‌شود.
 */
public final class SilentPdfWriter {

    /** سقفِ پیش‌فرضِ زمانِ کلِ زنجیره؛ بالاتر → [Callback#onFailure] */
    static final long DEFAULT_TIMEOUT_MS = 8000;

    /**
     * Receives exactly one outcome. onFailure gets the adapter's error text, an exception class
     * name with its message, or PDF_TIMEOUT.
     */
    public interface Callback {
        void onSuccess();
        void onFailure(String message);
    }

    private SilentPdfWriter() {}

    public static void write(
            PrintDocumentAdapter adapter,
            PrintAttributes attributes,
            File dest,
            Callback callback) {
        // Uses the 8000 ms default limit for the whole sequence.
        write(adapter, attributes, dest, callback, DEFAULT_TIMEOUT_MS);
    }

    /**
     * @param adapter آداپتوری که زنجیرهٔ آن به فایل نوشته می‌شود.
     */
    public static void write(
            PrintDocumentAdapter adapter,
            PrintAttributes attributes,
            File dest,
            Callback callback,
            long timeoutMs) {

        // The timeout runs on the main looper. Clearing this handler in the once wrapper removes
        // the pending timeout after a real result arrives.
        final Handler handler = new Handler(Looper.getMainLooper());
        // compareAndSet lets only the first outcome through. A result that arrives after the
        // timeout has already reported is dropped.
        final AtomicBoolean done = new AtomicBoolean(false);
        final CancellationSignal layoutSignal = new CancellationSignal();
        final CancellationSignal writeSignal = new CancellationSignal();
        // Stays null until layout opens the file, so a timeout during layout has nothing to close.
        final AtomicReference<ParcelFileDescriptor> openDest = new AtomicReference<>();

        final Callback once = new Callback() {
            @Override public void onSuccess() {
                if (!done.compareAndSet(false, true)) return;
                handler.removeCallbacksAndMessages(null);
                callback.onSuccess();
            }
            @Override public void onFailure(String message) {
                if (!done.compareAndSet(false, true)) return;
                handler.removeCallbacksAndMessages(null);
                callback.onFailure(message);
            }
        };

        // اگر زنجیره تا پایانِ timeoutMs تمام نشود، لغو می‌شود و با «PDF_TIMEOUT» شکست می‌خورد.
        handler.postDelayed(() -> {
            // Cancelling may make the adapter call onLayoutCancelled or onWriteCancelled. Their
            // reports are then discarded by the done flag.
            try { layoutSignal.cancel(); writeSignal.cancel(); } catch (Exception ignored) {}
            try { adapter.onFinish(); } catch (Exception ignored) {}
            // An adapter that never answers onWrite would otherwise keep dest open.
            closeQuietly(openDest.get());
            once.onFailure("PDF_TIMEOUT");
        }, timeoutMs);

        try {
            adapter.onStart();
            // Old and new attributes are the same object, and the extras Bundle is null.
            adapter.onLayout(attributes, attributes, layoutSignal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    ParcelFileDescriptor pfd = null;
                    try {
                        // TRUNCATE discards any earlier content of dest, so a 50 KB file followed
                        // by a 10 KB write leaves 10 KB.
                        pfd = ParcelFileDescriptor.open(dest, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    } catch (IOException ioe) {
                        try { adapter.onFinish(); } catch (Exception ignored) {}
                        // A failure to open dest is reported with the exception's message when it
                        // has one, or with just the bare class name.
                        once.onFailure(ioe.getClass().getSimpleName() + (ioe.getMessage() != null ? ": " + ioe.getMessage() : ""));
                        return;
                    }
                    final ParcelFileDescriptor destPfd = pfd;
                    openDest.set(destPfd);
                    // ALL_PAGES asks the adapter for the whole document in one write.
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destPfd, writeSignal, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            // The descriptor is closed before success is reported, so the file is
                            // complete when the caller's onSuccess runs.
                            closeQuietly(destPfd);
                            try { adapter.onFinish(); } catch (Exception ignored) {}
                            once.onSuccess();
                        }
                        @Override public void onWriteFailed(CharSequence error) {
                            closeQuietly(destPfd);
                            try { adapter.onFinish(); } catch (Exception ignored) {}
                            once.onFailure(error != null ? error.toString() : "نوشتن PDF ناموفق بود");
                        }
                        @Override public void onWriteCancelled() {
                            closeQuietly(destPfd);
                            try { adapter.onFinish(); } catch (Exception ignored) {}
                            // In this code only the timeout cancels writeSignal, so a cancelled
                            // write is reported as a timeout.
                            once.onFailure("PDF_TIMEOUT");
                        }
                    });
                }
                @Override public void onLayoutFailed(CharSequence error) {
                    try { adapter.onFinish(); } catch (Exception ignored) {}
                    once.onFailure(error != null ? error.toString() : "layout failed");
                }
                @Override public void onLayoutCancelled() {
                    try { adapter.onFinish(); } catch (Exception ignored) {}
                    once.onFailure("PDF_TIMEOUT");
                }
            }, null);
        } catch (Exception e) {
            // This catches exceptions thrown synchronously by onStart or onLayout, or by onWrite
            // if the adapter calls back inline.
            try { adapter.onFinish(); } catch (Exception ignored) {}
            once.onFailure(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }
    }

    /**
     * Null-tolerant and exception-swallowing, so cleanup on any path cannot throw past the result
     * report.
     */
    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) return;
        try { pfd.close(); } catch (Exception ignored) {}
    }
}
