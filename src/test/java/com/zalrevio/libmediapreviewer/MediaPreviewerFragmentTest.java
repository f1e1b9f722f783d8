/*
 * Drives the media previewer end to end inside a plain FragmentActivity under Robolectric. A
 * MockWebServer supplies the http media, and PNG files plus a WAV file named .mp4 supply the local
 * pages. A recording MediaCallback turns each callback into a string in events, so each test can
 * assert their order. Queued main-looper work runs when idle or idleFor is called, so each
 * interaction is followed by one of them or by App.waitFor.
 */
package com.zalrevio.libmediapreviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrevio.libmediapreviewer.component.PreviewViewPager;
import com.zalrevio.libmediapreviewer.internal.MediaImageItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaVideoItemFragment;

import org.apache.cordova.App;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The previewer shown from a host activity, as the README example does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewerFragmentTest {
    /**
     * A Base64 payload the server returns as the body of every GET.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    private final MockWebServer server = new MockWebServer();
    /**
     * Callback events in arrival order, e.g. "turn 1" then "open"; only the last test clears it,
     * before showing a second previewer.
     */
    private final List<String> events = new ArrayList<>();
    private FragmentActivity activity;
    private MediaPreviewerFragment previewer;
    private String image;

    @Before
    public void setUp() throws Exception {
        // Answers any path: paths starting with "/v" claim video/mp4 and all others image/png,
        // which steers MediaPreItemFragment's HEAD check.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setHeader("Content-Type",
                        request.getPath().startsWith("/v") ? "video/mp4" : "image/png");
                // A HEAD gets headers only; a GET also gets the PNG field's bytes.
                return request.getMethod().equals("HEAD") ? response : response.setBody(new Buffer().write(PNG));
            }
        });
        server.start();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // Set before setup() so the activity runs with a QMUI theme from its creation on.
        controller.get().setTheme(com.qmuiteam.qmui.R.style.QMUI_Compat_NoActionBar);
        activity = controller.setup().get();
        image = png("a.png");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void showsPagesTurnsTogglesBarsAndCloses() throws Exception {
        // Page 0 is a local image with a description, page 1 a local file named like a video, page
        // 2 an http url served as image/png.
        show(new MediaBean(image, "first"), new MediaBean(wav("clip.mp4"), null),
                new MediaBean(server.url("/pic").toString(), null));
        assertEquals("2/3", text(R.id.page_number));
        assertEquals(Arrays.asList("turn 1", "open"), events);
        PreviewViewPager pager = activity.findViewById(R.id.view_pager);
        // The http page starts as a placeholder; this waits until the HEAD answer has swapped in
        // an image page.
        App.waitFor(() -> ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2) instanceof MediaImageItemFragment);

        pager.setCurrentItem(0);
        assertEquals("1/3", text(R.id.page_number));
        assertEquals("turn 0", events.get(events.size() - 1));
        // One tap hides both bars and the next shows them again.
        tap(pager);
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        tap(pager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());

        TextView left = activity.findViewById(R.id.tv_bottom_left);
        assertEquals("Edit", left.getText().toString());
        // The option "0xFF8800" comes back as an opaque colour, with alpha FF added.
        assertEquals(0xFFFF8800, left.getCurrentTextColor());
        left.performClick();
        activity.findViewById(R.id.tv_bottom_right).performClick();
        assertEquals(Arrays.asList("click left", "click right"), events.subList(events.size() - 2, events.size()));

        // The first dismiss succeeds; a second returns false, and "close" is reported once.
        assertTrue(previewer.dismiss());
        idle();
        assertNull(activity.findViewById(R.id.mediapreviewer_container));
        assertFalse(previewer.dismiss());
        assertEquals("close", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter("close"::equals).count());
    }

    @Test
    public void replacesAnImagePageAndRejectsBadArguments() throws Exception {
        show(new MediaBean(image, "first"), new MediaBean(wav("clip.mp4"), null), new MediaBean(image, null), new MediaBean(image, null));
        // Expected in order: page 0 is replaced; index 5 lies past the 4 pages; an empty path is
        // rejected; index 1 holds the video page, not an image.
        previewer.setNewImagePath(new JSONArray(Arrays.asList(png("b.png"), 0)));
        previewer.setNewImagePath(new JSONArray(Arrays.asList(image, 5)));
        previewer.setNewImagePath(new JSONArray(Arrays.asList("", 0)));
        previewer.setNewImagePath(new JSONArray(Arrays.asList(image, 1)));
        assertEquals(Arrays.asList("turn 1", "open", "replaced", "error 1001 Invalid parameters",
                "error 1001 Invalid parameters", "error 1001 Only an image page can be replaced"), events);

        // The first page is three pages away, so the pager has taken its view.
        PreviewViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(3, false);
        idle();
        String far = png("c.png");
        // Replacing a page whose view is gone still reports success; the new path waits in its
        // arguments.
        previewer.setNewImagePath(new JSONArray(Arrays.asList(far, 0)));
        assertEquals("replaced", events.get(events.size() - 1));
        pager.setCurrentItem(0, false);
        idle();
        // Back on page 0, the new view loads c.png from the updated arguments.
        MediaImageItemFragment first = (MediaImageItemFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
        assertEquals(far, first.getPath());
        App.waitFor(() -> ((ImageView) first.requireView().findViewById(R.id.image_view)).getDrawable() != null);
    }

    @Test
    public void savesTheImageWithTheButtonAndTheLongPressMenu() throws Exception {
        show(new MediaBean(image, null));
        // The progress indicator shows while saving; the save button comes back when saving is
        // done.
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_progress).getVisibility());
        App.waitFor(() -> activity.findViewById(R.id.save_btn).getVisibility() == View.VISIBLE);
        assertEquals("Saved to the album", ShadowToast.getTextOfLatestToast());
        // The first saved image is inserted into MediaStore's external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());

        PreviewViewPager pager = activity.findViewById(R.id.view_pager);
        long now = SystemClock.uptimeMillis();
        // A down with no up, held past the long-press timeout, makes PreviewViewPager call
        // performLongClick, which opens the menu dialog.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Save to album");
        item.performClick();
        // The menu item saves a second copy, seen as a second insert.
        App.waitFor(() -> shadowOf(activity.getContentResolver()).getInsertStatements().size() == 2
                && activity.findViewById(R.id.save_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anHttpPageBecomesAVideoOrImagePageAndTheVideoPagePlays() throws Exception {
        // Through the dispatcher, "/v" answers video/mp4 and "/i" image/png.
        show(new MediaBean(server.url("/v").toString(), null), new MediaBean(server.url("/i").toString(), null));
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) ((PreviewViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        App.waitFor(() -> adapter.getItem(0) instanceof MediaVideoItemFragment && adapter.getItem(1) instanceof MediaImageItemFragment);

        previewer.dismiss();
        idle();
        events.clear();
        // A local path needs no HEAD check; the .mp4 name makes MediaUtils.isVideo report a video.
        show(new MediaBean(wav("clip.mp4"), null));
        View play = activity.findViewById(R.id.play_btn);
        // The page is ready when the play button shows and the progress bar is hidden.
        App.waitFor(() -> play.getVisibility() == View.VISIBLE && activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        play.performClick();
        App.waitFor(() -> play.getVisibility() == View.GONE);
        activity.findViewById(R.id.iv_full_screen).performClick();
        // Full screen requests landscape orientation on the host activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    private void show(MediaBean... beans) {
        // Text colours are given as "0x" hex strings; the first test checks them as resolved
        // colours.
        MediaOptions.TextProperty property = new MediaOptions.TextProperty(
                new MediaOptions.TextProperty.Content("Edit", "0xFF8800", 14),
                new MediaOptions.TextProperty.Content("Share", "0x00AA00", 14));
        previewer = MediaPreviewerFragment.newInstance(new ArrayList<>(Arrays.asList(beans)),
                new MediaOptions(1, true, property));
        // Each callback adds one string, so tests compare whole event sequences.
        previewer.setMediaCallback(new MediaCallback() {
            @Override public void onOpen() { events.add("open"); }
            @Override public void onClose() { events.add("close"); }
            @Override public void onTurnPages(int position) { events.add("turn " + position); }
            @Override public void onBtnClick(String button) { events.add("click " + button); }
            @Override public void onReplaceSuccess() { events.add("replaced"); }
            @Override public void onReplaceError(int code, String msg) { events.add("error " + code + " " + msg); }
            @Override public void onError(int code, String msg) { events.add("failed " + code + " " + msg); }
        });
        // show returns true once it has added the previewer; idle lets the transaction and the
        // first pages run.
        assertTrue(previewer.show(activity));
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Down and up 50 ms apart at (100, 100). The looper is then idled past the double-tap timeout,
     * because the detector confirms a single tap only once no second tap can follow.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /**
     * Depth-first search for a TextView with exactly this text. On the way back up, a
     * non-clickable label is replaced by its nearest clickable ancestor, so the click reaches the
     * row that holds it; with no such ancestor, the label itself is returned.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found.isClickable() || !(view.isClickable()) ? found : view;
                }
            }
        }
        return null;
    }

    private String png(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A transparent 4 x 4 bitmap; PNG is lossless, so the quality of 100 is ignored.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An absolute path with no scheme, so pages treat it as a local file.
        return file.getAbsolutePath();
    }

    /** Half a second of 8 kHz mono silence, in a file named like a video. */
    private String wav(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        int data = 8000;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.writeBytes("RIFF");
            // RIFF chunk size: the 36 header bytes after this field plus the data, 8036 here.
            // reverseBytes turns RandomAccessFile's big-endian writes into WAV's little-endian
            // order.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            // A fmt chunk of 16 bytes: format 1 (PCM), 1 channel, 8000 samples per second.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate 8000 x 2 bytes = 16000, block align 2, 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            // 8000 zero bytes, which is 4000 samples at 2 bytes each.
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        }
        return file.getAbsolutePath();
    }

    private static void idle() {
        // Runs every task due now without advancing the clock; timed steps use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
