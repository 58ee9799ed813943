/*
 * Lists the stored profiles and lets the user add, rename, delete and activate them, and opens a
 * profile's sites on tap. The profile LiveData from ProfileViewModel drives initView. initView
 * rebuilds the adapter over the shared items list, then setChildCount registers site observers
 * that fill in each row's site count. Writes go through the static insert, update and delete calls
 * on ProfileViewModel. The list contents change only when the observed list delivers a new value,
 * not directly from the dialogs or listeners.
 */
package id.acip.aios.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.acip.aios.R;
import id.acip.aios.adapter.ProfilesListAdapter;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.ArrayList;
import java.util.List;

public class ProfilesActivity extends AppCompatActivity {
    /**
     * Id of the single action-bar item added in onCreateOptionsMenu, which onOptionsItemSelected
     * matches on; it only needs to differ from android.R.id.home.
     */
    private final int MENU_ADD_ID = 0;

    private RecyclerView recyclerView;
    /**
     * Row data shared by every adapter initView creates. It is the same list instance across
     * rebuilds, so clearing it also changes what older setChildCount observers test with contains.
     */
    private List<ProfilesListAdapter.ProfileListItem> items = new ArrayList<>();
    private ProfilesListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);

        initToolbar();
        getProfiles();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.profiles));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added in code and not from a menu resource; SHOW_AS_ACTION_ALWAYS keeps the
        // add icon in the bar.
        MenuItem item = menu.add(Menu.NONE, MENU_ADD_ID, Menu.NONE, getResources().getString(R.string.add));
        item.setIcon(R.drawable.ic_add_black_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add consumes the event by returning true; the up arrow calls onBackPressed and then
        // still falls through to super.
        if (item.getItemId() == MENU_ADD_ID) {
            profileForm(getResources().getString(R.string.new_profile), null);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getProfiles() {
        ProfileViewModel viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // Observed with this activity as lifecycle owner, so onChanged runs for each new profile
        // list while the activity is started, and observation ends when it is destroyed.
        viewModel.getAll().observe(this, new Observer<List<ProfileEntity>>() {
            @Override
            public void onChanged(List<ProfileEntity> profiles) {
                if (profiles != null) {
                    initView(profiles);
                }
            }
        });
    }

    private void initView(List<ProfileEntity> profileEntities) {
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs on every emission: a new adapter and new listeners are set each time, but always
        // over the same items list.
        adapter = new ProfilesListAdapter(items);
        recyclerView.setAdapter(adapter);
        adapter.setOnClickListener(onProfileClickListener);
        adapter.setOnLongClickListener(onProfileLongClick);
        adapter.setOnCheckedChangeListener(onCheckedChangeListener);

        if (profileEntities != null) {
            // Each row starts with a site count of 0 and setChildCount fills in the real count
            // later, so 0 can show briefly.
            items.clear();
            for (ProfileEntity profileEntity : profileEntities) {
                items.add(new ProfilesListAdapter.ProfileListItem(profileEntity, 0));
            }
            adapter.notifyDataSetChanged();
            // Must come after items is rebuilt and the adapter notified, because it reads the rows
            // back through adapter.getItemCount and getItems.
            setChildCount();
        }
    }

    /**
     * Adds one site observer per profile on each call. They are tied to this activity, so they
     * live until it is destroyed. Each one writes its count into the row it was created for, while
     * that row is still in the list.
     */
    private void setChildCount() {
        SiteViewModel model = ViewModelProviders.of(this).get(SiteViewModel.class);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final ProfilesListAdapter.ProfileListItem item = adapter.getItems().get(i);
            final int index = i;

            // The callback reads the adapter field when it fires, not the adapter current at
            // registration, so the count is written at the captured index of whichever adapter
            // initView set last.
            model.getByProfileId(item.profile.uuid).observe(this, new Observer<List<SiteEntity>>() {
                @Override
                public void onChanged(List<SiteEntity> sites) {
                    if (sites != null && items.contains(item)) {
                        item.childCount = sites.size();
                        adapter.setItemAt(index, item);
                    }
                }
            });


        }
    }

    /**
     * Shared by add and rename: a null profile means create; otherwise the given entity is edited
     * in place.
     */
    private void profileForm(String title, final ProfileEntity profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_profile_form, null);

        final TextInputLayout nameLayout = view.findViewById(R.id.name_layout);
        final TextInputEditText name = view.findViewById(R.id.name);
        if (profile != null) {
            name.setText(profile.name);
        }

        builder.setView(view);
        // Not cancelable, so back or a tap outside does nothing; the dialog closes only through
        // Cancel or a valid OK.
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
                        String nametxt = name.getText().toString();
                        // Clears the error left by a previous failed attempt before validating
                        // again.
                        nameLayout.setErrorEnabled(false);

                        // Only an empty name is rejected; text of spaces alone has a length above
                        // 0 and passes.
                        if (nametxt.length() <= 0) {
                            nameLayout.setError(getResources().getString(R.string.profile_name_required));
                        } else {
                            if (profile != null) {
                                // Mutates the entity that came from the list, then persists it
                                // through the static update.
                                profile.name = nametxt;
                                ProfileViewModel.update(profile);
                            } else {
                                ProfileViewModel.insert(new ProfileEntity(nametxt, false));
                            }
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    private ProfilesListAdapter.OnClickListener onProfileClickListener = new ProfilesListAdapter.OnClickListener() {
        @Override
        public void onClick(ProfileEntity profile) {
            // Only the uuid is passed; SitesActivity loads the profile by that id itself and
            // closes when none matches.
            Intent intent = new Intent(ProfilesActivity.this, SitesActivity.class);
            intent.putExtra(SitesActivity.EXTRA_PROFILE_ID, profile.uuid);
            startActivity(intent);
        }
    };

    protected ProfilesListAdapter.OnLongClickListener onProfileLongClick = new ProfilesListAdapter.OnLongClickListener() {
        @Override
        public void onLongClick(final ProfileEntity profile) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfilesActivity.this);
            View dialogMenu = getLayoutInflater().inflate(R.layout.dialog_profile_menu, null);
            builder.setView(dialogMenu);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle(getResources().getString(R.string.action));
            final AlertDialog dialog = builder.create();
            dialog.show();

            dialogMenu.findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileForm(getResources().getString(R.string.rename_profile), profile);
                    dialog.dismiss();
                }
            });

            dialogMenu.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting the active profile is refused with a toast; the menu dialog is
                    // dismissed in both cases.
                    if (!profile.isActive) {
                        ProfileViewModel.delete(profile);
                    } else {
                        Toast.makeText(ProfilesActivity.this, getResources().getString(R.string.error_delete_active_profile), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
        }
    };

    private ProfilesListAdapter.OnCheckedChangeListener onCheckedChangeListener = new ProfilesListAdapter.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ProfileEntity profile, boolean isChecked, int position) {
            // Unchecks the switch in every row currently attached to the RecyclerView, the tapped
            // row included; rows scrolled off screen are not touched. Only this profile's isActive
            // is written below; no other profile entity is updated in this method.
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ProfilesListAdapter.ProfileViewHolder viewHolder = (ProfilesListAdapter.ProfileViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                viewHolder.isActive.setChecked(false);
            }

            profile.isActive = isChecked;
            ProfileViewModel.update(profile);
        }

        @Override
        public void onCheckRejected(ProfileEntity profile, int message) {
            // message is a string resource id supplied by the adapter, resolved here with getText.
            Toast.makeText(ProfilesActivity.this, getText(message), Toast.LENGTH_SHORT).show();
        }
    };
}
