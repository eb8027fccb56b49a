/*
 * Shows a Playlist in a RecyclerView, one row per track. A null playlist gives zero rows, and
 * setPlaylist swaps the list and redraws every row. Only the row at the playlist's current index
 * shows the playback state, read from the playlist's playbackState field. Taps and context-menu
 * requests are passed on by the row's current adapter position, so the listeners look the track up
 * again through getItem.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, and on the current track its
 * playback state. Taps and long presses (the context menu) are reported by position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when no playlist is set, so callers must check before use.
        return this.playlist != null ? this.playlist.trackAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each row holder opts in to a divider through isDividerEnabled.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(recyclerView.getContext(), null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A playlist is always set here, because with none getItemCount is 0 and no row gets
        // bound.
        AudioItem item = this.playlist.trackAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = position == this.playlist.currentIndex();
        // The state enum's name is shown as it stands, e.g. "Playing"; the other rows are blank
        // and GONE, so they take no space.
        holder.state.setText(current ? this.playlist.playbackState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            this.state = (TextView) row.findViewById(R.id.state);
            // The listeners sit on the whole row, so a tap or long press anywhere on it counts.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; it is passed on unchecked.
            AudioListAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Tells the screen which track the context menu is for, so it can add the items for
            // that row.
            AudioListAdapter.this.menuListener.onCreateContextMenu(menu, this.getAdapterPosition());
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }
}
