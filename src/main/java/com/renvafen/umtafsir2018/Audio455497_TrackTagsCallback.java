/*
 * Receives the tags read for an item and shows them in the screen's track info dialog. The title
 * and description always come from the item, artist, album and year come from the tags, and the
 * Shoutcast field is always cleared. All of these shared fields must be set before
 * createTrackInfoMessage builds the text from them, and the dialog is shown last.
 */
package com.renvafen.umtafsir2018;

final class Audio455497_TrackTagsCallback implements TrackInfoCallback {
	Audio455497_TrackTagsCallback(Audio455497 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
		}

	final AudioItem item;
	final Audio455497 audio;
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track info dialog is shown, and the extra lines
		// are cleared before the message is rebuilt.
		this.audio.removeDialog(Audio455497.GETTING_TRACK_INFO_DIALOG);
		this.audio.removeExtraLines();
		this.audio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			// The tag values are copied as they are, with no check for null.
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.createTrackInfoMessage();
		this.audio.showingTrackInfo = true;
		// Menu items are refreshed after showingTrackInfo is set, so they see the new state.
		this.audio.refreshMenuItems();
		this.audio.showDialog(Audio455497.TRACK_INFO_DIALOG);
	}
}
