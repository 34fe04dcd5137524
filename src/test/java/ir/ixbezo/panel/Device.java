package ir.ixbezo.panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

/** Sets up the device as the app's users have it and talks to the app as its page does. */
final class Device {
    private Device() {}

    /** Reports the device's WebView (package and user agent) as Chrome of the given major version. */
    static void webView(int chromeMajor) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = chromeMajor + ".0.6099.144";
        ShadowWebView.setCurrentWebViewPackage(info);
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Version/4.0 Chrome/" + info.versionName + " Mobile Safari/537.36");
    }

    /** Starts MainActivity as CompatibilityActivity hands it the launch, with a current WebView. */
    static MainActivity mainActivity(Intent intent) {
        webView(120);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity mainActivity() {
        return mainActivity(new Intent(Intent.ACTION_MAIN));
    }

    /** The IxbezoNativeUpdater object as the page sees it after MainActivity's page start. */
    static UpdaterJsBridge updater(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://panel.example/", null);
        return (UpdaterJsBridge) shadowOf(webView).getJavascriptInterface("IxbezoNativeUpdater");
    }

    private static int nextCallback;

    /** Calls a plugin method as Capacitor's native-bridge.js does and returns its answer. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = Integer.toString(++nextCallback);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }
}
