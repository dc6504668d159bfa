package no.melmeren.apps.jtr.oppdrag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Starts the app the way Android does, with Robolectric as the host: the stand-in backend on the port app_backend
 * names, the launcher activity resolved from the manifest, the runtime permissions granted as a user answers the
 * system dialog, the main looper running, and each screen reached drawn to target/screens/NN-Screen.png.
 * With -Dstart.email and -Dstart.password the user has logged in before (a stored session).
 * Not a test (the suite skips it): mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppStart.Runner.class)
public class AppStart extends AppTestCase {

    /** Native graphics where the machine has them (x86_64 Linux), else legacy mode, whose pictures stay blank. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch");
            boolean nativeGraphics = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux")
                    && ("amd64".equals(arch) || "x86_64".equals(arch));
            System.setProperty("robolectric.graphicsMode", nativeGraphics ? "NATIVE" : "LEGACY");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    private final File screens = new File("target/screens");
    private int shots = 0;

    @Test
    public void start() throws Exception {
        startBackend();
        System.out.println("Stand-in backend on http://localhost:" + BACKEND_PORT + "/");
        String email = System.getProperty("start.email");
        if (email != null) {
            login(email, System.getProperty("start.password", ""));
        }
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }

        ActivityController<? extends Activity> controller = LaunchTest.launch(app());
        Activity activity = controller.get();
        shoot(activity);
        LaunchTest.grantRequestedPermissions(app(), activity);
        while (true) {
            Activity current = activity;
            try {
                waitFor(() -> shadowOf(current).peekNextStartedActivity() != null, 10);
            } catch (AssertionError stays) {
                break;
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (current.isFinishing()) {
                controller.pause().stop().destroy();
            }
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            activity = controller.get();
            long settle = System.currentTimeMillis() + 3000;
            waitFor(() -> System.currentTimeMillis() > settle, 5);
            shoot(activity);
        }
        System.out.println("The app stays on " + activity.getClass().getSimpleName());
    }

    /** Draws the window's decor view into a bitmap and writes it as a PNG. */
    private void shoot(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(screens, String.format(Locale.ROOT, "%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + file);
    }
}
