package brirovel.weihuishang.anzvdfsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in platform server (stubs/server) on a free port of this machine for each test and points the
 * app's WEIPINGTAI_APP_HOST meta-data at it; spins the main looper while Volley's answers come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestCase {
    protected Application mApp;
    protected String mHost;
    private Object mServer;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Loaded by reflection from the default package. Port 0 lets the OS pick a free port, and
        // port() reports it.
        mServer = Class.forName("PlatformServer").getMethod("start", int.class).invoke(null, 0);
        mHost = "http://127.0.0.1:" + mServer.getClass().getMethod("port").invoke(mServer);
        mApp = RuntimeEnvironment.getApplication();
        // Points getMetaData("WEIPINGTAI_APP_HOST") at this test's server. This must run before
        // any activity builds a request URL.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putString("WEIPINGTAI_APP_HOST", mHost);
    }

    @After
    public void stopServer() throws Exception {
        // Activities go through their lifecycle ends before the queue and the server stop.
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        // Stops Volley's dispatchers, so no request from this test reaches a later test's server.
        WeiPingTaiApplication.getInstance().getRequestQueue().stop();
        stopPlatformServer();
    }

    /**
     * Tests call this mid-test so the next request fails.
     */
    protected void stopPlatformServer() throws Exception {
        mServer.getClass().getMethod("stop").invoke(mServer);
    }

    /** Opens an activity as the system would and keeps it to be closed after the test. */
    protected <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() runs create, start, resume and visible, as a launch would.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Opens the activity that the given activity started last. */
    protected <T extends Activity> T openStarted(Activity from, Class<T> activityClass) {
        // Each call consumes one started intent. A second call returns the next one.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + activityClass.getSimpleName() + " started",
                started != null && activityClass.getName().equals(started.getComponent().getClassName()));
        return open(activityClass, started);
    }

    /** Runs what is due on the main looper, a frame's time later (layout passes wait for the next frame). */
    /** A GET of the platform API, with the app's session cookie: `query` is "a=<action>&..." */
    protected String api(String query) throws Exception {
        // query is appended after "is_bee=1&", so it must not begin with '&'.
        URL url = new URL(mHost + "/index.php?g=Wap&m=Platform&token=weipingtai&is_bee=1&" + query);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A form POST to the platform API, with the app's session cookie. */
    protected String post(String action, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mHost
                + "/index.php?g=Wap&m=Platform&token=weipingtai&is_bee=1&a=" + action).openConnection();
        // setDoOutput makes this a POST. The body is sent as given.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs the app's session in as the seeded shop 1, 华强北数码城. */
    protected void logInAsShop1() throws Exception {
        assertEquals("{\"status\":1}", post("login", "username=13800000001&password=123456"));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the view with that id shows that text. */
    protected static void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        waitFor(expected, () -> activity.findViewById(id) != null && expected.equals(text(activity, id)));
    }

    protected static void idle() {
        // Advances the paused main looper by 20 ms, running whatever is posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Spins the main looper until Volley holds no request: every answer, or failure, has been handed on. */
    protected static void answered() throws Exception {
        waitFor("the answers", () -> {
            int[] pending = {0};
            // The filter only counts. ++pending[0] is at least 1, never below 0, so no request is
            // cancelled. Zero counted means the queue is empty.
            WeiPingTaiApplication.getInstance().getRequestQueue().cancelAll(request -> ++pending[0] < 0);
            return pending[0] == 0;
        });
        // One more pass so the delivered answers' handler messages run.
        idle();
    }

    /** Spins the main looper until the condition holds, for 10 s at the most. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 10000 ms of wall time. The sleep lets Volley's network threads progress between looper
        // passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
