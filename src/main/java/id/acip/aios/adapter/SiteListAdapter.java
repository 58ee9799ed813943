/*
 * Binds SiteEntity rows and reports taps, drags and swipes to three listeners, which do every
 * database write. The adapter and its SimpleItemTouchHelperCallback share the sites list. A drag
 * swaps two entries in that list and moves the row at once, while a swipe only passes the position
 * on and leaves removing the entry to the listener. getItemAt and setItemAt read and write the
 * same list by position.
 */
package id.acip.aios.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import id.acip.aios.R;
import id.acip.aios.entity.SiteEntity;

import java.util.Collections;
import java.util.List;

/**
 * Shows a profile's sites with title and URL. Rows are tapped to edit, dragged to reorder and
 * swiped to delete.
 */
public class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.SiteViewHolder> {
    /**
     * Not final, because setSites swaps in another list; the touch callback reads this field
     * directly.
     */
    private List<SiteEntity> sites;
    private OnItemClick onItemClick;
    private OnItemMoved onItemMoved;
    private OnItemRemoved onItemRemoved;

    public SiteListAdapter(List<SiteEntity> sites) {
        this.sites = sites;
    }

    /**
     * Only swaps the reference and makes no notify call of its own.
     */
    public void setSites(List<SiteEntity> sites) {
        this.sites = sites;
    }

    public SiteEntity getItemAt(int position) {
        return sites.get(position);
    }

    public void setItemAt(int position, SiteEntity site) {
        sites.set(position, site);
        notifyItemChanged(position);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnItemMoved(OnItemMoved onItemMoved) {
        this.onItemMoved = onItemMoved;
    }

    public void setOnItemRemoved(OnItemRemoved onItemRemoved) {
        this.onItemRemoved = onItemRemoved;
    }

    @NonNull
    @Override
    public SiteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site, parent, false);
        return new SiteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SiteViewHolder holder, int position) {
        final SiteEntity site = sites.get(position);
        holder.title.setText(site.title);
        holder.url.setText(site.url);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check here, so onItemClick must be set before rows are tapped.
                onItemClick.onClick(site);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    static class SiteViewHolder extends RecyclerView.ViewHolder {
        TextView title, url;

        SiteViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            url = view.findViewById(R.id.url);
        }
    }

    /**
     * Dragging a row up or down swaps it with its neighbour, and swiping it either way reports it.
     */
    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
        private final SiteListAdapter adapter;

        public SimpleItemTouchHelperCallback(SiteListAdapter adapter) {
            // UP | DOWN turns on dragging, and START | END turns on swiping in either horizontal
            // direction.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition(), to = target.getAdapterPosition();
            // The list is swapped before notifyItemMoved so that it stays in step with the rows
            // RecyclerView moves. onMove runs once for each neighbour passed, so a long drag
            // becomes a chain of adjacent swaps.
            Collections.swap(adapter.sites, from, to);
            adapter.notifyItemMoved(from, to);
            // After the swap, index to holds the dragged site and index from holds the site it
            // displaced. For example, when row 2 is dragged onto row 1, the entries at 1 and 2
            // swap, and the listener gets the dragged site, the displaced site, 2 and 1.
            adapter.onItemMoved.onMove(adapter.sites.get(to), adapter.sites.get(from), from, to);
            // Returning true tells ItemTouchHelper that the move took place.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Only the position is passed on; nothing is removed from sites here.
            adapter.onItemRemoved.onSwipe(viewHolder.getAdapterPosition());
        }
    }

    public interface OnItemClick {
        void onClick(SiteEntity site);
    }

    public interface OnItemMoved {
        /**
         * fromSite is the dragged site, and toSite is the site it swapped places with.
         */
        void onMove(SiteEntity fromSite, SiteEntity toSite, int fromPosition, int toPosition);
    }

    public interface OnItemRemoved {
        void onSwipe(int position);
    }
}
