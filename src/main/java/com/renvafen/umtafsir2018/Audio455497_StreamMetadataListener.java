/*
 * Passes a stream metadata task's outcome to the Audio455497 screen: a result is shown as track
 * info for the bound item, while the NOT_OK and NOT_STATUS_PAGE errors record the failing URL in
 * the screen's lastBadMetadataUrl.
 */
package com.renvafen.umtafsir2018;

/**
 * Metadata listener bound to one item. Results are shown against that item.
 */
final class Audio455497_StreamMetadataListener implements StreamMetadataTask.LoadListener {
	Audio455497_StreamMetadataListener(Audio455497 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
		}

	final AudioItem item;
	final Audio455497 audio;
	
	@Override
	public final void onResult(StreamMetadataResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only NOT_OK and NOT_STATUS_PAGE keep the URL. Every other error is ignored.
		if ((errorCode == StreamMetadataTask.NOT_OK) || (errorCode == StreamMetadataTask.NOT_STATUS_PAGE)) {
			this.audio.lastBadMetadataUrl = url;
		}
	}
}
