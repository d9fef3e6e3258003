package com.brarono.pollutionmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brarono.pollutionmap.database.LocationDatabase;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared by the tests: the stub server, started before the app's API classes load, and a wait
 * for results that arrive from background threads.
 */
public abstract class AppTest {

    /**
     * Static, so it starts when this class loads, before any test touches the API interfaces that
     * read their base URLs only once.
     */
    protected static final StubServer server = StubServer.start();

    @Before
    public void newDatabase() throws Exception {
        // each test has a new application and data folder: drop the singleton of the last one
        Field instance = LocationDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }

    @After
    public void resetServer() {
        // Undoes what tests change on the server and in properties, then calls start again before
        // the next test.
        server.keysOverride = null;
        System.clearProperty("stubs.dir");
        StubServer.start();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper first, so callbacks posted from background threads run
        // before the check. A condition that holds on the last pass still succeeds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the activity's progress view has gone. */
    public static void waitLoaded(Activity activity) {
        View progress = activity.findViewById(R.id.progress);
        // The progress view is looked up once. Either GONE or INVISIBLE counts as loaded.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
