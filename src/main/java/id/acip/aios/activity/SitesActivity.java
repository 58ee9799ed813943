/*
 * Shows and edits the sites of one profile, whose uuid arrives in the EXTRA_PROFILE_ID intent
 * extra. onCreate observes that profile: each non-null value stores it, observes its sites and
 * titles the toolbar, while a null value finishes the activity. Each site list goes to initView,
 * which creates the adapter and the drag and swipe helper once and afterwards only swaps in the
 * new list. The stored menu and the isUpdateOrderList flag are shared by the list observer, the
 * menu and the adapter callbacks. Dragging shows a save button, and adding or deleting a site
 * makes the next list renumber all order numbers.
 */
package id.acip.aios.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.acip.aios.R;
import id.acip.aios.adapter.SiteListAdapter;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.List;

public class SitesActivity extends AppCompatActivity {
    /**
     * Key under which ProfilesActivity puts the profile uuid; getProfile reads it back.
     */
    public static final String EXTRA_PROFILE_ID = "EXTRA_PROFILE_ID";
    private final int MENU_ADD_ID = 0;
    /**
     * Ids of the add and save items built in onCreateOptionsMenu; initView and onItemMoved toggle
     * them through the stored menu.
     */
    private final int MENU_SUBMIT_ID = 1;

    /**
     * Set by the profile observer; openForm writes nothing while it is null, since a new site
     * needs its uuid.
     */
    private ProfileEntity profile;
    private SiteListAdapter adapter;
    /**
     * Latest list from the sites observer; it is null until the first list arrives, which
     * onCreateOptionsMenu checks.
     */
    private List<SiteEntity> sites;

