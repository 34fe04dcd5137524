/*
 * Exposes APK installation, the install-permission settings screen, HTML printing and HTML-to-PDF
 * saving to WebView JavaScript, using the activity given at construction. Each method delegates to
 * ApkInstaller, HtmlPrinter or HtmlPdfSaver and returns a hand-built JSON string with an ok flag,
 * passing any text through ApkInstaller.jsonEscape before placing it between quotes.
 */
package ir.ixbezo.panel;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * WebView JS bridge for APK installs, printing and PDF saving.
 * Methods are synchronous and return their result as a JSON string.
 */
public final class UpdaterJsBridge {
    private final Activity activity;

    public UpdaterJsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String installApk(String path) {
        return ApkInstaller.toJson(ApkInstaller.install(activity, path));
    }

    @JavascriptInterface
    public String openInstallPermissionSettings() {
        return ApkInstaller.toJson(ApkInstaller.openSettings(activity));
    }

    /** Print HTML via HtmlPrinter. */
    @JavascriptInterface
    public String printHtml(String html, String jobName) {
        try {
            HtmlPrinter.print(activity, html, jobName);
            return "{\"ok\":true}";
        } catch (Exception e) {
            // The error text is the exception's simple class name, plus ": message" only when a
            // message exists, for example "IllegalStateException: no printer".
            return "{\"ok\":false,\"error\":\"" + ApkInstaller.jsonEscape(
                    e.getClass().getSimpleName() +
                            (e.getMessage() != null ? ": " + e.getMessage() : "")
            ) + "\"}";
        }
    }

    /** Save HTML as PDF via HtmlPdfSaver. */
    @JavascriptInterface
    public String saveHtmlAsPdf(String html, String fileName, String title) {
        // No timeout is applied here, unlike the plugin path; the JSON is built as soon as
        // saveBlocking returns.
        HtmlPdfSaver.Result r = HtmlPdfSaver.saveBlocking(activity, html, fileName, title);
        if (!r.ok) {
            return "{\"ok\":false,\"error\":\"" + ApkInstaller.jsonEscape(r.message)
                    + "\",\"code\":\"" + ApkInstaller.jsonEscape(r.code) + "\"}";
        }
        return "{\"ok\":true,\"path\":\"" + ApkInstaller.jsonEscape(r.path)
                + "\",\"displayName\":\"" + ApkInstaller.jsonEscape(r.displayName) + "\"}";
    }
}
