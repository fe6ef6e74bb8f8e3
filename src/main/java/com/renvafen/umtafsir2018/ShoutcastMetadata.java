/*
 * Holds the listener counts, status, bitrate and title parsed from a stream's status page. The
 * numbers start at 0 and the title at "".
 */
package com.renvafen.umtafsir2018;

/**
 * A live stream's Shoutcast status. none() stands for no status and is compared by identity.
 */
class ShoutcastMetadata {
	/**
	 * One shared instance serves every none() call, so its fields must stay unchanged for the
	 * identity comparison to mean "no status".
	 */
	private static final ShoutcastMetadata NONE = new ShoutcastMetadata();

	int currentListeners;
	int onlineStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String streamTitle = "";

	static ShoutcastMetadata none() {
		return NONE;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
