/*
 * Shows a playlist as one text row per track, in list order, with the current track's title in
 * bold. Row taps and context-menu creation are passed to the two listeners with the row's adapter
 * position, so the activity decides what a tap or menu choice does. setPlaylist swaps the list and
 * redraws every row, which is also how a new current track gets its bold title.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows its track's title, the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackListener;
	private final OnContextMenuListener menuListener;

	public PlaylistAdapter(Context context, OnTrackSelectedListener trackListener,
			OnContextMenuListener menuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.trackListener = trackListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, so both the old and the new current row get their typeface
		// updated.
		notifyDataSetChanged();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// getItemCount limits positions to the playlist's size, so getItem returns a track here.
		holder.title.setText(playlist.getItem(position).title);
		// Compares with the list-order index, so in shuffle mode the bold row is still the current
		// track's row.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.playlist_row_title);
			row.setOnClickListener(this);
			// a long press shows the row's context menu, whose choice goes to the activity
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
			// updated, and the listener gets that value as it stands.
			trackListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills the menu for this row's position, so menu items can act on that
			// track.
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
