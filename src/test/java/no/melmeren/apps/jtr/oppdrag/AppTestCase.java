package no.melmeren.apps.jtr.oppdrag;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StandInBackend;

/**
 * Base of the app's tests: the app as Robolectric starts it, the stand-in backend on the port app_backend names,
 * and a way to wait for the app's background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The port of the backend that app_backend names (http://localhost:PORT/). */
    public static final int BACKEND_PORT = backendPort();
    public static final String ADMIN_EMAIL = "ola@rorservice.test";
    public static final String ADMIN_PASSWORD = "admin123";
    public static final String USER_EMAIL = "kari@rorservice.test";
    public static final String USER_PASSWORD = "kari123";

    protected static StandInBackend backend;

    private static int backendPort() {
        try {
            String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), "UTF-8");
            Matcher m = Pattern.compile("name=\"app_backend\">http://localhost:(\\d+)/<").matcher(strings);
            if (!m.find()) {
                throw new IllegalStateException("app_backend names no local port");
            }
            return Integer.parseInt(m.group(1));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected JtrApplication app() {
        return (JtrApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts a fresh stand-in backend (seed state) for the test class, replacing a running one. */
    protected static StandInBackend startBackend() throws Exception {
        stopBackend();
        File dataDir = Files.createTempDirectory("backend-data").toFile();
        backend = StandInBackend.start(BACKEND_PORT, new File("stubs/backend/seed.json"), dataDir);
        return backend;
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Logs in through the app as a user does and waits for the answer. */
    protected void login(String email, String password) {
        boolean[] done = new boolean[2];
        app().login(email, password, (success, unauthorized) -> {
            done[0] = true;
            done[1] = success;
        });
        waitFor(() -> done[0], 20);
        if (!done[1]) {
            throw new AssertionError("login failed for " + email);
        }
    }

    /** Runs the main looper until the condition holds, or fails after the given seconds. */
    protected static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + seconds + " s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Android creates the application once a process; Robolectric once a test, with new data folders. So Picasso's
     * singleton is let go, and FileProvider forgets the folders it cached for the last test.
     */
    @After
    public void releaseProcessState() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
    }
}
