/*
 * Capacitor plugin offering the same install, print and PDF-save operations to the web layer,
 * settling each PluginCall with resolve or reject(message, code). PDF saving may first request the
 * runtime "storage" permission, whose callback onStorageForPdf either rejects or continues into
 * startPdfSave. startPdfSave races HtmlPdfSaver.saveAsync against a 22-second watchdog, and a
 * shared AtomicBoolean lets only the first to finish settle the call.
 */
package ir.ixbezo.panel;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native plugin for APK installs, printing and PDF saving.
 */
@CapacitorPlugin(
    name = "IxbezoUpdater",
    permissions = {
        @Permission(alias = "storage",
            strings = {"android.permission.WRITE_EXTERNAL_STORAGE"})
    }
)
public class UpdaterPlugin extends Plugin {

    @PluginMethod
    public void installApk(PluginCall call) {
        String path = call.getString("path");
        ApkInstaller.Result r = ApkInstaller.install(getContext(), path);
        if (!r.ok) {
            call.reject(r.message, r.code);
            return;
        }
        JSObject ret = new JSObject();
        // Success resolves with only the granted flag from ApkInstaller; a failure rejects with
        // its message and code instead.
        ret.put("granted", r.granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        ApkInstaller.Result r = ApkInstaller.openSettings(getContext());
        if (!r.ok) {
            call.reject(r.message, r.code);
            return;
        }
        call.resolve();
    }

    /** Print the given HTML document. */
    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html");
        // Missing and empty HTML are both rejected with BAD_HTML before any activity lookup.
        if (html == null || html.isEmpty()) {
            call.reject("سند خالی است", "BAD_HTML");
            return;
        }
        String jobName = call.getString("jobName", "فرپاد");
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("فعالیت چاپ در دسترس نیست", "PRINT_FAILED");
            return;
        }
        try {
            HtmlPrinter.print(activity, html, jobName);
            call.resolve();
        } catch (Exception e) {
            // The exception is passed as the third argument so the cause travels with the
            // PRINT_FAILED code.
            call.reject(
                "چاپ ناموفق بود: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""),
                "PRINT_FAILED",
                e
            );
        }
    }

    /** Save the given HTML document as PDF. */
    @PluginMethod
    public void saveHtmlAsPdf(PluginCall call) {
        String html = call.getString("html");
        if (html == null || html.isEmpty()) {
            call.reject("سند خالی است", "BAD_HTML");
            return;
        }
        // The permission is requested only when HtmlPdfSaver says it is needed and it is not
        // already held; otherwise the save starts at once.
        if (HtmlPdfSaver.needsStoragePermission() && !HtmlPdfSaver.hasStoragePermission(getContext())) {
            // Capacitor keeps the call and invokes onStorageForPdf by name once the user answers
            // the prompt.
            requestPermissionForAlias("storage", call, "onStorageForPdf");
            return;
        }
        startPdfSave(call);
    }

    @PermissionCallback
    private void onStorageForPdf(PluginCall call) {
        // Rejects only when both checks fail; either the Capacitor state being GRANTED or
        // HtmlPdfSaver's own check passing is enough to continue.
        if (getPermissionState("storage") != PermissionState.GRANTED &&
            !HtmlPdfSaver.hasStoragePermission(getContext())) {
            call.reject("اجازه ذخیره فایل داده نشد", "PERMISSION_DENIED");
            return;
        }
        startPdfSave(call);
    }

    private void startPdfSave(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("فعالیت در دسترس نیست", "PDF_FAILED");
            return;
        }
        // Re-read from the call because this method is also reached from the permission callback;
        // the HTML was already checked non-empty in saveHtmlAsPdf.
        String html = call.getString("html", "");
        String fileName = call.getString("fileName", "ixbezo.pdf");
        String title = call.getString("title", "فرپاد");

        // Whichever finishes first (timeout or save result) settles the call.
        AtomicBoolean done = new AtomicBoolean(false);
        // A fresh single-thread scheduler is created per save and shut down by whichever side
        // wins.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        watchdog.schedule(() -> {
            // compareAndSet succeeds for exactly one side; if the save finished at 5 seconds, this
            // task finds the flag set at 22 seconds and returns without touching the call.
            if (!done.compareAndSet(false, true)) return;
            call.reject(HtmlPdfSaver.TIMEOUT_MESSAGE, "PDF_TIMEOUT");
            watchdog.shutdown();
        }, 22, TimeUnit.SECONDS);

        HtmlPdfSaver.saveAsync(activity, html, fileName, title, r -> {
            // A save result arriving after the timeout is dropped here, so the call is never
            // settled twice.
            if (!done.compareAndSet(false, true)) return;
            // The pending timeout task may still run after shutdown, but it exits at its flag
            // check.
            watchdog.shutdown();
            if (!r.ok) {
                call.reject(r.message, r.code);
                return;
            }
            JSObject ret = new JSObject();
            ret.put("path", r.path);
            ret.put("displayName", r.displayName);
            call.resolve(ret);
        });
    }
}
