/*
 * RecyclerView adapter that reads rows straight from a Playlist and forwards taps and menu
 * requests to two listeners given at construction. Each holder's listeners are attached once in
 * onCreateViewHolder and look up the holder's adapter position when the event fires, so recycled
 * rows report the right track. setPlaylist swaps the data and redraws every row.
 */
package com.selvavel.doaa_zawaj;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per track, the current track bold with a "▶" in front. A tap plays the
 * row; a long press opens the row's context menu, which the listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Read on every bind; replace it through setPlaylist so the list is redrawn.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener listener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list, which also keeps onBindViewHolder from running
        // against null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value reaches the listener unchanged.
                listener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        // This also makes the row long-clickable: its own long click shows this menu, whose
        // choice reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // The marker depends on the current index at bind time; after the index changes, rows keep
        // their old look until rebound, e.g. by setPlaylist.
        holder.title.setText(current ? "\u25B6 " + item.title : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
        }
    }
}
