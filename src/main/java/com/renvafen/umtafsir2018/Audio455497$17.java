package com.renvafen.umtafsir2018;

final class Audio455497$17 implements TrackInfoCallback {
	Audio455497$17(com.renvafen.umtafsir2018.Audio455497 audio, com.renvafen.umtafsir2018.AudioItem item) {
		this.item = item;
		this.audio = audio;
		}

	final com.renvafen.umtafsir2018.AudioItem item;
	final com.renvafen.umtafsir2018.Audio455497 audio;
	
	@Override
	public final void onTrackInfoLoaded(com.renvafen.umtafsir2018.TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, and the extra lines are cleared before the
		// message is rebuilt.
		this.audio.removeDialog(3);
		this.audio.removeExtraLines();
		this.audio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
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
		this.audio.showDialog(2);
		return;
	}
}
