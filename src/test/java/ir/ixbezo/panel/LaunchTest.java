/*
 * Robolectric tests of how the app starts. CompatibilityActivity either forwards the launch intent
 * to MainActivity or, on an older WebView, shows its own help page. MainActivity registers its
 * plugins, loads the panel and adds the updater bridge once a page starts. Each test sets the
 * reported WebView version through Device.webView before building an activity, and
 * webViewVersionRule checks the version parsing on its own.
 */
package ir.ixbezo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 3: the launch through CompatibilityActivity, its help page, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A launcher intent carrying data and an extra, so the forwarding test can check which parts
     * survive the hand-off.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setData(Uri.parse("ir.ixbezo.panel://clinic/visits"))
                .putExtra("from", "launcher");
    }

    @Test
    public void supportedWebViewForwardsTheLaunchToMainActivity() {
        Device.webView(120);
        CompatibilityActivity activity =
                Robolectric.buildActivity(CompatibilityActivity.class, launcher()).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals("ir.ixbezo.panel://clinic/visits", next.getDataString());
        assertEquals("launcher", next.getStringExtra("from"));
        // The forwarded intent drops the launcher category while keeping the action, data and
        // extras.
        assertFalse(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldWebViewShowsTheHelpPageAndItsButtonsWork() {
        Device.webView(80);
        // With activity checks on, startActivity fails for any intent no installed activity
        // resolves, which is how the no-store path is reached.
        shadowOf(app).checkActivities(true);
        CompatibilityActivity activity =
                Robolectric.buildActivity(CompatibilityActivity.class, launcher()).setup().get();
        // Major 80 is below the accepted range, so the checker stays open to show its help page.
        assertFalse(activity.isFinishing());
        // The help page is built in code: a ScrollView as the content's first child, holding a
        // LinearLayout laid out right to left.
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout page = (LinearLayout) scroll.getChildAt(0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, page.getLayoutDirection());
        // Non-button children are skipped, so the array holds the buttons in page order. Index 0
        // is the WebView store link, 1 is the second store link, 2 is retry, and 3 opens the
        // panel's web address.
        Button[] buttons = new Button[4];
        for (int i = 0, b = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button) buttons[b++] = (Button) page.getChildAt(i);
        }

        // No store app: the WebView button falls back to the Play web address, and nothing opens that either.
        buttons[0].performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // With a store, Chrome's page opens there.
        shadowOf(app).checkActivities(false);
        buttons[1].performClick();
        assertEquals("market://details?id=com.android.chrome", shadowOf(activity).getNextStartedActivity().getDataString());
        buttons[3].performClick();
        assertEquals("https://panel.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Retrying after the WebView is updated opens the app.
        Device.webView(96);
        buttons[2].performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewVersionRule() {
        // 95 is the lowest accepted major, since 94 fails. A HeadlessChrome token, a user agent
        // with no Chrome token, and null are all refused.
        assertTrue(WebViewCompatibility.isSupported("Mozilla/5.0 (Linux; wv) Chrome/95.0.4638.74 Mobile"));
        assertFalse(WebViewCompatibility.isSupported("Mozilla/5.0 (Linux; wv) Chrome/94.0.4606.85 Mobile"));
        assertFalse(WebViewCompatibility.isSupported("Mozilla/5.0 (Linux; wv) HeadlessChrome/120.0.1 Mobile"));
        assertFalse(WebViewCompatibility.isSupported("Mozilla/5.0 (Linux; wv) Version/4.0 Mobile"));
        assertFalse(WebViewCompatibility.isSupported(null));
    }

    @Test
    public void mainScreenRegistersThePluginsLoadsThePanelAndAddsTheUpdaterOnPageStart() {
        MainActivity activity = Device.mainActivity();
        assertNotNull(activity.getBridge().getPlugin("IxbezoUpdater"));
        assertNotNull(activity.getBridge().getPlugin("IxbezoNativeAlerts"));
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertTrue(webView.getLastLoadedUrl().startsWith("https://panel.example"));

        // The updater bridge is absent until a page starts and is added by the WebView client's
        // onPageStarted.
        assertNull(webView.getJavascriptInterface("IxbezoNativeUpdater"));
        webView.getWebViewClient().onPageStarted(activity.getBridge().getWebView(), "https://panel.example/", null);
        assertTrue(webView.getJavascriptInterface("IxbezoNativeUpdater") instanceof UpdaterJsBridge);
    }
}
