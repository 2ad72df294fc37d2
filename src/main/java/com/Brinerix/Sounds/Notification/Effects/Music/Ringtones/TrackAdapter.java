/*
 * Binds RecyclerView rows to a Playlist that may be null or replaced later, reading titles and the
 * current index from it on every bind and handing taps and context-menu requests to the two
 * listeners with the row's position.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title; the current track is highlighted and bold.
 * A tap reports the row to the TrackClickListener, a long press opens the row's context menu,
 * which the TrackMenuListener fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Not final because setPlaylist replaces it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                        Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : null);
        // Typeface and activated state are set on every bind, current row or not, because a
        // recycled holder still carries the previous row's state.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    /**
     * Inner rather than static so it reaches the adapter's listeners; each row view registers the
     * holder once, at creation, for clicks and context menus.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the data
                // has changed and layout has not caught up; the value is passed on as it is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // With no menu listener, nothing is added to the menu.
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }
    }
}
