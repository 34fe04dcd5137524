/*
 * Tests the native alerts plugin end to end against a local HTTPS feed. Enabling checks the feed
 * address and token, schedules a periodic job and polls at once. Each poll pages through items and
 * posts one notification per item, while the stored cursor never moves back. status, total and
 * cursorBack are volatile because the feed handler runs on server threads while the test changes
 * them between calls. The JVM's default SSL factory is pointed at the feed's self-signed
 * certificate so polls can connect, and stop restores it. Calls go through Device.call as the page
 * makes them, and awaitPolls joins the app's poll threads before assertions.
 */
package ir.ixbezo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 to 15: the native alerts, from enabling them to their settings screens. */
@RunWith(RobolectricTestRunner.class)
public class NativeAlertsTest {
    /**
     * Long enough to pass the app's token check, unlike "short-token". The feed answers 401 to any
     * other header value.
     */
    private static final String TOKEN = "device-token-0123456789";
    private final SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Each request's after value in arrival order. It is copy-on-write because the server thread
     * appends while the test reads.
     */
    private final List<Long> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile int total = 3;
    /**
     * A negative value means the feed answers with after plus the items sent. Zero or more forces
     * that cursor, letting a test send one that goes backwards.
     */
    private volatile long cursorBack = -1;
    private HttpsServer feed;
    private String feedUrl;
    private MainActivity activity;
    private ShadowNotificationManager notifications;
    private JobScheduler jobs;

