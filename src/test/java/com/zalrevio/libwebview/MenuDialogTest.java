/*
 * Checks that the bottom menu dialog lists one share entry and two menu entries, and that tapping
 * an entry calls the matching listener method and closes the dialog. Each check opens a fresh
 * dialog through show(). show() wires a listener that appends one word per callback to the shared
 * reports list, so the list's order records the order of the taps.
 */
package com.zalrevio.libwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WebView menu, shown from an activity as the README example does.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {
    /**
     * JUnit builds a new test instance per test method, so this activity and the reports list
     * start fresh for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled only by the listener in show(); each entry is "copy", "refresh" or "share " followed
     * by the action number.
     */
    private final List<String> reports = new ArrayList<>();

    @Test
    public void eachItemReportsToTheListenerAndDismisses() {
        MenuDialog dialog = show();
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        ViewGroup share = dialog.findViewById(R.id.share_container);
        ViewGroup menu = dialog.findViewById(R.id.menu_container);
        assertEquals("Share", label(share, 0));
        assertEquals(Arrays.asList("Copy link", "Refresh"), Arrays.asList(label(menu, 0), label(menu, 1)));

        // A tap dismisses the dialog, so each following tap needs a new dialog from show().
        share.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        dialog = show();
        ((ViewGroup) dialog.findViewById(R.id.menu_container)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        dialog = show();
        ((ViewGroup) dialog.findViewById(R.id.menu_container)).getChildAt(1).performClick();
        // One report per tap, in tap order; the share entry passes ShareItem.ACTION_SHARE_SYSTEM
        // as its action.
        assertEquals(Arrays.asList("share " + ShareItem.ACTION_SHARE_SYSTEM, "copy", "refresh"), reports);

        dialog = show();
        dialog.findViewById(R.id.btn_close).performClick();
        // Runs whatever the close tap posted to the main looper before the dialog state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closing calls no listener method, so the count stays at the three earlier taps.
        assertEquals(3, reports.size());
    }

    /**
     * The listener is set before show() so that a tap on the shown dialog has somewhere to report.
     */
    private MenuDialog show() {
        MenuDialog dialog = new MenuDialog(activity);
        dialog.setOnItemClickListener(new MenuDialog.OnItemClickListener() {
            @Override
            public void onCopyItemClick() {
                reports.add("copy");
            }

            @Override
            public void onRefreshItemClick() {
                reports.add("refresh");
            }

            @Override
            public void onShareItemClick(int action) {
                reports.add("share " + action);
            }
        });
        dialog.show();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String label(ViewGroup container, int index) {
        // Each row holds its label in a TextView with id tv; index counts rows within the given
        // container.
        return ((TextView) container.getChildAt(index).findViewById(R.id.tv)).getText().toString();
    }
}
