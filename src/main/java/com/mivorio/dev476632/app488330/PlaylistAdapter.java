/*
 * Shows a playlist as RecyclerView rows. onCreateViewHolder inflates playlist_row, and
 * onBindViewHolder fills in the title and a status text that it reads from the CacheListener for
 * the item's uri. Each ViewHolder registers itself as its row's click and context-menu listener.
 * It forwards both events to the callbacks given to the constructor, with the row's current
 * adapter position. setPlaylist and setCacheListener swap the data and redraw every row, and with
 * no playlist the list is empty.
 */
package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each episode's title, and its cache state or else its saved position.
 * A tap goes to the ItemClickListener, a long press opens the ContextMenuCreator's menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never called without a
     * playlist.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, CacheListener cacheListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cacheListener = cacheListener;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        String status = "";
        if (cacheListener != null) {
            CacheItem.CacheState state = cacheListener.getState(item.uri);
            int savedPosition = cacheListener.getValue(item.uri);
            // A state in progress (anything but NONE, READY and STOPPED) shows its label and hides
            // the position. Otherwise a positive saved position shows as a time, e.g. 65000 ms
            // gives "1:05", and 0 or less leaves the status blank.
            if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY
                    && state != CacheItem.CacheState.STOPPED) {
                status = state.getLabel(context);
            } else if (savedPosition > 0) {
                status = TimeFormatter.formatMillis(savedPosition);
            }
        }
        holder.status.setText(status);
        // Activated is set or cleared on every bind, because a recycled row keeps the state of the
        // episode it showed before.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the time of the tap, which can differ
            // from the bound one if items have moved since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
