package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.apache.cordova.App;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * J4 and J5: recording and playing audio through the app's Cordova bridge.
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
        String start = app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        grant(request);

        assertTrue(app.await(start).keep);
        assertTrue(app.await(app.exec("MMedia", "pauseRecord", "[]")).ok);
        assertTrue(app.await(app.exec("MMedia", "resumeRecord", "[]")).ok);
        App.Message stop = app.await(app.exec("MMedia", "stopRecord", "[]"));
        assertEquals(new File(files, "rec/x.wav").getAbsolutePath(), stop.part(0));
    }

    @Test
    public void rejectsAnEmptyOrNonWavPath() throws Exception {
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "startRecord", "[\"\"]"))));
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "startRecord", "[\"x.mp3\"]"))));
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "stopRecord", "[]"))));
    }

    @Test
    public void playsWithFocusAndControlsThePlayer() throws Exception {
        String path = new File(files, "a.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String play = app.exec("MMedia", "play", "[\"a.wav\"]");
        assertTrue(app.await(play, "1").keep);

        assertEquals("3.00", app.await(app.exec("MMedia", "getDuration", "[]")).part(0));
        assertTrue(app.await(app.exec("MMedia", "seekTo", "[1000]")).ok);
        assertEquals(1001, errCode(app.await(app.exec("MMedia", "setVolume", "[\"1.5\"]"))));
        assertTrue(app.await(app.exec("MMedia", "setVolume", "[\"0.5\"]")).ok);
        App.Message completion = app.await(play, "2");
        assertFalse(completion.keep);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.await(app.exec("MMedia", "play", "[\"a.wav\"]"), "1");
        assertTrue(app.await(app.exec("MMedia", "pause", "[]")).ok);
        assertTrue(app.await(app.exec("MMedia", "stop", "[]")).ok);
        assertEquals(-1, errCode(app.await(app.exec("MMedia", "getCurrentPosition", "[]"))));
    }

    private void grant(ShadowActivity.PermissionsRequest request) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static int errCode(App.Message message) throws Exception {
        assertFalse(message.ok);
        return new JSONObject(message.part(0)).getInt("errCode");
    }
}
