/*
 * Drives DownloadActivity, opened with an intent carrying the URL, file name, size text and MIME
 * type, against a MockWebServer on the local machine. Opening the screen sends a HEAD request, and
 * tapping the download row sends a GET whose body goes under the external cache directory in
 * webView_downLoadFile. Status text moves from "Download" to "Open with another app", and a later
 * tap looks for a viewer app. Replies are queued in the order the screen asks for them. Reopening
 * after a finished download is expected to offer the cached file again at once, through
 * Content-MD5 or Last-Modified; a changed cached file falls back to "Download".
 */
package com.zalrevio.libwebviewext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.cordova.App;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The download screen, as WebViewExtPlugin opens it, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * The served body, and the input for the Content-MD5 value in the MD5 test.
     */
    private static final String BODY = "%PDF-1.4 report";
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        App.resetFileProvider();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsWithProgressThenOpensTheFileWithAnotherApp() throws Exception {
        // The first reply answers the check made on opening, the second serves the body for the
        // tap; MockWebServer hands queued replies out in request order.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody(BODY));
        DownloadActivity activity = open();
        assertEquals("report.pdf", activity.<TextView>findViewById(R.id.file_name).getText().toString());
        // The size text is the "1.5 KB" extra with a "Size: " prefix; the body length plays no
        // part.
        assertEquals("Size: 1.5 KB", activity.<TextView>findViewById(R.id.file_size).getText().toString());
        assertEquals(R.drawable.ext_file_pdf,
                shadowOf(activity.<ImageView>findViewById(R.id.file_icon).getDrawable()).getCreatedFromResId());
        TextView status = activity.findViewById(R.id.tv_download_status);
        assertEquals("Download", status.getText().toString());

        activity.findViewById(R.id.yzs_ll_download_file).performClick();
        // The transfer runs off the main thread, so the test polls until the finished status
        // appears.
        App.waitFor(() -> status.getText().toString().equals("Open with another app"));

        activity.findViewById(R.id.yzs_ll_download_file).performClick();
        // Nothing resolves ACTION_VIEW for application/pdf yet, so the tap only shows a toast.
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        // The DEFAULT category is added because an implicit activity start only matches filters
        // that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        activity.findViewById(R.id.yzs_ll_download_file).performClick();
        // With a matching viewer registered, the third tap starts an ACTION_VIEW intent typed
        // application/pdf.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The data is a content URI from the file provider under its
        // external_cache/webView_downLoadFile path, not a file path.
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(
                "content://com.jalvazo.agency.client.FileProvider/external_cache/webView_downLoadFile/"));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVerifiedContentMd5OffersTheDownloadedFileAtOnce() throws Exception {
        // Content-MD5 carries the base64 of the body's MD5 digest, so this value matches a
        // correctly downloaded file.
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(BODY.getBytes()));
        server.enqueue(new MockResponse().setHeader("Content-MD5", md5));
        server.enqueue(new MockResponse().setBody(BODY));
        // The third reply answers the check on reopening, with the same digest as the cached file.
        server.enqueue(new MockResponse().setHeader("Content-MD5", md5));
        downloadAndReopen();

        File[] cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "webView_downLoadFile").listFiles();
        // Overwrites the cached copy so its digest no longer matches the header.
        Files.write(cached[0].toPath(), "changed".getBytes());
        server.enqueue(new MockResponse().setHeader("Content-MD5", md5));
        DownloadActivity changed = open();
        server.takeRequest();
        // Waiting for the HEAD request and draining lets the screen handle the reply before the
        // status is read; a mismatched file leaves "Download".
        drain();
        assertEquals("Download", changed.<TextView>findViewById(R.id.tv_download_status).getText().toString());
    }

    @Test
    public void withoutMd5TheStoredCacheKeyOffersTheDownloadedFile() throws Exception {
        // No Content-MD5 here; both checks carry the same Last-Modified value, which is what the
        // reopened screen must compare against.
        server.enqueue(new MockResponse().setHeader("Last-Modified", "Wed, 01 Jul 2026 10:00:00 GMT"));
        server.enqueue(new MockResponse().setBody(BODY));
        server.enqueue(new MockResponse().setHeader("Last-Modified", "Wed, 01 Jul 2026 10:00:00 GMT"));
        downloadAndReopen();
    }

    @Test
    public void aDownloadTappedBeforeTheHeadReplyIsKeptUnderTheNameTheReplyGives() throws Exception {
        // The latch holds the HEAD reply until the GET arrives, so the tap happens before the
        // screen knows the reply's headers.
        CountDownLatch downloading = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getMethod().equals("HEAD")) {
                    downloading.await();
                    return new MockResponse().setHeader("Last-Modified", "Wed, 01 Jul 2026 10:00:00 GMT");
                }
                downloading.countDown();
                // The half-second body delay keeps the download running while the held HEAD reply
                // comes back.
                return new MockResponse().setBody(BODY).setBodyDelay(500, TimeUnit.MILLISECONDS);
            }
        });
        // Taps at once after opening, without waiting for the HEAD request as the other overload's
        // caller does.
        downloadAndReopen(open());
    }

    @Test
    public void aServerErrorShowsTheNetworkToastAndRestoresTheButton() throws Exception {
        server.enqueue(new MockResponse());
        // The download request gets a 500 after an empty HEAD reply.
        server.enqueue(new MockResponse().setResponseCode(500));
        DownloadActivity activity = open();
        server.takeRequest();
        // The HEAD reply is handled before the tap, so the failure comes from the download itself.
        drain();
        activity.findViewById(R.id.yzs_ll_download_file).performClick();
        App.waitFor(() -> "Download failed, please check the network".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", activity.<TextView>findViewById(R.id.tv_download_status).getText().toString());
    }

    /**
     * Waits for the opening check and lets its reply be handled before tapping download.
     */
    private void downloadAndReopen() throws Exception {
        DownloadActivity first = open();
        server.takeRequest();
        drain();
        downloadAndReopen(first);
    }

    /**
     * Taps download on the given screen, waits for the finished status, then opens a second screen
     * that must show that status without any tap.
     */
    private void downloadAndReopen(DownloadActivity first) {
        first.findViewById(R.id.yzs_ll_download_file).performClick();
        App.waitFor(() -> first.<TextView>findViewById(R.id.tv_download_status).getText().toString().equals("Open with another app"));

        DownloadActivity again = open();
        App.waitFor(() -> again.<TextView>findViewById(R.id.tv_download_status).getText().toString().equals("Open with another app"));
    }

    private DownloadActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
                .putExtra("download_url", server.url("/files/report.pdf").toString())
                .putExtra("file_name", "report.pdf")
                .putExtra("file_size", "1.5 KB")
                .putExtra("mime_type", "application/pdf");
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    /** Lets the main thread run what the transfer threads posted. */
    private static void drain() throws InterruptedException {
        // Twenty rounds, each advancing the main looper's clock by 10 ms and then sleeping 5 ms of
        // real time: 200 ms of looper time and at least 100 ms of wall time for the transfer
        // threads to post.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
