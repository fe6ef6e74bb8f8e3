package com.renvafen.umtafsir2018;

/**
 * Metadata listener bound to one item. Results are shown against that item.
 */
final class Audio455497$16 implements StreamMetadataTask.LoadListener {
	Audio455497$16(com.renvafen.umtafsir2018.Audio455497 audio, com.renvafen.umtafsir2018.AudioItem item) {
		this.item = item;
		this.audio = audio;
		}

	final com.renvafen.umtafsir2018.AudioItem item;
	final com.renvafen.umtafsir2018.Audio455497 audio;
	
	@Override
	public final void onResult(com.renvafen.umtafsir2018.StreamMetadataResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Every other error is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.audio.lastBadHtml = html;
		}
	}
}
