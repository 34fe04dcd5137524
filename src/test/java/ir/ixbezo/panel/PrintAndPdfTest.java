/*
 * Tests printing and PDF export of an HTML document through both entry points: the IxbezoUpdater
 * plugin, reached by Device.call, and the page's UpdaterJsBridge object. Print jobs handed to the
 * system are recorded in PrintSystem.jobs. SilentPdfWriter then drives an adapter's layout and
 * write chain into a file and reports success, failure or timeout. Work the app posts to the main
 * looper runs as the test idles it, which is why the checks idle before reading results.
 */
package ir.ixbezo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.SilentPdfWriter;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import device.PrintSystem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: printing an HTML document and saving it as a PDF in Downloads. */
@RunWith(RobolectricTestRunner.class)
public class PrintAndPdfTest {
    /**
     * Minimal HTML with a style block and a heading whose text is later searched for in the PDF
     * bytes.
     */
    private static final String HTML = "<html><head><style>h1{}</style></head><body><h1>Visit 42</h1></body></html>";
    private MainActivity activity;
    private UpdaterJsBridge page;

    @Before
    public void start() {
        activity = Device.mainActivity();
        page = Device.updater(activity);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the adapter's chain into out; the result holds "ok" or the failure once it ends. */
    private static String[] write(PrintDocumentAdapter adapter, PrintAttributes attributes, File out, long timeoutMs) {
        // A one-element array lets the anonymous callback set the value; it stays null until the
        // chain ends.
        String[] result = {null};
        SilentPdfWriter.write(adapter, attributes, out, new SilentPdfWriter.Callback() {
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onFailure(String message) { result[0] = message; }
        }, timeoutMs);
        return result;
    }

    /** What the adapter writes, as the print dialog would have it written. */
    private String written(PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
        File out = new File(activity.getCacheDir(), "printed.pdf");
        // Eight seconds gives the chain time to finish. The short idle lets its final callback run
        // on the main looper before the result is read.
        String[] result = write(adapter, attributes, out, 8000);
        idle(100);
        assertEquals("ok", result[0]);
        // ISO-8859-1 maps each byte to one char, so the PDF header and text can be searched as a
        // string.
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printHandsTheSystemAnA4JobOfTheDocument() throws Exception {
        assertTrue(Device.call(activity, "IxbezoUpdater", "printHtml",
                new JSONObject().put("html", HTML).put("jobName", "visit-42")).getBoolean("success"));
        // The page's bridge answers ok at once. A null job name falls back to the app's default
        // name, which shows up as the second job.
        assertEquals("{\"ok\":true}", page.printHtml(HTML, null));
        idle(1000);
        // Two jobs in call order: the plugin's first, then the page's.
        assertEquals(2, PrintSystem.jobs.size());
        assertEquals("visit-42", PrintSystem.jobs.get(0).name);
        assertEquals("فرپاد", PrintSystem.jobs.get(1).name);
        PrintSystem.Job job = PrintSystem.jobs.get(0);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, job.attributes.getMinMargins());
        String pdf = written(job.adapter, job.attributes);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Visit 42"));

        // Empty HTML is refused on both paths and queues no job, so the count stays at two.
        assertEquals("BAD_HTML", Device.call(activity, "IxbezoUpdater", "printHtml",
                new JSONObject().put("html", "")).getJSONObject("error").getString("code"));
        assertFalse(new JSONObject(page.printHtml("", "x")).getBoolean("ok"));
        idle(1000);
        assertEquals(2, PrintSystem.jobs.size());
    }

    @Test
    public void pdfIsSavedInDownloadsFromThePluginAndThePage() throws Exception {
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        // The shadow resolver hands back these streams for the first and second inserted rows, ids
        // 1 and 2 under the Downloads collection.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "1"), first);
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "2"), second);

        JSONObject saved = Device.call(activity, "IxbezoUpdater", "saveHtmlAsPdf",
                new JSONObject().put("html", HTML).put("fileName", "report.html").put("title", "Visit")).getJSONObject("data");
        assertEquals(collection + "/1", saved.getString("path"));
        // A final .html extension is replaced with .pdf.
        assertEquals("report.pdf", saved.getString("displayName"));
        assertTrue(first.toString("ISO-8859-1").startsWith("%PDF"));
        assertTrue(first.toString("ISO-8859-1").contains("Visit 42"));
        assertEquals("report.pdf", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));

        // The page's JS thread waits for the save while the main thread runs it.
        CompletableFuture<String> fromPage = CompletableFuture.supplyAsync(() -> page.saveHtmlAsPdf(HTML, "a b/ج.pdf", null));
        while (!fromPage.isDone()) idle(50);
        // Idling in the loop above let the main thread do the save the page thread was waiting
        // for; without it both would wait on each other. The one-second get only collects the
        // finished answer.
        JSONObject answer = new JSONObject(fromPage.get(1, TimeUnit.SECONDS));
        // The space, the slash and the non-ASCII letter each become an underscore.
        assertEquals("a_b__.pdf", answer.getString("displayName"));
        assertEquals(collection + "/2", answer.getString("path"));
        assertTrue(second.toString("ISO-8859-1").startsWith("%PDF"));
        // Temporary export files in the cache are removed after the save.
        File[] left = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("ixbezo-export-"));
        assertEquals(0, left.length);

        assertEquals("BAD_HTML", Device.call(activity, "IxbezoUpdater", "saveHtmlAsPdf",
                new JSONObject().put("html", "")).getJSONObject("error").getString("code"));
        // Null HTML from the page yields an error JSON whose code is BAD_HTML.
        assertEquals("BAD_HTML", new JSONObject(page.saveHtmlAsPdf(null, "x", "y")).getString("code"));
    }

    @Test
    public void aChainThatNeverFinishesEndsInTimeout() {
        // Set by onFinish, showing that the writer finishes the adapter even when the chain times
        // out.
        boolean[] finished = {false};
        PrintDocumentAdapter silent = new PrintDocumentAdapter() {
            // It never calls its callbacks, so the chain stalls at layout.
            @Override public void onLayout(PrintAttributes a, PrintAttributes b, android.os.CancellationSignal s,
                    LayoutResultCallback callback, android.os.Bundle extras) {}
            @Override public void onWrite(PageRange[] pages, android.os.ParcelFileDescriptor d,
                    android.os.CancellationSignal s, WriteResultCallback callback) {}
            @Override public void onFinish() { finished[0] = true; }
        };
        String[] result = write(silent, new PrintAttributes.Builder().build(), new File(activity.getCacheDir(), "x.pdf"), 1000);
        // With a 1000 ms timeout, 999 ms of idle is not enough; the last millisecond fires it.
        idle(999);
        assertNull(result[0]);
        idle(1);
        assertEquals("PDF_TIMEOUT", result[0]);
        assertTrue(finished[0]);
    }

    @Test
    public void fileNameRules() {
        // Null or blank gives the default name. An existing .pdf ending in any case is kept, and
        // other endings get .pdf appended. A final .html is dropped and the 90-char base is cut to
        // 76 before .pdf, 80 chars in total.
        String[][] cases = {{null, "ixbezo.pdf"}, {"  ", "ixbezo.pdf"}, {"Report.PDF", "Report.PDF"},
            {"a.html.txt", "a.html.txt.pdf"}, {"x".repeat(90) + ".html", "x".repeat(76) + ".pdf"}};
        for (String[] c : cases) assertEquals(c[1], HtmlPdfSaver.safeFileName(c[0]));
    }
}
