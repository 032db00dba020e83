/*
 * Walks from the startup screen to the main screen's tabs using real touch events, on a fixed
 * xhdpi layout drawn with native graphics so that views have real sizes and positions. tap does
 * the work: it asserts that the view is shown, has a size, has its centre on the screen and inside
 * its unclipped area, is not under another window's dialog, and is the view that would take the
 * touch. It then sends down and up events through the window callback. taker mirrors ViewGroup hit
 * testing to find that receiving view.
 */
package com.tortavia.cling.login;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The way in from the first screen on a 360 x 740 dp phone, each step a touch at the centre of a control the user sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartWalkTest {
    /**
     * Provides the sign-up used by the walk and startNext for following each started screen.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void fromConsentToTheMainScreensTabsByTouch() {
        app.signUp("demo@example.com", "demo1234");
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Right after start, the latest dialog is the privacy consent, so its window is where the
        // taps go.
        Window privacy = ShadowDialog.getLatestDialog().getWindow();
        tap(privacy, R.id.rb_agree_check_box);
        tap(privacy, R.id.tv_agree_text);
        tap(privacy, R.id.tv_agree_text); // the second step's confirm
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        // Grants exactly the permissions the screen asked for and hands the result straight to the
        // activity; the zero-filled array means PERMISSION_GRANTED for each.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        start.onRequestPermissionsResult(0, asked, new int[asked.length]);
        tap(start.getWindow(), R.id.txtv_cloud_experience);

        // startNext yields the screen the startup screen opened, so the walk carries on in that
        // activity.
        Activity login = AppHarness.startNext(start); // opens on the phone page; the bar's back button leads to the account page
        tap(login.getWindow(), R.id.navLeftImage);
        // The account fields appear only after the page change, so the test waits until the
        // username field is shown.
        waitFor(() -> login.findViewById(R.id.edit_username).isShown());
        tap(login.getWindow(), R.id.edit_username);
        ((TextView) login.findViewById(R.id.edit_username)).setText("demo@example.com");
        tap(login.getWindow(), R.id.edit_password);
        ((TextView) login.findViewById(R.id.edit_password)).setText("demo1234");
        tap(login.getWindow(), R.id.action_connect_username);

        Activity main = AppHarness.startNext(login);
        assertEquals(MainCloudHealthActivity.class, main.getClass());
        // The notice may or may not appear, so it is tapped only when it is showing.
        Dialog notice = ShadowDialog.getLatestDialog(); // asks to allow the band's notifications
        if (notice != null && notice.isShowing()) {
            tap(notice.getWindow(), R.id.btn_ok);
        }
        tap(main.getWindow(), R.id.profile_tab_layout);
        // Each tab tap must make its page's scroll view shown, which proves the touch reached the
        // tab.
        assertTrue("the Me tab shows the profile", main.findViewById(R.id.profile_scroll_view).isShown());
        tap(main.getWindow(), R.id.health_tab_layout);
        assertTrue("the Health tab shows the health page", main.findViewById(R.id.health_scroll_view).isShown());
        // The main screen must still be alive after the tab switches.
        assertFalse(main.isFinishing());
    }

    /** Touches the centre of the view as a finger would, after checking that it is there to be touched. */
    private static void tap(Window window, int id) {
        waitFor(() -> true);
        View root = window.getDecorView();
        View view = root.findViewById(id);
        // The resource entry name makes every failure message name the control.
        String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        assertTrue(name + " is not shown", view != null && view.isShown());
        // A 0 px view can pass isShown and still be impossible to touch, so the size is asserted
        // separately.
        assertTrue(name + " is 0 px: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        int[] in = new int[2];
        int[] on = new int[2];
        // The window position feeds the touch, since events are dispatched to this window; the
        // screen position is only checked against the display bounds.
        view.getLocationInWindow(in);
        view.getLocationOnScreen(on);
        int x = in[0] + view.getWidth() / 2, y = in[1] + view.getHeight() / 2; // the centre, in the window
        int sx = on[0] + view.getWidth() / 2, sy = on[1] + view.getHeight() / 2; // and on the screen
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        Rect seen = new Rect(); // the part not clipped by its parents (a scrolled-away row, a page edge)
        // Both conditions must hold, because a view can sit inside the screen and still be
        // scrolled out of its parent.
        assertTrue(name + " is off the screen at " + sx + "," + sy, sx >= 0 && sy >= 0 && sx < screen.widthPixels && sy < screen.heightPixels
                && view.getGlobalVisibleRect(seen) && seen.contains(x, y));
        Dialog top = ShadowDialog.getLatestDialog();
        // A dialog showing over another window would take a real finger's touch first, so only a
        // dialog's own window may be tapped while it shows.
        assertTrue(name + " lies under a dialog", top == null || !top.isShowing() || top.getWindow() == window);
        View taker = taker(root, x, y);
        // taker must return this exact view, so a covering sibling or a clickable child under the
        // centre fails the check and is named in the message.
        assertSame(name + " is covered by " + taker, view, taker); // (View.toString names its id)
        long now = SystemClock.uptimeMillis();
        // Down and then up 80 ms later at the same point, through the window callback, so the
        // activity or dialog dispatches them like a real tap and the click listener runs.
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** The view that a touch at (x, y) of the given view goes to, as ViewGroup dispatches it: topmost shown child first. */
    private static View taker(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first because later children draw on top and
            // ViewGroup offers touches to them first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Converts the point into the child's own coordinates by adding the parent's
                // scroll and subtracting the child's position, translation included; for example,
                // x = 100, scrollX = 0 and getX() = 40 give 60.
                float cx = x + group.getScrollX() - child.getX();
                float cy = y + group.getScrollY() - child.getY();
                // Only VISIBLE children whose bounds hold the point are searched, so invisible or
                // gone children never take the touch.
                if (child.getVisibility() == View.VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()) {
                    View taker = taker(child, cx, cy);
                    // A child with nothing touchable under the point returns null, and the loop
                    // goes on to the siblings beneath it.
                    if (taker != null) {
                        return taker;
                    }
                }
            }
        }
        // With no taker below, the view takes the touch itself only if it is clickable,
        // long-clickable or a text editor; otherwise null returns the search to its parent.
        return view.isClickable() || view.isLongClickable() || view.onCheckIsTextEditor() ? view : null;
    }
}
