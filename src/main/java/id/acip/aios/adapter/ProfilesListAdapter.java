/*
 * Binds ProfileListItem pairs of a profile and its site count into rows, and forwards taps, long
 * presses and switch changes to three listeners that the owner sets. The item list is kept by
 * reference, so getItems and setItemAt act on the caller's own list, and setItemAt also redraws
 * the row it changes. Each bind captures the row's current profile in new handlers, so a recycled
 * row reports the profile it shows now.
 */
package id.acip.aios.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import id.acip.aios.R;
import id.acip.aios.entity.ProfileEntity;

import java.util.List;

/**
 * Shows each profile with its name, its number of sites and a switch that makes it the active one.
 */
public class ProfilesListAdapter extends RecyclerView.Adapter<ProfilesListAdapter.ProfileViewHolder> {
    /**
     * The caller's list, kept by reference. Changes made to it outside setItemAt appear on screen
     * only after a notify call.
     */
    private final List<ProfileListItem> items;
    private OnClickListener onClickListener;
    private OnLongClickListener onLongClickListener;
    private OnCheckedChangeListener onCheckedChangeListener;

    public ProfilesListAdapter(List<ProfileListItem> items) {
        this.items = items;
    }

    public List<ProfileListItem> getItems() {
        return items;
    }

    /**
     * Replaces the row's item and redraws only that row, for example after a profile's isActive
     * flips. position must lie from 0 to size-1, or List.set throws.
     */
    public void setItemAt(int position, ProfileListItem item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProfileViewHolder holder, int position) {
        // Captured by the handlers below, so each event reports the profile this row showed when
        // it was bound.
        final ProfileEntity profile = items.get(position).profile;
        holder.name.setText(profile.name);
        // childCount fills the argument of the site_count string.
        holder.count.setText(holder.itemView.getResources().getString(R.string.site_count, items.get(position).childCount));
        holder.isActive.setChecked(profile.isActive);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so this listener must be set before rows can be
                // tapped. The same holds for the two listeners below.
                onClickListener.onClick(profile);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onLongClickListener.onLongClick(profile);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // A click listener hears only the user, not setChecked calls. There is always one active
        // profile, so switching it off is undone and rejected.
        holder.isActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when its click listener runs, so isChecked is the
                // new state the user chose.
                boolean isChecked = holder.isActive.isChecked();
                if (profile.isActive && !isChecked) {
                    holder.isActive.setChecked(true);
                    onCheckedChangeListener.onCheckRejected(profile, R.string.error_deactivate_active_profile);
                } else {
                    // getAdapterPosition returns NO_POSITION (-1) if the row was removed before
                    // the click was handled.
                    onCheckedChangeListener.onCheckedChanged(profile, isChecked, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Pairs a profile with its number of sites, the two values that one row shows.
     */
    public static class ProfileListItem {
        public ProfileEntity profile;
        public int childCount;

        public ProfileListItem(ProfileEntity profile, int childCount) {
            this.profile = profile;
            this.childCount = childCount;
        }
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        TextView name, count;
        public SwitchCompat isActive;

        ProfileViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.count);
            isActive = view.findViewById(R.id.is_active);
        }
    }

    public interface OnClickListener {
        void onClick(ProfileEntity profile);
    }

    public interface OnLongClickListener {
        void onLongClick(ProfileEntity profile);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ProfileEntity profile, boolean isChecked, int position);

        /**
         * message is the id of a string resource that explains why the change was undone.
         */
        void onCheckRejected(ProfileEntity profile, int message);
    }
}
