/*
 * Manages background alert polling. A private preferences file holds the feed URL, device token,
 * cursor and posted notification ids, and a periodic JobScheduler job calls poll. poll hands
 * NativeAlertPoll a state view over those preferences plus a fetcher that makes one HTTP request
 * per page. Methods that read or change the token synchronize on NativeAlerts.class, and poll
 * passes that same class as the pass's lock, so enable and disable cannot interleave with a pass's
 * token checks. Each item becomes a notification through show, whose tap opens
 * CompatibilityActivity with a deep link built from the item's url.
 */
package ir.ixbezo.panel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAlerts {
    /**
     * Shared by schedule and disable, so scheduling again replaces the existing job and cancel
     * removes it.
     */
    static final int JOB_ID = 7801001;
    static final String CHANNEL_ID = "ixbezo_alerts";

    /**
     * Keys kept in this file are feed_url, token, cursor and shown_ids.
     */
    private static final String PREFS = "ixbezo_native_alerts";
    private static final String DEFAULT_PATH = "/clinic/notifications";
    /**
     * 900,000 ms is 15 minutes between job runs.
     */
    private static final long PERIOD_MS = 900_000L;
    /**
     * 20,000 ms, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 20_000;

    private NativeAlerts() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized boolean isEnabled(Context context) {
        SharedPreferences values = prefs(context);
        return values.getString("token", null) != null && values.getString("feed_url", null) != null;
    }

    static synchronized boolean enable(Context context, String feedUrl, String token, long cursor) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (feedUrl == null
                || (!feedUrl.startsWith("https://") && !(debuggable && feedUrl.startsWith("http://10.0.2.2:")))
                || token == null || token.length() < 20) {
            return false;
        }

        // A new token, or none stored yet, first runs disable, cancelling notifications from the
        // previous token, clearing cursor and shown ids and cancelling the job; the same token
        // keeps shown_ids but still overwrites the cursor.
        if (!token.equals(prefs(context).getString("token", null))) {
            disable(context);
        }

        // apply updates the in-memory values at once, so a running poll sees the new token at its
        // next check before the write reaches disk.
        prefs(context).edit()
                .putString("feed_url", feedUrl)
                .putString("token", token)
                .putLong("cursor", Math.max(0, cursor))
                .apply();
        ensureChannel(context);
        // If the job cannot be scheduled the stored values are wiped, so isEnabled reports false.
        if (!schedule(context)) {
            prefs(context).edit().clear().apply();
            return false;
        }
        return true;
    }

    static synchronized void disable(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // shown_ids covers notifications on every API level; the scan below needs API 23 and
            // also catches tagged notifications whose ids are not in the set.
            for (String value : prefs(context).getStringSet("shown_ids", Collections.emptySet())) {
                try {
                    manager.cancel("ixbezo-alert", Integer.parseInt(value));
                } catch (NumberFormatException ignored) {}
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (StatusBarNotification active : manager.getActiveNotifications()) {
                    if ("ixbezo-alert".equals(active.getTag())) {
                        manager.cancel(active.getTag(), active.getId());
                    }
                }
            }
        }
        // Clearing removes the token, so a poll pass in progress stops at its next token check.
        prefs(context).edit().clear().apply();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    static boolean schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return false;

        // Runs every PERIOD_MS when any network is available, and setPersisted keeps the job
        // across reboots.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NativeAlertsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(PERIOD_MS)
                .build();
        try {
            // A RuntimeException from schedule is reported as false, the same as a failed result.
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean notificationsAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean batteryUnrestricted(Context context) {
        // Battery optimisation exemptions only exist from API 23, so older releases count as
        // unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is not recreated; the name and description below only apply when it
        // is first created.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "اعلان‌های فرپاد",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("نوبت‌ها، نامه‌ها و پیام‌های کلینیک وقتی برنامه بسته است");
        manager.createNotificationChannel(channel);
    }

    static void poll(Context context) {
        SharedPreferences values = prefs(context);
        String feedUrl;
        String token;
        // Feed URL and token are read together under the lock so both come from the same enable
        // call.
        synchronized (NativeAlerts.class) {
            feedUrl = values.getString("feed_url", null);
            token = values.getString("token", null);
        }
        if (feedUrl == null || token == null) return;

        try {
            // The state reads live preference values, so a token change during the pass is seen at
            // the next check, while the fetcher keeps the feed URL and token read above.
            NativeAlertPoll.run(NativeAlerts.class, token, new NativeAlertPoll.State<JSONObject>() {
                @Override
                public String token() {
                    return values.getString("token", null);
                }

                @Override
                public long cursor() {
                    return values.getLong("cursor", 0);
                }

                @Override
                public void cursor(long value) {
                    values.edit().putLong("cursor", value).apply();
                }

                @Override
                public void show(JSONObject item) {
                    // Missing fields fall back to id 0, the default title, an empty message and
                    // the notifications path.
                    NativeAlerts.show(
                            context,
                            item.optLong("id"),
                            item.optString("title", "فرپاد"),
                            item.optString("message", ""),
                            item.optString("url", DEFAULT_PATH)
                    );
                }

                @Override
                public void disable() {
                    NativeAlerts.disable(context);
                }
            }, after -> fetchPage(context, feedUrl, token, after));
        } catch (Exception ignored) {
            // The next periodic run tries again.
        }
    }

    private static NativeAlertPoll.Page<JSONObject> fetchPage(
            Context context, String feedUrl, String token, long after) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feedUrl + "?after=" + after).openConnection();
            // On API 25 and below each HTTPS connection gets the legacy socket factory directly,
            // so a job run does not depend on MainActivity having set the process-wide default.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                    && connection instanceof HttpsURLConnection) {
                try (InputStream x1 = context.getResources().openRawResource(R.raw.isrg_root_x1);
                        InputStream x2 = context.getResources().openRawResource(R.raw.isrg_root_x2)) {
                    ((HttpsURLConnection) connection)
                            .setSSLSocketFactory(LegacyTls.socketFactory(x1, x2));
                }
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // The token travels in a request header rather than in the URL.
            connection.setRequestProperty("X-Ixbezo-Device-Token", token);

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Non-200 answers keep the cursor and carry no items; NativeAlertPoll then
                // disables on 401 or 403 and otherwise ends the pass.
                return new NativeAlertPoll.Page<>(status, after, Collections.emptyList());
            }

            JSONObject body = new JSONObject(read(connection.getInputStream()));
            JSONArray values = body.optJSONArray("items");
            List<JSONObject> items = new ArrayList<>();
            if (values != null) {
                for (int index = 0; index < values.length(); index += 1) {
                    // getJSONObject throws on a non-object entry; the exception leaves through run
                    // and poll drops it, so this page's cursor is not saved.
                    items.add(values.getJSONObject(index));
                }
            }
            // A body without a cursor reuses after, which makes NativeAlertPoll stop after this
            // page.
            return new NativeAlertPoll.Page<>(status, body.optLong("cursor", after), items);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String deepLink(String url) {
        String path = url == null || !url.startsWith("/") || url.startsWith("//")
                || url.contains("\\") ? DEFAULT_PATH : url;
        return "ir.ixbezo.panel:/" + path;
    }

    static void show(
            Context context,
            long id,
            String title,
            String message,
            String url
    ) {
        ensureChannel(context);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink(url)));
        // setClass makes the intent explicit, and NEW_TASK is needed to start an activity from a
        // non-activity context such as the job service.
        intent.setClass(context, CompatibilityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and newer releases require PendingIntents to
            // declare mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code comes from the alert id, so different alerts keep separate
        // PendingIntents and a repeated id updates its own. Example: id 2147483648 reduces to 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) (id % Integer.MAX_VALUE), intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ixbezo)
                .setColor(0xFF1F6F5C)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        try {
            // The "ixbezo-alert" tag is how disable finds these among active notifications.
            NotificationManagerCompat.from(context).notify(
                    "ixbezo-alert", (int) (id % Integer.MAX_VALUE), builder.build());
            // The set from getStringSet must not be modified, so it is copied first; the stored id
            // uses the same reduction as the notification id so disable can cancel it.
            Set<String> values = new HashSet<>(prefs(context)
                    .getStringSet("shown_ids", Collections.emptySet()));
            values.add(Integer.toString((int) (id % Integer.MAX_VALUE)));
            prefs(context).edit().putStringSet("shown_ids", values).apply();
        } catch (SecurityException ignored) {
            // Posting notifications may not be permitted.
        }
    }

    private static String read(InputStream input) throws Exception {
        // Reads the whole stream into memory, closes it, then decodes it as UTF-8.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream source = input) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }
}
