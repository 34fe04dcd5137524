package ir.ixbezo.panel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Launches the system package-installer for a downloaded update APK.
 *
 * <p>Only ever the app's own cached update ({@link ApkPaths#requireUpdateFile(File, String)})
 * is launchable -- never an arbitrary caller-supplied path.
 */
public final class ApkInstaller {

    /** Outcome of {@link #install} / {@link #openSettings}. */
    public static final class Result {
        /** The installer or settings screen was launched. */
        public final boolean granted;
        /** The action completed without an error (launched, or install permission still needed). */
        public final boolean ok;
        /** Machine-readable failure code ({@code BAD_PATH}, {@code FILE_MISSING}, ...). */
        public final String code;
        /** Human-readable failure message. */
        public final String message;

        /**
         * Parameter order is ok, then granted, the reverse of the field declaration order; the
         * factories below rely on it.
         */
        private Result(boolean ok, boolean granted, String code, String message) {
            this.ok = ok;
            this.granted = granted;
            this.code = code;
            this.message = message;
        }

        /**
         * ok without granted means no error, but the user must first allow installs from this app
         * (see openSettings).
         */
        static Result permissionNeeded() {
            return new Result(true, false, null, null);
        }

        static Result launched() {
            return new Result(true, true, null, null);
        }

        static Result fail(String code, String message) {
            return new Result(false, false, code, message);
        }
    }

    private ApkInstaller() {}

    /** Validates {@code filePath}, then launches the installer -- or reports that permission is needed. */
    public static Result install(Context context, String filePath) {
        // تبدیل file:// به مسیر مطلق پیش از اعتبارسنجی
        String normalized = ApkPaths.toFilesystemPath(filePath);
        if (normalized.isEmpty()) {
            Log.e(TAG, "installApk: path argument missing or empty");
            return Result.fail(CODE_BAD_PATH, "مسیر فایل نصب نامعتبر است");
        }

        File apkFile;
        try {
            apkFile = ApkPaths.requireUpdateFile(context.getCacheDir(), normalized);
        } catch (IOException e) {
            return Result.fail(CODE_BAD_PATH, "مسیر فایل نصب نامعتبر است");
        }

        // Checked before the file's existence, so a missing permission is reported even when the
        // APK is also absent. Only API 26 and later have the per-app install permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            Log.w(TAG, "installApk: canRequestPackageInstalls() == false — asking the user");
            return Result.permissionNeeded();
        }

        if (!apkFile.isFile()) {
            Log.e(TAG, "installApk: downloaded file not found at " + normalized);
            return Result.fail(CODE_FILE_MISSING, "فایل نصب پیدا نشد");
        }

        Log.i(TAG, "installApk: sdk=" + Build.VERSION.SDK_INT
                + " file=" + normalized + " bytes=" + apkFile.length());

