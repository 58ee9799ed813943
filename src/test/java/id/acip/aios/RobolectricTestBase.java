package id.acip.aios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import id.acip.aios.activity.MainActivity;
import id.acip.aios.helper.DatabaseHelper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Each test gets a fresh app, which creates its own database. The helpers start the app as a
 * person does and wait for Room's background work to reach the main thread.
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

    /**
     * The first value of the LiveData that meets the condition.
     */
    protected static <T> T valueOf(LiveData<T> data, final Predicate<T> condition) throws Exception {
        final AtomicReference<T> value = new AtomicReference<>();
        data.observeForever(value::set);
        waitFor(() -> value.get() != null && condition.test(value.get()));
        return value.get();
    }

    /**
     * Starts the launcher activity and waits for its tabs.
     */
    protected static ActivityController<MainActivity> startApp() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final BottomNavigationView navigation = main.get().findViewById(R.id.navigation);
        waitFor(() -> navigation.getMenu().size() > 0);
        return main;
    }

    /**
     * Clicks the menu item and starts the activity that it asks for.
     */
    protected static <A extends AppCompatActivity> A open(AppCompatActivity from, int menuItem, Class<A> type) {
        shadowOf(from).clickMenuItem(menuItem);
        return start(from, type);
    }

    protected static <A extends AppCompatActivity> A start(AppCompatActivity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The row view at the position, once the list shows that many rows.
     */
    protected static View row(final RecyclerView list, final int position) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The dialog shown last, once its show listener has run.
     */
    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
