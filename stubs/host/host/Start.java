/*
 * Stand-in for the phone's launcher (the README's start command runs it; it is no test).
 * Robolectric is the Android host here: this class launches the activity that the manifest
 * names as launcher, under the manifest's Application, lets the main looper run as a phone
 * would, runs what the app itself starts (activities, services), and prints the visible texts
 * of each screen as it comes. The backend stand-in (stubs/server) runs on loopback for it. It drives nothing beyond what a user's launch does.
 */
package host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How long, in the app's own time, the launch is watched. */
    private static final long SECONDS = Long.getLong("start.seconds", 20);

    /** Starts the backend stand-in and points the app at it, before the app is created. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start().applySettings();
    }

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private String lastScreen = "";

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            fail("the manifest names no launcher activity");
        }
        open(launch);
        ShadowApplication shadowApp = shadowOf(app);
        for (long ms = 0; ms < SECONDS * 1000; ms += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                open(next);
            }
            while ((next = shadowApp.getNextStartedService()) != null) {
                startService(next);
            }
            printScreen();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("== start activity " + name);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        System.out.println("== start service " + name);
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void printScreen() {
        Activity top = null;
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                top = a;
            }
        }
        if (top == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        collect(top.getWindow().getDecorView(), out);
        String screen = "-- " + top.getClass().getSimpleName() + "\n" + out;
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.print(screen);
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("   ").append(text.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
