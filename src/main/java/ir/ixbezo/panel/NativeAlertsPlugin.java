/*
 * Exposes background alerts to the web layer as the IxbezoNativeAlerts Capacitor plugin. enable,
 * disable and status delegate to NativeAlerts, while checkNow and a successful enable start a poll
 * on a new thread without waiting for it. Two further methods open system settings screens. Each
 * method resolves with an ok flag or, for status, a status object.
 */
package ir.ixbezo.panel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IxbezoNativeAlerts")
public class NativeAlertsPlugin extends Plugin {
    @PluginMethod
    public void enable(PluginCall call) {
        // The cursor arrives as a JavaScript number; longValue drops any fraction and NativeAlerts
        // clamps negatives to 0.
        boolean enabled = NativeAlerts.enable(
                getContext(),
                call.getString("feedUrl"),
                call.getString("token"),
                call.getDouble("cursor", 0.0).longValue()
        );
        // A first poll runs straight away rather than waiting for the first job period.
        if (enabled) poll();
        JSObject result = new JSObject();
        result.put("ok", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        NativeAlerts.disable(getContext());
        call.resolve(okResult(true));
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", NativeAlerts.isEnabled(getContext()));
        result.put("notificationsAllowed", NativeAlerts.notificationsAllowed(getContext()));
        result.put("batteryUnrestricted", NativeAlerts.batteryUnrestricted(getContext()));
        result.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    @PluginMethod
    public void checkNow(PluginCall call) {
        // ok is true once the thread starts, whatever the poll finds.
        poll();
        call.resolve(okResult(true));
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent intent;
        // Per-app notification settings exist from API 26; older releases open the app details
        // screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
            );
        }
        call.resolve(okResult(start(intent, null)));
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        // Below API 23, or when already exempt, this counts as success without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || NativeAlerts.batteryUnrestricted(getContext())) {
            call.resolve(okResult(true));
            return;
        }
        Intent direct = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName())
        );
        // The general exemption list is used when the direct request screen cannot be started.
        Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        call.resolve(okResult(start(direct, fallback)));
    }

    private void poll() {
        new Thread(() -> NativeAlerts.poll(getContext()), "ixbezo-native-alerts-now").start();
    }

    /**
     * Returns whether either intent started; a missing activity or SecurityException on the
     * primary moves to the fallback, if one is given.
     */
    private boolean start(Intent primary, Intent fallback) {
        try {
            getActivity().startActivity(primary);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            if (fallback == null) return false;
            try {
                getActivity().startActivity(fallback);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignoredAgain) {
                return false;
            }
        }
    }

    private static JSObject okResult(boolean value) {
        JSObject result = new JSObject();
        result.put("ok", value);
        return result;
    }
}
