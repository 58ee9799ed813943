/*
 * Drives MainActivity through Robolectric on top of the seeded database. Each test starts the app,
 * which shows the Default profile's three sites as bottom tabs, and checks one behaviour on the
 * screen. Pages are found as fragments tagged with their site title, and a page's WebView is child
 * 0 of its FrameLayout, as WebFragment builds it. Database changes go through the view models'
 * queued writes, so assertions about them wait with waitFor until LiveData reaches the screen.
 */
package id.acip.aios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import id.acip.aios.R;
import id.acip.aios.RobolectricTestBase;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.time.Duration;

public class MainActivityTest extends RobolectricTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BottomNavigationView navigation;

    @Before
    public void start() throws Exception {
        controller = startApp();
        activity = controller.get();
        navigation = activity.findViewById(R.id.navigation);
    }

    private Fragment page(String title) {
        return activity.getSupportFragmentManager().findFragmentByTag(title);
    }

    private WebView webView(String title) {
        return (WebView) ((ViewGroup) page(title).getView()).getChildAt(0);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Fullscreen means the bottom bar has slid down by its own height and the action bar is
     * hidden. Otherwise both bars are back in place.
     */
    private void waitForFullscreen(final boolean fullscreen) throws Exception {
        waitFor(() -> navigation.getTranslationY() == (fullscreen ? navigation.getHeight() : 0));
        assertEquals(!fullscreen, activity.getSupportActionBar().isShowing());
    }

    @Test
    public void firstStartShowsTheSeededSitesAsTabsBetweenTheBars() {
        // The seed's three sites appear in orderNumber order, with the first one selected and
        // loaded.
        assertEquals(3, navigation.getMenu().size());
        assertEquals("Google", navigation.getMenu().getItem(0).getTitle());
        assertEquals("YouTube", navigation.getMenu().getItem(2).getTitle());
        assertEquals("Google", title());
        assertEquals("https://www.google.com", shadowOf(webView("Google")).getLastLoadedUrl());

        View container = activity.findViewById(R.id.container), toolbar = activity.findViewById(R.id.toolbar);
        // The web frame fills the part of the container left between the two bars.
        assertEquals(container.getHeight() - navigation.getHeight() - toolbar.getHeight(),
                activity.findViewById(R.id.web_frame).getLayoutParams().height);
    }

    @Test
    public void tabShowsItsPageAndHidesTheOthersWithoutReloading() throws Exception {
        // The test takes item id 1 to be the second tab, Wikipedia.
        navigation.setSelectedItemId(1);
        waitFor(() -> page("Google").isHidden());
        assertEquals("Wikipedia", title());
        assertFalse(page("Wikipedia").isHidden());
        // Zero reloads show that the page was kept rather than built again.
        assertEquals(0, shadowOf(webView("Wikipedia")).getReloadInvocations());
    }

    @Test
    public void refreshReloadsAndHomeLoadsTheSiteAgain() {
        WebView google = webView("Google");
        // Navigates away first, so that home has to load the site URL again rather than keep the
        // current page.
        google.loadUrl("https://www.google.com/search");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(google).getReloadInvocations());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("https://www.google.com", shadowOf(google).getLastLoadedUrl());
    }

    @Test
    public void settingsOpensProfiles() {
        ProfilesActivity profiles = open(activity, R.id.action_setting, ProfilesActivity.class);
        assertEquals(activity.getString(R.string.profiles), profiles.getSupportActionBar().getTitle());
    }

    @Test
    public void scrollingDownHidesTheBarsAndScrollingUpShowsThem() throws Exception {
        WebView google = webView("Google");
        // DOWN at scroll 0 anchors the gesture. A 5-pixel scroll keeps the bars, and a scroll to
        // 50 hides them.
        google.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        google.scrollTo(0, 5);
        assertTrue(activity.getSupportActionBar().isShowing());
        google.scrollTo(0, 50);
        waitForFullscreen(true);
        final View container = activity.findViewById(R.id.container), frame = activity.findViewById(R.id.web_frame);
        // In fullscreen the frame grows to the container's full height.
        waitFor(() -> frame.getHeight() == container.getHeight());

        // The new gesture anchors at 50, so scrolling back to 30 is a 20-pixel move up, which
        // shows the bars.
        google.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        google.scrollTo(0, 30);
        waitForFullscreen(false);
    }

    @Test
    public void videoHidesTheBarsUntilItIsLeft() throws Exception {
        WebView google = webView("Google");
        View video = new View(activity);
        shadowOf(google).getWebChromeClient().onShowCustomView(video, null);
        waitForFullscreen(true);
        // WebFragment adds the video to its own layout, so the video is attached.
        assertTrue(video.isAttachedToWindow());

        shadowOf(google).getWebChromeClient().onHideCustomView();
        waitForFullscreen(false);
        assertNull(video.getParent());
    }

    @Test
    public void backGoesBackInThePageThenExitsOnASecondPress() {
        WebView google = webView("Google");
        shadowOf(google).setCanGoBack(true);
        // With history left, the WebView goes back by itself and the activity sees nothing, so no
        // toast appears.
        pressBack(google);
        assertEquals(1, shadowOf(google).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(google).setCanGoBack(false);
        // With no history, the press reaches the activity. The first press shows the exit hint,
        // and the second finishes the activity.
        pressBack(google);
        assertEquals(activity.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(google);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(WebView webView) {
        // Both DOWN and UP are sent, because WebFragment acts on back only at ACTION_UP.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageIconReplacesTheTabIcon() {
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shadowOf(webView("Wikipedia")).getWebChromeClient().onReceivedIcon(webView("Wikipedia"), icon);
        // Tab 1 now shows the page icon as a BitmapDrawable of that same bitmap.
        assertEquals(icon, ((BitmapDrawable) navigation.getMenu().getItem(1).getIcon()).getBitmap());
    }

    @Test
    public void activatingAnotherProfileRebuildsTheTabsFromItsSites() throws Exception {
        ProfileEntity work = new ProfileEntity("Work", false);
        // The three writes run in order on the writer thread. The profile therefore exists before
        // its site is inserted, and the update that makes it active comes last.
        ProfileViewModel.insert(work);
        SiteViewModel.insert(new SiteEntity(work.uuid, "Mail", "https://mail.example.com", 0));
        work.isActive = true;
        ProfileViewModel.update(work);
        // Activating Work deactivates Default, and the tabs are rebuilt from Work's single site.
        waitFor(() -> navigation.getMenu().size() == 1);
        assertEquals("Mail", title());

        // Later changes to the sites follow the new profile only.
        SiteViewModel.insert(new SiteEntity(work.uuid, "Calendar", "https://calendar.example.com", 1));
        // orderNumber 1 puts Calendar after Mail.
        waitFor(() -> navigation.getMenu().size() == 2);
        assertEquals("Calendar", navigation.getMenu().getItem(1).getTitle());
    }

    @Test
    public void rotationResizesTheFrameToTheContainer() throws Exception {
        final View container = activity.findViewById(R.id.container), frame = activity.findViewById(R.id.web_frame);
        // bars is the height the two bars took in portrait, kept to check the frame again after
        // rotation.
        final int portraitHeight = container.getHeight(), bars = portraitHeight - frame.getHeight();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Passes once the container has shrunk for landscape and the frame again leaves exactly
        // the bars' height free.
        waitFor(() -> container.getHeight() < portraitHeight && frame.getHeight() == container.getHeight() - bars);
    }

    @Test
    public void closingTheScreenStopsTheAdTimer() {
        controller.pause().stop().destroy();
        // Two minutes of looper time let any repeating task fire. A result of ZERO from
        // getNextScheduledTaskTime means that no task is left queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
