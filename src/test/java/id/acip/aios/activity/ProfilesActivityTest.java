/*
 * Exercises the profiles screen under Robolectric. The setup reaches it from the app's first
 * screen through the settings menu item, and each test then acts on list rows, menu items, dialogs
 * and switches. Each test checks the shown rows, toasts, the next started intent or the stored
 * profiles. The tests expect a seeded "Default" profile that is active and has three sites. Checks
 * that follow a write are made through waitFor conditions rather than at once.
 */
package id.acip.aios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import id.acip.aios.R;
import id.acip.aios.RobolectricTestBase;
import id.acip.aios.adapter.ProfilesListAdapter;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.List;

public class ProfilesActivityTest extends RobolectricTestBase {
    private ProfilesActivity activity;
    private RecyclerView list;

    @Before
    public void openProfiles() throws Exception {
        activity = open(startApp().get(), R.id.action_setting, ProfilesActivity.class);
        list = activity.findViewById(R.id.recycler_view);
        // The row is fetched and discarded, so every test begins only once position 0 can be read.
        row(list, 0);
    }

    /**
     * Reads the text of the view with this id inside the row at this position; the view must be a
     * TextView or the cast fails.
     */
    private String text(int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * The row's is_active view, read through CompoundButton so isChecked and performClick work on
     * it.
     */
    private CompoundButton activeSwitch(int position) throws Exception {
        return row(list, position).findViewById(R.id.is_active);
    }

    /**
     * Adds an inactive "Work" profile with one site straight through the view models and waits
     * until the list holds two rows, so callers can address row 1.
     */
    private void addWork() throws Exception {
        ProfileEntity work = new ProfileEntity("Work", false);
        ProfileViewModel.insert(work);
        SiteViewModel.insert(new SiteEntity(work.uuid, "Mail", "https://mail.example.com", 0));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void listShowsEachProfileWithItsSiteCountAndSwitch() throws Exception {
        // The count text must equal site_count formatted with 3, matching the three seeded sites
        // of the default profile.
        waitFor(() -> text(0, R.id.count).equals(activity.getString(R.string.site_count, 3)));
        assertEquals("Default", text(0, R.id.name));
        assertTrue(activeSwitch(0).isChecked());
    }

    @Test
    public void addNeedsANameAndAddsAnInactiveProfile() throws Exception {
        // Menu item id 0 opens the add form on this screen.
        shadowOf(activity).clickMenuItem(0);
        AlertDialog form = dialog();
        // Pressing the positive button with an empty name must set the error on name_layout and
        // leave the dialog open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.profile_name_required),
                ((TextInputLayout) form.findViewById(R.id.name_layout)).getError());
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.name)).setText("Work");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(form.isShowing());
        // The new profile appears as the second row and starts with its switch off.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Work", text(1, R.id.name));
        assertFalse(activeSwitch(1).isChecked());
    }

    @Test
    public void renameFillsTheFormWithTheNameAndSavesTheNewOne() throws Exception {
        // A long press opens a dialog holding rename and delete; clicking rename replaces it with
        // the form that dialog() then returns.
        row(list, 0).performLongClick();
        dialog().findViewById(R.id.rename).performClick();
        AlertDialog form = dialog();
        EditText name = form.findViewById(R.id.name);
        assertEquals("Default", name.getText().toString());
        name.setText("Home");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(0, R.id.name).equals("Home"));
    }

    @Test
    public void deleteRemovesAnInactiveProfileAndRefusesTheActiveOne() throws Exception {
        addWork();
        // Row 1 is the inactive Work profile added above, so its delete goes through and the list
        // shrinks to one row.
        row(list, 1).performLongClick();
        dialog().findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Row 0 is now the active Default profile: its delete is refused with a toast, the menu
        // dialog closes and the row stays.
        row(list, 0).performLongClick();
        dialog().findViewById(R.id.delete).performClick();
        assertEquals(activity.getString(R.string.error_delete_active_profile), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertEquals("Default", text(0, R.id.name));
    }

    @Test
    public void switchMakesAnotherProfileTheOnlyActiveOneAndTheActiveOneStaysOn() throws Exception {
        addWork();
        // Turning off the active profile is refused: the switch remains checked and a toast
        // explains why.
        activeSwitch(0).performClick();
        assertTrue(activeSwitch(0).isChecked());
        assertEquals(activity.getString(R.string.error_deactivate_active_profile), ShadowToast.getTextOfLatestToast());

        activeSwitch(1).performClick();
        // Turning on Work must turn Default off, so exactly one switch is checked.
        waitFor(() -> activeSwitch(1).isChecked() && !activeSwitch(0).isChecked());
        // Waits until the stored first profile is inactive, then checks that the second stored
        // one, Work, is the active one.
        List<ProfileEntity> stored = valueOf(new ProfileViewModel().getAll(), all -> !all.get(0).isActive);
        assertTrue(stored.get(1).isActive);
    }

    @Test
    public void tapOpensTheSitesOfThatProfile() throws Exception {
        // A tap starts SitesActivity with the tapped profile's uuid in EXTRA_PROFILE_ID, compared
        // here against the adapter's first item.
        row(list, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SitesActivity.class.getName(), intent.getComponent().getClassName());
        ProfilesListAdapter adapter = (ProfilesListAdapter) list.getAdapter();
        assertEquals(adapter.getItems().get(0).profile.uuid, intent.getStringExtra(SitesActivity.EXTRA_PROFILE_ID));
    }

    @Test
    public void upGoesBack() {
        // The home (up) item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
