/*
 * Shows the track info dialog for an item without reading any tags. It takes down the progress
 * dialog, fills the screen's shared trackInfo fields from the item alone and then shows the info
 * dialog.
 */
package com.renvafen.umtafsir2018;

/**
 * Shows track info using only the item's own title and description, with all other fields left
 * empty.
 */
final class Audio455497_TitleOnlyTrackInfo implements Runnable {
	Audio455497_TitleOnlyTrackInfo(Audio455497 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
		}

	final AudioItem item;
	final Audio455497 audio;
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio455497.GETTING_TRACK_INFO_DIALOG);
		// Clearing the extra lines first keeps lines from an earlier track out of the new message.
		this.audio.removeExtraLines();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The message is built from the fields set above, so those assignments must come first.
		this.audio.createTrackInfoMessage();
		// Set before refreshMenuItems so the menu reflects that track info is on screen.
		this.audio.showingTrackInfo = true;
		this.audio.refreshMenuItems();
		this.audio.showDialog(Audio455497.TRACK_INFO_DIALOG);
	}
}
