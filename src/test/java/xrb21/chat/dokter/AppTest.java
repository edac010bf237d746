package xrb21.chat.dokter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendStub;

/** Base of the app's tests: one back-end stub per JVM, set as the app's server before any app class loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String DOKTER = "081200000001", DOKTER_PASS = "dokter1";
    public static final String PASIEN = "081300000003", PASIEN_PASS = "pasien3";
    protected static final BackendStub server;

    static {
        try {
            server = BackendStub.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("chatdokter.server", server.url());
    }

    /** Lets the main looper and the HTTP threads run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** Logs in through LoginActivity, as a person would, leaving its session. */
    protected static void login(String username, String password) throws Exception {
        final LoginActivity a = open(LoginActivity.class);
        type(a, R.id.txtLoginHp, username);
        type(a, R.id.txtLoginPassword, password);
        click(a, R.id.btnLoginSubmit);
        waitFor(() -> a.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The last request the stub received on a path that starts with the given one, or null. */
    protected static Map<String, String> lastRequest(String path) {
        Map<String, String> last = null;
        for (Map<String, String> r : server.requests()) {
            if (r.get("path").startsWith(path)) last = r;
        }
        return last;
    }
}
