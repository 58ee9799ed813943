package id.acip.aios.activity;

import static org.junit.Assert.assertEquals;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import id.acip.aios.R;
import id.acip.aios.RobolectricTestBase;

public class MainActivityTest extends RobolectricTestBase {
    @Test
    public void firstStartSeedsAndShowsTabs() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        waitFor(() -> navigation.getMenu().size() == 3);
        assertEquals("Google", activity.getSupportActionBar().getTitle());
    }
}
