/*
 * Calls the MFileTransfer plugin through App.exec with JSON argument strings and reads its
 * callbacks with App.await, run against a MockWebServer. The tests show the callback codes by use:
 * "1" is start and keeps the callback open, "2" is a per-file success, "3" is finish and closes
 * it, and "4" is an error whose JSON part carries errCode. Relative filePath values resolve
 * against the application's files directory. Covered cases are multi-file download, POST download,
 * multipart upload, abort, and bad input or HTTP errors.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.App;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Downloads, uploads and aborts through the app's Cordova bridge, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MFileTransferPluginTest {
    private final MockWebServer server = new MockWebServer();
    private App app;
    private File files;

    @Before
    public void setUp() throws Exception {
        server.start();
        App.resetFileProvider();
        // A new App per test, so callback ids and results do not carry over between tests.
        app = new App();
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsEachFileAndReportsStartSuccessFinish() throws Exception {
        // /a.txt gets plain text; any other path gets a PDF named only by its Content-Disposition
        // header.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/a.txt") ? new MockResponse().setBody("plain text")
                        : new MockResponse().setBody("%PDF").setHeader("Content-Disposition", "attachment; filename=\"report.pdf\"");
            }
        });
        // The second filePath names a folder, so the file name comes from the reply:
        // dl/folder/report.pdf.
        String id = app.exec("MFileTransfer", "download", "[{\"files\":["
                + "{\"serverUrl\":\"" + server.url("/a.txt") + "\",\"filePath\":\"dl/a.txt\"},"
                + "{\"serverUrl\":\"" + server.url("/get?id=2") + "\",\"filePath\":\"dl/folder\"}]}]");

        assertTrue(app.await(id, "1").keep);
        App.Message finish = app.await(id, "3", "finish");
        assertTrue(finish.ok && !finish.keep);
        int successes = 0;
        // Counts per-file success messages; each carries "2" in part 3 and "1" or "2" in part 2,
        // and either arrival order is accepted.
        for (App.Message m : app.results(id)) {
            if (m.part(0).equals("2")) {
                successes++;
                assertEquals("2", m.part(3));
                assertTrue(m.part(2).equals("1") || m.part(2).equals("2"));
            }
        }
        assertEquals(2, successes);
        assertEquals("plain text", read(new File(files, "dl/a.txt")));
        assertEquals("%PDF", read(new File(files, "dl/folder/report.pdf")));
    }

    @Test
    public void postsWithoutParamsAndKeepsAFolderNameItCannotDecode() throws Exception {
        // "100%" is not a valid percent escape, so the name cannot be URL-decoded and must be kept
        // as the header gives it.
        server.enqueue(new MockResponse().setBody("%PDF").setHeader("Content-Disposition", "attachment; filename=\"100%.pdf\""));
        String id = app.exec("MFileTransfer", "download", "[{\"files\":[{\"serverUrl\":\"" + server.url("/post")
                + "\",\"filePath\":\"dl/folder\"}],\"httpMethod\":\"POST\"}]");

        assertTrue(app.await(id, "2").ok);
        // httpMethod POST is honoured even with no params to send.
        assertEquals("POST", server.takeRequest().getMethod());
        assertEquals("%PDF", read(new File(files, "dl/folder/100%.pdf")));
    }

    @Test
    public void uploadsMultipartAndReturnsTheResponse() throws Exception {
        // The upload source is written where the relative filePath "up.txt" resolves.
        Files.write(new File(files, "up.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("stored"));
        String id = app.exec("MFileTransfer", "upload", "[{\"files\":[{\"serverUrl\":\"" + server.url("/up")
                + "\",\"filePath\":\"up.txt\",\"fileKey\":\"doc\"}],\"httpMethod\":\"PUT\","
                + "\"params\":{\"a\":\"1\"},\"httpHeaders\":{\"X-Token\":\"t\"}}]");

        App.Message success = app.await(id, "2");
        // The success message's part 1 is JSON whose response field holds the server's reply body.
        assertEquals("stored", new JSONObject(success.part(1)).getString("response"));
        app.await(id, "3");
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("t", request.getHeader("X-Token"));
        String body = request.getBody().readUtf8();
        // The file part takes its field name from fileKey, keeps the file's own name and gets
        // text/plain from the .txt extension.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"up.txt\"") && body.contains("Content-Type: text/plain"));
        assertTrue(body.contains("name=\"a\"") && body.contains("hello"));
    }

    @Test
    public void abortCancelsARunningTransferWith999() throws Exception {
        // 64 KiB throttled to 1024 bytes per 100 ms takes about 6.4 seconds, so the transfer is
        // still running when abort arrives.
        server.enqueue(new MockResponse().setBody(new String(new char[64 * 1024]).replace('\0', 'x'))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        String id = app.exec("MFileTransfer", "download", "[{\"files\":[{\"serverUrl\":\"" + server.url("/slow.bin")
                + "\",\"filePath\":\"dl/slow.bin\"},{\"serverUrl\":\"" + server.url("/other.bin") + "\",\"filePath\":\"dl/other.bin\"}]}]");
        // Waits until the first request reaches the server, so abort hits a transfer that is in
        // flight.
        server.takeRequest();

        String abort = app.exec("MFileTransfer", "abort", "[{\"taskId\":\"" + id + "\"}]");
        assertTrue(app.await(abort).ok);
        // The aborted task reports errCode 999 and still ends with a finish message.
        assertEquals(999, new JSONObject(app.await(id, "4").part(2)).getInt("errCode"));
        app.await(id, "3");

        String empty = app.exec("MFileTransfer", "abort", "[{}]");
        // An abort with no taskId fails directly with errCode 1001 in part 0.
        assertEquals(1001, new JSONObject(app.await(empty).part(0)).getInt("errCode"));
    }

    @Test
    public void reportsBadInputAndHttpErrors() throws Exception {
        String noFiles = app.exec("MFileTransfer", "download", "[{\"files\":[]}]");
        // An empty files list, like a missing local file for upload, is reported as errCode 1001
        // through the error callback.
        assertEquals(1001, new JSONObject(app.await(noFiles, "4").part(2)).getInt("errCode"));

        String missing = app.exec("MFileTransfer", "upload", "[{\"files\":[{\"serverUrl\":\"" + server.url("/up")
                + "\",\"filePath\":\"none.txt\"}]}]");
        assertEquals(1001, new JSONObject(app.await(missing, "4").part(2)).getInt("errCode"));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        String notFound = app.exec("MFileTransfer", "download", "[{\"files\":[{\"serverUrl\":\"" + server.url("/gone.txt")
                + "\",\"filePath\":\"dl/gone.txt\"}]}]");
        // An HTTP error status becomes the errCode itself, here 404.
        assertEquals(404, new JSONObject(app.await(notFound, "4").part(2)).getInt("errCode"));
        app.await(notFound, "3");

        // The 404's connection was freed, so the next download reuses it.
        server.enqueue(new MockResponse().setBody("found"));
        app.await(app.exec("MFileTransfer", "download", "[{\"files\":[{\"serverUrl\":\"" + server.url("/again.txt")
                + "\",\"filePath\":\"dl/again.txt\"}]}]"), "3");
        // Consumes the 404 request; the 1001 cases never reached the server.
        server.takeRequest();
        // Sequence number 1 means the second request on one connection, the first having been the
        // 404.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    /**
     * Also used by MMediaTest.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