        try {
            // فقط APKی پذیرفته می‌شود که نام بسته‌اش همان نام بسته‌ی این برنامه باشد.
            PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
            // getPackageArchiveInfo returns null for a file it cannot parse. That case and a
            // different package name both give BAD_PATH.
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return Result.fail(CODE_BAD_PATH, "فایل انتخاب\u200cشده به\u200cروزرسانی فرپاد نیست");
            }
            // If no activity handles ACTION_VIEW, the session fallback runs, and its exceptions
            // reach the catch below as INSTALL_LAUNCH_FAILED. launched() is returned once the
            // installer is started or the session committed, not when the install completes.
            if (!launchViaViewIntent(context, apkFile)) {
                Log.w(TAG, "installApk: ACTION_VIEW resolved 0 activities — trying PackageInstaller session");
                launchViaPackageInstaller(context, apkFile);
                Log.i(TAG, "installApk: PackageInstaller session committed");
            }
            return Result.launched();
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
            Log.e(TAG, "installApk: failed — " + detail, e);
            return Result.fail(CODE_INSTALL_LAUNCH_FAILED, "اجرای نصب\u200cکننده ناموفق بود: " + detail);
        }
    }

    /** صفحه‌ی تنظیماتِ سیستم برای اجازه‌ی نصب از این برنامه را باز می‌کند. */
    public static Result openSettings(Context context) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            }
            // NEW_TASK because the given context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return Result.launched();
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
            Log.e(TAG, "openInstallPermissionSettings: failed — " + detail, e);
            return Result.fail(CODE_SETTINGS_FAILED, "باز کردنِ تنظیماتِ نصب ناموفق بود: " + detail);
        }
    }

    /**
     * نصب‌کننده‌ی سیستم را با ACTION_VIEW روی URIِ FileProvider باز می‌کند؛
     * اگر هیچ activityای پیدا نشود {@code false} برمی‌گرداند.
     */
    private static boolean launchViaViewIntent(Context context, File apkFile) {
        // The authority is the package name plus ".fileprovider". getUriForFile throws for a file
        // outside the provider's configured paths, which install reports as INSTALL_LAUNCH_FAILED.
        Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // grantUriPermission (belt-and-suspenders with the FLAG_GRANT flag) explicitly hand the
        // download-file URI to every installer activity the system reports, so the install step
        // can always read the package out of it.
        List<ResolveInfo> installers = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        Log.i(TAG, "installApk: resolved " + installers.size() + " installer activity(ies)");

        // Returning false makes install fall back to a PackageInstaller session instead of
        // starting an intent nothing can resolve.
        if (installers.isEmpty()) {
            Log.e(TAG, "installApk: no package-installer activity visible to "
                    + "this app — check the <queries> element in AndroidManifest.xml");
            return false;
        }

        for (ResolveInfo installer : installers) {
            String installerPackage = installer.activityInfo.packageName;
            Log.i(TAG, "installApk: granting read permission to " + installerPackage);
            context.grantUriPermission(installerPackage, apkUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(intent);
        Log.i(TAG, "installApk: system installer launched");
        return true;
    }

    /**
     * Fallback install: drive {@link PackageInstaller} to commit the APK. Unlike
     * {@link #launchViaViewIntent}, this needs no installer activity to be resolvable.
     */
    private static void launchViaPackageInstaller(Context context, File apkFile) throws Exception {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("ixbezo-update.apk", 0, apkFile.length())) {
                byte[] buffer = new byte[65536];
                int read;
                // read returns -1 at end of stream; with a 64 KiB buffer it never returns 0.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out);
            }

            // The receiver is registered before commit so the status broadcast, including
            // STATUS_PENDING_USER_ACTION, always has a listener.
            registerInstallReceiver(context);
            Intent statusIntent = new Intent(ACTION_INSTALL_STATUS);
            // setPackage makes the broadcast explicit to this app, which the not-exported receiver
            // needs in order to receive it.
            statusIntent.setPackage(context.getPackageName());
            // Using sessionId as the request code keeps one PendingIntent per session.
            // FLAG_MUTABLE on API 31 and later lets the installer fill EXTRA_STATUS and the
            // consent intent into the broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, sessionId, statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            // Abandons the session on any failure so no half-written session is left, then
            // rethrows to install.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /** Whether the install-status receiver has already been registered. */
    private static boolean installReceiverRegistered;

    /**
     * Registers a receiver for {@link PackageInstaller#EXTRA_STATUS} of sessions committed via
     * {@link #launchViaPackageInstaller}. Launches the system confirmation screen in the
     * {@link PackageInstaller#STATUS_PENDING_USER_ACTION} case.
     */
    private static synchronized void registerInstallReceiver(Context context) {
        // One receiver per process: the static flag, checked under the class lock, stops repeated
        // installs from stacking duplicate receivers. It is registered on the application context
        // so it outlives the caller's context.
        if (installReceiverRegistered) {
            return;
        }
        // Only ever targeted at our own package name (see launchViaPackageInstaller), so
        // RECEIVER_NOT_EXPORTED is safe here.
        ContextCompat.registerReceiver(
                context.getApplicationContext(),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        // A missing status counts as STATUS_FAILURE. Only
                        // STATUS_PENDING_USER_ACTION is acted on; every other status is only
                        // logged.
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
                        Log.i(TAG, "installApk: PackageInstaller status=" + status);
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent consentIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (consentIntent != null) {
                                // NEW_TASK because the receiver's context is not an Activity.
                                consentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(consentIntent);
                            }
                        }
                    }
                },
                new IntentFilter(ACTION_INSTALL_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        installReceiverRegistered = true;
    }

    /**
     * The action of the status intent built in launchViaPackageInstaller and of the receiver's
     * filter.
     */
    private static final String ACTION_INSTALL_STATUS = "ir.ixbezo.panel.INSTALL_STATUS";

    static final String TAG = "IxbezoUpdater";
    static final String CODE_BAD_PATH = "BAD_PATH";
    static final String CODE_FILE_MISSING = "FILE_MISSING";
    static final String CODE_NO_INSTALLER = "NO_INSTALLER";
    static final String CODE_INSTALL_LAUNCH_FAILED = "INSTALL_LAUNCH_FAILED";
    static final String CODE_SETTINGS_FAILED = "SETTINGS_FAILED";

    /** JSON form of a {@link Result}. */
    public static String toJson(Result result) {
        // Success results carry no code: launched() gives {"granted":true} and permissionNeeded()
        // gives {"granted":false}. A failure such as fail("BAD_PATH", "x") gives
        // {"granted":false,"error":"x","code":"BAD_PATH"}.
        if (result.ok && result.code == null) {
            return result.granted ? "{\"granted\":true}" : "{\"granted\":false}";
        }
        return "{\"granted\":false"
                + ",\"error\":\"" + jsonEscape(result.message == null ? "" : result.message) + "\""
                + ",\"code\":\"" + jsonEscape(result.code == null ? "" : result.code) + "\""
                + "}";
    }

    /** Minimal JSON string escaper -- enough for short status messages. */
    static String jsonEscape(String raw) {
        // The eight spare chars leave room for a few escapes. Only quote, backslash, \n and \r are
        // escaped; other characters, tabs included, are copied as is. Example: a"b becomes a\"b.
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }
}
