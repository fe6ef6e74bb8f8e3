/*
 * Single-method listener a loader calls with the finished TrackInfo.
 */
package com.renvafen.umtafsir2018;

/**
 * Told the tags read from a track's file.
 */
interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
