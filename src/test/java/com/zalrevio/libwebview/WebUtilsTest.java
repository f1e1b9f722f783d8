/*
 * Exercises WebUtils helpers against Robolectric's application: resolving the www directory from a
 * stored identifier, judging video orientation from shadowed metadata, deleting and creating
 * directories, tinting and background setting on views, and saving an image to the media store.
 * Setup registers the application with APPContext before each test. Two small helpers supply test
 * doubles: TintedDrawable records the tint it receives, and metadata() feeds width and height to
 * the shadowed MediaMetadataRetriever.
 */
package com.zalrevio.libwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;

import org.apache.cordova.App;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;

/**
 * The WebView helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done before any WebUtils call so that code reading the app context through APPContext
        // gets this test's application.
        APPContext.set(app);
    }

    @Test
    public void getWwwDirFallsBackToTheStoredIdentifierThenTheWwwDir() {
        // With no identifier stored, the result is the plain www directory.
        assertEquals(FileManager.getWwwDir(app), WebUtils.getWwwDir(app));
        // commit() writes synchronously, so the very next getWwwDir call sees the identifier.
        app.getSharedPreferences(AppPrefs.class.getName(), Context.MODE_PRIVATE).edit()
                .putString(AppPrefs.KEY_IDENTIFIER, "program1").commit();
        // With "program1" stored, the result is the www directory plus "/program1", as an absolute
        // path.
        assertEquals(new File(FileManager.getWwwDir(app), "program1").getAbsolutePath(), WebUtils.getWwwDir(app));
    }

    @Test
    public void isLandscapeVideoComparesTheVideoSides() {
        // The shadow retriever returns these strings for the path; width 1920 against height 1080
        // is wider than tall, while 720 against 1280 is not.
        metadata("/videos/wide.mp4", "1920", "1080");
        metadata("/videos/tall.mp4", "720", "1280");
        assertTrue(WebUtils.isLandscapeVideo("/videos/wide.mp4"));
        assertFalse(WebUtils.isLandscapeVideo("/videos/tall.mp4"));
    }

    @Test
    public void deleteFileRemovesATreeAndCreateDirectoryReplacesAFile() throws Exception {
        File tree = new File(app.getFilesDir(), "tree/sub");
        // Builds tree/sub/f.txt, so deleting tree must clear a non-empty directory two levels
        // deep.
        assertTrue(tree.mkdirs() && new File(tree, "f.txt").createNewFile());
        WebUtils.deleteFile(tree.getParentFile());
        assertFalse(tree.getParentFile().exists());

        File path = new File(app.getFilesDir(), "dir");
        // A plain file named dir already occupies the path, so createDirectory has to replace it
        // with a directory.
        assertTrue(path.createNewFile());
        WebUtils.createDirectory(path);
        assertTrue(path.isDirectory());
    }

    @Test
    public void tintsSetsBackgroundsAndSavesImages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The horizontal style is used so the bar has a progress drawable to tint.
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        WebUtils.tintProgressColor(progressBar, "#00FF00");
        assertTrue(progressBar.getProgressDrawable() instanceof ClipDrawable);

        ImageView imageView = new ImageView(activity);
        TintedDrawable drawable = new TintedDrawable();
        imageView.setImageDrawable(drawable);
        WebUtils.tintColor(imageView, "#FF0000");
        // "#FF0000" parses to Color.RED; the view keeps the same drawable instance, so the tint
        // was applied in place.
        assertEquals(Color.RED, drawable.tint.getDefaultColor());
        assertEquals(drawable, imageView.getDrawable());

        View view = new View(activity);
        WebUtils.setBackground(view, "#0000FF");
        // A colour string gives the view a ColorDrawable of that colour.
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        File png = new File(app.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 PNG on disk, used both as a background source and as the image to save.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebUtils.setBackground(view, png.getAbsolutePath());
        // A file path instead of a colour yields a BitmapDrawable, which is polled for because it
        // may be set later than the call returns.
        App.waitFor(() -> view.getBackground() instanceof BitmapDrawable);

        // saveImage runs off the test thread; the checked exception is wrapped because a Supplier
        // cannot throw one.
        CompletableFuture<Boolean> saved = CompletableFuture.supplyAsync(() -> {
            try {
                return WebUtils.saveImage(activity, png.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        App.waitFor(saved::isDone);
        assertTrue(saved.get());
        // The first insert recorded by the shadow content resolver targets the external images
        // collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    /**
     * Stores the last tint list it was given so the test can read the colour that tintColor
     * applied.
     */
    private static class TintedDrawable extends ColorDrawable {
        ColorStateList tint;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
            super.setTintList(tint);
        }
    }

    /**
     * Registers width and height for a path in the shadowed MediaMetadataRetriever, which answers
     * later lookups for that same path.
     */
    private static void metadata(String path, String width, String height) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    }
}
