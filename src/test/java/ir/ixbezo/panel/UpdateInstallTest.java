/*
 * Tests MainActivity's update install, both through the IxbezoUpdater plugin call and through the
 * page-facing UpdaterJsBridge. Each test starts from a fresh activity with installs allowed and a
 * copy of the app's own linked resources saved as ixbezo-update.apk in the cache folder. The tests
 * then check which intent or installer session results, which paths and packages are refused, and
 * which settings screen opens. Success answers carry a granted flag; failures carry an error code
 * such as BAD_PATH or FILE_MISSING.
 */
package ir.ixbezo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 and 6: installing the downloaded update and opening the install-permission settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    private static final String APK = "application/vnd.android.package-archive";
    private MainActivity activity;
    private UpdaterJsBridge page;
    private ShadowPackageManager packages;
    private File update;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots per process; each test here has a new data folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Device.mainActivity();
        page = Device.updater(activity);
        packages = shadowOf(activity.getPackageManager());
        // Installs start out allowed; installsNotAllowedLaunchNothing turns this off to check the
        // refusal.
        packages.setCanRequestPackageInstalls(true);
        update = new File(activity.getCacheDir(), "ixbezo-update.apk");
        // The linked resources are an APK of this app's package.
        Files.copy(Paths.get("target/resources.ap_"), update.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Plugin answers are JSON objects that hold either data or an error with a code; the bridge
     * methods return the same payload as a string.
     */
    private JSONObject install(String path) throws Exception {
        return Device.call(activity, "IxbezoUpdater", "installApk", new JSONObject().put("path", path));
    }

    @Test
    public void installerActivityOpensTheUpdateThroughTheFileProvider() throws Exception {
        // With an activity that resolves ACTION_VIEW for the APK type, the app hands the file to
        // it. Without one, as in the next test, it commits a PackageInstaller session instead.
        ComponentName installer = new ComponentName("com.android.packageinstaller", ".InstallStart");
        packages.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, APK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(installer, filter);

        assertEquals("{\"granted\":true}", install(update.getPath()).getJSONObject("data").toString());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://ir.ixbezo.panel.fileprovider/cache/ixbezo-update.apk"), view.getData());
        assertEquals(APK, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertEquals("{\"granted\":true}", page.installApk("file://" + update.getPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutInstallerActivityASessionIsCommittedAndItsStatusOpensTheConsentScreen() throws Exception {
        assertEquals("{\"granted\":true}", install("file://" + update.getPath()).getJSONObject("data").toString());
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // The app's status PendingIntent is looked up with this session id as its request code;
        // FLAG_NO_CREATE finds it only if the app made it with the same request code and intent.
        // FLAG_MUTABLE lets send add the status extras.
        int session = installer.getAllSessions().get(0).getSessionId();

        // The installer answers through the session's status broadcast, as a device's does.
        PendingIntent status = PendingIntent.getBroadcast(activity, session,
                new Intent("ir.ixbezo.panel.INSTALL_STATUS").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent consent = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A success status starts nothing; only STATUS_PENDING_USER_ACTION starts the intent
        // carried in EXTRA_INTENT.
        assertNull(shadowOf(activity).getNextStartedActivity());
        status.send(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, consent));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(consent.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installsNotAllowedLaunchNothing() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        assertEquals("{\"granted\":false}", install(update.getPath()).getJSONObject("data").toString());
        assertEquals("{\"granted\":false}", page.installApk(update.getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void onlyTheAppsOwnCachedUpdateIsInstalled() throws Exception {
        // Builds a minimal APK for another package with aapt, so the machine needs aapt and the
        // framework resources at that path.
        Path manifest = Files.createTempDirectory("other").resolve("AndroidManifest.xml");
        Files.write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"org.example.other\"/>".getBytes());
        File other = new File(activity.getCacheDir(), "other.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", other.getPath()).inheritIO().start().waitFor());

        // An empty path, an APK with another name in the cache folder, and a path whose .. steps
        // resolve to ixbezo-update.apk.bak are all refused, through both entry points.
        String[][] cases = {
            {"", "BAD_PATH"},
            {other.getPath(), "BAD_PATH"},
            {update.getParent() + "/../cache/x/../ixbezo-update.apk.bak", "BAD_PATH"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], install(c[0]).getJSONObject("error").getString("code"));
            assertEquals(c[1], new JSONObject(page.installApk(c[0])).getString("code"));
        }
        // Another package's APK in the update's place.
        Files.copy(other.toPath(), update.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("BAD_PATH", install(update.getPath()).getJSONObject("error").getString("code"));
        assertTrue(update.delete());
        // Once the file is gone, the answer is FILE_MISSING rather than BAD_PATH, and neither call
        // starts anything.
        assertEquals("FILE_MISSING", install(update.getPath()).getJSONObject("error").getString("code"));
        assertEquals("FILE_MISSING", new JSONObject(page.installApk("file://" + update.getPath())).getString("code"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pathRules() throws Exception {
        // Percent escapes are decoded, but '+' stays a plus and a malformed escape such as %zz is
        // left as written.
        assertEquals("/data/a b+c.apk", ApkPaths.toFilesystemPath("file:///data/a%20b+c.apk"));
        assertEquals("/data/%zz.apk", ApkPaths.toFilesystemPath("file:///data/%zz.apk"));
        File cache = activity.getCacheDir();
        // A path that leaves the cache folder and comes back with .. is accepted and returned in
        // canonical form.
        assertEquals(update.getCanonicalFile(), ApkPaths.requireUpdateFile(cache, cache + "/x/../ixbezo-update.apk"));
    }

    @Test
    public void installPermissionSettingsOpenForThisPackage() throws Exception {
        assertTrue(Device.call(activity, "IxbezoUpdater", "openInstallPermissionSettings", new JSONObject()).getBoolean("success"));
        assertEquals("{\"granted\":true}", page.openInstallPermissionSettings());
        // The plugin call and the bridge call each start one settings intent for this package, so
        // two are taken off the queue.
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:ir.ixbezo.panel", settings.getDataString());
        }
        // Opening the settings screen leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
