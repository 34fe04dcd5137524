/*
 * Decides whether a WebView is new enough by reading the Chrome major version from its User-Agent.
 */
package ir.ixbezo.panel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks the Chrome major version in a WebView User-Agent against MIN_CHROME. */
final class WebViewCompatibility {
    static final int MIN_CHROME = 95;

    /**
     * Chrome must start the string or follow whitespace; "Chrome/96.0" yields 96, which passes.
     */
    private static final Pattern CHROME =
        Pattern.compile("(?:^|\\s)Chrome/(\\d+)\\.");

    static boolean isSupported(String userAgent) {
        if (userAgent == null) return false;
        Matcher m = CHROME.matcher(userAgent);
        if (!m.find()) return false;
        try {
            return Integer.parseInt(m.group(1)) >= MIN_CHROME;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
