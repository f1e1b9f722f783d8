/*
 * Calls the MMedia plugin through App.exec and reads results with App.await, covering recording
 * (permission request, pause, resume, stop) and playback controls. Recording needs RECORD_AUDIO:
 * one test grants it through the activity's permission result, the others grant it up front. Two
 * shadow classes replace MediaRecorder behaviour only in tests that name them in @Config.
 * StopFailingRecorder makes stop throw, and SegmentRecorder writes queued text into each output
 * file. Failures are read through errCode(), which expects a failed message whose part 0 is JSON.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import org.apache.cordova.App;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Recording and playing audio through the app's Cordova bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MMediaTest {
    private App app;
    private File files;

    @Before
    public void setUp() {
        app = new App();
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void recordsAfterThePermissionIsGrantedAndReturnsThePath() {
        // Without the permission, startRecord first asks for RECORD_AUDIO and answers only after
        // the request result.
        String start = app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        grant(request);

        // The start callback stays open after recording begins.
        assertTrue(app.await(start).keep);
        assertTrue(app.await(app.exec("MMedia", "pauseRecord", "[]")).ok);
        assertTrue(app.await(app.exec("MMedia", "resumeRecord", "[]")).ok);
        App.Message stop = app.await(app.exec("MMedia", "stopRecord", "[]"));
        // stopRecord returns the absolute path that "rec/x.wav" resolves to under the files
        // directory.
        assertEquals(new File(files, "rec/x.wav").getAbsolutePath(), stop.part(0));
    }

    @Test
    @Config(shadows = StopFailingRecorder.class)
    public void aStopThatFailsStillReleasesTheRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(app.await(app.exec("MMedia", "startRecord", "[\"x.wav\"]")).keep);
        // The failing stop is reported as errCode -1.
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "stopRecord", "[]"))));
        // A second start succeeds, so the recorder was released even though stop threw.
        assertTrue(app.await(app.exec("MMedia", "startRecord", "[\"x.wav\"]")).keep);
        app.await(app.exec("MMedia", "stopRecord", "[]"));
    }

    @Test
    @Config(shadows = SegmentRecorder.class)
    public void beforeNougatSegmentsAreJoinedOnceAndAnUnreadableOneFailsTheStop() throws Exception {
        // SDK_INT is forced to M, below Nougat, where pause and resume produce separate segment
        // files that stop must join.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Start writes header1; the two pauses start no recorder; resume's recorder writes
        // header2.
        SegmentRecorder.segments.add("header1");
        SegmentRecorder.segments.add("header2");
        app.await(app.exec("MMedia", "startRecord", "[\"x.wav\"]"));
        assertTrue(app.await(app.exec("MMedia", "pauseRecord", "[]")).ok);
        // A second pause in a row still succeeds.
        assertTrue(app.await(app.exec("MMedia", "pauseRecord", "[]")).ok);
        app.await(app.exec("MMedia", "resumeRecord", "[]"));
        assertEquals(new File(files, "x.wav").getAbsolutePath(), app.await(app.exec("MMedia", "stopRecord", "[]")).part(0));
        // "header12" is the first segment whole followed by only the last character of the second,
        // and it appears once despite the double pause.
        assertEquals("header12", MFileTransferPluginTest.read(new File(files, "x.wav")));

        // Only one segment is queued, so resume's recorder writes no file and the join has an
        // unreadable segment, failing stop with -1.
        SegmentRecorder.segments.add("header3");
        app.await(app.exec("MMedia", "startRecord", "[\"y.wav\"]"));
        app.await(app.exec("MMedia", "pauseRecord", "[]"));
        app.await(app.exec("MMedia", "resumeRecord", "[]"));
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "stopRecord", "[]"))));
    }

    @Test
    public void rejectsAnEmptyOrNonWavPath() throws Exception {
        // An empty path and a non-.wav path are both rejected as errCode 1001.
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "startRecord", "[\"\"]"))));
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "startRecord", "[\"x.mp3\"]"))));
        // Stopping with nothing recording fails with -1.
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "stopRecord", "[]"))));
    }

    @Test
    public void playsWithFocusAndControlsThePlayer() throws Exception {
        String path = new File(files, "a.wav").getAbsolutePath();
        // The shadow player reports a 3000 ms duration for this path, with zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String play = app.exec("MMedia", "play", "[\"a.wav\"]");
        assertTrue(app.await(play, "1").keep);

        // Duration comes back in seconds with two decimals: 3000 ms gives "3.00".
        assertEquals("3.00", app.await(app.exec("MMedia", "getDuration", "[]")).part(0));
        assertTrue(app.await(app.exec("MMedia", "seekTo", "[1000]")).ok);
        // A volume of 1.5 is rejected with 1001, while 0.5 is accepted.
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "setVolume", "[\"1.5\"]"))));
        assertTrue(app.await(app.exec("MMedia", "setVolume", "[\"0.5\"]")).ok);
        // Completion arrives on the play callback as "2" and closes it.
        App.Message completion = app.await(play, "2");
        assertFalse(completion.keep);

        // A 60-second clip, so playback cannot complete before pause and stop run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.await(app.exec("MMedia", "play", "[\"a.wav\"]"), "1");
        assertTrue(app.await(app.exec("MMedia", "pause", "[]")).ok);
        assertTrue(app.await(app.exec("MMedia", "stop", "[]")).ok);
        // After stop, asking for the position fails with -1.
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "getCurrentPosition", "[]"))));
    }

    private void grant(ShadowActivity.PermissionsRequest request) {
        // Both steps are needed: the shadow application must hold the permission, and the activity
        // must receive the result to resume the pending start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static int errCode(App.Message message) throws Exception {
        // Asserts the message is a failure before reading part 0 as JSON.
        assertFalse(message.ok);
        return new JSONObject(message.part(0)).getInt("errCode");
    }

    /** A recorder whose stop fails, as it does when too little was recorded. */
    @Implements(MediaRecorder.class)
    public static class StopFailingRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    /** A recorder that writes the next of segments, if any, to its output file when it starts. */
    @Implements(MediaRecorder.class)
    public static class SegmentRecorder extends ShadowMediaRecorder {
        /**
         * Static, so one queue feeds every recorder the plugin creates; each start removes one
         * entry.
         */
        static final Deque<String> segments = new ArrayDeque<>();

        @Implementation
        @Override
        protected void start() {
            super.start();
            String segment = segments.poll();
            if (segment != null) {
                try {
                    // Uses the output path the plugin set on the recorder, so the segment lands in
                    // the file the plugin later reads.
                    Files.write(Paths.get(getOutputPath()), segment.getBytes());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