    /** The clinic's feed: items after the cursor, ten a page, behind the device token. */
    @Before
    public void start() throws Exception {
        KeyStore key = Certs.keyStore();
        // The same store serves as key and trust, so the context trusts its own certificate. Set
        // as the JVM default, it lets the app's HTTPS connections reach the feed.
        SSLContext tls = Certs.context(key, key);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        feed = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feed.setHttpsConfigurator(new HttpsConfigurator(tls));
        feed.createContext("/feed", exchange -> {
            // The query must be exactly after=<n>; anything else makes parseLong throw inside the
            // handler.
            long after = Long.parseLong(exchange.getRequestURI().getQuery().substring("after=".length()));
            requests.add(after);
            // The after value is recorded before the token is checked, so refused polls still
            // appear in requests.
            int code = TOKEN.equals(exchange.getRequestHeaders().getFirst("X-Ixbezo-Device-Token")) ? status : 401;
            JSONObject body = new JSONObject();
            try {
                JSONArray items = new JSONArray();
                // Ids run from after+1 to min(after+10, total). With after 20 and total 65 that
                // gives ids 21 to 30; with after 60 it would give 61 to 65.
                for (long id = after + 1; id <= Math.min(after + 10, total); id++) {
                    items.put(new JSONObject().put("id", id).put("title", "Visit " + id).put("message", "Room " + id)
                            .put("url", id == 1 ? null : "/clinic/visits/" + id));
                }
                // Without cursorBack, the cursor is after plus the items sent: after 0 with total
                // 3 gives 3.
                body.put("items", items).put("cursor", cursorBack >= 0 ? cursorBack : after + items.length());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        feed.start();
        // The address is an IP so it matches the certificate's ip SAN.
        feedUrl = "https://127.0.0.1:" + feed.getAddress().getPort() + "/feed";
        activity = Device.mainActivity();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @After
    public void stop() {
        feed.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(platform);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Device.call(activity, "IxbezoNativeAlerts", method, options).getJSONObject("data");
    }

    private boolean enable(String url, String token) throws Exception {
        boolean ok = call("enable", new JSONObject().put("feedUrl", url).put("token", token).put("cursor", 0)).getBoolean("ok");
        awaitPolls();
        return ok;
    }

    /** Waits for the app's poll threads, as the device would let them finish. */
    private static void awaitPolls() throws InterruptedException {
        // Joins each live thread whose name starts with the app's poll prefix, up to 30 seconds
        // each. Threads started after this snapshot are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ixbezo-native-alerts")) thread.join(30_000);
        }
    }

    private long cursor() {
        // -1 when nothing is stored, such as before any successful enable.
        return NativeAlerts.prefs(activity).getLong("cursor", -1);
    }

    @Test
    public void enableSchedulesTheJobAndShowsTheFeedAtOnce() throws Exception {
        // A plain http address and a short token are both refused before anything is stored,
        // scheduled or fetched.
        assertFalse(enable(feedUrl.replace("https:", "http:"), TOKEN));
        assertFalse(enable(feedUrl, "short-token"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(NativeAlerts.prefs(activity).getAll().isEmpty());
        assertTrue(requests.isEmpty());

        assertTrue(enable(feedUrl, TOKEN));
        JobInfo job = jobs.getPendingJob(7801001);
        // Fifteen minutes, the platform's minimum period for periodic jobs.
        assertEquals(15 * 60_000, job.getIntervalMillis());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(NativeAlertsJobService.class.getName(), job.getService().getClassName());
        assertEquals("ixbezo_alerts", notifications.getNotificationChannels().get(0).getId());
        assertEquals(3, notifications.size());
        // Notifications use the tag ixbezo-alert with the item id as the notification id.
        Notification second = notifications.getNotification("ixbezo-alert", 2);
        assertEquals("Visit 2", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 2", second.extras.getString(Notification.EXTRA_TEXT));
        // Three items read from cursor 0 move the stored cursor to 3.
        assertEquals(3, cursor());
    }

    @Test
    public void onApi25TheFeedConnectionTrustsOnlyThePlatformAndTheBundledRoots() throws Exception {
        // SDK_INT is reset in the finally block so later assertions and tests see the normal level
        // even if enable throws. VANILLA_ICE_CREAM is 35, the level the status test reports.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertTrue(enable(feedUrl, TOKEN));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The feed's own certificate, which only the test JVM's default factory trusts, is refused.
        assertTrue(requests.isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void tappingAnAlertOpensThePanelAtItsPath() throws Exception {
        enable(feedUrl, TOKEN);
        // Item 1 has no url and opens the notifications page; item 2's path /clinic/visits/2 maps
        // under the app's scheme.
        String[] links = {"ir.ixbezo.panel://clinic/notifications", "ir.ixbezo.panel://clinic/visits/2"};
        for (int id = 1; id <= 2; id++) {
            // Each tap goes through CompatibilityActivity first, and its forwarded intent then
            // starts MainActivity carrying the deep link.
            notifications.getNotification("ixbezo-alert", id).contentIntent.send();
            Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(CompatibilityActivity.class.getName(), tap.getComponent().getClassName());
            CompatibilityActivity check = Robolectric.buildActivity(CompatibilityActivity.class, tap).setup().get();
            Intent main = shadowOf(check).getNextStartedActivity();
            assertEquals(Uri.parse(links[id - 1]), Device.mainActivity(main).getBridge().getIntentUri());
        }
        // Null, empty, other-host, protocol-relative and backslash paths all fall back to the
        // notifications link.
        for (String notLocal : new String[] {null, "", "https://other.example/x", "//other.example/x", "/a\\b"}) {
            assertEquals(links[0], NativeAlerts.deepLink(notLocal));
        }
    }

    @Test
    public void theJobReadsPageByPageAndKeepsTheCursorForward() throws Exception {
        // A total of 0 lets enable succeed with an empty first poll, so the job's run starts from
        // cursor 0.
        total = 0;
        enable(feedUrl, TOKEN);
        total = 65;
        requests.clear();
        ServiceController<NativeAlertsJobService> service = Robolectric.buildService(NativeAlertsJobService.class).create();
        // The job parameters are null here. A true result means the work goes on in a poll thread,
        // which then reports the job finished.
        assertTrue(service.get().onStartJob(null));
        awaitPolls();
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        // The run stops after five full pages even though 65 items exist: requests at 0, 10, 20,
        // 30 and 40 fetch ten items each, giving 50 notifications and cursor 50.
        assertEquals(List.of(0L, 10L, 20L, 30L, 40L), requests);
        assertEquals(50, notifications.size());
        assertEquals(50, cursor());

        // A feed cursor of 7, behind the stored 50, is ignored. A 500 answer also leaves the
        // cursor and the enabled state as they were.
        cursorBack = 7;
        call("checkNow", new JSONObject());
        awaitPolls();
        assertEquals(50, cursor());
        cursorBack = -1;
        status = 500;
        call("checkNow", new JSONObject());
        awaitPolls();
        assertEquals(50, cursor());
        assertTrue(NativeAlerts.isEnabled(activity));

        // Unlike a 500, a 403 turns the alerts off and cancels the scheduled job.
        status = 403;
        call("checkNow", new JSONObject());
        awaitPolls();
        assertFalse(NativeAlerts.isEnabled(activity));
        assertNull(jobs.getPendingJob(7801001));
    }

    @Test
    public void disableClearsEverythingAndStatusTellsIt() throws Exception {
        enable(feedUrl, TOKEN);
        JSONObject status = call("status", new JSONObject());
        // The fields appear in this exact order. batteryUnrestricted is false because no exemption
        // is set yet, and sdk is the emulated level, 35 here.
        assertEquals("{\"enabled\":true,\"notificationsAllowed\":true,\"batteryUnrestricted\":false,\"sdk\":35}",
                status.toString());

        assertTrue(call("disable", new JSONObject()).getBoolean("ok"));
        assertEquals(0, notifications.size());
        assertTrue(NativeAlerts.prefs(activity).getAll().isEmpty());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(call("status", new JSONObject()).getBoolean("enabled"));
    }

    @Test
    public void settingsScreens() throws Exception {
        assertTrue(call("openNotificationSettings", new JSONObject()).getBoolean("ok"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ir.ixbezo.panel", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertTrue(call("requestBatteryExemption", new JSONObject()).getBoolean("ok"));
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, direct.getAction());
        assertEquals("package:ir.ixbezo.panel", direct.getDataString());

        // Where the direct request is refused, the general list opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, the direct exemption request does not resolve, so the app falls
        // back to this registered general list.
        ComponentName list = new ComponentName("com.android.settings", ".BatteryList");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(list, filter);
        assertTrue(call("requestBatteryExemption", new JSONObject()).getBoolean("ok"));
        assertEquals(filter.getAction(0), shadowOf(activity).getNextStartedActivity().getAction());

        // Once the app is already exempt, a further request still answers ok but opens nothing.
        shadowOf(activity.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ir.ixbezo.panel", true);
        assertTrue(call("requestBatteryExemption", new JSONObject()).getBoolean("ok"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
