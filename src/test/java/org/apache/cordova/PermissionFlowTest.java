/*
 * These tests drive MMedia's startRecord through App and answer Android's permission request by
 * hand with answer(). A first request shows a rationale dialog while the system asks, and the
 * dialog closes on a grant. A denial gives error code 1100, and a later call makes no new system
 * request; instead it shows a settings dialog whose positive button opens the app's details
 * screen. A call made while a request is pending waits for it and shares its answer. A direct
 * requestPermissions call with no description is still reported denied, with an empty description
 * in the dialog.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plug-in's permission request through the app's Cordova interface.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * The description that both the rationale dialog and the settings dialog are expected to show.
     */
    private static final String DESCRIPTION = "Jalvazo Agency uses the microphone to record audio.";
    private App app;

    @Before
    public void setUp() {
        app = new App();
    }

    @Test
    public void firstRequestExplainsWhileTheSystemAsks() {
        String start = app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        // Taken right after exec and before any answer, so the rationale is already showing while
        // the system request is still open.
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // texts walks the dialog's views and adds each TextView's text and a newline, so the title
        // and description each end in "\n".
        assertEquals("Permission needed\n" + DESCRIPTION + "\n", texts(rationale.getWindow().getDecorView()));

        // A grant is delivered to the activity as the system would deliver it; this must close the
        // rationale and let startRecord succeed.
        answer(shadowOf(app.activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        assertFalse(rationale.isShowing());
        assertTrue(app.await(start).ok);
        // stopRecord is awaited so the recording started above ends within the test.
        app.await(app.exec("MMedia", "stopRecord", "[]"));
    }

    @Test
    public void permanentlyDeniedIsReportedWithTheSettingsDialog() throws Exception {
        String first = app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        answer(shadowOf(app.activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        // The first result part is a JSON object, and the denial is identified by its errCode
        // 1100.
        assertEquals(1100, new JSONObject(app.await(first).part(0)).getInt("errCode"));
        // This request is kept so the test can show that the second call makes no new system
        // request.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();

        String second = app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        assertEquals(1100, new JSONObject(app.await(second).part(0)).getInt("errCode"));
        // The same request object is still the last one, so the second startRecord did not ask the
        // system again.
        assertSame(asked, shadowOf(app.activity).getLastRequestedPermission());
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a fixed prefix, then a newline, then the description.
        assertEquals("The permission was denied. Allow it in Settings:\n" + DESCRIPTION,
                shadowOf(denied).getMessage().toString());

        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // pump runs the work posted to the main looper, so the settings activity has started
        // before it is read.
        app.pump();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent points to this app's own details page through a "package:" URI.
        assertEquals("package:com.jalvazo.agency.client", settings.getDataString());
    }

    @Test
    public void aRequestMadeWhileADialogIsOpenWaitsItsTurn() throws Exception {
        app.exec("MMedia", "startRecord", "[\"rec/x.wav\"]");
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        // This second startRecord is made while the first system request is still unanswered.
        String queued = app.exec("MMedia", "startRecord", "[\"rec/y.wav\"]");
        assertSame(first, shadowOf(app.activity).getLastRequestedPermission());
        // The queued call neither asks the system again nor gets a result yet.
        assertTrue(app.results(queued).isEmpty());

        // One denial answers both calls: the queued one also fails with 1100, and the settings
        // dialog is shown.
        answer(first, PackageManager.PERMISSION_DENIED);
        assertEquals(1100, new JSONObject(app.await(queued).part(0)).getInt("errCode"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPermanentlyDeniedPermissionWithNoDescriptionIsStillReportedDenied() {
        List<Integer> answered = new ArrayList<>();
        // A minimal plug-in that records each request code it is answered with.
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered.add(requestCode);
            }
        };
        app.activity.cordovaInterface.requestPermissions(plugin, 1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        answer(shadowOf(app.activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);

        // After CAMERA was denied above, this request is answered without a call to answer(), so
        // both codes 1 and 2 are recorded.
        app.activity.cordovaInterface.requestPermissions(plugin, 2, new String[]{Manifest.permission.CAMERA});
        assertEquals(Arrays.asList(1, 2), answered);
        // With no description, the message is the prefix alone, and its newline is still there.
        assertEquals("The permission was denied. Allow it in Settings:\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * This stands in for the system's reply. On a grant, the permissions are granted in the shadow
     * application first, so later permission checks pass. The result is then delivered to the
     * activity with the request's own code and permissions.
     */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * This is a depth-first walk in child order. A TextView adds its text and a newline, a
     * ViewGroup adds its children's texts, and any other view adds nothing.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
