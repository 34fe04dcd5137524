/*
 * Launches CompatibilityActivity under Robolectric with a launcher intent, after setting the
 * simulated WebView major version, and prints what happened without asserting anything. If nothing
 * is started, it prints the check screen's texts. Otherwise it builds MainActivity from the
 * started intent and prints the bridge's loaded URL, two plugin classes and the updater JavaScript
 * interface registered at page start.
 */
package ir.ixbezo.panel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, as the launcher does and prints what opened:
 * {@code mvn -q test -Dtest=StartApp [-Dchrome=80]} (the device's WebView major version, 120 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Integer.getInteger reads the system property chrome; when it is unset or not a whole
        // number, 120 is used.
        Device.webView(Integer.getInteger("chrome", 120));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CompatibilityActivity check = Robolectric.buildActivity(CompatibilityActivity.class, launch).setup().get();
        Intent next = shadowOf(check).getNextStartedActivity();
        // A null next intent means the check activity forwarded nowhere and stayed on screen, so
        // its own views are printed instead.
        if (next == null) {
            System.out.println("CompatibilityActivity shows the help page:");
            print(check.findViewById(android.R.id.content));
            return;
        }
        System.out.println("CompatibilityActivity opened " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("MainActivity's bridge loads " + shadow.getLastLoadedUrl());
        for (String plugin : new String[] {"IxbezoUpdater", "IxbezoNativeAlerts"}) {
            System.out.println("  plugin " + plugin + ": " + main.getBridge().getPlugin(plugin).getInstance().getClass().getName());
        }
        // The client's page-start callback is called by hand with the last URL and no favicon, so
        // the lookup below sees whatever the client registers then.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        System.out.println("  on page start, IxbezoNativeUpdater = "
                + shadow.getJavascriptInterface("IxbezoNativeUpdater").getClass().getName());
    }

    /**
     * Depth-first walk in child order that prints the text of each TextView, subclasses such as
     * Button included.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