    /**
     * Kept from onCreateOptionsMenu so later callbacks can show or hide items; it is null until
     * the menu is created.
     */
    private Menu menu;
    /**
     * Set after an insert or a confirmed delete. The next list to reach initView clears it and
     * calls updateOrderList once.
     */
    private boolean isUpdateOrderList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sites);

        // Sets up the toolbar and up arrow before the profile has loaded; the title is filled in
        // when it arrives.
        setToolbar(null);
        getProfile();
    }

    /**
     * Called again with the profile name on each profile emission; a null title leaves the current
     * title as it is.
     */
    public void setToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
    }

    private void getProfile() {
        Intent intent = getIntent();
        String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);

        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);
        model.getById(profileId).observe(this, new Observer<ProfileEntity>() {
            @Override
            public void onChanged(ProfileEntity profileEntity) {
                if (profileEntity != null) {
                    profile = profileEntity;
                    getSites(profileEntity.uuid);
                    setToolbar(profileEntity.name);
                } else {
                    // No profile matches the id, so the screen closes.
                    finish();
                }
            }
        });
    }

    private void getSites(String profileId) {
        SiteViewModel model = ViewModelProviders.of(this).get(SiteViewModel.class);
        model.getByProfileId(profileId).observe(this, new Observer<List<SiteEntity>>() {
            @Override
            public void onChanged(List<SiteEntity> siteEntities) {
                if (siteEntities != null) {
                    sites = siteEntities;
                    initView();
                }
            }
        });
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Only the first call builds the adapter, its listeners and the ItemTouchHelper. Later
        // calls pass the new list through setSites, so the helper is attached once.
        if (adapter != null) {
            adapter.setSites(sites);
        } else {
            adapter = new SiteListAdapter(sites);
            adapter.setOnItemClick(onItemClick);
            adapter.setOnItemMoved(onItemMoved);
            adapter.setOnItemRemoved(onItemRemoved);
            recyclerView.setAdapter(adapter);

            SiteListAdapter.SimpleItemTouchHelperCallback callback = new SiteListAdapter.SimpleItemTouchHelperCallback(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);
        }

        adapter.notifyDataSetChanged();
        // A list that arrives before the menu exists is applied by onCreateOptionsMenu. A refresh
        // hides the save button, which drops any unsaved drag order.
        if (menu != null) {
            menu.findItem(MENU_SUBMIT_ID).setVisible(false);
            // Add shows only while fewer than 5 sites exist: four sites keep it, and a fifth hides
            // it.
            if (sites.size() < 5) {
                menu.findItem(MENU_ADD_ID).setVisible(true);
            } else {
                menu.findItem(MENU_ADD_ID).setVisible(false);
            }
        }

        // Renumbers from the list that just arrived, in adapter order. For example, after deleting
        // the second of order numbers 0, 1, 2, 3, the three left become 0, 1, 2.
        if (isUpdateOrderList) {
            isUpdateOrderList = false;
            updateOrderList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        MenuItem item = menu.add(Menu.NONE, MENU_ADD_ID, Menu.NONE, getResources().getString(R.string.add));
        item.setIcon(R.drawable.ic_add_black_24dp);
        // IF_ROOM lets the bar move either item to the overflow menu when space is short.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, MENU_SUBMIT_ID, Menu.NONE, getResources().getString(R.string.save));
        item.setIcon(R.drawable.ic_check_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Save starts hidden. Add is set from the site count only if a list has already arrived;
        // otherwise initView sets it later.
        menu.findItem(MENU_SUBMIT_ID).setVisible(false);
        if (sites != null)
            menu.findItem(MENU_ADD_ID).setVisible(sites.size() < 5);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No branch returns true; each selection falls through to super after being handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == MENU_ADD_ID) {
            openForm(null, getResources().getString(R.string.new_site));
        } else if (item.getItemId() == MENU_SUBMIT_ID) {
            // The save item is not hidden here; initView hides it when an updated list comes back.
            updateOrderList();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by add and edit: a null site means insert; otherwise the given entity is edited in
     * place.
     */
    private void openForm(final SiteEntity site, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_site_form, null);

        final TextInputLayout layoutTitle = view.findViewById(R.id.layout_title);
        final TextInputEditText tvTitle = view.findViewById(R.id.title);
        if (site != null) {
            tvTitle.setText(site.title);
        }

        final TextInputLayout layoutUrl = view.findViewById(R.id.layout_url);
        final TextInputEditText tvUrl = view.findViewById(R.id.url);
        if (site != null) {
            tvUrl.setText(site.url);
        }

        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaced in the OnShowListener so the dialog stays open on invalid input
            }
        });
        builder.setTitle(title);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String txtTitle = tvTitle.getText().toString();
                        String txtUrl = tvUrl.getText().toString();

                        layoutTitle.setErrorEnabled(false);
                        layoutUrl.setErrorEnabled(false);

                        boolean valid = true;
                        // Title is checked first, so when both are empty only the title error
                        // shows.
                        if (txtTitle.length() <= 0) {
                            layoutTitle.setError(getResources().getString(R.string.site_title_required));
                            valid = false;
                        } else if (txtUrl.length() <= 0) {
                            layoutUrl.setError(getResources().getString(R.string.site_url_required));
                            valid = false;
                        }

                        // A valid entry is ignored and the dialog stays open while profile is
                        // still null.
                        if (valid && profile != null) {
                            if (site != null) {
                                site.title = txtTitle;
                                site.url = txtUrl;
                                SiteViewModel.update(site);
                            } else {
                                // Order number 5 is larger than any number updateOrderList can
                                // have assigned while add is visible, which is at most 3 with four
                                // sites. The flag then makes the next list renumber it to its
                                // position.
                                SiteViewModel.insert(new SiteEntity(profile.uuid, txtTitle, txtUrl, 5));
                                isUpdateOrderList = true;
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Writes each row's adapter position as its order number and persists every row, not only
     * moved ones. For example, rows dragged into the order B, A, C get 0, 1, 2.
     */
    private void updateOrderList() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            SiteEntity site = adapter.getItemAt(i);
            site.orderNumber = i;
            SiteViewModel.update(site);

            adapter.setItemAt(i, site);
        }
    }

    SiteListAdapter.OnItemClick onItemClick = new SiteListAdapter.OnItemClick() {
        @Override
        public void onClick(SiteEntity site) {
            openForm(site, getResources().getString(R.string.edit_site));
        }
    };

    SiteListAdapter.OnItemMoved onItemMoved = new SiteListAdapter.OnItemMoved() {
        @Override
        public void onMove(SiteEntity fromSite, SiteEntity toSite, int fromPosition, int toPosition) {
            // Any drag step hides add and shows save until a new list reaches initView; the menu
            // field must already be set.
            menu.findItem(MENU_ADD_ID).setVisible(false);
            menu.findItem(MENU_SUBMIT_ID).setVisible(true);
        }
    };

    SiteListAdapter.OnItemRemoved onItemRemoved = new SiteListAdapter.OnItemRemoved() {
        @Override
        public void onSwipe(int position) {
            // Read before the dialog opens, while position still refers to the swiped row.
            final SiteEntity site = adapter.getItemAt(position);

            AlertDialog.Builder dialog = new AlertDialog.Builder(SitesActivity.this);
            dialog.setTitle(getResources().getString(R.string.delete));
            // The leading newline puts a blank line above the question.
            dialog.setMessage("\n" + getResources().getString(R.string.delete_site) + " " + site.title + " ?");
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Redraws all rows so the swiped-away row appears again.
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row is not redrawn here; the flag makes the next list that arrives
                    // renumber the remaining sites.
                    SiteViewModel.delete(site);
                    isUpdateOrderList = true;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Leaving by back or outside the dialog brings the row back too.
                    adapter.notifyDataSetChanged();
                }
            });
            dialog.create().show();
        }
    };
}
