package ir.ixbezo.panel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** HTML در {@link WebView} لود می‌شود و با {@link PrintManager} پرینت می‌شود. */
public final class HtmlPrinter {

    private static final String TAG = "IxbezoUpdater";
    /**
     * Holds a strong reference to the latest WebView, which is never attached to a layout, until
     * its adapter is handed to the PrintManager. Each print call replaces it.
     */
    private static WebView retainedWebView;

    private HtmlPrinter() {
    }

    /**
     * Only empty html or a finishing activity are reported, by throwing here. Failures after
     * loading are just logged, and the caller gets no result.
     */
    public static void print(Activity activity, String html, String jobName) {
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("empty html");
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("activity finishing");
        }

        final String title = jobName != null && !jobName.isEmpty() ? jobName : "فرپاد";

        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(false);
            retainedWebView = webView;

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // یک تأخیر کوتاه تا لیاوت WebView کامل شود. The view is never attached, so
                    // its own postDelayed would never run; the main thread's handler runs it.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(title);
                            PrintAttributes media = new PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build();
                            printManager.print(title, adapter, media);
                            Log.i(TAG, "printHtml: print dialog opened (" + title + ")");
                        } catch (Exception e) {
                            Log.e(TAG, "printHtml: PrintManager failed", e);
                        }
                        if (retainedWebView == view) retainedWebView = null;
                    }, 400);
                }
            });

            webView.loadDataWithBaseURL(
                    "https://panel.example/",
                    html,
                    "text/html",
                    "UTF-8",
                    null
            );
        });
    }
}
