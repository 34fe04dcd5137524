package ir.ixbezo.panel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Normalises and validates the APK path values handed to the installer.
 */
public final class ApkPaths {

    private ApkPaths() {}

    /**
     * Maps the URI-ish {@code file:///abs/path} form to the plain {@code /abs/path}.
     * {@code null} and empty input give {@code ""}; any path that is not a
     * {@code file://} URI passes through untouched.
     */
    public static String toFilesystemPath(String path) {
        if (path == null || path.isEmpty()) return "";
        if (!path.startsWith("file://")) return path;

        // '+' حفظ می‌شود تا URLDecoder آن را به فاصله تبدیل نکند.
        String rawPath = path.substring("file://".length());
        try {
            return URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as %zz throws IllegalArgumentException, and the undecoded
            // remainder is returned instead.
            return rawPath;
        }
    }

    /**
     * Resolves {@code path} to the canonical update file and requires it to be the
     * app's fixed cached update.
     */
    public static File requireUpdateFile(File cacheDir, String path) throws IOException {
        File expected = new File(cacheDir, "ixbezo-update.apk").getCanonicalFile();
        File requested = new File(toFilesystemPath(path)).getCanonicalFile();
        if (!requested.equals(expected)) {
            throw new IOException("Only the app's cached update may be installed");
        }
        return requested;
    }
}
