package id.acip.aios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import id.acip.aios.helper.DatabaseHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh app, which creates its own database, and waits for Room's background
 * work to reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricTestBase {
    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance().close();
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds or 2 s pass.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call())
                return;
        }
        assertTrue("condition not reached in time", condition.call());
    }
}
