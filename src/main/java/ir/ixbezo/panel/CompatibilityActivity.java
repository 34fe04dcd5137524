/*
 * Acts as a gate in front of MainActivity. On creation it builds a temporary WebView and passes
 * its user agent to WebViewCompatibility.isSupported. If the check passes, it forwards the
 * launching intent to MainActivity and finishes. Otherwise it builds a right-to-left help page in
 * code, whose buttons open store listings or a web page, or rerun the same check so the user can
 * retry without relaunching.
 */
package ir.ixbezo.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class CompatibilityActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    tryOpenApp();
  }
  // Creates a throwaway WebView to check its user agent; opens the main screen only if the WebView is usable.
  private void tryOpenApp() {
    WebView probe = null;
    boolean ready;
    try {
      probe = new WebView(this);
      String userAgent = probe.getSettings().getUserAgentString();
      ready = WebViewCompatibility.isSupported(userAgent);
    } catch (RuntimeException | LinkageError error) {
      ready = false;
    } finally {
      // Runs on success and on failure; probe stays null only when the constructor itself threw.
      if (probe != null) probe.destroy();
    }
    if (!ready) {
      showHelp();
      return;
    }
    // Copying the launching intent keeps its action, data and extras; only the target class and
    // the launcher category change.
    Intent intent = new Intent(getIntent());
    intent.setClass(this, MainActivity.class);
    intent.removeCategory(Intent.CATEGORY_LAUNCHER);
    startActivity(intent);
    // Finishing removes this gate from the back stack, so Back from the main screen does not land
    // here.
    finish();
  }
  private void showHelp() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
    // Converts 24 dp to pixels; at density 2.0 this gives 48 px on every side.
    int p = Math.round(24 * getResources().getDisplayMetrics().density);
    page.setPadding(p, p, p, p);
    scroll.addView(page);
    addText(page, "فرپاد", 28);
    addText(page, "برای باز شدن فرپاد، مرورگر گوشی را به‌روز کنید", 22);
    addText(page, "در گوشی‌های قدیمی، فرپاد برای نمایش صفحه‌ها به مرورگر گوشی نیاز دارد. ابتدا Android System WebView و Chrome را در فروشگاه گوشی به‌روز یا فعال کنید. سپس به این صفحه برگردید و «دوباره باز کن» را بزنید. اطلاعات کلینیک پاک نمی‌شود.", 18);
    addButton(page, "به‌روزرسانی Android System WebView", () -> openStore("com.google.android.webview"));
    addButton(page, "به‌روزرسانی Chrome", () -> openStore("com.android.chrome"));
    // Reruns the full check: success starts MainActivity, failure calls showHelp again, which
    // replaces the content view.
    addButton(page, "دوباره باز کن", this::tryOpenApp);
    addButton(page, "باز کردن فرپاد در مرورگر", () -> openUrl("https://panel.example"));
    addText(page, "اگر فروشگاه نسخه تازه‌ای ندارد، در تنظیمات گوشی بخش «به‌روزرسانی نرم‌افزار» را بررسی کنید یا با پشتیبانی فرپاد تماس بگیرید.", 16);
    setContentView(scroll);
  }
  private void addText(LinearLayout page, String text, int sizeSp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextDirection(View.TEXT_DIRECTION_RTL);
    // The 20 here is raw pixels, not dp.
    view.setPadding(0, 0, 0, 20);
    page.addView(view);
  }
  private void addButton(LinearLayout page, String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    page.addView(button, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ));
  }
  private void openStore(String packageName) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException error) {
      openUrl("https://play.google.com/store/apps/details?id=" + packageName);
    }
  }
  private void openUrl(String address) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, "مرورگر یا فروشگاه گوشی فعال نیست؛ آن را در تنظیمات گوشی فعال کنید", Toast.LENGTH_LONG).show();
    }
  }
}
