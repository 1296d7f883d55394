/*
 * A RecyclerView adapter that shows the rows of one Playlist. onCreateViewHolder wires each row
 * once: a tap goes to OnItemClickListener, and a long press goes through the activity's context
 * menu to OnCreateItemContextMenuListener, both with the row's current adapter position.
 * onBindViewHolder fills the texts and marks the playlist's current index in bold with a
 * background. A null playlist shows an empty list.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A tap plays the
 * track; a long press opens the activity's context menu for it.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public, but assigning it directly skips notifyDataSetChanged. setPlaylist assigns it and
     * refreshes the list.
     */
    public Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener menuListener;

    public AudioItemAdapter(Context context, OnItemClickListener clickListener,
            OnCreateItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since there is no per-item diff.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.audio_item_row, parent, false);
        final ViewHolder holder = new ViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation, because holders
                // are reused for other rows. A negative value (no position, for example while the
                // row is being removed) is skipped.
                int position = holder.getAdapterPosition();
                if (position >= 0 && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        // The row's menu is the activity's own context menu, so a chosen item reaches
        // Activity.onContextItemSelected. The listener set after registering fills it for this row.
        if (context instanceof Activity) {
            ((Activity) context).registerForContextMenu(itemView);
        }
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Read when the menu opens, for the same reason as the click. A row with no
                // position gets no items from the listener.
                int position = holder.getAdapterPosition();
                if (position >= 0 && menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null && item.title != null ? item.title : "";
        if (title.length() == 0 && item != null && item.hasUrl()) {
            title = item.url;
        }
        String description = item != null && item.description != null ? item.description : "";
        // Only the playlist's current index is marked, so two rows with the same url are never
        // both highlighted.
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // An empty description is set to GONE, not just emptied, so the row shrinks to its
            // title.
            holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The activated state and the background are set on every bind, so a reused row that was
        // current loses its highlight.
        holder.itemView.setActivated(current);
        if (current) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.audio_item_current_background));
        } else {
            // Clearing the background also drops any background the row layout set.
            holder.itemView.setBackground(null);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Either view may be null if the layout lacks its id. onBindViewHolder checks for
            // that.
            titleView = itemView.findViewById(R.id.audio_item_title);
            descriptionView = itemView.findViewById(R.id.audio_item_description);
        }
    }
}
