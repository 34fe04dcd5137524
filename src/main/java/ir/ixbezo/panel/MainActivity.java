/*
 * Starts the Capacitor bridge activity after registering the updater and alerts plugins and a
 * listener that adds a JavaScript interface whenever a page starts loading. On API 25 and below it
 * first sets a process-wide HTTPS socket factory built from the two bundled root-certificate
 * resources. It also swaps in a copy of capacitor.config.json that turns on CapacitorHttp and ties
 * WebView debugging to the debuggable flag. All of this runs before super.onCreate, which builds
 * the bridge from these registrations and the config.
 */
package ir.ixbezo.panel;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // N_MR1 is API 25, so only that release and older take the legacy path.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            configureLegacyNetworking();
        }
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(NativeAlertsPlugin.class);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // A new bridge object is added under the same name each time a page in this
                // WebView starts loading.
                webView.addJavascriptInterface(new UpdaterJsBridge(MainActivity.this), "IxbezoNativeUpdater");
            }
        });
        super.onCreate(savedInstanceState);
    }

    private void configureLegacyNetworking() {
        try {
            try (InputStream x1 = getResources().openRawResource(R.raw.isrg_root_x1);
                    InputStream x2 = getResources().openRawResource(R.raw.isrg_root_x2)) {
                try (InputStream configStream = getAssets().open("capacitor.config.json")) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(LegacyTls.socketFactory(x1, x2));

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = configStream.read(buffer)) != -1) output.write(buffer, 0, read);
                    JSONObject configJson = new JSONObject(output.toString("UTF-8"));
                    // getJSONObject throws when the file lacks a "plugins" or "android" object;
                    // the catch below turns that into an IllegalStateException, so startup fails
                    // instead of running with a partial config.
                    configJson.getJSONObject("plugins").put("CapacitorHttp", new JSONObject().put("enabled", true));
                    boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    configJson.getJSONObject("android").put("webContentsDebuggingEnabled", debuggable);
                    config = new CapConfig(getAssets(), configJson);
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("Secure legacy networking could not start", error);
        }
    }
}
