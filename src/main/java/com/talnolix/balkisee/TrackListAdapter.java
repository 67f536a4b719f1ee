/*
 * The adapter reads rows straight from the Playlist it holds, treating a null playlist as an empty
 * list. Click and context-menu listeners are attached once per ViewHolder when it is created, and
 * they read the holder's position only when the event fires, so a recycled holder reports the row
 * it shows now. onBindViewHolder fills the texts and picks the marker from the playlist's current
 * index and playback state; only setPlaylist triggers a full rebind.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a Playlist. A row shows the track's title and description (row_title and
 * row_description of the row layout) and, on the current track, a marker (row_marker) for
 * playing or paused, drawn from Playlist.playbackState. A click reports the row's position, and a
 * long press lets the screen build the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    public interface TrackClickListener {
        /** position may be -1 when the row is no longer in the list. */
        void onTrackClick(int position);
    }

    /**
     * position comes from getAdapterPosition at the moment of the long press, so it can be -1 as
     * well.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView marker;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
        }
    }

    /**
     * Used only to get the LayoutInflater for rows.
     */
    private final Context context;
    private final TrackClickListener clicks;
    private final TrackContextMenuListener menus;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clicks, TrackContextMenuListener menus,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** A null playlist shows no rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the markers after a change of current track or
        // playback state.
        notifyDataSetChanged();
    }

    /** Null when there is no list or no item at position. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured, so it follows moves and
                // recycling.
                clicks.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menus.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is not null here, because a null playlist makes getItemCount 0 and no row is
        // ever bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row gets a marker: a play icon while Playing and a pause icon while
        // Paused; any other state hides it.
        if (position == playlist.getCurrentIndex()
                && playlist.playbackState == AudioService.PlaybackState.Playing) {
            holder.marker.setImageResource(android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        } else if (position == playlist.getCurrentIndex()
                && playlist.playbackState == AudioService.PlaybackState.Paused) {
            holder.marker.setImageResource(android.R.drawable.ic_media_pause);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space so titles do not shift, and it clears an icon
            // left over from the row this holder showed before.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }
}
