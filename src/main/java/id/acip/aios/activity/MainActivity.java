/*
 * Shows one web page per site of the active profile, each in its own fragment, and switches
 * between them with a bottom navigation bar. The toolbar and the bar are hidden while pages scroll
 * down, while a web page shows a custom view, or while the keyboard is open. Start-up measures the
 * toolbar, the container and the bar through a chain of posted runnables, and only then sizes the
 * frame and starts observing data. The active profile's LiveData leads to its site list, which
 * rebuilds the menu and fragments through initView and loadFragment. An interstitial ad is loaded
 * and offered on a repeating timer.
 */
package id.acip.aios.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import id.acip.aios.R;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.fragment.WebFragment;
import id.acip.aios.helper.DatabaseHelper;
import id.acip.aios.helper.ExpandCollapseViewAnimation;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private RelativeLayout container;
    private BottomNavigationView navigation;
    private FrameLayout frameLayout;
    /**
     * Pixel sizes filled by the start-up chain; frameLayout is assigned only after all of them are
     * measured, and setFrameSize returns while frameLayout is null, so it never reads them before
     * they are set.
     */
    private int maxHeight, maxWidth, bottomNavigationHeight, toolbarHeight;
    /**
     * A site's position in this list equals the menu item id that initView gives it, which is how
     * a selected menu item finds its fragment.
     */
    private List<WebItem> items = new ArrayList<>();
    /**
     * Kept so that a change of active profile can remove the observers on the previous profile's
     * sites.
     */
    private LiveData<List<SiteEntity>> sites;
    /**
     * canExit is armed for two seconds by a first back press; isFullscreen holds the current bar
     * state that setFullscreen compares against.
     */
    private boolean canExit = false, isFullscreen = false;
    /**
     * Duration in milliseconds for every translation of the frame and the bottom bar.
     */
    private int animationSpeed = 200;
    /**
     * Hides or shows the bars from scroll distance. A report with top set re-anchors start and
     * arms canChange, and only one switch is allowed per arming. For example, with start at 0,
     * scrolling to y 15 gives 15, which is more than maxDistance 10, so fullscreen turns on.
     * Further scrolling changes nothing until top is reported again.
     */
    WebFragment.ScrollViewCallback onScrollChanged = new WebFragment.ScrollViewCallback() {
        int start = 0, maxDistance = 10;
        boolean canChange = false;

        @Override
        public void onScrollChanged(int y, boolean top, boolean manual) {
            if (top) {
                canChange = true;
                start = y;
            }
            int distance = y - start;
            if (y > start) {
                if (distance > maxDistance && canChange) {
                    canChange = false;
                    setFullscreen(true);
                }
            } else {
                if (distance < -maxDistance && canChange) {
                    canChange = false;
                    setFullscreen(false);
                }
            }
        }
    };
    /**
     * Passes back events from any web fragment to this activity's double-press exit logic.
     */
    WebFragment.OnBackPressed onBackPressed = new WebFragment.OnBackPressed() {
        @Override
        public void onBackPressed() {
            MainActivity.this.onBackPressed();
        }
    };
    private boolean keyboardChanged = false;
    /**
     * Uses two thresholds, so a dip of the keyboard area below 15% does not count as closed until
     * it also falls under 10%. For example, on a 2000-pixel screen with r.bottom at 1100,
     * keypadHeight is 900, which is over 200 and 300, so fullscreen turns on; when it drops under
     * 200, the flag is reset once and fullscreen turns off. The listener runs on every layout, and
     * setFullscreen ignores repeated values.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View contentView = getContentView();
            contentView.getWindowVisibleDisplayFrame(r);

            int screenHeight = contentView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            // The keyboard is considered visible when it covers more than 15% of the screen
            boolean isKeyboardVisible = keypadHeight > screenHeight * 0.15;

            if (keypadHeight > screenHeight * 0.1) {
                keyboardChanged = true;
                onKeyboardShow(isKeyboardVisible);
            } else {
                if (keyboardChanged) {
                    keyboardChanged = false;
                    onKeyboardShow(isKeyboardVisible);
                }
            }
        }
    };
    /**
     * Showing a web page's custom view hides the bars, and hiding it brings them back; the view
     * and callback are not used here.
     */
    private WebFragment.OnCustomViewChangedListener onCustomViewChangedListener = new WebFragment.OnCustomViewChangedListener() {
        @Override
        public void onShow(View view, WebChromeClient.CustomViewCallback callback) {
            setFullscreen(true);
        }

        @Override
        public void onHide() {
            setFullscreen(false);
        }
    };
    private InterstitialAd mInterstitialAd;
    /**
     * Milliseconds between ad ticks, so an ad is offered at most once a minute.
     */
    private final static int SHOW_ADS_INTERVAL = 60000;
    /**
     * Cleared when an ad is shown and set again when it closes or fails to load, so no second show
     * is issued while one is open.
     */
    private boolean canShowAd = true;
    /**
     * Carries only ad ticks, so removeCallbacksAndMessages(null) can clear them without touching
     * other posted work.
     */
    private final Handler adHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initToolbar starts the measurement chain that ends in loading data; initAd runs
        // independently of it.
        initToolbar();
        initAd();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_home_black_24dp);
            // Heights read before layout are zero, so the reading is posted to the view's queue
            // and runs after the pending layout; setContainer then continues the chain container,
            // navigation, frame, data.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    toolbarHeight = actionBar.getHeight();
                    setContainer();
                }
            });
        }
    }

    private void setContainer() {
        container = findViewById(R.id.container);
        container.post(new Runnable() {
            @Override
            public void run() {
                maxHeight = container.getHeight();
                maxWidth = container.getWidth();
                setNavigation();
            }
        });
    }

    private void setNavigation() {
        navigation = findViewById(R.id.navigation);
        navigation.setItemIconTintList(null);
        navigation.post(new Runnable() {
            @Override
            public void run() {
                bottomNavigationHeight = navigation.getHeight();
                setFrameLayout();
            }
        });
    }

    private void setFrameLayout() {
        frameLayout = findViewById(R.id.web_frame);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        // The frame fills the container between the toolbar and the bottom bar, shifted down by the
        // toolbar. For example, a 1800 container with a 150 bar and a 120 toolbar gives a height of
        // 1530 and a shift of 120.
        params.height = maxHeight - (bottomNavigationHeight + toolbarHeight);
        frameLayout.requestLayout();
        // The frame starts at the container's top, so it is shifted by the toolbar height to sit
        // below the toolbar.
        frameLayout.animate().translationY(toolbarHeight).setDuration(animationSpeed);
        getData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                break;
            case R.id.action_refresh:
                reload();
                break;
            case R.id.action_setting:
                startActivity(new Intent(this, ProfilesActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragments are tagged with their site title, and the action bar title is set to the shown
     * site's title, so the title finds the visible fragment; with no title or no match nothing
     * happens.
     */
    private void reload() {
        FragmentManager manager = getSupportFragmentManager();
        ActionBar actionBar = getSupportActionBar();
        String title = null;
        if (actionBar != null && actionBar.getTitle() != null)
            title = actionBar.getTitle().toString();
        WebFragment webFragment = (WebFragment) manager.findFragmentByTag(title);
        if (title != null && webFragment != null)
            webFragment.reload();
    }

    /**
     * Uses the same title-to-tag lookup as reload and asks the found fragment to go to its home
     * page.
     */
    private void goHome() {
        FragmentManager manager = getSupportFragmentManager();
        ActionBar actionBar = getSupportActionBar();
        String title = null;
        if (actionBar != null && actionBar.getTitle() != null)
            title = actionBar.getTitle().toString();
        WebFragment webFragment = (WebFragment) manager.findFragmentByTag(title);
        if (title != null && webFragment != null)
            webFragment.goHome();
    }

    /**
     * Each change of the active profile starts over with an empty list; with no active profile
     * DatabaseHelper.seed is called and the current menu is left as it is.
     */
    private void getData() {
        ViewModelProviders.of(this)
                .get(ProfileViewModel.class)
                .whereActive(true)
                .observe(this, new Observer<ProfileEntity>() {
                    @Override
                    public void onChanged(ProfileEntity data) {
                        items = new ArrayList<>();
                        if (data != null)
                            getSites(data);
                        else
                            DatabaseHelper.seed();
                    }
                });
    }

    private void getSites(ProfileEntity profile) {
        // Stops following the sites of the profile that was active before.
        if (sites != null)
            sites.removeObservers(this);
        sites = ViewModelProviders.of(this)
                .get(SiteViewModel.class)
                .getByProfileId(profile.uuid);
        // Each emission of the site list creates fresh fragment instances and rebuilds the whole
        // view; a null list keeps the current view.
        sites.observe(this, new Observer<List<SiteEntity>>() {
            @Override
            public void onChanged(List<SiteEntity> data) {
                if (data != null) {
                    items = new ArrayList<>();
                    for (SiteEntity site : data)
                        items.add(new WebItem(site.title, WebFragment.newInstance(site.url)));
                    initView();
                }
            }
        });
    }

    private void initView() {
        // Removes every existing fragment, each in its own transaction, so the new instances do
        // not stack on top of old ones.
        for (Fragment f : getSupportFragmentManager().getFragments())
            getSupportFragmentManager().beginTransaction().remove(f).commit();

        Menu menu = navigation.getMenu();
        menu.clear();
        if (items.isEmpty())
            return;
        // Ids run 0, 1, 2… in list order so that items.get(itemId) matches the menu item.
        int i = 0;
        for (WebItem item : items)
            menu.add(Menu.NONE, i++, Menu.NONE, item.title)
                    .setIcon(R.drawable.ic_sync_black_24dp);

        // Add the other fragments first, then the first one so it ends up shown
        for (int j = 1; j < menu.size(); j++)
            loadFragment(items.get(j).fragment, items.get(j).title, menu.getItem(j));

        // The first menu item has id 0, so this is the first site.
        int itemId = menu.getItem(0).getItemId();
        loadFragment(items.get(itemId).fragment, items.get(itemId).title, menu.getItem(0));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(items.get(itemId).title);

        // Reinstalled on each rebuild; selecting an item shows its fragment and puts its title in
        // the action bar.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                loadFragment(items.get(itemId).fragment, items.get(itemId).title, item);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(items.get(itemId).title);
                return true;
            }
        });
    }

    /**
     * A fragment not yet added is added to the frame with its title as tag, on top of those added
     * before it. An added fragment is brought forward by hiding every other visible fragment found
     * by title and showing it. For example, with sites A, B and C, initView adds B, C and then A;
     * selecting B later hides A and shows B.
     */
    private void loadFragment(WebFragment fragment, String title, final MenuItem menuItem) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (!fragment.isAdded()) {
            transaction.add(R.id.web_frame, fragment, title);
        } else
            for (WebItem item : items) {
                if (!title.equals(item.title)) {
                    Fragment otherFragment = manager.findFragmentByTag(item.title);
                    if (otherFragment != null && otherFragment.isVisible())
                        transaction.hide(otherFragment);
                } else
                    transaction.show(fragment);
            }
        transaction.commit();

        // Set again on each load, so the latest call's menu item gets the site icon when the page
        // reports one.
        fragment.setOnLoadListener(new WebFragment.OnLoadListener() {
            @Override
            public void onReceivedIcon(Bitmap icon) {
                menuItem.setIcon(new BitmapDrawable(getResources(), icon));
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                setFullscreen(isFullscreen);
            }
        });
        // All fragments share one scroll callback, so its start point and arming carry over when
        // the user switches pages.
        fragment.setScrollViewCallback(onScrollChanged);
        fragment.setOnBackPressed(onBackPressed);
        fragment.setOnCustomViewChangedListener(onCustomViewChangedListener);
    }

    /**
     * Hides the toolbar and the bar, then resizes the frame; the equality check makes repeated
     * calls with the same value do nothing.
     */
    private void setFullscreen(boolean fullscreen) {
        if (isFullscreen != fullscreen) {
            isFullscreen = fullscreen;
            setShowToolbar(!fullscreen);
            setShowBottomNavigation(!fullscreen);
            setFrameSize(fullscreen);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits 100 ms before measuring so the container's sizes reflect the new configuration,
        // then reapplies the current frame size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                maxHeight = container.getHeight();
                maxWidth = container.getWidth();
                setFrameSize(isFullscreen);
            }
        }, 100);
    }

    /**
     * The frame takes the whole container in fullscreen, or the container minus both bars
     * otherwise; with a 1800 container, a 150 bar and a 120 toolbar that is 1800 or 1530. Duration
     * 0 applies the size at once, and the end listener then slides the frame to offset 0 or to the
     * toolbar height.
     */
    private void setFrameSize(final boolean fullscreen) {
        if (frameLayout == null)
            return;

        ExpandCollapseViewAnimation anim;
        if (fullscreen)
            anim = new ExpandCollapseViewAnimation(frameLayout, maxWidth, maxHeight, true);
        else
            anim = new ExpandCollapseViewAnimation(frameLayout, maxWidth,
                    maxHeight - (bottomNavigationHeight + toolbarHeight), false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (fullscreen)
                    frameLayout.animate().translationY(0).setDuration(animationSpeed);
                else
                    frameLayout.animate().translationY(toolbarHeight).setDuration(animationSpeed);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.setDuration(0);
        frameLayout.startAnimation(anim);
        frameLayout.invalidate();
    }

    /**
     * Stops any running view animation first, then slides the bar down by its own height to move
     * it off the bottom edge, or back to 0.
     */
    private void setShowBottomNavigation(boolean show) {
        if (navigation == null)
            return;

        navigation.clearAnimation();
        if (show)
            navigation.animate().translationY(0).setDuration(animationSpeed);
        else
            navigation.animate().translationY(bottomNavigationHeight).setDuration(animationSpeed);
    }

    /**
     * Calls show or hide only when the action bar is not already in that state.
     */
    private void setShowToolbar(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (show) {
            if (actionBar != null && !actionBar.isShowing()) {
                actionBar.show();
            }
        } else {
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
        }
    }

    /**
     * A first press shows a toast and arms canExit; a second press within 2000 ms passes to the
     * default handling, and otherwise the posted reset disarms it.
     */
    @Override
    public void onBackPressed() {
        if (canExit)
            super.onBackPressed();
        else {
            Toast.makeText(this, getResources().getString(R.string.double_click_exit), Toast.LENGTH_SHORT).show();
            canExit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canExit = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending ad ticks so none run after the activity is destroyed.
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keyboard tracking is active only while the activity is resumed and is removed again in
        // onPause.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutKeyboardVisibilityListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeOnGlobalLayoutListener exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutKeyboardVisibilityListener);
        }
    }

    private View getContentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * An open keyboard hides the bars and a closed one shows them, through the same state switch
     * as scrolling.
     */
    private void onKeyboardShow(boolean visible) {
        setFullscreen(visible);
    }

    /**
     * A load failure frees canShowAd and loads again at once; because loadAd drops the waiting
     * tick first, the timer restarts from that moment.
     */
    private void initAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                canShowAd = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                canShowAd = true;
                loadAd();
            }
        });
        loadAd();
    }

    // Loads an ad and, after the interval, shows it if ready, then repeats. A tick still waiting
    // is dropped first, so a load after a failure keeps a single timer.
    private void loadAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        adHandler.removeCallbacksAndMessages(null);
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows the ad only if it has loaded and no other is open, then requests a new one
                // whether or not this one was shown.
                if (mInterstitialAd.isLoaded() && canShowAd) {
                    canShowAd = false;
                    mInterstitialAd.show();
                }
                loadAd();
            }
        }, SHOW_ADS_INTERVAL);
    }

    /**
     * Pairs a site title with its fragment; the title also serves as the fragment tag and the
     * action bar title.
     */
    private class WebItem {
        String title;
        WebFragment fragment;

        WebItem(String title, WebFragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }
}
