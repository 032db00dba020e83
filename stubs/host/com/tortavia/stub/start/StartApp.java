/*
 * The start command of the README, not a test and not part of the app: under Robolectric it runs
 * the app's own start (ClingApp, StartupActivity) against the server stand-in on this machine, goes
 * through the privacy consent and the permissions, signs a demo account in on LogInActivity and
 * reaches the main screen, writing what each screen shows (activity, visible texts, dialogs) to
 * target/cling-start.txt (or -Dcling.out=FILE).
 * Run: mvn -q -B test -Dtest=StartApp -Dcling.start=true   (left out of the normal test run).
 */
package com.tortavia.stub.start;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.login.StartupActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public AppHarness app = new AppHarness();

    private final StringWriter text = new StringWriter();
    private final PrintWriter out = new PrintWriter(text);

    @Test
    public void start() throws IOException {
        Assume.assumeTrue(Boolean.getBoolean("cling.start"));
        out.println("Server stand-in: " + app.server.apiUrl() + " (the app's private-server setting names it)");
        app.signUp("demo@example.com", "demo1234");
        out.println("Demo account on the stand-in: demo@example.com / demo1234");

        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        show(start);
        Dialog privacy = ShadowDialog.getLatestDialog();
        ((RadioButton) privacy.findViewById(R.id.rb_agree_check_box)).setChecked(true);
        privacy.findViewById(R.id.tv_agree_text).performClick();
        out.println("-> consent checked and agreed");
        show(start);
        privacy.findViewById(R.id.tv_agree_text).performClick();
        out.println("-> privacy accepted");
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        start.onRequestPermissionsResult(0, asked, new int[asked.length]);
        out.println("-> permissions granted: " + String.join(", ", asked));
        start.findViewById(R.id.txtv_cloud_experience).performClick();

        Activity login = next(start);
        ((TextView) login.findViewById(R.id.edit_username)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.edit_password)).setText("demo1234");
        login.findViewById(R.id.action_connect_username).performClick();
        out.println("-> signed in as demo@example.com");
        Activity main = next(login);
        long settle = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settle); // the server's answers fill the tiles
        out.println("-> after the server's answers");
        show(main);
        out.println(main.isFinishing() ? "-> the app closed the main screen" : "-> the main screen is still open");
        out.flush();
        File file = new File(System.getProperty("cling.out", "target/cling-start.txt"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text.toString());
        }
    }

    /** Starts the screen the given one opened, the way the system would, and writes what it shows. */
    private Activity next(Activity from) {
        Activity screen = AppHarness.startNext(from);
        waitFor(() -> true);
        show(screen);
        return screen;
    }

    private void show(Activity screen) {
        out.println("== " + screen.getClass().getName());
        texts(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private void texts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0) {
                out.println(indent + (t instanceof EditText ? "[" + t.getText() + "]" : t.getText()));
            } else if (t.getHint() != null) {
                out.println(indent + "[" + t.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }
}
