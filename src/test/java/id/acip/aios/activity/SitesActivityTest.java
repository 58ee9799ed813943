/*
 * Exercises the sites screen of the default profile under Robolectric. The setup taps the first
 * row on the profiles screen and starts SitesActivity from there, then waits for the three seeded
 * sites. The tests cover edit, add with its limit of five, drag to reorder and swipe to delete.
 * Gestures are driven by calling the adapter's touch callback directly. Stored results are checked
 * through stored(count), which also demands that order numbers run 0..count-1 with no gaps.
 */
package id.acip.aios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import id.acip.aios.R;
import id.acip.aios.RobolectricTestBase;
import id.acip.aios.adapter.SiteListAdapter;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.List;

public class SitesActivityTest extends RobolectricTestBase {
    /**
     * Toolbar menu item ids: 0 is the add action and 1 the save action shown after a drag.
     */
    private static final int ADD = 0, SAVE = 1;

    private SitesActivity activity;
    private RecyclerView list;
    private SiteListAdapter.SimpleItemTouchHelperCallback touch;

    @Before
    public void openSites() throws Exception {
        ProfilesActivity profiles = open(startApp().get(), R.id.action_setting, ProfilesActivity.class);
        row((RecyclerView) profiles.findViewById(R.id.recycler_view), 0).performClick();
        activity = start(profiles, SitesActivity.class);
        list = activity.findViewById(R.id.recycler_view);
        // Waits for a third row, so all three seeded sites are shown before a test starts.
        row(list, 2);
        // A callback built on the list's own adapter, so onMove and onSwiped act on the shown rows
        // without a real gesture.
        touch = new SiteListAdapter.SimpleItemTouchHelperCallback((SiteListAdapter) list.getAdapter());
    }

    private String title(int position) throws Exception {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Menu items are read from the toolbar, whose visibility flags the add and save checks depend
     * on.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The stored sites, once they number count and are numbered 0..count-1.
     */
    private List<SiteEntity> stored(final int count) throws Exception {
        // The profile id is the one the profile row tap put into this activity's intent.
        String profileId = activity.getIntent().getStringExtra(SitesActivity.EXTRA_PROFILE_ID);
        return valueOf(new SiteViewModel().getByProfileId(profileId), sites -> {
            // Rejects the list at the first site whose orderNumber differs from its index. For
            // example, order numbers 0,2 fail at i=1 even when count is 2, and a gapless list is
            // accepted only at exactly count sites.
            for (int i = 0; i < sites.size(); i++)
                if (sites.get(i).orderNumber != i)
                    return false;
            return sites.size() == count;
        });
    }

    /**
     * Fills both fields and presses the positive button; the form's own checks decide whether it
     * closes.
     */
    private void submit(AlertDialog form, String title, String url) {
        ((EditText) form.findViewById(R.id.title)).setText(title);
        ((EditText) form.findViewById(R.id.url)).setText(url);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsTheSitesInOrderUnderTheProfileName() throws Exception {
        // The action bar title is the profile name, and rows follow the stored order: Google,
        // Wikipedia, YouTube.
        assertEquals("Default", activity.getSupportActionBar().getTitle());
        assertEquals("Google", title(0));
        assertEquals("Wikipedia", title(1));
        assertEquals("https://www.wikipedia.org", ((TextView) row(list, 1).findViewById(R.id.url)).getText().toString());
        assertEquals("YouTube", title(2));
    }

    @Test
    public void missingOrUnknownProfileFinishes() throws Exception {
        // One activity gets no extra and one gets an id with no matching profile; both must end up
        // finishing.
        final SitesActivity missing = Robolectric.buildActivity(SitesActivity.class).setup().get();
        final SitesActivity unknown = Robolectric.buildActivity(SitesActivity.class,
                new Intent().putExtra(SitesActivity.EXTRA_PROFILE_ID, "unknown")).setup().get();
        waitFor(() -> missing.isFinishing() && unknown.isFinishing());
    }

    @Test
    public void addNeedsTitleAndUrlAndAppendsUpToFiveSites() throws Exception {
        shadowOf(activity).clickMenuItem(ADD);
        AlertDialog form = dialog();
        // Empty title gives the title error; a title with an empty URL gives the URL error, and
        // the form stays open throughout.
        submit(form, "", "");
        assertEquals(activity.getString(R.string.site_title_required), ((TextInputLayout) form.findViewById(R.id.layout_title)).getError());
        submit(form, "News", "");
        assertEquals(activity.getString(R.string.site_url_required), ((TextInputLayout) form.findViewById(R.id.layout_url)).getError());
        assertTrue(form.isShowing());
        submit(form, "News", "https://news.example.com");
        assertFalse(form.isShowing());
        // A valid submit closes the form and appends the site as the fourth, with order number 3.
        assertEquals("News", stored(4).get(3).title);
        // Add stays available at four sites.
        assertTrue(menu().findItem(ADD).isVisible());

        shadowOf(activity).clickMenuItem(ADD);
        submit(dialog(), "Maps", "https://maps.example.com");
        // The fifth site is stored, after which the add item must become hidden.
        stored(5);
        waitFor(() -> !menu().findItem(ADD).isVisible());

        // Opened again with five sites, whichever of the list and the menu comes first.
        activity = Robolectric.buildActivity(SitesActivity.class, activity.getIntent()).setup().get();
        // The item may still be null before the menu is built, so the null check comes before the
        // visibility check.
        waitFor(() -> menu().findItem(ADD) != null && !menu().findItem(ADD).isVisible());
    }

    @Test
    public void editSavesTheChangedSite() throws Exception {
        row(list, 1).performClick();
        AlertDialog form = dialog();
        assertEquals("Wikipedia", ((EditText) form.findViewById(R.id.title)).getText().toString());
        assertEquals("https://www.wikipedia.org", ((EditText) form.findViewById(R.id.url)).getText().toString());
        submit(form, "Wiki", "https://en.wikipedia.org");
        waitFor(() -> title(1).equals("Wiki"));
    }

    @Test
    public void dragShowsSaveWhichStoresTheShownOrder() throws Exception {
        // Swapping the first two rows changes only the shown list: add hides and save appears
        // until the order is saved.
        touch.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertFalse(menu().findItem(ADD).isVisible());
        assertTrue(menu().findItem(SAVE).isVisible());
        shadowOf(activity).clickMenuItem(SAVE);
        // After save, the stored order matches the shown one, with Wikipedia at 0 and Google at 1.
        waitFor(() -> stored(3).get(0).title.equals("Wikipedia"));
        assertEquals("Google", stored(3).get(1).title);
    }

    @Test
    public void swipeAsksFirstThenDeletesAndRenumbers() throws Exception {
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The negative button cancels the delete, leaving Google at the top.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Google", title(0));

        // Leaving the dialog by back redraws the list too, which brings the swiped row back.
        final boolean[] redrawn = {false};
        // The observer sets the flag on any later full data change of the adapter, which here
        // comes from cancelling the dialog.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        dialog().cancel();
        waitFor(() -> redrawn[0]);

        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Confirming deletes Google; the two remaining sites must be renumbered 0 and 1 with
        // Wikipedia first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Wikipedia", stored(2).get(0).title);
    }

    @Test
    public void upGoesBack() {
        // The home (up) item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
